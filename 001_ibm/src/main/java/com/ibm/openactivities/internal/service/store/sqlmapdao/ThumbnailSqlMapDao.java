/*
 * Keeps the link between a content reference uuid and the content reference uuid of its thumbnail,
 * through iBATIS mapped statements in the Thumbnail namespace. insert and update send both uuids
 * in one parameter map, while purge and getThumbnail send only the content reference uuid. Unlike
 * the other DAOs in this package it uses no resource bundle: each failure becomes a DaoException
 * whose fixed English message names the content reference uuid.
 */
package com.ibm.openactivities.internal.service.store.sqlmapdao;

import com.ibatis.dao.client.DaoException;
import com.ibatis.dao.client.DaoManager;
import com.ibm.openactivities.internal.service.store.interfaces.ThumbnailDao;

import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

public class ThumbnailSqlMapDao extends BaseDao implements ThumbnailDao
{
    public ThumbnailSqlMapDao(DaoManager daoManager)
    {
        super( daoManager );
    }
    
    public void insert( String contentReferenceUuid, String thumbnailContentReferenceUuid )
    {
        try
        {
        	// The keys are the names the mapped statement reads; update builds the same two-entry
        	// map and differs only in the statement name.
        	Map hashMap = new TreeMap();
            hashMap.put( "contentReferenceUuid", contentReferenceUuid );
            hashMap.put( "thumbnailContentReferenceUuid", thumbnailContentReferenceUuid );
        	getSqlMapExecutor().insert( "Thumbnail.insert", hashMap );
        }
        catch(SQLException e)
        {
            throw new DaoException( "Error inserting thumbnail for content with reference uuid = " + contentReferenceUuid );
        }
    }

    public void update( String contentReferenceUuid, String thumbnailContentReferenceUuid )
    {
        try
        {
        	Map hashMap = new TreeMap();
            hashMap.put( "contentReferenceUuid", contentReferenceUuid );
            hashMap.put( "thumbnailContentReferenceUuid", thumbnailContentReferenceUuid );
        	getSqlMapExecutor().update( "Thumbnail.update", hashMap );
        }
        catch(SQLException e)
        {
            throw new DaoException( "Error updating thumbnail for content with reference uuid = " + contentReferenceUuid );
        }
    }

    public void purge( String contentReferenceUuid )
    {
        try
        {
        	// The bare uuid string is the parameter, so the purge statement is keyed on the
        	// content side alone.
        	getSqlMapExecutor().delete( "Thumbnail.purge", contentReferenceUuid );
        }
        catch(SQLException e)
        {
            throw new DaoException( "Error purging thumbnail for content with reference uuid = " + contentReferenceUuid );
        }
    }

    public String getThumbnail( String contentReferenceUuid )
    {
        try
        {
        	// Returns the thumbnail's content reference uuid as a String, or null when no row
        	// exists for this content.
        	return (String)getSqlMapExecutor().queryForObject( "Thumbnail.get", contentReferenceUuid );
        }
        catch(SQLException e)
        {
            throw new DaoException( "Error getting thumbnail for content with reference uuid = " + contentReferenceUuid );
        }
    }
}
