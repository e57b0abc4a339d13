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

	/**
	 * Drops the credentials that java.net keeps per server and sends again without asking this
	 * authenticator, so that a changed account answers from the next request on. The JDK's cache is
	 * reached in its own package, which the launcher exports (java.base/sun.net.www.protocol.http).
	 */
	static void forgetSentCredentials() {
		try {
			Class<?> cache = Class.forName("sun.net.www.protocol.http.AuthCacheImpl", true, null); //$NON-NLS-1$
			Class.forName("sun.net.www.protocol.http.AuthCacheValue", true, null) //$NON-NLS-1$
					.getMethod("setAuthCache", cache.getInterfaces()[0]).invoke(null, cache.getConstructor().newInstance()); //$NON-NLS-1$
		} catch (Exception e) {
			System.err.println("The credentials sent before are kept: " + e); //$NON-NLS-1$
		}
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
