/*
 * Declares the iBATIS DAO contract for ContentReference records: insert and update take the whole
 * object, while purge and one lookup take a uuid, and another lookup takes a URI.
 */
package com.ibm.openactivities.internal.service.store.interfaces;

import com.ibatis.dao.client.Dao;
import com.ibm.openactivities.internal.service.core.ContentReference;

public interface ContentReferenceDao extends Dao {
    public void insert(ContentReference contentReference);
    public void update(ContentReference contentReference);
    public void purge(String uuid);
    public ContentReference getContentReference(String uuid);
    public ContentReference getContentReferenceByUri(String uri);
}
