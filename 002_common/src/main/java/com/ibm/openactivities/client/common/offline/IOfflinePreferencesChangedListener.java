package com.ibm.openactivities.client.common.offline;

/**
 * Listener to be informed about change in offline preferences.
 */
public interface IOfflinePreferencesChangedListener {

	/**
	 * Called whenever offline preferences changed.
	 */
	void preferencesChanged();
}
