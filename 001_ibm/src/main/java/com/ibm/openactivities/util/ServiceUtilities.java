package com.ibm.openactivities.util;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Helpers for server names and for the marked uuids by which a community's member list is asked
 * for in place of an activity's.
 */
public class ServiceUtilities {

	private static final String COMMUNITY_MARK = "community:";

	private static final String COMMUNITY_EXPLICIT_MARK = "community-explicit:";

	/**
	 * @return the host of a server URL, or the name itself when it is no URL
	 */
	public static String getServerHostName(String server) {
		try {
			return new URL(server).getHost();
		} catch (MalformedURLException e) {
			return server;
		}
	}

	/**
	 * Marks a community uuid: the members are those of the community.
	 */
	public static String markAsCommunityUuid(String communityUuid) {
		return COMMUNITY_MARK + communityUuid;
	}

	public static boolean isCommunityUuid(String uuid) {
		return uuid != null && uuid.startsWith(COMMUNITY_MARK);
	}

	public static String getCommunityUuid(String markedUuid) {
		return markedUuid.substring(COMMUNITY_MARK.length());
	}

	/**
	 * Marks the uuid of a community activity with its own explicit member list.
	 */
	public static String markAsCommunityExplicitUuid(String activityUuid) {
		return COMMUNITY_EXPLICIT_MARK + activityUuid;
	}

	public static boolean isCommunityExplicitUuid(String uuid) {
		return uuid != null && uuid.startsWith(COMMUNITY_EXPLICIT_MARK);
	}

	public static String getCommunityExplicitUuid(String markedUuid) {
		return markedUuid.substring(COMMUNITY_EXPLICIT_MARK.length());
	}
}
