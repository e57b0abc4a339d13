/*
 * Stand-in for the chat client's API: a chat community the user is logged in to, as that user.
 */
package com.ibm.collaboration.realtime.im.community;

public class Community {

	private final String userId;

	public Community(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}
}
