/*
 * A lazily created singleton that connects the Activities sidebar to the platform's offline
 * service. Its constructor hands an INetworkAware callback to IOfflineServiceHelperFactory. When
 * the platform reports an offline state change, the callback asks the attached ActivityPanel to
 * toggle on-line/off-line if the platform state and the Activities preference disagree. The static
 * networkIsDownFlag remembers the last polled link state, refreshed on every getServiceHelper
 * call, so that a change caused by the network itself is not treated as a switch, and
 * setActivityPanel must be called before any toggle can happen.
 */
package com.ibm.openactivities.client.common.offline;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.components.ActivityPanel;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.rcp.netstatus.NetStatusMonitor;
import com.ibm.rcp.offline.api.manager.IOfflineManagerFactory;
import com.ibm.rcp.offline.api.service.INetworkAware;
import com.ibm.rcp.offline.api.service.IOfflineServiceHelper;
import com.ibm.rcp.offline.api.service.IOfflineServiceHelperFactory;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ActivitiesServiceHelperAdapter  {

	private static ActivitiesServiceHelperAdapter _helper;
	
	private ActivityPanel _activityPanel;
	
	private Date _initialisationTime;
	
	/**
	 * The last polled network state. It starts true, but getServiceHelper overwrites it on every
	 * call.
	 */
	private static boolean networkIsDownFlag = true;
	
	public static ActivitiesServiceHelperAdapter getServiceHelper () {
		if (_helper == null) {
			_helper = new ActivitiesServiceHelperAdapter();
			// Marks the start-up time used by the callback's 3000 ms grace period, and is set only
			// when the singleton is first created.
			_helper._initialisationTime = new Date();
		}
		networkIsDownFlag = _helper.networkIsDown();
		return _helper;
	}
	
	private ActivitiesServiceHelperAdapter() {
		
		INetworkAware networkAware = new INetworkAware() {

			public void disconnected() {}

			public IOfflineServiceHelper getOfflineServiceHelper() {
				return null;
			}

			public void goOffline() {}

			public void goOnline() {}

			public void reconnected() {}

			/* (non-Javadoc)
			 * @see com.ibm.rcp.offline.api.service.INetworkAware#offlineRequestCancelled()
			 */
			public void offlineRequestCancelled() {
			}

			/* (non-Javadoc)
			 * @see com.ibm.rcp.offline.api.service.INetworkAware#offlineRequested()
			 */
			public boolean offlineRequested() {
				return true;
			}

			/* (non-Javadoc)
			 * @see com.ibm.rcp.offline.api.service.INetworkAware#offlineStateChanged()
			 */
			public void offlineStateChanged()
			{
				
				// The checks run in order and each one may end the callback: no panel, no server
				// configured, within 3 seconds of start-up, a network link change, or on-line with
				// no local store.
				if (_activityPanel == null) return;
				
				if (!activitiesConfigured()) return;		// quit right now - activities is not able to talk to anything
				
				// Work out how many milli-seconds since Activities was started up.
				long timeDiff = getTimeDiff();
				
				if (timeDiff < 3000) {
				    traceMessage("offlineStateChanged", "Ignoring - it is too close to start-up (" + timeDiff + " milliseconds)");
					return;
				}
				
				// If network state has changed since last time, the network is the one changing.
				
				boolean wasDown = networkIsDownFlag;
				boolean networkIsDown = networkIsDown();
				// Example: the flag is true from the last poll and a link is now present, so
				// networkIsDown is false. The states differ, so the flag becomes false and nothing
				// toggles.
				if (wasDown != networkIsDown) {
					if (isTraceEnabled()) {
						StringBuffer buffer = new StringBuffer("No toggle: ");
						String prev = "network was " + (wasDown ? "Off-line" : "On-line");
						String now = "network is " + (networkIsDown ? "Off-line" : "On-line");
						buffer.append(prev);
						buffer.append(", ");
						buffer.append(now);
						traceMessage("offlineStateChanged", buffer.toString());
					}
					networkIsDownFlag = networkIsDown;
					return;
				}
				
				boolean _isOffline = activitiesIsOffline();
				
				// If Activities is on-line and no local store has been created yet, do nothing
			    if (!_isOffline) {
			    	if (!Utilities.isOfflineDBCreated()) {
					    traceMessage("offlineStateChanged", "No toggle: no local store");
				    	return;
		    	    }
			    }
				
				// Toggle if Notes is different to Activities
			    boolean hannoverOffline = hannoverIsOffline();
					
			    // True when exactly one side is off-line. For example, the platform off-line with
			    // Activities on-line toggles, but both off-line does not.
			    boolean toggle = ((hannoverOffline && !_isOffline) || (!hannoverOffline && _isOffline));

			    if (isTraceEnabled()) {
			    	StringBuffer buffer = new StringBuffer();
			    	String notes = "Notes=" + (hannoverOffline ? "Off-line" : "On-line");
			    	String activities = "Sidebar="  + (_isOffline ? "Off-line" : "On-line");
			    	String toggleString = "Toggle=" + toggle;
			    	buffer.append(notes);
			    	buffer.append(", ");
			    	buffer.append(activities);
			    	buffer.append(", ");
			    	buffer.append(toggleString);
					traceMessage("offlineStateChanged", buffer.toString());
			    }

			    if (toggle) {				
				    _activityPanel.processToggleOnLineOffLine(false);
			    }				
			}

			/* (non-Javadoc)
			 * @see com.ibm.rcp.offline.api.service.INetworkAware#onlineRequestCancelled()
			 */
			public void onlineRequestCancelled() {
			}

			/* (non-Javadoc)
			 * @see com.ibm.rcp.offline.api.service.INetworkAware#onlineRequested()
			 */
			public boolean onlineRequested() {
				return true;
			}
		};
		
		// The returned helper is not kept; what matters is the callback object the factory
		// receives.
		IOfflineServiceHelperFactory.INSTANCE.create(networkAware);
		
	}
	
	public void setActivityPanel (ActivityPanel activityPanel) {
		_activityPanel = activityPanel;
	}
	
	private boolean activitiesConfigured () {
		// Any non-null server name counts as configured.
		String serverName = ActivitiesPreferences.getDefault().getServerName();
		if (serverName != null) {
			return true;
		}
		return false;
	}
	
	public boolean hannoverIsOffline() {
		return IOfflineManagerFactory.INSTANCE.create().isOffline();
	}
	
	public boolean activitiesIsOffline() {
		ActivitiesPreferences prefs = ActivitiesPreferences.getDefault();
		return prefs.getOffline();
	}
	
	/**
	 * Polls a fresh NetStatusMonitor on each call, and down means no link connection of any kind.
	 */
	public boolean networkIsDown() {
		NetStatusMonitor networkMonitor = new NetStatusMonitor();
		networkMonitor.update();
		if (networkMonitor.hasAnyLinkConnection()) {
			return false;
		} else {
			return true;
		}
	}
	
	private long getTimeDiff () {
		Date now = new Date();
		return now.getTime() - _initialisationTime.getTime();
		
	}
	
	/**
	 * Logs at FINER with this class as the source. isTraceEnabled lets callers skip building
	 * messages when FINER is off.
	 */
	private void traceMessage(String method, String message) {
		Logger logger=ActivityshelfPlugin.getLogger();
		if (logger.isLoggable(Level.FINER)) {
			logger.logp(Level.FINER, "ActivitiesServiceHelperAdapter", method, message);
		}
	}
	
	private boolean isTraceEnabled() {
		Logger logger=ActivityshelfPlugin.getLogger();
		return logger.isLoggable(Level.FINER);
	}
	
}
