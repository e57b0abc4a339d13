/*
 * Stand-in for the host platform's API (mail client platform): the state of the machine's network
 * links, read from its network interfaces at each update.
 */
package com.ibm.rcp.netstatus;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetStatusMonitor {

	private boolean linkConnected;

	/** A link is connected when an interface other than the loopback is up. */
	public void update() {
		linkConnected = false;
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
				linkConnected |= networkInterface.isUp() && !networkInterface.isLoopback();
		} catch (SocketException e) {
			// the interfaces cannot be read: no link is known to be connected
		}
	}

	public boolean hasAnyLinkConnection() {
		return linkConnected;
	}
}
