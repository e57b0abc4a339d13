/*
 * Declares the iBATIS DAO contract for Statement records: a single statement is read by its own
 * uuid, while purge, deleteProperty and getStatements key on a node uuid.
 */
package com.ibm.openactivities.internal.service.store.interfaces;

import com.ibatis.dao.client.Dao;
import com.ibm.openactivities.data.Statement;

public interface StatementDao extends Dao {
    public void insert(Statement statement);
    public void update(Statement statement);
    public void updateProperty(Statement statement);
    public void purge(String nodeUuid);
    public void deleteProperty(String nodeUuid, String property);
    public Statement getStatement(String uUID);
    public Statement[] getStatements(String nodeUuid, String property);
}
