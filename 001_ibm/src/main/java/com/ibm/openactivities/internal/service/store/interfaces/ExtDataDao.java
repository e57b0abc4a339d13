package com.ibm.openactivities.internal.service.store.interfaces;

import com.ibatis.dao.client.Dao;

/**
 * Contents are addressed by node uuid together with the data type, and both methods need the same
 * pair.
 */
public interface ExtDataDao extends Dao {
    public void update(String nodeUuid, int type, String contents);
    public String getByNodeUuid(String nodeUuid, int type);
}
