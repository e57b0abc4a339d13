/*
 * Stand-in for the host platform's API (mail client platform): the platform's offline state.
 */
package com.ibm.rcp.offline.api.manager;

public interface IOfflineManager {

	boolean isOffline();
}
