/*
 * Runs administrative reads and updates through the Admin mapped statements. These cover changing
 * a member's external id, reading a member's node summaries, totals and tags, reading tags by
 * node, and finding and marking activities for auto completion. Each method builds a fresh TreeMap
 * of named parameters, runs one statement on the executor from BaseDao, and turns any SQLException
 * into a DaoException with a localized message. getAutoCompletedActivityCandidates reads
 * candidates in fixed windows keyed by the last uuid seen. autoCompleteActivities applies a single
 * update keyed only by the expiration date.
 */
package com.ibm.openactivities.internal.service.store.sqlmapdao;

import com.ibatis.dao.client.DaoException;
import com.ibatis.dao.client.DaoManager;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.data.Tag;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.internal.service.store.interfaces.AdminDao;
import com.ibm.openactivities.resources.CSResourceBundle;
import com.ibm.openactivities.util.ResourceBundleHelper;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;


public class AdminSqlMapDao extends BaseDao implements AdminDao
{
    private static ResourceBundleHelper _csresource = CSResourceBundle.getResourceHelper();
    public AdminSqlMapDao(DaoManager daoManager)
    {
        super(daoManager);
    }
    
    public void updateMemberExtId(String OldExtId, String newExtId) {
        try {
            // Both the old and the new external id go into one update statement under the keys
            // OldId and NewId.
            Map aclParams = new TreeMap();
            aclParams.put("OldId", OldExtId);
            aclParams.put("NewId", newExtId);
            
            getSqlMapExecutor().update("Admin.updateProfileExId", aclParams);
        } catch (SQLException sqle) {
            throw new DaoException(_csresource.getString("err.get.relatedpeople", new Object[] {sqle}), sqle);
        }
    }

    public NodeSummary[] readActivitiesNodeSummary(String userId) {
        try {
            Map inParams = new TreeMap();
            inParams.put("memberId", userId);
            
            // A member with no matching rows gives an empty array, not null.
            List results = getSqlMapExecutor().queryForList("Admin.readActivitiesNodeSummaryByMemberId", inParams);
            return (NodeSummary[])results.toArray(new NodeSummary[0]);
        } catch (SQLException sqle) {
            throw new DaoException(_csresource.getString("err.get.activities.nodesummary", new Object[] {sqle}), sqle);
        }
    }


	public int readActivitiesTotal(String userId) {
		try {
            Map inParams = new TreeMap();
            inParams.put("memberId", userId);
            
            // Unboxing on the next line throws NullPointerException if the statement returns no
            // value, and that exception is not turned into a DaoException.
            Integer results = (Integer)getSqlMapExecutor().queryForObject("Admin.readActivitiesTotalByMemberId", inParams);
            return (int)results;
        } catch (SQLException sqle) {
            throw new DaoException(_csresource.getString("err.get.activities.total", new Object[] {sqle}), sqle);
        }
	}


	public Tag[] readActivitiesTags(String userId) {
		try {
            Map inParams = new TreeMap();
            inParams.put("memberId", userId);
            
            // Keyed by member id, while readActivitiesTagsByNodeuuid runs a different statement
            // keyed by node uuid with the same error message.
            List results = getSqlMapExecutor().queryForList("Admin.readActivitiesTagsByMemberId", inParams);
            return (Tag[])results.toArray(new Tag[0]);
        } catch (SQLException sqle) {
            throw new DaoException(_csresource.getString("err.get.activities.tags", new Object[] {sqle}), sqle);
        }
	}


	public Tag[] readActivitiesTagsByNodeuuid(String nodeuuid) {
		try {
            Map inParams = new TreeMap();
            inParams.put("nodeuuid", nodeuuid);
            
            List results = getSqlMapExecutor().queryForList("Admin.readActivitiesTagsByNodeuuid", inParams);
            return (Tag[])results.toArray(new Tag[0]);
        } catch (SQLException sqle) {
            throw new DaoException(_csresource.getString("err.get.activities.tags", new Object[] {sqle}), sqle);
        }
	}
	
	/**
	 * Fetches at most 50 rows per call (skip 0, max 50). A larger candidate set needs repeated
	 * calls with a different lastUuid.
	 */
	public NodeSummary[] getAutoCompletedActivityCandidates(Date expiration_date, String lastUuid) {
		try {
            Map inParams = new TreeMap();
            // lastUuid is the resume point for the window. The expiration date goes under the key
            // spelled exactly as shown, which must match the mapped statement's parameter name.
            inParams.put("startuuid", lastUuid);
            inParams.put("expiratation_date", expiration_date);
            
            // Skip 0 and max 50 apply to the rows the statement returns, so each call starts from
            // the first row for the given startuuid.
            List results = getSqlMapExecutor().queryForList("Admin.getAutoCompletedActivityCandidates", inParams, 0, 50);
            return (NodeSummary[])results.toArray(new NodeSummary[0]);
        } catch (SQLException sqle) {
            throw new DaoException(_csresource.getString("err.get.autocomplete.activities", new Object[] {sqle}), sqle);
        }
	}


	public void autoCompleteActivities(Date expiration_date) throws OpenActivitiesException {
		try {
            Map updateParams = new TreeMap();
            // Uses the same expiration key as the candidate query, and no uuid, so one update
            // covers all rows the statement selects.
            updateParams.put("expiratation_date", expiration_date);
            
            getSqlMapExecutor().update("Admin.updateAutoComplete", updateParams);
        } catch (SQLException sqle) {
            throw new DaoException(_csresource.getString("err.autocomplete.activities", new Object[] {sqle}), sqle);
        }
	}
}
