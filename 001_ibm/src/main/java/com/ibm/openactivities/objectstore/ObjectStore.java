/*
 * Contract for a content store. Callers call init with an id and properties before use and term
 * afterwards. Object data is fetched by URI and stored under activity, field and node uuids, with
 * putObjectData returning a string. It is removed by URI or deleted by content uuid. Metadata is
 * saved and removed in the same way, and every data operation may throw ObjectStoreException.
 */
package com.ibm.openactivities.objectstore;

import java.util.Properties;

public interface ObjectStore
{
	public void init(String storeId, Properties props) throws ObjectStoreException;

	public String getStoreId();

	public Properties getProperties();

	public void term() throws ObjectStoreException;

	public ObjectData getObjectData(String uri) throws ObjectStoreException;

	public String putObjectData(String activityUuid, String fieldUuid, String nodeUuid, String objectUri,
			ObjectData poidContent) throws ObjectStoreException;

	public void removeObjectData(String deleteUri) throws ObjectStoreException;

	public boolean saveMetaData(String activityUuid, String fieldUuid, String nodeUuid, ObjectStoreMetaData posmdMetaData)
			throws ObjectStoreException;

	public void removeMetaData(String metaDataUri) throws ObjectStoreException;

	public String getObjectStoreRoot();

	public boolean isUsingHistoric();

	public boolean deleteObjectData(String contentUuid) throws ObjectStoreException;
}
