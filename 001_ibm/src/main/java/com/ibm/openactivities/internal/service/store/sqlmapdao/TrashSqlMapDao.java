/*
 * Reads NodeSummary rows from the mapped statements in the Trash namespace. fetch returns every
 * row its query yields, while fetchByTimestamp sends a timestamp, an optional last uuid and
 * activity filter flags in a parameter map and caps the result at size rows. Both methods copy the
 * result list into a typed array, and both wrap an SQLException in a DaoException with a localized
 * message and the cause.
 */
package com.ibm.openactivities.internal.service.store.sqlmapdao;

import com.ibatis.dao.client.DaoException;
import com.ibatis.dao.client.DaoManager;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.internal.service.store.interfaces.TrashDao;
import com.ibm.openactivities.resources.CSResourceBundle;
import com.ibm.openactivities.util.ResourceBundleHelper;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TrashSqlMapDao extends BaseDao implements
        TrashDao
{
    private static ResourceBundleHelper _csresource =
            CSResourceBundle.getResourceHelper();

    public TrashSqlMapDao(DaoManager daoManager)
    {
        super( daoManager );
    }
    
    public NodeSummary[] fetch()
    {
        try
        {
            // The statement takes no parameter object, so null is passed.
            List list = getSqlMapExecutor().queryForList( "Trash.fetch", null );
            return (NodeSummary[]) list.toArray( new NodeSummary[list.size()] ); 
        }
        catch(SQLException e)
        {
            throw new DaoException( _csresource.getString( "err.get.activities.nodesummary", new Object[]
            { e } ), e );
        }
    }
    
    public NodeSummary[] fetchByTimestamp(Timestamp timestamp, int size,
            String lastUuid, boolean onlyActivities, boolean excludeActivities)
    {
        try
        {
            Map hashMap = new TreeMap();
            // A null lastUuid leaves the lastNodeUuid key out of the map altogether rather than
            // mapping it to null.
            if ( lastUuid != null )
                hashMap.put( "lastNodeUuid", lastUuid );
            hashMap.put( "lastmod", timestamp );
            // with neither flag set, both filters are passed to the query
            if ( onlyActivities && !excludeActivities )
                hashMap.put( "onlyActivities", "true" );
            else if ( !onlyActivities && excludeActivities )
                hashMap.put( "excludeActivities", "true" );
            else if (!onlyActivities && !excludeActivities)
            {
                hashMap.put( "excludeActivities", "true" );
                hashMap.put( "onlyActivities", "true" );
            }
            // When both flags are true, no filter key is added; the query skips no rows and
            // returns at most size rows.
            List list = getSqlMapExecutor().queryForList( "Trash.fetchByTimestamp", hashMap,0,size );
            return (NodeSummary[]) list.toArray( new NodeSummary[list.size()] ); 
        }
        catch(SQLException e)
        {
            throw new DaoException( _csresource.getString( "err.get.activities.nodesummary", new Object[]
            { e } ), e );
        }
    }
}
