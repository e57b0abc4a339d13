/*
 * Stand-in for the host platform's accounts API: the part that answers an HTTP server's password
 * challenge with the user name and password of the account whose "server" URL names that host
 * and port (an account with a "parent" property lends the parent's credentials).
 */
package com.ibm.rcp.accounts;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;

class AccountsAuthenticator extends Authenticator {

	private final AccountsManager manager;

	AccountsAuthenticator(AccountsManager manager) {
		this.manager = manager;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		if (getRequestorType() != RequestorType.SERVER) {
			return null;
		}
		for (Account a : manager.getAccounts()) {
			if (serves(a, getRequestingHost(), getRequestingPort())) {
				String parent = a.getProperty("parent"); //$NON-NLS-1$
				Account owner = parent != null && manager.getAccount(parent) != null ? manager.getAccount(parent) : a;
				String user = owner.getProperty("username"); //$NON-NLS-1$
				if (user != null && user.length() > 0) {
					String password = owner.getPassword();
					return new PasswordAuthentication(user, (password == null ? "" : password).toCharArray()); //$NON-NLS-1$
				}
			}
		}
		return null;
	}

	private static boolean serves(Account a, String host, int port) {
		String server = a.getProperty("server"); //$NON-NLS-1$
		if (server == null || host == null) {
			return false;
		}
		try {
			URL url = new URL(server);
			int p = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
			return host.equalsIgnoreCase(url.getHost()) && p == port;
		} catch (Exception e) {
			return false;
		}
	}
}
