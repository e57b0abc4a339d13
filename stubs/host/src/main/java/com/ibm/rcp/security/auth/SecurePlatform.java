/*
 * Stand-in for the host platform's API (mail client platform): the secure platform, the host's
 * login (with the user's mail ID) that guards its key store. This host has no such login: the
 * secure platform is off and there is no login context.
 */
package com.ibm.rcp.security.auth;

import com.ibm.rcp.security.auth.service.ILoginContextService;

public final class SecurePlatform {

	private SecurePlatform() {
	}

	public static boolean isEnabled() {
		return getLoginContext() != null;
	}

	public static ILoginContextService getLoginContext() {
		return null;
	}
}
