/*
 * Stand-in for the chat client's API: the policies that the chat server set for the user, by
 * community and name. This chat client has no server, so no policy is set and none is found.
 */
package com.ibm.collaboration.realtime.policy;

public final class PolicyCache {

	private static final PolicyCache INSTANCE = new PolicyCache();

	private PolicyCache() {
	}

	public static PolicyCache getInstance() {
		return INSTANCE;
	}

	/** null when the policy is not set. */
	public Policy getPolicy(String communityId, String name) {
		return null;
	}
}
