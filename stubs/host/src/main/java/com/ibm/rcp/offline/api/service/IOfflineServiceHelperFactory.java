/*
 * Stand-in for the host platform's API (mail client platform): joins a service to the platform's
 * offline state.
 */
package com.ibm.rcp.offline.api.service;

public interface IOfflineServiceHelperFactory {

	IOfflineServiceHelperFactory INSTANCE = networkAware -> new IOfflineServiceHelper() {
	};

	IOfflineServiceHelper create(INetworkAware networkAware);
}
