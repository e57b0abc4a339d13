package com.ibm.openactivities.internal.service.store.interfaces;

import com.ibatis.dao.client.Dao;

/**
 * One thumbnail content reference uuid per content reference uuid. insert and update are separate
 * calls.
 */
public interface ThumbnailDao extends Dao {
    public void insert(String contentReferenceUuid, String thumbnailContentReferenceUuid);
    public void update(String contentReferenceUuid, String thumbnailContentReferenceUuid);
    public void purge(String contentReferenceUuid);
    public String getThumbnail(String contentReferenceUuid);
}
