package com.ibm.openactivities.internal.service.store.interfaces;

import com.ibatis.dao.client.Dao;

/**
 * One thumbnail string per node uuid. insert and update are separate calls.
 */
public interface ThumbnailDao extends Dao {
    public void insert(String nodeUUid, String thumbnail);
    public void update(String nodeUUid, String thumbnail);
    public void purge(String nodeUUid);
    public String getThumbnail(String nodeUuid);
}
