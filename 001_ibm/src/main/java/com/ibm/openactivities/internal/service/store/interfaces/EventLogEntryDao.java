package com.ibm.openactivities.internal.service.store.interfaces;

import com.ibatis.dao.client.Dao;
import com.ibm.openactivities.data.EventLogEntry;
import com.ibm.openactivities.data.RetrievalOptions;

import java.util.Date;
import java.util.List;

/**
 * This interface declares insert and purge for log entries but no update.
 */
public interface EventLogEntryDao extends Dao {
    public void insert(EventLogEntry logEntry);
    public void purge(String activityUuid);
    public EventLogEntry getLogEntry(String uUID);
    public EventLogEntry getLogEntry(String memberId, String nodeUuid);
    public EventLogEntry[] getLogEntries(List members);
    public EventLogEntry[] getLogEntriesForActivity(String activityUuid, RetrievalOptions options);
    public int getLogEntriesForActivityTotal(String activityUuid);
    /**
     * Both activity variants take a previous date, the first with the activity uuid, the second
     * with the uuid of any node in the activity. getCILastModified takes a numeric credential scope
     * in place of a uuid.
     */
    public Date getActivityCILastModified(String activityUuid, Date previous);
    public Date getActivityCILastModifiedByDescendantNodeUuid(String descendantNodeUuid, Date previous);
    public Date getCILastModified(int credentialScope,Date previous );
}
