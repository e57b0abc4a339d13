/*
 * Persists and looks up content references through the ContentReference mapped statements. Each
 * method passes its single argument straight through as the parameter object. Any SQLException is
 * wrapped in a DaoException with a localized message. The two lookups differ only in their key,
 * uuid or uri, and share one error message key.
 */
package com.ibm.openactivities.internal.service.store.sqlmapdao;

import com.ibatis.dao.client.DaoException;
import com.ibatis.dao.client.DaoManager;
import com.ibm.openactivities.internal.service.core.ContentReference;
import com.ibm.openactivities.internal.service.store.interfaces.ContentReferenceDao;
import com.ibm.openactivities.resources.CSResourceBundle;
import com.ibm.openactivities.util.ResourceBundleHelper;

import java.sql.SQLException;


public class ContentReferenceSqlMapDao extends BaseDao implements ContentReferenceDao {

	private static ResourceBundleHelper _csresource = CSResourceBundle.getResourceHelper();
	
	public ContentReferenceSqlMapDao(DaoManager daoManager)
	{
		super(daoManager);
	}

	public void insert(ContentReference nodeContentRef) 
	{
		try {
			// The whole ContentReference is the parameter object, so its properties supply the
			// statement's values.
			getSqlMapExecutor().insert("ContentReference.insertContentReference", nodeContentRef);
		} catch (SQLException sqle) {
			throw new DaoException(_csresource.getString("err.insert.contentref", new Object[] {sqle}), sqle);
		}
	}

	public void update(ContentReference nodeContentRef) 
	{
		try {
			getSqlMapExecutor().update("ContentReference.updateContentReference", nodeContentRef);
		} catch (SQLException sqle) {
			throw new DaoException(_csresource.getString("err.update.contentref", new Object[] {sqle}), sqle);
		}
	}

	public void purge(String uuid) 
	{
		try {
			// Deletes by uuid alone and gives no sign of whether a row existed.
			getSqlMapExecutor().delete("ContentReference.purgeContentReference", uuid);
		} catch (SQLException sqle) {
			throw new DaoException(_csresource.getString("err.purge.contentref", new Object[] {sqle}), sqle);
		}
	}

	public ContentReference getContentReference(String uuid) 
	{
		ContentReference conRef = null;
	
		try {
			// Null when no row matches the uuid.
			conRef = (ContentReference)getSqlMapExecutor().queryForObject("ContentReference.getContentReference", uuid);
		} catch (SQLException sqle) {
			throw new DaoException(_csresource.getString("err.get.contentref", new Object[] {sqle}), sqle);
		}

		return conRef;
	}

	public ContentReference getContentReferenceByUri(String uri) {
		ContentReference conRef = null;
	
		try {
			// Looks up by uri instead of uuid. Like getContentReference, it returns null when
			// nothing matches.
			conRef = (ContentReference)getSqlMapExecutor().queryForObject("ContentReference.getContentReferenceByUri", uri);
		} catch (SQLException sqle) {
			throw new DaoException(_csresource.getString("err.get.contentref", new Object[] {sqle}), sqle);
		}

		return conRef;
	}
}
