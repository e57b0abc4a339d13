package com.ibm.lconn.client.base.common.platform;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * The preferences of the Connections client (node "com.ibm.lconn.client.base" of the instance
 * scope; kept in memory when the platform is not running, as in plain unit tests).
 */
public class PreferenceHelper {

	public static final String NODE = "com.ibm.lconn.client.base"; //$NON-NLS-1$

	/** Whether the Connections services are enabled (off once the user removes the server). */
	public static final String CONNECTIONS_KEY = "Connections"; //$NON-NLS-1$

	private static PreferenceHelper instance;

	private final IPreferenceStore store;

	private PreferenceHelper() {
		store = Platform.isRunning() ? new ScopedPreferenceStore(InstanceScope.INSTANCE, NODE) : new PreferenceStore();
		store.setDefault(CONNECTIONS_KEY, true);
	}

	public static synchronized PreferenceHelper getPreferenceHelper() {
		if (instance == null) {
			instance = new PreferenceHelper();
		}
		return instance;
	}

	public IPreferenceStore getPref() {
		return store;
	}

	/**
	 * Loads the Connections setting: true when the services are enabled. An enabled setting
	 * enables the current account again if it was disabled.
	 */
	public boolean loadConnections() {
		boolean enabled = store.getBoolean(CONNECTIONS_KEY);
		if (enabled && AccountsHelper.getAccount() != null && !AccountsHelper.getDefault().isAccountEnabled()) {
			AccountsHelper.getDefault().setAccountEnabled(true);
		}
		return enabled;
	}
}
