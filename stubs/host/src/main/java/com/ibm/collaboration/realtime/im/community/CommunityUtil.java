/*
 * Stand-in for the chat client's API: the chat communities the user is logged in to. The chat client
 * logs in to its default community (login) when it starts.
 */
package com.ibm.collaboration.realtime.im.community;

public final class CommunityUtil {

	private static volatile Community defaultCommunity;

	private CommunityUtil() {
	}

	public static void login(Community community) {
		defaultCommunity = community;
	}

	public static boolean isAnyCommunityLoggedIn() {
		return defaultCommunity != null;
	}

	/** null when not logged in. */
	public static Community getDefaultCommunity() {
		return defaultCommunity;
	}
}
