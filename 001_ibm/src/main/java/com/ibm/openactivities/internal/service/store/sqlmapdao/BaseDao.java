/*
 * Common base for the SQL map DAOs. It wraps each executor in a LoggedSqlMapExecutor, detects the
 * database type from JDBC driver metadata, and fills parameter maps with admin, database-type and
 * caller-credential entries. Those entries come from an ExecutionContext created lazily on first
 * use. The detected type lives in a static field, so once it is set all DAO instances share it.
 */
package com.ibm.openactivities.internal.service.store.sqlmapdao;

import com.ibatis.dao.client.Dao;
import com.ibatis.dao.client.DaoManager;
import com.ibatis.dao.client.template.SqlMapDaoTemplate;
import com.ibatis.sqlmap.client.SqlMapExecutor;
import com.ibatis.sqlmap.client.SqlMapTransactionManager;
import com.ibm.openactivities.ExecutionContext;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;


public class BaseDao extends SqlMapDaoTemplate implements Dao {
	protected DaoManager _daoManager;
	
	/**
	 * The constants double as indexes into dbTypeNames, so their values must stay aligned with
	 * that array's order.
	 */
	public static final int NOT_SET = -1;
	public static final int UNKNOWN = 0;
	public static final int DB2 = 1;
	public static final int CLOUDSCAPE = 2;
	public static final int ORACLE = 3;

	private static String[] dbTypeNames =
		new String[] { "UNKNOWN", "DB2", "CLOUDSCAPE", "ORACLE"};

	/**
	 * Static, so it is shared across instances. NOT_SET means detection has not yet reached a
	 * connection.
	 */
	private static int _dbType = NOT_SET;
	
	private ExecutionContext _ec = null;
	
	public BaseDao(DaoManager daoManager) {
		super(daoManager);
		_daoManager = daoManager;
	}
	
	public int getDbType() {
		// Detection runs again on every call while _dbType stays NOT_SET, that is, while no
		// transaction manager or connection was available.
		if (_dbType == NOT_SET) 
			setDbType();

		return _dbType;
	}

	public void setDbType() {

		SqlMapTransactionManager sqlMapTransMgr = super.getSqlMapTransactionManager();
		if (sqlMapTransMgr == null) 
			return;

		Connection connection;
		try {
			connection = sqlMapTransMgr.getCurrentConnection();
		} catch (SQLException e1) {
			return;
		}

		if (connection == null)
			return;

		// Set before the metadata is read, so any later failure or unmatched driver leaves UNKNOWN
		// and stops further detection attempts.
		_dbType = UNKNOWN;

		DatabaseMetaData dbmd = null;

		try {
			dbmd = connection.getMetaData();
			if (dbmd == null)
				return;

			String driverName = dbmd.getDriverName();
			if (driverName == null) {
				// A missing driver name counts as DB2.
				_dbType = DB2;
				return;
			}

			driverName = driverName.toUpperCase();
			if (driverName.startsWith("CLOUDSCAPE")) {
				_dbType = CLOUDSCAPE;
				return;
			} else if (driverName.startsWith("IBM DB2")) {
				// An IBM DB2 driver can report a Cloudscape product, so the product name decides
				// the type. For example, driver IBM DB2 JDBC with product Cloudscape gives
				// CLOUDSCAPE.
				String productName = dbmd.getDatabaseProductName();
				if (productName == null)
					_dbType = DB2;
				else if (productName.toUpperCase().startsWith("CLOUDSCAPE")) {
					_dbType = CLOUDSCAPE;
				} else {
					_dbType = DB2;
				}
				return;
			} else if (driverName.startsWith("ORACLE")) {
				_dbType = ORACLE;
				return;
			} else {
				return;
			}
		} catch (SQLException e) {
		}
	}

	public SqlMapExecutor getSqlMapExecutor() {
		SqlMapExecutor sqlClient = super.getSqlMapExecutor();
		// A new wrapper is built on every call around the template's current executor.
		return new LoggedSqlMapExecutor(sqlClient);
	}
	
	protected ExecutionContext getExecutionContext()
	{
		if (_ec == null)
		{
			_ec = new ExecutionContext();
		}
		return _ec;
	}
	
	protected void setupAdminOptions(Map map) {
		if (getExecutionContext().isSecurityEnforcementDisabled()) {
			// The key is added only when enforcement is off; otherwise it is absent rather than
			// set to false.
			map.put("isAdmin", "true");
		}
	}
	
	protected void setupMemberCredentials(Map map) {
		setupMemberCredentials(map, 1);
	}
	
   protected int setupDbTypeOptions(Map map) {
	   int dbType = getDbType();
	   // NOT_SET maps to the UNKNOWN name so the array index stays in range when no connection was
	   // found.
	   map.put("dbType", dbTypeNames[dbType == NOT_SET ? UNKNOWN : dbType]);
	   return _dbType;
   }
	
	protected void setupMemberCredentials(Map map, int credentialScope)
	{
		String memberId = getExecutionContext().getMemberId();
		if (memberId == null)
		{
			// Callers get an unchecked NullPointerException here, not a DaoException, when no
			// member id is known.
			throw new NullPointerException("BaseDao::memberId");
		}
	
		List namesList = null;
	
		// 0: user's own names only, 2: authenticated-users group only, otherwise all names
		switch (credentialScope)
		{
		case 1:
			namesList = getExecutionContext().getNamesList(true);
			break;
		case 0:
			namesList = getExecutionContext().getNamesList(false);
			break;
		case 2:
			namesList = new LinkedList();
			namesList.add("000000000000000000000000000000000001");
			break;
		default:
			namesList = getExecutionContext().getNamesList(true);
		}
		
		// These keys overwrite any namesList or memberId already in the map, so callers must put
		// lookup members under other keys.
		map.put("namesList", namesList);
		map.put("memberId", memberId);
	}
}
