package com.ibm.lconn.client.base.common.platform;

/**
 * Tells whether the server policy (server, auth type, auth server) changed since it was last
 * applied to the accounts.
 */
public class PolicyDelegate {

	private static final String APPLIED_POLICY_KEY = "policy.applied"; //$NON-NLS-1$

	/**
	 * @return true once for each new policy that names a server; the policy is then recorded
	 *         as applied
	 */
	public static boolean didServerPoliciesChange() {
		PolicyHelper policy = PolicyHelper.getPolicyHelper();
		String server = policy.getServer();
		if (server == null || server.length() == 0) {
			return false;
		}
		String current = server + '|' + policy.getAuthType() + '|' + policy.getAuthServer();
		if (current.equals(PreferenceHelper.getPreferenceHelper().getPref().getString(APPLIED_POLICY_KEY))) {
			return false;
		}
		PreferenceHelper.getPreferenceHelper().getPref().setValue(APPLIED_POLICY_KEY, current);
		return true;
	}
}
