/*
 * Stand-in for the host platform's accounts API: the accounts of this installation, kept in a
 * properties file (in memory only when no file is given), with change listeners. Like the host,
 * it answers the HTTP servers' password challenges from the account whose server URL matches
 * (AccountsAuthenticator), and a changed account takes effect on the next request.
 */
package com.ibm.rcp.accounts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountsManager {

	private static final String PREFIX = "account."; //$NON-NLS-1$

	private final File file;
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final List<Object[]> listeners = new CopyOnWriteArrayList<Object[]>();

	AccountsManager(File file) {
		this.file = file;
		load();
		Authenticator.setDefault(new AccountsAuthenticator(this));
	}

	public synchronized Account getAccount(String name) {
		return accounts.get(name);
	}

	public synchronized Account[] getAccounts() {
		return accounts.values().toArray(new Account[0]);
	}

	/** Adds the account, or replaces the one of the same name. */
	public void addAccount(Account account) {
		boolean existed;
		synchronized (this) {
			existed = accounts.put(account.getName(), account) != null;
			save();
		}
		AccountsAuthenticator.forgetSentCredentials();
		fire(new AccountEvent(existed ? AccountEvent.UPDATED : AccountEvent.ADDED, account));
	}

	/** Stores the changed properties of an account. */
	public void updateAccount(Account account) {
		addAccount(account);
	}

	public void removeAccount(String name) {
		Account removed;
		synchronized (this) {
			removed = accounts.remove(name);
			save();
		}
		AccountsAuthenticator.forgetSentCredentials();
		if (removed != null) {
			fire(new AccountEvent(AccountEvent.DELETED, removed));
		}
	}

	/** Listens to the accounts of the given "accounttype", or to all when the type is null. */
	public void addAccountChangeListener(AccountChangeListener listener, String accountType) {
		listeners.add(new Object[] { listener, accountType });
	}

	public void removeAccountChangeListener(AccountChangeListener listener) {
		for (Object[] entry : listeners) {
			if (entry[0] == listener) {
				listeners.remove(entry);
			}
		}
	}

	private void fire(AccountEvent event) {
		String type = event.getAccount().getProperty("accounttype"); //$NON-NLS-1$
		for (Object[] entry : listeners) {
			if (entry[1] == null || ((String) entry[1]).equalsIgnoreCase(type)) {
				((AccountChangeListener) entry[0]).accountChanged(event);
			}
		}
	}

	private void load() {
		if (file == null || !file.isFile()) {
			return;
		}
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		} catch (IOException e) {
			return;
		}
		for (int i = 0; p.getProperty(PREFIX + i + ".name") != null; i++) { //$NON-NLS-1$
			String key = PREFIX + i + "."; //$NON-NLS-1$
			Account a = new Account(p.getProperty(key + "name")); //$NON-NLS-1$
			a.setDescription(p.getProperty(key + "description")); //$NON-NLS-1$
			a.setPassword(p.getProperty(key + "password")); //$NON-NLS-1$
			for (String name : p.stringPropertyNames()) {
				if (name.startsWith(key + "property.")) { //$NON-NLS-1$
					a.setProperty(name.substring(key.length() + 9), p.getProperty(name));
				}
			}
			accounts.put(a.getName(), a);
		}
	}

	private void save() {
		if (file == null) {
			return;
		}
		Properties p = new Properties();
		List<Account> all = new ArrayList<Account>(accounts.values());
		for (int i = 0; i < all.size(); i++) {
			Account a = all.get(i);
			String key = PREFIX + i + "."; //$NON-NLS-1$
			p.setProperty(key + "name", a.getName()); //$NON-NLS-1$
			if (a.getDescription() != null) p.setProperty(key + "description", a.getDescription()); //$NON-NLS-1$
			if (a.getPassword() != null) p.setProperty(key + "password", a.getPassword()); //$NON-NLS-1$
			synchronized (a) {
				for (Map.Entry<String, String> e : a.properties.entrySet()) {
					p.setProperty(key + "property." + e.getKey(), e.getValue()); //$NON-NLS-1$
				}
			}
		}
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			p.store(out, "accounts"); //$NON-NLS-1$
		} catch (IOException e) {
			System.err.println("Accounts not saved to " + file + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
