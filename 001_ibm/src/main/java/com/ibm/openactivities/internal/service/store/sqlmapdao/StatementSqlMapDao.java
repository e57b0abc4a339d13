/*
 * Stores Statement records, found either by uuid or by a subject and predicate pair, through
 * iBATIS mapped statements in the Statement namespace. Writes pass the Statement object itself.
 * Reads come back as FullStatement rows, which toStatement converts before returning, so callers
 * only ever get Statement objects. Each method makes one call on the BaseDao executor and turns an
 * SQLException into an unchecked DaoException with a localized message and the cause.
 */
package com.ibm.openactivities.internal.service.store.sqlmapdao;

import com.ibatis.dao.client.DaoException;
import com.ibatis.dao.client.DaoManager;
import com.ibm.openactivities.data.Statement;
import com.ibm.openactivities.internal.service.store.helper.FullStatement;
import com.ibm.openactivities.internal.service.store.interfaces.StatementDao;
import com.ibm.openactivities.resources.CSResourceBundle;
import com.ibm.openactivities.util.ResourceBundleHelper;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class StatementSqlMapDao extends BaseDao implements StatementDao
{
    private static ResourceBundleHelper _csresource =
            CSResourceBundle.getResourceHelper();

    public StatementSqlMapDao(DaoManager daoManager)
    {
        super( daoManager );
    }
    
    public void insert(Statement statement)
    {
        try
        {
            getSqlMapExecutor().insert( "Statement.insertStatement", statement );
        }
        catch(SQLException e)
        {
            throw new DaoException( _csresource.getString( "err.insert.statement", new Object[]
            { e } ), e );
        }
    }

    public void update(Statement statement)
    {
        try
        {
            getSqlMapExecutor().update("Statement.updateStatement", statement);
        }
        catch(SQLException e)
        {
            throw new DaoException( _csresource.getString( "err.update.statement", new Object[]
            { e } ), e );
        }
    }

    /**
     * Runs a different mapped statement from update and reports failures under its own
     * err.update.statement.property key; the mapping, not this class, decides which columns each
     * statement writes.
     */
    public void updateProperty(Statement statement)
    {
        try
        {
            getSqlMapExecutor().update("Statement.updateProperty", statement);
        }
        catch(SQLException e)
        {
            throw new DaoException( _csresource.getString( "err.update.statement.property", new Object[]
            { e } ), e );
        }
    }
    
    /**
     * Removes one record by uuid, passing the uuid string itself; deleteProperty below removes by
     * subject and predicate instead.
     */
    public void purge(String uuid)
    {
        try
        {
            getSqlMapExecutor().delete("Statement.purgeStatement", uuid);
        }
        catch(SQLException e)
        {
            throw new DaoException( _csresource.getString( "err.purge.statement", new Object[]
            { e } ), e );
        }
    }
    
    public void deleteProperty(String subject, String predicate )
    {
    	// The map is built outside the try because building it cannot throw SQLException; only the
    	// delete is guarded, and its failures reuse the err.purge.statement key.
    	Map hashMap = new TreeMap();
        hashMap.put( "subject", subject );
        hashMap.put( "predicate", predicate );

    	try
        {
            getSqlMapExecutor().delete("Statement.deleteProperty", hashMap);
        }
        catch(SQLException e)
        {
            throw new DaoException( _csresource.getString( "err.purge.statement", new Object[]
            { e } ), e );
        }
    }

    public Statement getStatement(String uuid)
    {
        try
        {
            FullStatement fullStatement = (FullStatement)getSqlMapExecutor().queryForObject( "Statement.getStatement", uuid );
            // When no row matches, queryForObject gives null, which is passed straight through
            // rather than calling toStatement on it.
            return fullStatement == null ? null : fullStatement.toStatement();
        }
        catch(SQLException e)
        {
            throw new DaoException( _csresource.getString( "err.get.statement", new Object[]
            { e } ), e );
        }
    }
    
    public Statement[] getStatements(String subject, String predicate)
    {
        try
        {
            Map hashMap = new TreeMap();
            hashMap.put( "subject", subject );
            hashMap.put( "predicate", predicate );
            List list = getSqlMapExecutor().queryForList( "Statement.getStatements",
                    hashMap );
            // The array is sized to the result list and filled in list order, so statements[i] is
            // the converted i-th row; three rows give a three-element array, and no rows give an
            // empty one.
            Statement[] statements = new Statement[list.size()];
            int i = 0;
            for ( Iterator iterator = list.iterator(); iterator.hasNext(); )
            {
                // Each row is cast to FullStatement because the Statement.getStatements mapping
                // yields that type, the same as getStatement.
                FullStatement fullStatement = (FullStatement) iterator.next();
                statements[i++] = fullStatement.toStatement();
            }
            return statements;
        }
        catch ( SQLException e )
        {
            throw new DaoException( _csresource.getString( "err.get.statements", new Object[]
            { e } ), e );
        }
    }
}
