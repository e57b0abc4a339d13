/*
 * Stores and looks up rows that link a node to a member, through iBATIS mapped statements in the
 * NodeMember namespace, using the executor supplied by the BaseDao superclass. Each method makes
 * exactly one executor call and turns any SQLException into an unchecked DaoException. That
 * exception carries a localized message, with the SQLException as its argument, and keeps the
 * SQLException as its cause. A row can be found either by its own uuid or by the pair of node uuid
 * and member id.
 */
package com.ibm.openactivities.internal.service.store.sqlmapdao;

import com.ibatis.dao.client.DaoException;
import com.ibatis.dao.client.DaoManager;
import com.ibm.openactivities.internal.data.NodeMember;
import com.ibm.openactivities.internal.service.store.interfaces.NodeMemberDao;
import com.ibm.openactivities.resources.CSResourceBundle;
import com.ibm.openactivities.util.ResourceBundleHelper;

import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

public class NodeMemberSqlMapDao extends BaseDao implements NodeMemberDao
{
    private static ResourceBundleHelper _csresource =
            CSResourceBundle.getResourceHelper();

    public NodeMemberSqlMapDao(DaoManager daoManager)
    {
        super( daoManager );
    }
    
    public void insert( NodeMember member )
    {        
        try
        {
            getSqlMapExecutor().insert( "NodeMember.insertNodeMember", member );
        }
        catch(SQLException e)
        {
            throw new DaoException( _csresource.getString( "err.insert.nodemember", new Object[]
            { e } ), e );
        }
    }

    public void update(NodeMember member)
    {
        try
        {
            getSqlMapExecutor().update("NodeMember.updateNodeMember", member);
        }
        catch(SQLException e)
        {
            throw new DaoException( _csresource.getString( "err.update.nodemember", new Object[]
            { e } ), e );
        }
    }

    public void purge(String uuid)
    {
        try
        {
            getSqlMapExecutor().delete("NodeMember.purgeNodeMember", uuid);
        }
        catch(SQLException e)
        {
            throw new DaoException( _csresource.getString( "err.purge.nodemember", new Object[]
            { e } ), e );
        }
    }

    public NodeMember getNodeMember(String uuid)
    {
        try
        {
            // queryForObject gives null when no row has this uuid, so callers must be ready for a
            // null member.
            return (NodeMember)getSqlMapExecutor().queryForObject( "NodeMember.getNodeMember", uuid );
        }
        catch(SQLException e)
        {
            throw new DaoException( _csresource.getString( "err.get.nodemember", new Object[]
            { e } ), e );
        }
    }

    public NodeMember getNodeMember(String nodeUuid, String memberId)
    {
        try
        {
            // Both lookup values travel as named entries in one parameter map, whose keys nodeUuid
            // and memberId are the names the mapped statement reads.
            Map hashMap = new TreeMap();
            hashMap.put( "nodeUuid", nodeUuid );
            hashMap.put( "memberId", memberId );
            return (NodeMember) getSqlMapExecutor().queryForObject( "NodeMember.getNodeMemberByNodeAndMember",
                    hashMap );
        }
        catch ( SQLException e )
        {
            // Both getNodeMember overloads report failures under the same err.get.nodemember key,
            // so the message alone does not show which lookup failed.
            throw new DaoException( _csresource.getString( "err.get.nodemember", new Object[]
            { e } ), e );
        }
    }

}
