/*
 * Reads and writes schema version records, keyed by a component key, through iBATIS mapped
 * statements in the SchemaVersion namespace. insert and update pass the SchemaVersion object
 * itself as the parameter, while purge and the lookup pass only the key string. Each method makes
 * one executor call from BaseDao and wraps an SQLException in an unchecked DaoException with a
 * localized message and the original cause.
 */
package com.ibm.openactivities.internal.service.store.sqlmapdao;

import com.ibatis.dao.client.DaoException;
import com.ibatis.dao.client.DaoManager;
import com.ibm.openactivities.internal.data.SchemaVersion;
import com.ibm.openactivities.internal.service.store.interfaces.SchemaVersionDao;
import com.ibm.openactivities.resources.CSResourceBundle;
import com.ibm.openactivities.util.ResourceBundleHelper;

import java.sql.SQLException;

public class SchemaVersionSqlMapDao extends BaseDao implements
        SchemaVersionDao
{
    private static ResourceBundleHelper _csresource =
            CSResourceBundle.getResourceHelper();

    public SchemaVersionSqlMapDao(DaoManager daoManager)
    {
        super( daoManager );
    }
    
    /**
     * No parameter map is built here: the statement reads the SchemaVersion's properties directly,
     * and update works the same way.
     */
    public void insert(SchemaVersion schema)
    {
        try
        {
            getSqlMapExecutor().insert( "SchemaVersion.insertSchemaVersion", schema );
        }
        catch(SQLException e)
        {
            throw new DaoException( _csresource.getString( "err.insert.schemaversion", new Object[]
            { e } ), e );
        }
    }

    public void update(SchemaVersion schema)
    {
        try
        {
            getSqlMapExecutor().update("SchemaVersion.updateSchemaVersion", schema);
        }
        catch(SQLException e)
        {
            throw new DaoException( _csresource.getString( "err.update.schemaversion", new Object[]
            { e } ), e );
        }
    }

    public void purge(String componentKey)
    {
        try
        {
            // The component key is passed directly as the parameter, without a map.
            getSqlMapExecutor().delete("SchemaVersion.purgeSchemaVersion", componentKey);
        }
        catch(SQLException e)
        {
            throw new DaoException( _csresource.getString( "err.purge.schemaversion", new Object[]
            { e } ), e );
        }
    }

    /**
     * In iBATIS, queryForObject raises an SQLException when more than one row matches, so that
     * case surfaces here as a DaoException with the err.get.schemaversion message.
     */
    public SchemaVersion getSchemaVersion(String componentKey)
    {
        try
        {
            // Returns null when no row matches the component key.
            return (SchemaVersion)getSqlMapExecutor().queryForObject( "SchemaVersion.getSchemaVersion", componentKey );
        }
        catch(SQLException e)
        {
            throw new DaoException( _csresource.getString( "err.get.schemaversion", new Object[]
            { e } ), e );
        }
    }
}
