package com.ibm.openactivities.internal.service.store.interfaces;

import com.ibatis.dao.client.Dao;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.exception.OpenActivitiesException;

import java.util.List;

/**
 * ACL entries are looked up by their own uuid, optionally together with a node uuid, or in bulk by
 * a list of node uuids or by activity uuid.
 */
public interface AclEntryDao extends Dao {
    public void insert(AclEntry entry);
    public void update(AclEntry entry);
    public void purge(String nodeUuid);
    public void purgeForActivity(String activityUuid);
    /**
     * This is the only lookup here that declares OpenActivitiesException, and it narrows the node
     * lookup by an array of roles.
     */
    public AclEntry[] getAclEntriesForNodes(List nodeUuids, String[] roles) throws OpenActivitiesException;
    public AclEntry getAclEntry(String uUID);
    public AclEntry getAclEntry(String entryUuid, String nodeUuid);
    public AclEntry[] getAclEntries(List nodeUuids);
    public AclEntry[] getAclEntriesForActivity(String activityUuid);
}
