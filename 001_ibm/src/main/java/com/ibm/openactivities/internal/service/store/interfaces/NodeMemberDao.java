package com.ibm.openactivities.internal.service.store.interfaces;

import com.ibatis.dao.client.Dao;
import com.ibm.openactivities.internal.data.NodeMember;

/**
 * Node members are read by their own uuid or by node uuid and member id, while purge takes the
 * node member's own uuid.
 */
public interface NodeMemberDao extends Dao {
    public void insert(NodeMember nodeMember);
    public void update(NodeMember nodeMember);
    public void purge(String uuid);
    public NodeMember getNodeMember(String uUID);
    public NodeMember getNodeMember(String nodeUuid, String memberId);
}
