package com.ibm.lconn.client.base.common.platform;

import com.ibm.rcp.managedsettings.ManagedSettingsScope;

/**
 * Reads the administrator's policy for the Connections client from the managed settings
 * (node "com.ibm.lconn.client.base": server, authtype, authserver, policy-mode, ...).
 */
public class PolicyHelper {

	/** Set once the policy has been checked against the accounts. */
	public static boolean overwritenAccounts = false;

	private static final PolicyHelper instance = new PolicyHelper();

	public static PolicyHelper getPolicyHelper() {
		return instance;
	}

	/** @return the policy value, or null when the policy does not set it */
	public String getStringPolicyValue(String key) {
		return new ManagedSettingsScope().getNode(PreferenceHelper.NODE).get(key, null);
	}

	public String getServer() {
		return getStringPolicyValue("server"); //$NON-NLS-1$
	}

	public String getAuthType() {
		return getStringPolicyValue("authtype"); //$NON-NLS-1$
	}

	public String getAuthServer() {
		return getStringPolicyValue("authserver"); //$NON-NLS-1$
	}
}
