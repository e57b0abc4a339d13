/*
 * Stand-in for the chat client's activity monitor API: what a platform's monitor of user activity
 * and workstation lock offers.
 */
package com.ibm.collaboration.realtime.activitymonitor;

public interface IActivityMonitor {

	boolean supportsActivityMonitoring();

	boolean supportsLockMonitoring();

	boolean enableMonitoring();

	void disableMonitoring();

	int getTimeSinceLastActivity();

	boolean enableLockMonitoring();

	void disableLockMonitoring();

	boolean getWorkStationLocked();
}
