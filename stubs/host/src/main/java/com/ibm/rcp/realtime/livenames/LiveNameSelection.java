/*
 * Stand-in for the chat client's API: a selected live name.
 */
package com.ibm.rcp.realtime.livenames;

public class LiveNameSelection {

	private final LiveName liveName;

	public LiveNameSelection(LiveName liveName) {
		this.liveName = liveName;
	}

	public LiveName getLiveName() {
		return liveName;
	}
}
