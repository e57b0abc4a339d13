package com.ibm.openactivities.internal.service.store.interfaces;

import com.ibatis.dao.client.Dao;
import com.ibm.openactivities.internal.data.SchemaVersion;

/**
 * Rows are keyed by the component key, which purge and getSchemaVersion take.
 */
public interface SchemaVersionDao extends Dao {
    public void insert(SchemaVersion version);
    public void update(SchemaVersion version);
    public void purge(String componentKey);
    public SchemaVersion getSchemaVersion(String componentKey);
}
