package com.ibm.openactivities.objectstore;

import java.util.Properties;

/**
 * Storage contract for object content and metadata. AbstractObjectStore records the id and
 * properties in init and clears them in term.
 */
public interface ObjectStore
{
	public void init(String storeId, Properties props) throws ObjectStoreException;

	public String getStoreId();

	public Properties getProperties();

	public void term() throws ObjectStoreException;

	public ObjectData getObjectData(String pstrId) throws ObjectStoreException;

	public String putObjectData(String pstrId, String strName, String strFileName, String strMimeType,
			ObjectData poidContent) throws ObjectStoreException;

	public void removeObjectData(String pstrId) throws ObjectStoreException;

	public boolean saveMetaData(String pstrId, String strName, String strFileName, ObjectStoreMetaData posmdMetaData)
			throws ObjectStoreException;

	public void removeMetaData(String pstrId) throws ObjectStoreException;

	public String getObjectStoreRoot();

	public boolean isUsingHistoric();

	public boolean deleteObjectData(String contentUuid) throws ObjectStoreException;
}
