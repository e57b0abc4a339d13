/*
 * Writes and reads event log entries through the EventLogEntry mapped statements. Reads build a
 * TreeMap of parameters, then add the admin flag, the caller's names list and member id from
 * BaseDao, so each query carries the current member's credentials. Inserts and purges skip this
 * and pass their argument directly. Activity listings also add a 1-based start and end row
 * position derived from RetrievalOptions. Each SQLException becomes a DaoException with a
 * localized message, while a missing member id surfaces as a NullPointerException from
 * setupMemberCredentials.
 */
package com.ibm.openactivities.internal.service.store.sqlmapdao;

import com.ibatis.dao.client.DaoException;
import com.ibatis.dao.client.DaoManager;
import com.ibm.openactivities.data.EventLogEntry;
import com.ibm.openactivities.data.RetrievalOptions;
import com.ibm.openactivities.internal.service.store.interfaces.EventLogEntryDao;
import com.ibm.openactivities.resources.CSResourceBundle;
import com.ibm.openactivities.util.ResourceBundleHelper;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;


public class EventLogEntrySqlMapDao extends BaseDao implements EventLogEntryDao {

	private static ResourceBundleHelper _csresource = CSResourceBundle.getResourceHelper();
	
	public EventLogEntrySqlMapDao(DaoManager daoManager)
	{
		super(daoManager);
	}

	public void insert(EventLogEntry logEntry)
	{
		try {
			getSqlMapExecutor().insert("EventLogEntry.insertLogEntry", logEntry);
		} catch (SQLException sqle) {
			throw new DaoException(_csresource.getString("err.insert.eventlogentry", new Object[] {sqle}), sqle);
		}
	}

	public void purge(String activityUuid)
	{
		try {
			// Takes an activity uuid, not an entry uuid, and passes it as the whole parameter.
			getSqlMapExecutor().delete("EventLogEntry.purgeForActivity", activityUuid);
		} catch (SQLException sqle) {
			throw new DaoException(_csresource.getString("err.purge.eventlogentry", new Object[] {sqle}), sqle);
		}
	}

	public EventLogEntry getLogEntry(String uuid)
	{ 
		EventLogEntry logEntry = null;
		try {
			Map params = new TreeMap();
			params.put("uuid", uuid);
			setupAdminOptions(params);
			setupMemberCredentials(params);
			logEntry = (EventLogEntry)getSqlMapExecutor().queryForObject("EventLogEntry.getLogEntryByUuid", params);
		} catch (SQLException sqle) {
			throw new DaoException(_csresource.getString("err.get.eventlogentry.byuuid", new Object[] {sqle}), sqle);
		}
		return logEntry;
	}

	public EventLogEntry getLogEntry(String memberId, String nodeUuid)
	{ 
		EventLogEntry logEntry = null;
		try {
			Map params = new TreeMap();
			// The looked-up member goes under memberForEntry because setupMemberCredentials writes
			// the caller's own id under memberId and would overwrite it.
			params.put("memberForEntry", memberId);
			params.put("nodeUuid", nodeUuid);
			setupAdminOptions(params);			
			setupMemberCredentials(params);			
			logEntry = (EventLogEntry)getSqlMapExecutor().queryForObject("EventLogEntry.getLogEntryByMemberAndNode", params);
		} catch (SQLException sqle) {
			throw new DaoException(_csresource.getString("err.get.eventlogentry.bymemberandnode", new Object[] {sqle}), sqle);
		}
		return logEntry;
	}

	public EventLogEntry[] getLogEntries(List members)
	{
		// Built outside the try. Since only SQLException is caught, a NullPointerException from
		// setupMemberCredentials reaches the caller unwrapped, as it does in the other readers.
		Map params = new TreeMap();
		params.put("memberIds", members);		
		setupAdminOptions(params);
		setupMemberCredentials(params);
		EventLogEntry[] logs = null;
		try {			
			List results = getSqlMapExecutor().queryForList("EventLogEntry.getLogEntries", params);
			logs = (EventLogEntry[])results.toArray(new EventLogEntry[0]);
		} catch (SQLException sqle) {
			throw new DaoException(_csresource.getString("err.get.logentry.foruser", new Object[] {sqle}), sqle);
		}
		return logs;
	}

	
	public EventLogEntry[] getLogEntriesForActivity(String node_uuid, RetrievalOptions options)
	{
		EventLogEntry[] logs = null;
		try {
			Map params = new TreeMap();
			params.put("nodeUuid", node_uuid);
			setupAdminOptions(params);			
			setupMemberCredentials(params);
			// options must not be null, since setupPaginationOptions reads it without a check.
			setupPaginationOptions(options, params);

			List results = getSqlMapExecutor().queryForList("EventLogEntry.getLogEntriesForActivity", params);
			logs = (EventLogEntry[])results.toArray(new EventLogEntry[0]);
		} catch (SQLException sqle) {
			throw new DaoException(_csresource.getString("err.get.logentry.foractivity", new Object[] {sqle}), sqle);

		}
		return logs;
	}

