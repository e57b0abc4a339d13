package com.ibm.openactivities.internal.service.store.interfaces;

import com.ibatis.dao.client.Dao;
import com.ibm.openactivities.internal.data.SchemaVersion;

/**
 * Rows are keyed by the version string itself, which every method takes.
 */
public interface SchemaVersionDao extends Dao {
    public void insert(SchemaVersion version);
    public void update(SchemaVersion version);
    public void purge(String version);
    public SchemaVersion getSchemaVersion(String version);
}
