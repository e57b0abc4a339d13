package com.ibm.openactivities.client.common.components;

import com.ibm.lconn.client.base.logger.EventsLogger;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.offline.OfflineUIComponents;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.openactivities.client.common.service.OAService;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.internal.service.client.SynchDriver;
import com.ibm.rcp.managedsettings.ManagedSettingsScope;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Job that performs activities data synchronization.
 */
public class SyncDriverExtension extends Job
{
	private static final String TASK_NAME = "Activities";
	public static final String PLUGIN_ID = "com.ibm.openactivities.client.common.components.syncdriverextension";

	private SynchDriver _syncDriver;
	private ActivitiesPreferences _preferences;
	private IProgressMonitor _progressMonitor;
	private Boolean _debugTrace = null;

	public SyncDriverExtension()
	{
		super(TASK_NAME);
	}

	public SyncDriverExtension( String name )
	{
		super(name);
	}

	/*
	 * Property key under which the Notes client may supply its own progress
	 * monitor for this Job.
	 */
	public static QualifiedName notesMonitor = new QualifiedName("com.ibm.notes.client", "notesMonitor"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Volatile because OnlineServiceThread writes this flag and the job thread reads it after
	 * polling isAlive or after giving up.
	 */
	private volatile boolean hasOnlineService;


	/*
	 * Runs the sync.
	 */
	@Override
	public IStatus run( IProgressMonitor monitor )
	{
		// Returning here skips notifySync, so the UI is not told about this run.
		if (!ActivityshelfPlugin.getDefault().isSyncEnabled())
		{
			return new Status(IStatus.ERROR, PLUGIN_ID, ActivityshelfPlugin.getResourceString("str.ae.sync.disabled")); //$NON-NLS-1$
		}
		try
		{
			// The service is set up here as well, so a connection failure ends the run with an
			// error before any UI notification; OnlineServiceThread repeats this check later.
			_preferences = ActivitiesPreferences.getDefault();
			if (!OAServiceManager.isServiceInitialized())
			{
				OAServiceManager.initializeService(_preferences.getServerName(), _preferences.getUserName(), _preferences.getUserPassword(), false, true);
			}
			else
			{
				OAServiceManager.getOAService(OAServiceManager.MODE_ONLINE);
			}
		}
		catch (Exception e)
		{
			errorMessage("OnlineServiceThread-run", ActivityshelfPlugin.getResourceString("str.ae.sync.could.not.connect.on.line"), e);
			hasOnlineService = false;
			return new Status(IStatus.ERROR, PLUGIN_ID, ActivityshelfPlugin.getResourceString("str.ae.sync.failed")); //$NON-NLS-1$
		}

		String syncMode = ActivitiesPreferences.getDefault().getSyncMode();
		// The downgrade is written back to the preferences, so initializeSyncDriver and later runs
		// see high priority too.
		if (!ActivityshelfPlugin.getDefault().isSyncAllActivitiesEnabled() && syncMode.equals("sync.all.my.activities"))
		{
			// Sync All cannot be used when it is disabled
			ActivitiesPreferences.getDefault().setSyncMode("sync.high.priority");
		}

		traceMessage("run", "Starting..."); //$NON-NLS-1$ //$NON-NLS-2$
		// A monitor supplied by the Notes client under notesMonitor takes precedence over the one
		// passed in by the job framework.
		_progressMonitor = (IProgressMonitor) getProperty(notesMonitor);
		if (_progressMonitor == null) // if null, Not triggered by Notes
		{
			_progressMonitor = monitor;
		}
		IStatus result = Status.OK_STATUS;
		try
		{
			// notifySync(true) is paired with notifySync(false) in the finally block, so the panel
			// leaves its sync state even if the sync throws. wrapUp, and with it monitor.done(),
			// runs only when no exception escapes.
			notifySync(true);
			EventsLogger.startEvent("RunSync", "startup");
			IStatus status = startUp();
			if (status.isOK())
			{
				EventsLogger.startEvent("RunSync", "initialize");
				initializeSyncDriver();
				EventsLogger.startEvent("RunSync", "run");
				result = runSyncDriver();
			}
			else
			{
				// startUp returns CANCEL_STATUS when not scheduled via Notes and INFO for the
				// other reasons; both land here. The empty task is begun so the monitor still gets
				// a task before wrapUp calls done. A cancel on the monitor takes priority over
				// startUp's status.
				traceStatus("startUp", status); //$NON-NLS-1$
				_progressMonitor.beginTask(TASK_NAME, 0);
				_progressMonitor.worked(0);
				if (_progressMonitor.isCanceled())
				{
					result = new Status(IStatus.CANCEL, PLUGIN_ID, ActivityshelfPlugin.getResourceString("str.ae.sync.canceled")); //$NON-NLS-1$
				}
				else
				{
					result = status;
				}
			}
			wrapUp();
		}
		finally
		{
			notifySync(false);
			EventsLogger.stopEvent("RunSync");
		}
		return result;
	}

	/**
	 * Run the Sync driver and collate the result status.
	 */
	private IStatus runSyncDriver()
	{
		traceMessage("runSyncDriver", "...performing sync..."); //$NON-NLS-1$
		IStatus status = _syncDriver.processActivities(SyncDriverExtension.PLUGIN_ID, _progressMonitor);
		// Any cancel from the driver is replaced by a new status with the localized cancel text;
		// its children are not carried over.
		if (status.getSeverity() == IStatus.CANCEL)
		{
			status = new Status(IStatus.CANCEL, PLUGIN_ID, ActivityshelfPlugin.getResourceString("str.ae.sync.canceled")); //$NON-NLS-1$
		}
		traceStatus("runSyncDriver", status); //$NON-NLS-1$
		return status;
	}

	private IStatus startUp()
	{
		traceMessage("startUp", "Initializing"); //$NON-NLS-1$
		EventsLogger.startEvent("RunSync-startUp", "begin");
		try
		{
			// The online fetch, which may wait up to getMaxSecondsToConnect seconds, runs only
			// after the schedule, offline, local store and mode checks pass.
			if (!_preferences.getSyncViaNotesSchedule())
			{
				traceMessage("startUp", "Cancelling - not configured for Notes schedule"); //$NON-NLS-1$ //$NON-NLS-2$
				return Status.CANCEL_STATUS;
			}
			if (!Utilities.isOfflineEnabled())
			{
				traceMessage("startUp", "Cancelling - offline not enabled"); //$NON-NLS-1$ //$NON-NLS-2$
				return new Status(IStatus.INFO, PLUGIN_ID, ActivityshelfPlugin.getResourceString("str.ae.sync.offline.not.enabled"));//$NON-NLS-1$
			}
			EventsLogger.startEvent("RunSync-startUp", "offlineDB");
			if (!Utilities.isOfflineDBCreated()) // Check there's a local store
			{
				traceMessage("startUp", "Cancelling - no local store"); //$NON-NLS-1$ //$NON-NLS-2$
				return new Status(IStatus.INFO, PLUGIN_ID, ActivityshelfPlugin.getResourceString("str.ae.sync.no.local.store"));//$NON-NLS-1$
			}
			// Mode 1 is the on-line mode, as the trace message says.
			if (OAServiceManager.getMode() != OAServiceManager.MODE_ONLINE)
			{
				traceMessage("startUp", "Cancelling - not on-line"); //$NON-NLS-1$ //$NON-NLS-2$
				return new Status(IStatus.INFO, PLUGIN_ID, ActivityshelfPlugin.getResourceString("str.ae.client.title.offline"));//$NON-NLS-1$
			}
			EventsLogger.startEvent("RunSync-startUp", "onlineService");
			if (!getOnlineSyncService())
			{
				traceMessage("startUp", "Cancelling - no online service"); //$NON-NLS-1$ //$NON-NLS-2$
				return new Status(IStatus.INFO, PLUGIN_ID, ActivityshelfPlugin.getResourceString("str.ae.sync.no.service"));//$NON-NLS-1$
			}
			EventsLogger.startEvent("RunSync-startUp", "offlineService");
			if (!getSyncService(false))
			{
				traceMessage("startUp", "Cancelling - no local service"); //$NON-NLS-1$ //$NON-NLS-2$
				return new Status(IStatus.INFO, PLUGIN_ID, ActivityshelfPlugin.getResourceString("str.ae.sync.no.local.service"));//$NON-NLS-1$
			}
		}
		finally
		{
			EventsLogger.stopEvent("RunSync-startUp");
		}
		return Status.OK_STATUS;
	}

	/**
	 * Configure the Synch Driver based on the users preferences
	 */
	private void initializeSyncDriver()
	{
		_syncDriver = SynchDriver.getInstance();
		// archiveSync becomes 1 only in the fallback mode with the inactive option ticked; in
		// every other case snapshot days are sent as -1.
		int archiveSync = 0;
		String mode = _preferences.getSyncMode();
		if ("sync.selected.activities".equalsIgnoreCase(mode))
		{
			_syncDriver.setSyncMode(SynchDriver.SYNCMODE_SELECTED);
			_syncDriver.setSelectedActivities(Utilities.getSyncUUIDs());
		}
		else if ("sync.high.priority".equalsIgnoreCase(mode))
		{
			_syncDriver.setSyncMode(SynchDriver.SYNCMODE_PRIORITY);
		}
		else
		{
			// Any mode string other than the two above, including sync.all.my.activities, maps to
			// driver mode 0.
			_syncDriver.setSyncMode(SynchDriver.SYNCMODE_ALL);
			if (_preferences.getSyncInactiveCB())
			{
				archiveSync = 1;
			}
		}
		_syncDriver.setProcessTodos(_preferences.getSyncTodos());
		_syncDriver.setSnapshotDays(archiveSync == 1 ? _preferences.getSnapshotDays() : -1);
	}

	private void wrapUp()
	{
		_progressMonitor.done();
		traceMessage("wrapUp", "All done"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * onlineServiceThread is static, so one fetch thread is shared by every instance of this job.
	 * While an earlier fetch is still alive, a new run gets false at once rather than waiting on
	 * it.
	 */
	private static Thread onlineServiceThread = null;

	/**
	 * Start the thread to fetch the on-line service. Meanwhile run the checks on
	 * the loop below. Waiting for the thread to complete or run out of time or
	 * cancelled.
	 */
	private boolean getOnlineSyncService()
	{
		// If the thread is already running just return false.
		Thread thread;
		synchronized (SyncDriverExtension.class)
		{
			if (onlineServiceThread != null && onlineServiceThread.isAlive())
				return false;
			thread = new OnlineServiceThread();
			onlineServiceThread = thread;
			hasOnlineService = false;
			thread.start();
		}
		// Wait for X seconds
		int nbOfSeconds = getMaxSecondsToConnect();
		// Polls once per second up to the configured limit; with the default of 20 the job waits
		// about 20 seconds at most. A limit of zero or less skips the loop, so the thread is
		// interrupted straight away.
		for (int i = 0; i < nbOfSeconds; i++)
		{
			try
			{
				// An interrupt of the job thread is swallowed here, so it does not shorten the
				// wait; only the monitor's cancel flag does.
				Thread.sleep(1000);
			}
			catch (Exception e)
			{}
			if (!thread.isAlive())
			{
				traceMessage("getOnlineSyncService", "Completed after " + (i + 1) + " seconds"); //$NON-NLS-1$ //$NON-NLS-2$
				return hasOnlineService;
			}
			if (_progressMonitor.isCanceled())
			{
				traceMessage("getOnlineSyncService", "Canceled after " + (i + 1) + " seconds"); //$NON-NLS-1$ //$NON-NLS-2$
				thread.interrupt();
				break;
			}
			traceMessage("getOnlineSyncService", "Waited " + (i + 1) + " seconds"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// On timeout or cancel the fetch thread is only asked to stop. The result is whatever it
		// had set so far, which is false unless it already succeeded.
		thread.interrupt();
		return hasOnlineService;
	}

	/**
	 * Fetch the maximum number of seconds for the sync thread to wait, from the
	 * settings. We check once on the first request and cache that value to use
	 * thereafter. We use a default value if no setting is found.
	 */
	private int getMaxSecondsToConnect()
	{
		if (_maxSeconds == null)
		{
			ManagedSettingsScope mss = new ManagedSettingsScope();
			String seconds = mss.getNode("com.ibm.lconn.client.base").get("maxseconds", null); //$NON-NLS-1$
			if (seconds == null)
			{
				_maxSeconds = new Integer(20);
				traceMessage("getMaxSecondsToConnect", "Using default of 20 seconds"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else
			{
				try
				{
					// A non-numeric value falls back to 20; zero or negative values are kept as
					// they are.
					_maxSeconds = new Integer(seconds);
					traceMessage("getMaxSecondsToConnect", "Recognised value of " + seconds + " seconds"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				catch (NumberFormatException e)
				{
					_maxSeconds = new Integer(20);
					logIt(Level.FINER, "getMaxSecondsToConnect", "Using default of 20 seconds", e);
				}
			}
		}
		return _maxSeconds;
	}

	/**
	 * Static, so the setting is read once and then shared by all instances while the class is
	 * loaded; later changes to maxseconds are not seen.
	 */
	private static Integer _maxSeconds = null;

	/**
	 * Thread to allow on-line service activate which can take some time to set
	 * up
	 */
	class OnlineServiceThread extends Thread
	{
		public void run()
		{
			OAService onlineService;
			try
			{
				traceMessage("OnlineServiceThread-run", "Starting...");
				if (!OAServiceManager.isServiceInitialized())
				{
					onlineService = OAServiceManager.initializeService(_preferences.getServerName(), _preferences.getUserName(), _preferences.getUserPassword(), false, true);
				}
				else
				{
					onlineService = OAServiceManager.getOAService(OAServiceManager.MODE_ONLINE);
				}
				traceMessage("OnlineServiceThread-run", "...service retrieved");
				// interrupted() clears the flag, so the second check below only sees an interrupt
				// that arrives after this one. Interrupts are noticed only between the blocking
				// service calls.
				if (interrupted())
				{
					traceMessage("OnlineServiceThread-run", "...cancelled");
					return;
				}
				if (onlineService == null || !OAServiceManager.isServiceInitialized())
				{
					errorMessage("getOnlineSyncService", ActivityshelfPlugin.getResourceString("str.ae.sync.could.not.connect.on.line"), null);
					hasOnlineService = false;
					return;
				}
				boolean hasService = false;
				if (interrupted())
				{
					traceMessage("OnlineServiceThread-run", "...cancelled");
					return;
				}
				else
				{
					hasService = (onlineService.hasService() == OAService.HAS_SERVICE);
					if (!hasService)
					{
						traceMessage("OnlineServiceThread-run", "onLineService has no service : resetting it now");
						onlineService.resetService(_preferences.getServerName(), _preferences.getUserName(), _preferences.getUserPassword(), false);
						hasService = (onlineService.hasService() == OAService.HAS_SERVICE);
					}
					else
					{
						traceMessage("OnlineServiceThread-run", "...hasService() returns");
					}
				}
				if (hasService)
				{
					hasOnlineService = true;
				}
				else
				{
					traceMessage("OnlineServiceThread-run", "No service found");
					hasOnlineService = false;
					return;
				}
			}
			catch (Exception e)
			{
				errorMessage("OnlineServiceThread-run", ActivityshelfPlugin.getResourceString("str.ae.sync.could.not.connect.on.line"), e);
				hasOnlineService = false;
				return;
			}
			traceMessage("OnlineServiceThread-run", "...completed");
		}
	};

	/**
	 * We have been told to perform the sync via an on-line service (true) or
	 * local service (false). Check there is a service for us to use. If it isn't 
	 * there (or failed) then attempt to reset it. 
	 * @return true if there is a service, false otherwise
	 */
	private boolean getSyncService( boolean online )
	{
		traceMessage("getSyncService", "Starting " + (online ? "on-line" : "local") + "...");
		boolean hasService = false;
		String errMssgKey = online ? "str.ae.sync.could.not.connect.on.line" : "str.ae.sync.could.not.initialize.off.line";
		OAService service = null;
		try
		{
			if (online && !OAServiceManager.isServiceInitialized())
			{
				service = OAServiceManager.initializeService(_preferences.getServerName(), //
						_preferences.getUserName(), _preferences.getUserPassword(), false, true);
			}
			else if (!online && !OAServiceManager.isOfflineServiceInitialized( //
					_preferences.getServerName(), _preferences.getUserName()))
			{
				service = OAServiceManager.initializeOfflineService(_preferences.getServerName(), //
						_preferences.getUserName(), _preferences.getUserPassword());
			}
			else
			{
				// Service type is 1 for on-line and 2 for local.
				service = OAServiceManager.getOAService(online ? OAServiceManager.MODE_ONLINE : OAServiceManager.MODE_OFFLINE);
			}
			traceMessage("getSyncService", "...service retrieved");
			// Now check it hasService
			hasService = (service.hasService() == OAService.HAS_SERVICE);
			// After a reset the service is asked again below; only a second hasService() of 1
			// counts as success.
			if (!hasService)
			{
				traceMessage("getSyncService", (online ? "onLineService" : "offLineService") + " has no service : resetting it now");
				service.resetService(_preferences.getServerName(), //
						_preferences.getUserName(), _preferences.getUserPassword(), !online);
			}
		}
		catch (Exception e)
		{
			errorMessage("getSyncService", ActivityshelfPlugin.getResourceString(errMssgKey), e);
			return false;
		}
		if (service.hasService() != OAService.HAS_SERVICE)
		{
			// Still hasn't a service
			traceMessage("getSyncService", "No " + (online ? "on-line" : "local") + " service found");
			return false;
		}
		traceMessage("getSyncService", "...completed");
		return true;
	}

	private void notifySync( boolean isOn )
	{
		ActivityPanel panel = this._preferences.getActivityPanel();
		// Before the panel exists there is nothing to update, so the sync runs without UI
		// feedback.
		if (panel == null)
		{
			// No UI yet
			return;
		}
		OfflineUIComponents offlineUI = panel.getOfflineUiComponents();
		if (offlineUI != null)
		{
			offlineUI.externalSync(isOn);
		}
		StatusToolBar toolbar = panel.getStatusToolBar();
		if (toolbar != null)
		{
			if (isOn)
				toolbar.externalEvent(StatusToolBar.EXTERNAL_SYNC_START);
			else
				toolbar.externalEvent(StatusToolBar.EXTERNAL_STATUS_RESET);
		}
	}

	private void traceStatus( String lWhere, IStatus status )
	{
		String msg = status.getMessage();
		if (msg != null && msg.length() > 0)
		{
			traceMessage(lWhere, "Process Activities returns " //$NON-NLS-1$
					+ status.getCode() + ": " + msg); //$NON-NLS-1$
			statusMessage("Connections sync: Status=" + status.getCode() + " - " + msg); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else
		{
			traceMessage(lWhere, "Process Activities returns " //$NON-NLS-1$
					+ status.getCode());
			statusMessage("Connections sync: Status=" + status.getCode()); //$NON-NLS-1$
		}
		IStatus[] childStatuses = status.getChildren();
		if (childStatuses != null && childStatuses.length > 0)
		{
			for (IStatus status2 : childStatuses)
			{
				// Children are always traced under runSyncDriver, whatever lWhere was passed.
				traceMessage("runSyncDriver", "Process Activities sub-code " //$NON-NLS-1$
						+ status2.getCode() + "=" + status2.getMessage()); //$NON-NLS-1$
				statusMessage("Connections sync: " + status2.getMessage() + " received"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * Write an informational message to the log file
	 */
	private void traceMessage( String where, String msg )
	{
		logIt(Level.FINER, where, msg, null);
	}

	/**
	 * Write an error message to the log file
	 */
	private void errorMessage( String where, String msg, Exception ex )
	{
		logIt(Level.WARNING, where, msg, ex);
	}

	/**
	 * Write a message to the log file
	 */
	private void logIt( Level level, String where, String msg, Exception ex )
	{
		final Logger log = ActivityshelfPlugin.getLogger();
		if (log.isLoggable(level))
		{
			log.logp(level, "SyncDriverExtension", where, msg); //$NON-NLS-1$
			if (ex != null)
			{
				log.logp(level, "SyncDriverExtension", where, ex.getMessage()); //$NON-NLS-1$
			}
		}
		// The full stack trace is logged only at FINE, independent of the level asked for.
		if (ex != null)
		{
			if (log.isLoggable(Level.FINE))
			{
				log.logp(Level.FINE, "SyncDriverExtension", where, msg, ex); //$NON-NLS-1$
			}
		}
		if (doDebugTrace())
		{
			final Date now = new Date();
			String str = now.toString();
			if (ex != null)
			{
				System.out.println(str + " SyncDriverExtension::" + where + ": " + msg + " [" + ex.getMessage() + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			else
			{
				System.out.println(str + " SyncDriverExtension::" + where + ": " + msg); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * Update the status line on the ActivityPanel
	 */
	private void statusMessage( String msg )
	{
		// The status line is only updated while debug tracing is on.
		if (doDebugTrace())
		{
			Utilities.updateStatusLine("setMessage", msg, 0);
		}
	}

	/**
	 * If there has been a behind-the-scenes request for Debugging statements to
	 * be written (stored in a java property), then recognise that call and make
	 * sure those trace statements are also written to standard output and the
	 * status line. The result is cached for the lifetime of this job.
	 */
	private boolean doDebugTrace()
	{
		if (_debugTrace == null)
		{
			String prop = null;
			try
			{
				prop = System.getProperty("oa.syncdriver.debug");
			}
			catch (Exception e)
			{
				prop = null;
			}
			// Any value of the property turns tracing on, including an empty string or "false".
			if (prop != null)
			{
				_debugTrace = new Boolean(true);
			}
			else
			{
				_debugTrace = new Boolean(false);
			}
		}
		return _debugTrace;
	}
}
