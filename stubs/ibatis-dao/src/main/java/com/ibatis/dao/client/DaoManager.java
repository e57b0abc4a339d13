// Stand-in for the iBATIS DAO framework's com.ibatis.dao.client.DaoManager: hands out the DAOs named in
// dao.xml and runs the current thread's transaction on the ibatis-sqlmap client. As in the framework, a commit
// ends the transaction, and a DAO used after it, before endTransaction, works in the next one.
package com.ibatis.dao.client;

import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DaoManager {
	private final SqlMapClient sqlMapClient;
	private final Map<Class<?>, Dao> daos = new HashMap<Class<?>, Dao>();
	private final ThreadLocal<Boolean> explicitTransaction = new ThreadLocal<Boolean>();

	DaoManager(SqlMapClient sqlMapClient) {
		this.sqlMapClient = sqlMapClient;
	}

	void addDao(Class<?> iface, Dao dao) {
		daos.put(iface, dao);
	}

	public SqlMapClient getSqlMapClient() {
		try {
			if (explicitTransaction.get() != null && sqlMapClient.getCurrentConnection() == null)
				sqlMapClient.startTransaction();
		} catch (SQLException e) {
			throw new DaoException("Could not start transaction", e);
		}
		return sqlMapClient;
	}

	public Dao getDao(Class iface) {
		Dao dao = daos.get(iface);
		if (dao == null)
			throw new DaoException("No DAO implementation configured for " + iface.getName());
		return dao;
	}

	public void startTransaction() {
		try {
			sqlMapClient.startTransaction();
			explicitTransaction.set(Boolean.TRUE);
		} catch (SQLException e) {
			throw new DaoException("Could not start transaction", e);
		}
	}

	public void commitTransaction() {
		try {
			sqlMapClient.commitTransaction();
			sqlMapClient.endTransaction();
		} catch (SQLException e) {
			throw new DaoException("Could not commit transaction", e);
		}
	}

	public void endTransaction() {
		explicitTransaction.remove();
		try {
			sqlMapClient.endTransaction();
		} catch (SQLException e) {
			throw new DaoException("Could not end transaction", e);
		}
	}
}
