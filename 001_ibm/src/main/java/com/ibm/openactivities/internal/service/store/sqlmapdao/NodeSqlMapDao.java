/*
 * Stores and queries nodes through iBATIS mapped statements in the Node namespace. Each method
 * makes one call on the executor from BaseDao and turns any SQLException into an unchecked
 * DaoException with a localized message. update, both array methods, remove, undelete, purge and
 * getNode first fill a TreeMap of named parameters, then hand it to setupMemberCredentials and
 * setupAdminOptions, and only then run the statement. insert, update and getNode share a type
 * convention: an activity flagged as a community activity is stored under the type
 * application/community_activity and comes back as application/activity with the flag set.
 * Single-value reads return null rather than throwing when the result is absent, ambiguous or of
 * an unexpected type.
 */
package com.ibm.openactivities.internal.service.store.sqlmapdao;

import com.ibatis.dao.client.DaoException;
import com.ibatis.dao.client.DaoManager;
import com.ibm.openactivities.data.MemberStamp;
import com.ibm.openactivities.data.Node;
import com.ibm.openactivities.data.helper.FieldHelper;
import com.ibm.openactivities.internal.service.store.interfaces.NodeDao;
import com.ibm.openactivities.resources.CSResourceBundle;
import com.ibm.openactivities.util.ResourceBundleHelper;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NodeSqlMapDao extends BaseDao implements NodeDao
{
    /**
     * A single helper is shared by every instance; each catch block picks a key such as
     * err.update.node and passes the SQLException as the message argument.
     */
    private static ResourceBundleHelper _csresource =
            CSResourceBundle.getResourceHelper();

    public NodeSqlMapDao(DaoManager daoManager)
    {
        super( daoManager );
    }

    /**
     * The node is changed in place before the insert, so the caller sees the type rewrite and the
     * new exid after the call returns.
     */
    public void insert(Node node)
    {
        try
        {
            // community activities are stored under their own type
            if ( "application/activity".equalsIgnoreCase( node.getType() ) && node.isCommunityActivity() )
            	node.setType( "application/community_activity" );
            // A new node's external id starts out equal to its own uuid; updateExternalUuid can
            // replace it later, and getUuidByExid and getExidByUuid translate between the two.
            node.setExid( node.getUuid() );
            getSqlMapExecutor().insert("Node.insertNode", node);
        }
        catch(SQLException e)
        {
            throw new DaoException( _csresource.getString( "err.insert.node", new Object[]
            { e } ), e );
        }
    }

    public void update(Node node)
    {
        try
        {
            // This is the same rewrite as in insert, so an update keeps a community activity under
            // its stored type; the comparison ignores case, so "Application/Activity" matches too.
            if ( "application/activity".equalsIgnoreCase( node.getType() ) && node.isCommunityActivity() )
                node.setType( "application/community_activity" );
            // The node goes under the key node and its uuid is repeated under uuid, so the
            // statement reads both the new values and the row key from one map.
            Map hashMap = new TreeMap();
            hashMap.put( "node", node );
            hashMap.put( "uuid", node.getUuid() );
            // The helpers get the map before the update runs, so any entries they add reach the
            // mapped statement; every method below that calls them keeps this order: own keys,
            // then both helpers, then execute.
            setupMemberCredentials( hashMap );
            setupAdminOptions( hashMap );
            getSqlMapExecutor().update("Node.updateNode", hashMap);
        }
        catch(SQLException e)
        {
            throw new DaoException( _csresource.getString( "err.update.node", new Object[]
            { e } ), e );
        }
    }
    
    /**
     * Unlike update, this neither rewrites the type nor calls the base class helpers; it sends
     * only the uuid and the new exid.
     */
    public void updateExternalUuid(String uuid, String externalUuid)
    {
        try
        {
            Map hashMap = new TreeMap();
            hashMap.put( "uuid", uuid );
            hashMap.put( "exid", externalUuid );
            getSqlMapExecutor().update( "Node.updateExternalUuid",
                    hashMap );
        }
        catch ( SQLException e )
        {
            throw new DaoException( _csresource.getString( "err.update.node", new Object[]
            { e } ), e );
        }
    }

    public void updateCompletedState(String uuid, int completedState)
    {
        try
        {
            Map hashMap = new TreeMap();
            hashMap.put( "uuid", uuid );
            // The int is boxed explicitly because the raw Map holds only objects.
            hashMap.put( "completedState", new Integer( completedState ) );
            getSqlMapExecutor().update( "Node.updateCompletedState",
                    hashMap );
        }
        catch ( SQLException e )
        {
            throw new DaoException( _csresource.getString( "err.update.node", new Object[]
            { e } ), e );
        }
    }
    
    public void updateLastModified(String uuid, MemberStamp memberStamp)
    {
        try
        {
            Map hashMap = new TreeMap();
            hashMap.put( "uuid", uuid );
            // The whole MemberStamp object is passed, so the mapped statement reads whatever of
            // its properties it needs.
            hashMap.put( "memberStamp", memberStamp );
            getSqlMapExecutor().update( "Node.updateNodeLastModified",
                    hashMap );
        }
        catch ( SQLException e )
        {
            throw new DaoException( _csresource.getString( "err.update.node", new Object[]
            { e } ), e );
        }
    }

    public void updateLastAccessed(String uuid, Date date)
    {
        try
        {
            Map hashMap = new TreeMap();
            hashMap.put( "uuid", uuid );
            hashMap.put( "date", date );
            getSqlMapExecutor().update( "Node.updateNodeLastAccessed",
                    hashMap );
        }
        catch ( SQLException e )
        {
            throw new DaoException( _csresource.getString( "err.update.node", new Object[]
            { e } ), e );
        }
    }

    /**
     * updateLastAccessed and this method build identical uuid and date maps and differ only in the
     * statement they run.
     */
    public void updateLastSyncDate(String uuid, Date date)
    {
        try
        {
            Map hashMap = new TreeMap();
            hashMap.put( "uuid", uuid );
            hashMap.put( "date", date );
            getSqlMapExecutor().update( "Node.updateNodeSyncDate",
                    hashMap );
        }
        catch ( SQLException e )
        {
            throw new DaoException( _csresource.getString( "err.update.node", new Object[]
            { e } ), e );
        }
    }

    /**
     * Returns a date only when the query yields exactly one element and that element is a Date. An
     * empty result, more than one row or a non-Date value each give null; for example, a list
     * holding two dates returns null, not the first date.
     */
    public Date getLastSyncDate(String uuid)
    {
        try
        {
            Map hashMap = new TreeMap();
            hashMap.put( "uuid", uuid );
            List list = getSqlMapExecutor()
                    .queryForList( "Node.getNodeSyncDate", hashMap );
            if (list == null)
                return null;
            if (list.size() != 1)
                return null;
            Object o = list.get( 0 );
            if ( !( o instanceof Date ) )
                return null;
            return (Date) o;
        }
        catch ( SQLException e )
        {
            throw new DaoException( _csresource.getString( "err.get.node", new Object[]
            { e } ), e );
        }
    }

    /**
     * Follows the same three null cases as getLastSyncDate, applied to the replay-date query.
     */
    public Date getLastReplayDate(String uuid)
    {
        try
        {
            Map hashMap = new TreeMap();
            hashMap.put( "uuid", uuid );
            List list = getSqlMapExecutor()
                    .queryForList( "Node.getNodeReplayDate", hashMap );
            if (list == null)
                return null;
            if (list.size() != 1)
                return null;
            Object o = list.get( 0 );
            if ( !( o instanceof Date ) )
                return null;
            return (Date) o;
        }
        catch ( SQLException e )
        {
            throw new DaoException( _csresource.getString( "err.get.node", new Object[]
            { e } ), e );
        }
    }

    public void updateLastReplayDate(String uuid, Date date)
    {
        try
        {
            Map hashMap = new TreeMap();
            hashMap.put( "uuid", uuid );
            hashMap.put( "date", date );
            getSqlMapExecutor().update( "Node.updateNodeReplayDate",
                    hashMap );
        }
        catch ( SQLException e )
        {
            throw new DaoException( _csresource.getString( "err.update.node", new Object[]
            { e } ), e );
        }
    }

    public void removeEntryTemplateDependencies(String uuid)
    {
        try
        {
            Map hashMap = new TreeMap();
            hashMap.put( "uuid", uuid );
            getSqlMapExecutor().update( "Node.removeTypeUuid",
                    hashMap );
        }
        catch ( SQLException e )
        {
            throw new DaoException( _csresource.getString( "err.update.node", new Object[]
            { e } ), e );
        }
    }

    /**
     * The whole uuid array is one map entry, so a single statement covers every node, together
     * with the member stamp.
     */
    public void remove(String[] uuids, MemberStamp memberStamp)
    {
        try
        {
            Map hashMap = new TreeMap();
            hashMap.put( "uuids", uuids );
            hashMap.put( "memberStamp", memberStamp );
            setupMemberCredentials( hashMap );
            setupAdminOptions( hashMap );
            getSqlMapExecutor().update( "Node.removeNodesUpdateLastMod",
                    hashMap );
        }
        catch ( SQLException e )
        {
            throw new DaoException( _csresource.getString( "err.update.node", new Object[]
            { e } ), e );
        }
    }

    /**
     * Unlike the bulk remove above, this takes no member stamp and runs its own statement;
     * failures are reported under err.update.node, not err.remove.node.
     */
    public void permanentlyRemove(String[] uuids)
    {
        try
        {
            Map hashMap = new TreeMap();
            hashMap.put( "uuids", uuids );
            setupMemberCredentials( hashMap );
            setupAdminOptions( hashMap );
            getSqlMapExecutor().update( "Node.permRemoveNodesUpdateLastMod",
                    hashMap );
        }
        catch ( SQLException e )
        {
            throw new DaoException( _csresource.getString( "err.update.node", new Object[]
            { e } ), e );
        }
    }

    /**
     * Delegates with a null stamp, which makes the two-argument form run Node.removeNode.
     */
    public void remove(String uuid)
    {
        remove(uuid, null);
    }

    public void remove(String uuid, MemberStamp memberStamp)
    {
        try
        {
            Map hashMap = new TreeMap();
            hashMap.put( "uuid", uuid );
            // When there is no stamp, the memberStamp key is left out rather than mapped to null;
            // the same null test below picks the statement, so Node.removeNodeUpdateLastMod only
            // ever gets a map that holds a stamp.
            if(memberStamp != null)
                hashMap.put( "memberStamp", memberStamp );
            setupMemberCredentials( hashMap );
            setupAdminOptions( hashMap );
            if(memberStamp != null)
                getSqlMapExecutor().update( "Node.removeNodeUpdateLastMod", hashMap );
            else
                getSqlMapExecutor().update( "Node.removeNode", hashMap );
        }
        catch ( SQLException e )
        {
            throw new DaoException( _csresource.getString( "err.remove.node", new Object[]
            { e } ), e );
        }
    }

    /**
     * This is the array form of undelete: all uuids go into one entry for one Node.undeleteNodes
     * call, while the single-uuid overload below runs Node.undeleteNode.
     */
    public void undelete(String[] uuids)
    {
        try
        {
            Map hashMap = new TreeMap();
            hashMap.put( "uuids", uuids );
            setupMemberCredentials( hashMap );
            setupAdminOptions( hashMap );
            getSqlMapExecutor().update( "Node.undeleteNodes",
                    hashMap );
        }
        catch ( SQLException e )
        {
            throw new DaoException( _csresource.getString( "err.undelete.node", new Object[]
            { e } ), e );
        }
    }

    public void undelete(String uuid)
    {
        try
        {
            Map hashMap = new TreeMap();
            hashMap.put( "uuid", uuid );
            setupMemberCredentials( hashMap );
            setupAdminOptions( hashMap );
            getSqlMapExecutor().update( "Node.undeleteNode",
                    hashMap );
        }
        catch ( SQLException e )
        {
            throw new DaoException( _csresource.getString( "err.undelete.node", new Object[]
            { e } ), e );
        }
    }

    /**
     * This is the only Node method here that calls delete rather than update; the helpers still
     * fill the map first.
     */
    public void purge(String uuid)
    {
        try
        {
            Map hashMap = new TreeMap();
            hashMap.put( "uuid", uuid );
            setupMemberCredentials( hashMap );
            setupAdminOptions( hashMap );
            getSqlMapExecutor().delete( "Node.purgeNode", hashMap );
        }
        catch ( SQLException e )
        {
            throw new DaoException( _csresource.getString( "err.purge.node", new Object[]
            { e } ), e );
        }
    }

    public Node getNode(String uuid)
    {
        try
        {
            Map hashMap = new TreeMap();
            hashMap.put( "uuid", uuid );
            setupMemberCredentials( hashMap );
            setupAdminOptions( hashMap );
            List list = getSqlMapExecutor().queryForList( "Node.getNode",
                    hashMap );
            // FieldHelper.processNodeFields turns the raw rows into Node objects and only the
            // first is used; a null or empty array means no node, so the method returns null.
            Node[] nodes = FieldHelper.processNodeFields( list );
            if ( nodes == null || nodes.length == 0 )
                return null;
            Node node = nodes[0];
            // Undoes the rewrite made by insert and update: a stored
            // application/community_activity node comes back as application/activity with
            // isCommunityActivity true.
            if ( "application/community_activity".equalsIgnoreCase( node.getType() ) )
            {
            	node.setType( "application/activity" );
            	node.setCommunityActivity( true );
            }
            return node;
        }
        catch ( SQLException e )
        {
            throw new DaoException( _csresource.getString( "err.get.node", new Object[]
            { e } ), e );
        }
    }

	/**
	 * Returns a uuid only when exactly one String comes back; no matching node, two nodes sharing
	 * the exid, or a non-String value all give null.
	 */
	public String getUuidByExid(String exid) 
	{
		try
        {
            Map hashMap = new TreeMap();
            hashMap.put( "exid", exid );
            List list = getSqlMapExecutor().queryForList( "Node.getNodeUuidByExid",  
                hashMap );
            if (list == null)
                return null;
            if (list.size() != 1)
                return null;
            Object o = list.get( 0 );
            if ( !( o instanceof String ) )
                return null;
            return (String) o;
        }
        catch ( SQLException e )
        {
            throw new DaoException( _csresource.getString( "err.get.node", new Object[]
            { e } ), e );
        }	}

	/**
	 * Uses the same single-String rule as getUuidByExid; for a node inserted by this class the
	 * starting exid is its own uuid.
	 */
	public String getExidByUuid(String uuid) 
	{
		try
        {
            Map hashMap = new TreeMap();
            hashMap.put( "uuid", uuid );
            List list = getSqlMapExecutor().queryForList( "Node.getNodeExidByUuid",  
                hashMap );
            if (list == null)
                return null;
            if (list.size() != 1)
                return null;
            Object o = list.get( 0 );
            if ( !( o instanceof String ) )
                return null;
            return (String) o;
        }
        catch ( SQLException e )
        {
            throw new DaoException( _csresource.getString( "err.get.node", new Object[]
            { e } ), e );
        }
	}
}
