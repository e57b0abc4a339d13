/*
 * Declares the iBATIS DAO contract for Node records keyed by uuid. Besides whole-node insert and
 * update, it sets single fields such as the last modified stamp, the access, sync and replay dates
 * and the completed state. It also maps a uuid to an external uuid and back. Removal runs through
 * remove, undelete, permanentlyRemove and purge.
 */
package com.ibm.openactivities.internal.service.store.interfaces;

import com.ibatis.dao.client.Dao;
import com.ibm.openactivities.data.MemberStamp;
import com.ibm.openactivities.data.Node;

import java.util.Date;

public interface NodeDao extends Dao {
    public void insert(Node aNode);
    public void update(Node aNode);
    public void updateLastModified(String uuid, MemberStamp stamp);
    public void updateLastAccessed(String uuid, Date date);
    public void updateExternalUuid(String uuid, String externaluuid);
    public String getUuidByExid(String externaluuid);
    public String getExidByUuid(String uuid);
    public void updateLastSyncDate(String uuid, Date lastSyncDate);
    public Date getLastSyncDate(String uuid);
    public void updateLastReplayDate(String uuid, Date lastReplayDate);
    public Date getLastReplayDate(String uuid);
    public void updateCompletedState(String uuid, int state);
    public void removeEntryTemplateDependencies(String entryTemplateUuid);
    public void remove(String uuid);
    /**
     * remove comes with and without a MemberStamp, and for one uuid or an array of uuids, while
     * permanentlyRemove takes only an array.
     */
    public void remove(String uuid, MemberStamp stamp);
    public void remove(String uuid[], MemberStamp stamp);
    public void permanentlyRemove(String uuid[]);
    public void undelete(String uuid);
    public void undelete(String uuid[]);
    public void purge(String uuid);
    public Node getNode(String uuid);
}
