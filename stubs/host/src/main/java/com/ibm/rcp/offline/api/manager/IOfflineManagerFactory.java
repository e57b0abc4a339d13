/*
 * Stand-in for the host platform's API (mail client platform): gives the platform's offline manager.
 * This host has no switch to work offline: the platform is offline when the machine has no network
 * link.
 */
package com.ibm.rcp.offline.api.manager;

import com.ibm.rcp.netstatus.NetStatusMonitor;

public interface IOfflineManagerFactory {

	IOfflineManagerFactory INSTANCE = () -> () -> {
		NetStatusMonitor monitor = new NetStatusMonitor();
		monitor.update();
		return !monitor.hasAnyLinkConnection();
	};

	IOfflineManager create();
}
