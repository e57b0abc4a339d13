package com.ibm.lconn.client.base.common.platform;

/**
 * Names the host account that holds the Connections server, user and password. It is
 * "Connections" unless another account was switched to (AccountsHelper.switchToAccount).
 */
public class ConnectionsXpdAccounts {

	public static final String DEFAULT_ACCOUNT_NAME = "Connections"; //$NON-NLS-1$

	private static final String ACCOUNT_NAME_KEY = "connections.account.name"; //$NON-NLS-1$

	public static String getAccountName() {
		String name = PreferenceHelper.getPreferenceHelper().getPref().getString(ACCOUNT_NAME_KEY);
		return (name == null || name.length() == 0) ? DEFAULT_ACCOUNT_NAME : name;
	}

	static void setAccountName(String name) {
		PreferenceHelper.getPreferenceHelper().getPref().setValue(ACCOUNT_NAME_KEY, name);
	}
}
