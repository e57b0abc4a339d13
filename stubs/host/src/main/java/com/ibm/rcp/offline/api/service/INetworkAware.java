/*
 * Stand-in for the host platform's API (mail client platform): a service that follows the
 * platform's offline state. This host's offline state only follows the network links and sends no
 * requests or changes, so nothing of the service is called.
 */
package com.ibm.rcp.offline.api.service;

public interface INetworkAware {
}
