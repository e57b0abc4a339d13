/*
 * Stores and reads ACL entries through iBATIS mapped statements in the AclEntry namespace. Each
 * method passes its argument, or a TreeMap of named parameters, to the executor that BaseDao
 * supplies. Any SQLException becomes an unchecked DaoException, whose localized message takes the
 * SQLException as an argument and which keeps it as the cause. List queries are copied into typed
 * arrays, so a successful query with no rows gives an empty array, not null. The class keeps no
 * state between calls apart from the static message helper.
 */
package com.ibm.openactivities.internal.service.store.sqlmapdao;

import com.ibatis.dao.client.DaoException;
import com.ibatis.dao.client.DaoManager;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.internal.service.store.interfaces.AclEntryDao;
import com.ibm.openactivities.resources.CSResourceBundle;
import com.ibm.openactivities.util.ResourceBundleHelper;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;


public class AclEntrySqlMapDao extends BaseDao implements AclEntryDao
{
    /**
     * Shared by all instances and used only to build exception messages.
     */
    private static ResourceBundleHelper _csresource = CSResourceBundle.getResourceHelper();

    public AclEntrySqlMapDao(DaoManager daoManager)
    {
        super(daoManager);
    }

    public void insert(AclEntry acl)
    {
        try
        {
            // The whole AclEntry is the parameter object, so its properties supply the statement's
            // values.
            getSqlMapExecutor().insert("AclEntry.insertAclEntry", acl);
        }
        catch (SQLException sqle)
        {
            throw new DaoException(_csresource.getString("err.insert.aclentry", new Object[] {sqle}), sqle);
        }

    }

    public void update(AclEntry acl)
    {
        try
        {
            getSqlMapExecutor().update("AclEntry.updateAclEntry", acl);
        }
        catch (SQLException sqle)
        {
            throw new DaoException(_csresource.getString("err.update.aclentry", new Object[] {sqle}), sqle);
        }

    }

    public void purge(String uuid)
    {
        try
        {
            // Deletes by the entry's own uuid, while purgeForActivity passes an activity uuid to a
            // different statement.
            getSqlMapExecutor().delete("AclEntry.purgeAclEntry", uuid);
        }
        catch (SQLException sqle)
        {
            throw new DaoException(_csresource.getString("err.purge.aclentry", new Object[] {sqle}), sqle);
        }
    }

    public void purgeForActivity(String activity_uuid)
    {
        try
        {
            // The error message reuses the purge key from purge, so the two failures cannot be
            // told apart by message key.
            getSqlMapExecutor().delete("AclEntry.purgeAclsByUuid", activity_uuid);
        }
        catch (SQLException sqle)
        {
            throw new DaoException(_csresource.getString("err.purge.aclentry", new Object[] {sqle}), sqle);
        }
    }

    public AclEntry getAclEntry(String uuid)
    {
        AclEntry aclEntry = null;
        try
        {
            // queryForObject yields null when no row matches, so callers must be ready for a null
            // entry.
            aclEntry = (AclEntry)getSqlMapExecutor().queryForObject("AclEntry.getAclEntryByUuid", uuid);
        }
        catch (SQLException sqle)
        {
            throw new DaoException(_csresource.getString("err.get.aclentry.byuuid", new Object[] {sqle}), sqle);
        }
        return aclEntry;
    }

    public AclEntry getAclEntry(String memberId, String activityUuid)
    {
        AclEntry aclEntry = null;
        try
        {
            // The map keys must match the parameter names in the mapped statement; the activity
            // uuid goes in under nodeUuid, not under an activity key.
            Map aclParams = new TreeMap();
            aclParams.put("memberId", memberId);
            aclParams.put("nodeUuid", activityUuid);
            aclEntry = (AclEntry)getSqlMapExecutor().queryForObject("AclEntry.getAclEntryByMemberAndNode", aclParams);
        }
        catch (SQLException sqle)
        {
            throw new DaoException(_csresource.getString("err.get.aclentry.bymemberandnode", new Object[] {sqle}), sqle);
        }
        return aclEntry;
    }

 
    public AclEntry[] getAclEntries(List members)
    {
        AclEntry[] acls = null;
        try
        {
            // The members list itself is the parameter object. toArray with a zero-length array
            // allocates an AclEntry array of the right size, so three rows give a length-3 array.
            List results = getSqlMapExecutor().queryForList("AclEntry.getAclEntries", members);
            acls = (AclEntry[])results.toArray(new AclEntry[0]);
        }
        catch (SQLException sqle)
        {
            throw new DaoException(_csresource.getString("err.get.aclentry.foruser", new Object[] {sqle}), sqle);
        }
        return acls;
    }
   

    public AclEntry[] getAclEntriesForActivity(String activityUuid)
    {
        AclEntry[] acls = null;
        try
        {
            List results = getSqlMapExecutor().queryForList("AclEntry.getAclEntriesForActivity", activityUuid);
            acls = (AclEntry[])results.toArray(new AclEntry[0]);
        }
        catch (SQLException sqle)
        {
            throw new DaoException(_csresource.getString("err.get.aclentry.foractivity", new Object[] {sqle}), sqle);
        }
        return acls;
    }
    
    public AclEntry[] getAclEntriesForNodes(List memberList, String[] uuids) throws OpenActivitiesException
    {
        AclEntry[] acls = null;
        try
        {
            // Two collections travel together: the member list under namesList and the node uuids
            // under ids. A null uuids array is passed through unchanged.
            Map aclParams = new TreeMap();
            aclParams.put("namesList", memberList);
            aclParams.put("ids", uuids);
            List results = getSqlMapExecutor().queryForList("AclEntry.getAclEntriesForNodes", aclParams);
            acls = (AclEntry[])results.toArray(new AclEntry[0]);
        }
        catch (SQLException sqle)
        {
            throw new DaoException(_csresource.getString("err.get.aclentry.foractivity", new Object[] {sqle}), sqle);
        }
        return acls;
    }
    
}
