// Stand-in for the iBATIS DAO framework's com.ibatis.dao.client.DaoException: the unchecked error of the DAO layer.
package com.ibatis.dao.client;

public class DaoException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DaoException(String message) {
		super(message);
	}

	public DaoException(String message, Throwable cause) {
		super(message, cause);
	}
}
