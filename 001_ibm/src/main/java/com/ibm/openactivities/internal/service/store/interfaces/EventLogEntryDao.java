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
    public void purge(String uUID);
    public EventLogEntry getLogEntry(String uUID);
    public EventLogEntry getLogEntry(String nodeUuid, String uUID);
    public EventLogEntry[] getLogEntries(List uuiDs);
    public EventLogEntry[] getLogEntriesForActivity(String activityUuid, RetrievalOptions options);
    public int getLogEntriesForActivityTotal(String activityUuid);
    /**
     * Both activity variants take a previous date alongside the activity uuid. getCILastModified
     * takes a numeric type in place of a uuid.
     */
    public Date getActivityCILastModified(String activityUuid, Date previous);
    public Date getActivityCILastModifiedByDescendantNodeUuid(String activityUuid, Date previous);
    public Date getCILastModified(int type,Date previous );
}
