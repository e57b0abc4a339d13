// Stand-in for the iBATIS DAO framework's com.ibatis.dao.client.template.SqlMapDaoTemplate: the base of
// sql-map DAOs, giving them the DaoManager's ibatis-sqlmap client as executor and transaction manager.
package com.ibatis.dao.client.template;

import com.ibatis.dao.client.DaoManager;
import com.ibatis.sqlmap.client.SqlMapExecutor;
import com.ibatis.sqlmap.client.SqlMapTransactionManager;

public abstract class SqlMapDaoTemplate {
	protected DaoManager daoManager;

	public SqlMapDaoTemplate(DaoManager daoManager) {
		this.daoManager = daoManager;
	}

	public SqlMapExecutor getSqlMapExecutor() {
		return daoManager.getSqlMapClient();
	}

	public SqlMapTransactionManager getSqlMapTransactionManager() {
		return daoManager.getSqlMapClient();
	}
}
