/*
 * Stand-in for the chat client's activity monitor API: the type of a platform's monitor of user
 * activity and workstation lock.
 */
package com.ibm.collaboration.realtime.activitymonitor;

public interface IActivityMonitor {
}
