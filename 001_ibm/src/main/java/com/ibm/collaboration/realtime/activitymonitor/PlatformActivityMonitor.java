/*
 * Reports user idle time and workstation lock state through a native library that is loaded when
 * the class initializes. Lock state is queried only while lock monitoring is enabled and otherwise
 * reads as unlocked.
 */
package com.ibm.collaboration.realtime.activitymonitor;

public class PlatformActivityMonitor implements IActivityMonitor {
    private boolean lockMonitoringEnabled = false;

    public boolean supportsActivityMonitoring() {
        return true;
    }

    public boolean supportsLockMonitoring() {
        return true;
    }

    public boolean enableMonitoring() {
        return true;
    }

    public void disableMonitoring() {
    }

    public native int getTimeSinceLastActivity();

    static {
        // Both native methods need this library, so a missing library makes class initialization
        // fail.
        System.loadLibrary("osxjni");
    }

    public boolean enableLockMonitoring() {
        lockMonitoringEnabled = true;

        return lockMonitoringEnabled;
    }

    public void disableLockMonitoring() {
        lockMonitoringEnabled = false;
    }

    public boolean getWorkStationLocked() {
        // While disabled, the native check is skipped and false is returned.
        if (lockMonitoringEnabled) {
            if (isLocked()) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    private native boolean isLocked();
}
