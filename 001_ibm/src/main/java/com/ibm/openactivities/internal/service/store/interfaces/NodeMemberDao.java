package com.ibm.openactivities.internal.service.store.interfaces;

import com.ibatis.dao.client.Dao;
import com.ibm.openactivities.internal.data.NodeMember;

/**
 * Node members are read by their own uuid, optionally scoped by node uuid, while purge takes a
 * node uuid.
 */
public interface NodeMemberDao extends Dao {
    public void insert(NodeMember nodeMember);
    public void update(NodeMember nodeMember);
    public void purge(String nodeUuid);
    public NodeMember getNodeMember(String uUID);
    public NodeMember getNodeMember(String uUID, String nodeUuid);
}
