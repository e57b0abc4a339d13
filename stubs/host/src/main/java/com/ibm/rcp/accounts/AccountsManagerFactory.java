/*
 * Stand-in for the host platform's accounts API: hands out the one accounts manager. Its file is
 * the system property com.ibm.rcp.accounts.file, else accounts.properties in the instance area's
 * .metadata folder; without either (outside the platform) the accounts live in memory only.
 */
package com.ibm.rcp.accounts;

import java.io.File;

import org.eclipse.core.runtime.Platform;

public final class AccountsManagerFactory {

	private static AccountsManager manager;

	private AccountsManagerFactory() {
	}

	public static synchronized AccountsManager getAccountsManager() {
		if (manager == null) {
			manager = new AccountsManager(accountsFile());
		}
		return manager;
	}

	private static File accountsFile() {
		String path = System.getProperty("com.ibm.rcp.accounts.file"); //$NON-NLS-1$
		if (path != null) {
			return new File(path);
		}
		try {
			if (Platform.isRunning() && Platform.getInstanceLocation() != null) {
				File instance = new File(Platform.getInstanceLocation().getURL().getFile());
				return new File(instance, ".metadata/accounts.properties"); //$NON-NLS-1$
			}
		} catch (Throwable t) {
			// outside the platform: memory only
		}
		return null;
	}
}
