/*
 * Stand-in for the host platform's accounts API: one account, that is a name, a description,
 * a password and string properties (server, username, authtype, ...), kept by AccountsManager.
 */
package com.ibm.rcp.accounts;

import java.util.Map;
import java.util.TreeMap;

public class Account {

	private final String name;
	private String description;
	private String password;
	final Map<String, String> properties = new TreeMap<String, String>();

	public Account(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public synchronized String getProperty(String key) {
		return properties.get(key);
	}

	/** A null value removes the property. */
	public synchronized void setProperty(String key, String value) {
		if (value == null) {
			properties.remove(key);
		} else {
			properties.put(key, value);
		}
	}

	public String getAuthType() {
		return getProperty("authtype"); //$NON-NLS-1$
	}

	/** The login of this account; the stand-in logs in with the stored password. */
	public AccountLoginContext getLoginContext() {
		return new AccountLoginContext(this);
	}
}
