package com.ibm.openactivities.internal.service.store.interfaces;

import com.ibatis.dao.client.Dao;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.exception.OpenActivitiesException;

import java.util.List;

/**
 * ACL entries are looked up by their own uuid, by member id together with a node uuid, or in bulk
 * by a list of member ids (optionally narrowed to an array of node uuids) or by activity uuid.
 */
public interface AclEntryDao extends Dao {
    public void insert(AclEntry entry);
    public void update(AclEntry entry);
    public void purge(String uuid);
    public void purgeForActivity(String activityUuid);
    /**
     * This is the only lookup here that declares OpenActivitiesException, and it narrows the member
     * lookup by an array of node uuids.
     */
    public AclEntry[] getAclEntriesForNodes(List memberList, String[] uuids) throws OpenActivitiesException;
    public AclEntry getAclEntry(String uUID);
    public AclEntry getAclEntry(String memberId, String nodeUuid);
    public AclEntry[] getAclEntries(List members);
    public AclEntry[] getAclEntriesForActivity(String activityUuid);
}