	public int getLogEntriesForActivityTotal(String node_uuid) {
		try {
			Map params = new TreeMap();
			params.put("nodeUuid", node_uuid);
			setupAdminOptions(params);			
			setupMemberCredentials(params);
			
			Integer totalResult = (Integer)getSqlMapExecutor().queryForObject("EventLogEntry.getLogEntriesForActivityTotal", params);
			// A null count from the statement throws NullPointerException here instead of
			// DaoException.
			return totalResult.intValue();
		} catch (SQLException sqle) {
			throw new DaoException(_csresource.getString("err.get.logentry.foractivity", new Object[] {sqle}), sqle);
		}
	}
	
	private void setupPaginationOptions(RetrievalOptions options, Map params) {
		int offset = options.getSkipResults();
		int limit = options.getMaxResults();
	    // Skip and max become an inclusive 1-based row range: skip 20 and max 10 give startPos 21
	    // and endPos 30.
	    int startPos = offset + 1;
	    // clamp the end position so offset + limit cannot overflow
	    int endPos = Integer.MAX_VALUE - offset >= limit ? offset + limit : Integer.MAX_VALUE;
	    // Clamp example: with offset Integer.MAX_VALUE - 5 and limit 10, the room left is 5, which
	    // is less than 10, so endPos becomes Integer.MAX_VALUE.
	    params.put("startPos", new Integer(startPos));
	    params.put("endPos", new Integer(endPos));		
	}

	
	public Date getActivityCILastModified(String node_uuid, Date startDate)
	{
		Date date = null;
		try {
			Map params = new TreeMap();
			params.put("uuid", node_uuid);
			// startDate is added only when given, so the statement sees no startDate key rather
			// than a null value.
			if (startDate != null)
			{
				params.put("startDate", startDate);
			}
			setupAdminOptions(params);
			setupMemberCredentials(params);
			date = (Date)getSqlMapExecutor().queryForObject("EventLogEntry.getActivityCiLastModified", params);
		} catch (SQLException sqle) {
			throw new DaoException(_csresource.getString("err.get.eventlogentry.byuuid", new Object[] {sqle}), sqle);
		}
		return date;
	}

	
	public Date getActivityCILastModifiedByDescendantNodeUuid(String descendantNodeUuid, Date startDate)
	{
		Date date = null;
		try {
			Map params = new TreeMap();
			// Same parameter shape as getActivityCILastModified, but the uuid belongs to a
			// descendant node and a different statement resolves it.
			params.put("uuid", descendantNodeUuid);
			if (startDate != null)
			{
				params.put("startDate", startDate);
			}
			setupAdminOptions(params);
			setupMemberCredentials(params);
			date = (Date)getSqlMapExecutor().queryForObject("EventLogEntry.getActivityCiLastModifiedByDescendantNodeUuid", params);
		} catch (SQLException sqle) {
			throw new DaoException(_csresource.getString("err.get.eventlogentry.byuuid", new Object[] {sqle}), sqle);
		}
		return date;
	}
	
	/**
	 * credentialScope picks the names list in setupMemberCredentials. Values 0, 1 and 2 are
	 * handled, and any other value acts like 1.
	 */
	public Date getCILastModified(int credentialScope, Date startDate)
	{
		Date date = null;
		try {
			// No node uuid is passed. The result depends only on the optional startDate and on the
			// names list chosen by credentialScope.
			Map params = new TreeMap();
			if (startDate != null)
			{
				params.put("startDate", startDate);
			}
			setupAdminOptions(params);
			// Passes credentialScope through instead of the scope 1 that the other readers use.
			setupMemberCredentials(params, credentialScope);
			date = (Date)getSqlMapExecutor().queryForObject("EventLogEntry.getCiLastModified", params);
		} catch (SQLException sqle) {
			throw new DaoException(_csresource.getString("err.get.logentry.all", new Object[] {sqle}), sqle);
		}
		return date;
	}
}
