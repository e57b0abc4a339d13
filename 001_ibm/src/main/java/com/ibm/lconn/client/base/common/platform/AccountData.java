package com.ibm.lconn.client.base.common.platform;

/**
 * The settings of one Connections account as handed to the preference extensions: the account
 * name (or the markers "DISABLE" and "NO_ACCOUNTS_UPDATE"), server, user, password and auth type.
 */
public class AccountData {

	private final String accountName;
	private final String server;
	private final String userName;
	private final String password;
	private final String authType;

	public AccountData(String accountName, String server, String userName, String password, String authType) {
		this.accountName = accountName;
		this.server = server;
		this.userName = userName;
		this.password = password;
		this.authType = authType;
	}

	public String getAccountName() {
		return accountName;
	}

	public String getServer() {
		return server;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getAuthType() {
		return authType;
	}
}
