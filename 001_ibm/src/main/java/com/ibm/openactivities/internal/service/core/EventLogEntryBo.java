package com.ibm.openactivities.internal.service.core;

import com.ibm.openactivities.ExecutionContext;
import com.ibm.openactivities.data.EventLogEntry;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.MemberStamp;
import com.ibm.openactivities.data.helper.DateHelper;
import com.ibm.openactivities.exception.NotFoundException;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.internal.service.store.interfaces.EventLogEntryDao;

import java.util.BitSet;
import java.util.Date;

/**
 * This BO facade is acting as a pass through facade for most of the operations.
 */
public class EventLogEntryBo extends BaseBo {


    /**
     * Stays null until one of the open or create methods has run, so toDataObject returns null
     * before that.
     */
    private EventLogEntry _data = null;
    private EventLogEntryDao _dao = null;

    protected EventLogEntry getDataObject() {
        return _data;
    }

    /**
     * Creates the BO and opens it on the given log entry.
     */
    protected EventLogEntryBo(ExecutionContext executionContext, EventLogEntry logEntry, BitSet flags)
            throws OpenActivitiesException {
        this(executionContext);
        this.open(logEntry, flags);
    }

    /**
     * Creates the BO without opening any log entry.
     */
    public EventLogEntryBo(ExecutionContext executionContext) throws OpenActivitiesException {
        super(executionContext);
        // The DAO is fetched once here and reused by open, create, rawInsert and purgeForActivity.
        this._dao = this.getDaoFactory().getEventLogEntryDao();
    }
    
    public void open(String eventLogEntryUuid) throws OpenActivitiesException {
    	open(eventLogEntryUuid, null);
    }

    public void open(String eventLogEntryUuid, BitSet flags) throws OpenActivitiesException{

        // A missing entry is reported as NotFoundException carrying the requested UUID, never as a
        // null data object.
        EventLogEntry logEntry = _dao.getLogEntry(eventLogEntryUuid);
        
        if (logEntry == null) {
            throw new NotFoundException("uuid:" + eventLogEntryUuid);
        }

        open(logEntry, flags);
    }

    protected void open(EventLogEntry logEntry, BitSet flags) throws OpenActivitiesException {
        // The base open runs first, so if it throws, the previous entry stays in place.
        super.open(flags);
        
        this._data = logEntry;
    }

    public void create(EventLogEntry logEntry) throws OpenActivitiesException {
        create(logEntry, null);
    }

    public void create(EventLogEntry logEntry, BitSet flags) throws OpenActivitiesException {
        create(logEntry, null, flags);
    }

    public void create(EventLogEntry logEntry,  MemberProfile author, BitSet flags) throws OpenActivitiesException {

        // Any UUID or member id already on the passed entry is overwritten; the member always
        // comes from the execution context.
        logEntry.setUuid(this.generateUuid());
        logEntry.setMemberId(this.getExecutionContext().getMemberId());

        // The supplied author is used only when its member id matches the caller's, ignoring case.
        // A null author, a null id or another member's profile is replaced by the caller's own
        // profile, so the creation stamp always names the caller.
        if (author == null || author.getMemberId() == null || !author.getMemberId().equalsIgnoreCase(getExecutionContext().getMemberId())) {
        	MemberProfileBo memberBo = new MemberProfileBo(getExecutionContext());
        	// The profile is opened with this BO's current flags, not the flags passed to create.
        	memberBo.openByMemberId(logEntry.getMemberId(), getFlags());

        	author = memberBo.toDataObject();
        }

        logEntry.setCreated(new MemberStamp(DateHelper.getCurrentTimestamp(), author));
    	// The entry is stored before the BO is opened on it, so a failed insert leaves the
    	// previous entry in place.
    	_dao.insert(logEntry);

    	open(logEntry, flags);
    }

    /**
     * Unlike create, this sets no UUID, member id or creation stamp; the entry is stored exactly
     * as given. The BO is opened before the insert, so it holds the entry even if the insert
     * fails.
     */
    public void rawInsert(EventLogEntry logEntry) throws OpenActivitiesException {
        open(logEntry, null);
        _dao.insert(logEntry);
    }

    /**
     * Purges the log entries of the given activity.
     *
     * @param activityUuid
     * @throws OpenActivitiesException
     */
    public void purgeForActivity(String activityUuid) throws OpenActivitiesException {
        this._dao.purge(activityUuid);
    }

    /**
     * Returns the actual EventLogEntry data object.
     *
     * @return The entry that corresponds to the BO.
     * @throws OpenActivitiesException
     */
    public EventLogEntry toDataObject() throws OpenActivitiesException {
        // Returns the held instance itself, so changes made by the caller are seen by this BO.
        return _data;
    }

    /**
     * @param memberId
     * @param nodeUuid
     * @return The log entry found for the given member and node UUID.
     * @throws OpenActivitiesException
     */
    public EventLogEntry getLogEntry(String memberId, String nodeUuid) throws OpenActivitiesException {
    	return getDaoFactory().getEventLogEntryDao().getLogEntry(memberId, nodeUuid);
    }

    public Date getActivityCILastModified(String activityUuid, Date since)
    		throws OpenActivitiesException {
    	return getDaoFactory().getEventLogEntryDao().getActivityCILastModified(activityUuid, since);
    }

    /**
     * @param descendantNodeUuid
     * @param since
     * @return The most recent Date that a change event for the activity containing the node with the given UUID was logged since the date specified.
     * @throws OpenActivitiesException
     */
    public Date getActivityCILastModifiedByDescendantNodeUuid(String descendantNodeUuid, Date since)
    		throws OpenActivitiesException {
    	return getDaoFactory().getEventLogEntryDao().getActivityCILastModifiedByDescendantNodeUuid(descendantNodeUuid, since);
    }

    /**
     * @param credentialScope
     * @param since
     * @return The most recent Date that a change event was logged since the date specified.
     * @throws OpenActivitiesException
     */
    public Date getCILastModified(int credentialScope, Date since)
    		throws OpenActivitiesException {
    	return getDaoFactory().getEventLogEntryDao().getCILastModified(credentialScope, since);
    }

}
