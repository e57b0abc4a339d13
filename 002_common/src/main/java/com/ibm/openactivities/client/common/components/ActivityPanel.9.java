package com.ibm.openactivities.client.common.components;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.eventmanagers.AMObjectUIEventManager;
import com.ibm.openactivities.client.common.offline.ActivitiesServiceHelperAdapter;
import com.ibm.openactivities.client.common.offline.OfflineSyncScheduler;
import com.ibm.openactivities.client.common.offline.OfflineUIComponents;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.openactivities.client.common.service.OAService;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.ui.ActivityShelfContentProvider;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.exception.OpenActivitiesRuntimeException;
import com.ibm.openactivities.internal.service.client.SynchDriver;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.progress.UIJob;

public class ActivityPanel implements IPropertyChangeListener, ActivityShelfContentProvider.IPageContentUpdateListener
{
	/** number of sync conflicts found during the last replay */
	private int _conflictCounter;
	/** number of ACL issues found during the last replay */
	private int _aclIssueCounter;
	private Composite _footerArea = null;
	/** The status toolbar */
	private StatusToolBar _statusToolBar = null;
	/** The main toolbar */
	private MainToolBar mainToolBar = null;
	/** The activity list preferences */
	private ActivitiesPreferences preferences = null;
	/** The activity list view config */
	private ActivityPanelConfig _viewConfig = null;
	
	private AMObjectUIEventManager _eventManager;
	/** whether the conflict bar is visible */
	boolean _conflictBarVisible = false;
	private OAService _oaService;
	private SynchDriver _syncDriver;

/**
	 * Toggles between on-line and off-line
	 * synced or not, and manages the underlying change in connection
	 * @param displayErrors whether failures are shown to the user
	 */

	private void processToggleOnLineOffLineInternal(final boolean displayErrors)
	{
		// The preferences can veto the change. In that case nothing is cancelled or scheduled.
		if (!preferences.connectionAboutToChange(true))
			return;
		
		// cancel any in progress sync down if we are changing modes
		if (SynchDriver.getSyncStatus() != 0)
		{
			SynchDriver.getInstance().cancel(true);
		}
		
		// Both values are captured before scheduling because the preference only changes in
		// done(). isOffline is the mode being left: true means the job goes on-line, false means
		// it goes off-line.
		final boolean isShowingConflictBar = _conflictBarVisible;
		final boolean isOffline = preferences.getOffline();
		final Job job = new Job("ActivityPanel: changeProperties")
		{
			@Override
            protected IStatus run(IProgressMonitor monitor)
			{
				traceMessage("Toggling to " + (isOffline ? "on-line" : "off-line"));
				
				IStatus status = Status.OK_STATUS;

				if (!isOffline)
				{
					setPanelSwitching(ActivityshelfPlugin.getResourceString("str.ae.client.title.switching.to.local"));
					try
					{
						if( !OAServiceManager.isOfflineServiceInitialized(preferences.getServerName(),preferences.getUserName()) )
							OAServiceManager.initializeOfflineService(preferences.getServerName(), preferences.getUserName(), preferences.getUserPassword());
					}
					catch (OpenActivitiesRuntimeException ore)
					{
						if( displayErrors)
						{
							String tmp ="";
							if(ore.getMessage().contains("CLFRA0085E")){
								tmp = ActivityshelfPlugin.getResourceString("str.ae.client.offline.version.mismatch");
							}
							else
								tmp = ore.getMessage();
							
							displayUIMessage(ActivityshelfPlugin.getResourceString("str.ae.sync.switch.failed"), tmp, SWT.ICON_ERROR);
						}
						traceMessage("login failed, do not switch menu: " + ore.getMessage());
						return Status.CANCEL_STATUS;
					} catch (Exception e) {
						if( displayErrors)
							displayUIMessage(ActivityshelfPlugin.getResourceString("str.ae.sync.switch.failed"), ActivityshelfPlugin.getResourceString("str.ae.sync.could.not.initialize.off.line"), SWT.ICON_ERROR);
						traceMessage("login failed, do not switch menu");
						e.printStackTrace();
						return Status.CANCEL_STATUS;
					}

					// mode 2 is off-line
					OAServiceManager.setMode(2);
					final OAService oaService = OAServiceManager.getOAService(2);
					if (_eventManager != null && oaService != null)
					{
						oaService.addUIListener(_eventManager);
					}
					updateConnectionChanged(false);
					traceMessage("Now off-line");
					if (isShowingConflictBar)
					{
						// run() executes on a worker thread, so widget work such as hiding the
						// conflict bar is posted as a UIJob.
						final UIJob uiJob = new UIJob("ActivityPanel:hideConflictBar")
						{
							@Override
                            public IStatus runInUIThread(IProgressMonitor arg0)
							{
								hideConflictBar();
								return Status.OK_STATUS;
							}
						};
						uiJob.schedule();
					}

					toggleOfflineMenu();
				}
				else if( isOffline )
				{
					final SyncProgressListener listener = new SyncProgressListener();
					setPanelSwitching(ActivityshelfPlugin.getResourceString("str.ae.client.title.switching.to.online"));
					OAService onService = null;
					
					
					try
					{
						onService = OAServiceManager.initializeService(preferences.getServerName(),preferences.getUserName(), preferences.getUserPassword());
					}
					catch (Exception e1)
					{
						if( displayErrors)
							displayUIMessage(ActivityshelfPlugin.getResourceString("str.ae.sync.switch.failed"), preferences.getConnectFailureMessage(), SWT.ICON_ERROR);
						return Status.CANCEL_STATUS;						
					}

					if (onService == null)
						return Status.CANCEL_STATUS;

					// 1 means connected, -1 means the server is not supported
					int hasServiceResult = onService.hasService();
					if (hasServiceResult != 1 ) {
						if( displayErrors){
							String msg;
							if (hasServiceResult == -1){
								msg = ActivityshelfPlugin.getResourceString("str.ae.client.unsupported.connectFailed", preferences.getCurrentServerTag());
							}
							else {
								msg = preferences.getConnectFailureMessage();
							}
							displayUIMessage(ActivityshelfPlugin.getResourceString("str.ae.sync.switch.failed"), msg, SWT.ICON_ERROR);
						}
						return Status.CANCEL_STATUS;
					}
					try{
						if (onService != null)
						{
							if (_eventManager != null)
							{
								onService.addUIListener(_eventManager);
							}

							// clear sync status
							if (_statusToolBar != null)
								_statusToolBar.externalEvent(1);
							// The counters are zeroed before the replay so the check below counts
							// only problems from this replay, not from an earlier one.
							_conflictCounter = 0;
							_aclIssueCounter = 0;
							
							_oaService = onService;
							restartProgressIndicatorIfVisible();
							onService.replayCommands(listener);
							
							if( _conflictCounter > 0 || _aclIssueCounter > 0 )
							{
								// The conflict bar is only shown once a footer area exists. The
								// alert popup needs the status toolbar instead.
								if( _footerArea != null )
								{
									showConflictBar(_conflictCounter, _aclIssueCounter);
								}
								if (_statusToolBar != null)
									popupSyncProblemAlert(_conflictCounter, _aclIssueCounter);
							}
						}
					}catch(Exception e){
						e.printStackTrace(System.out);
						return Status.CANCEL_STATUS;						
					}

					// A halted replay leaves the mode at 2 and returns CANCEL_STATUS, so the panel
					// stays off-line and done() restores the default display type.
					if (!listener.wasHalted())
					{
						updateConnectionChanged(false);
						// mode 1 is on-line
						OAServiceManager.setMode(1);
						traceMessage("Now on-line");
						toggleOfflineMenu();
						final UIJob uiJob = new UIJob("ActivityPanel:refresh:toggle")
						{
							@Override
                            public IStatus runInUIThread(IProgressMonitor monitor)
							{
								// The sync cache is forced before refresh so the refreshed view
								// reads on-line data.
								OAServiceManager.forceSyncCache();
								refresh();
								return Status.OK_STATUS;
							}
						};
						uiJob.schedule();

						// The scheduler is created only when none exists yet, so repeated toggles
						// to on-line start it at most once.
						if (Utilities.isOfflineEnabled())
							if (OfflineSyncScheduler.getInstance() == null){
								OfflineSyncScheduler.getInstance(ActivityPanel.this).startSynchronizer();
								traceMessage("Sync Scheduler initialized");
							}
					}
					else
						return Status.CANCEL_STATUS;
				}
				
				return status;
			}
		};

		job.addJobChangeListener(new JobChangeAdapter(){
			@Override
			public void aboutToRun(IJobChangeEvent event)
			{
				// The preference has not been flipped yet, so this is the mode before the toggle.
				// If it is on-line, the job is going off-line; if it is off-line, the job starts a
				// replay, which shows as a sync in progress.
				boolean finishedOffline = preferences.getOffline();
				OfflineUIComponents offlimeUI = getOfflineUiComponents();
				if(offlimeUI != null)
				{
					if(!finishedOffline)
						offlimeUI.setChangingToOfflineMode(true);
					else
						offlimeUI.setSyncInProgress(true);
				}
				if (_statusToolBar != null)
				{
					if( finishedOffline )
						_statusToolBar.externalEvent(3);
					else
						_statusToolBar.externalEvent(2);
				}
				// The main toolbar stays disabled for the whole toggle. done() re-enables it
				// whatever the result.
				setCompositeUIEnabled(mainToolBar,false);
			}
			
			@Override
            public void running(final IJobChangeEvent event)
			{
				final OfflineUIComponents offlineUI = getOfflineUiComponents();
				if(offlineUI != null)
				{

					// running() is called off the UI thread, so the progress animation is started
					// through a UIJob.
					final UIJob uiJob = new UIJob("ObjectHandlerDelegate: addObject")
					{
						@Override
                        public IStatus runInUIThread(IProgressMonitor monitor)
						{
							offlineUI.showProgressAnimation(true);
							return Status.OK_STATUS;
						}
					};
					uiJob.schedule();

				}
			}

			@Override
            public void done(final IJobChangeEvent event)
			{
				final IStatus result = job.getResult();
				final UIJob uiJob = new UIJob("ObjectHandlerDelegate: addObject")
				{
					@Override
                    public IStatus runInUIThread(IProgressMonitor monitor)
					{
						OfflineUIComponents offlineUI = getOfflineUiComponents();
						if(offlineUI != null)
							offlineUI.showProgressAnimation(false);
						if (!result.isOK()) {
							// Any failed or halted toggle resets the view to the default display
							// type.
							setDisplayType(_viewConfig.getDefaultDisplayType(), true);
						}

						OAServiceManager.forceSyncCache();
						return Status.OK_STATUS;
					}
				};
				uiJob.schedule();
			
				if (_statusToolBar != null)
				{
					// The offline preference is flipped here, after the job, so run() and
					// aboutToRun() both still see the mode from before the toggle. run() returns
					// only the shared OK_STATUS or CANCEL_STATUS constants, so any cancelled or
					// halted toggle leaves the preference as it was.
					if( result.equals(Status.OK_STATUS) )
					{
						preferences.setOffline(!isOffline);
					}
					_statusToolBar.externalEvent(9);
				}
				setCompositeUIEnabled(mainToolBar,true);
			}
		});
		
		// INTERACTIVE priority keeps the user-started toggle ahead of background jobs.
		job.setPriority(Job.INTERACTIVE);
		job.schedule();
	}
	
	
	/** the sync pojo only runs from one thread, so no need for atomic rep */
	private boolean _syncInProgress = false;
	private Hyperlink _offlineHyperlink;
	
	
	/**
	 * Runs the synchronisation of activities from the server to the local store.
	 */
	private IStatus synchDownActivitiesPojo()
	{
    	// A sync down needs both services. Each lookup may initialize or reset its service, and a
    	// null from either cancels the sync.
    	if( getSyncService( true ) == null || getSyncService( false ) == null )
    		return Status.CANCEL_STATUS;
    	_syncInProgress = true;

    	SynchDriver synch = SynchDriver.getInstance();
    	_syncDriver = synch;
    	// The value stays -1 unless the mode is the default one and inactive activities are
    	// included.
    	int snapshotDays = -1;
	  	String syncMode = preferences.getSyncMode();
	  	// Matching ignores case. Any other value, including null, falls through to mode 0.
	  	if( "sync.selected.activities".equalsIgnoreCase(syncMode) )
	  	{
	  		synch.setSyncMode(2);
	  		String[] selectedActivities = Utilities.getSyncUUIDs();
	  		synch.setSelectedActivities(selectedActivities);
	  	}
	  	else if( "sync.high.priority".equalsIgnoreCase(syncMode) )
	  	{
	  		synch.setSyncMode(1);
	  	}
	  	else
	  	{
	  		synch.setSyncMode(0);
	  		boolean getInactive = preferences.getSyncInactiveCB();
	  		if( getInactive )
	  			snapshotDays = preferences.getSnapshotDays();
	  	}

	  	synch.setProcessTodos(preferences.getSyncTodos());
	  	if (snapshotDays == -1)
	  		synch.setSnapshotDays(-1);
	  	else synch.setSnapshotDays(snapshotDays);
	  	SyncProgressListener listener = new SyncProgressListener();

    	// This blocks until the driver finishes. The flags below are cleared afterwards, whatever
    	// the outcome.
    	boolean synchWasGood = synch.processActivities(listener);   

    	_syncDriver = null;
    	_syncInProgress = false;
    	
    	return (synchWasGood)? Status.OK_STATUS : Status.CANCEL_STATUS;
	}

	/**
	 * @param forOnService true if we want on-line service
	 * @return oaService, or null if it could not be obtained
	 */
	private OAService getSyncService( boolean forOnService )
	{
		OAService activitiesService = null;

    	String errorKey =  forOnService ? "str.ae.sync.could.not.connect.on.line" : "str.ae.sync.could.not.initialize.off.line"; 
		try
		{
			if( forOnService && !OAServiceManager.isServiceInitialized() )
			{
				activitiesService = OAServiceManager.initializeService(preferences.getServerName(), preferences.getUserName(), preferences.getUserPassword());
			}
			else if( !forOnService && !OAServiceManager.isOfflineServiceInitialized(preferences.getServerName(), preferences.getUserName() ) )
			{
				activitiesService = OAServiceManager.initializeOfflineService(preferences.getServerName(), preferences.getUserName(), preferences.getUserPassword());
			} else
					activitiesService = OAServiceManager.getOAService(forOnService ? 1 : 2 );

			// 1 means the service has a connection
			boolean reset = 1 != activitiesService.hasService();
			if( reset )
			{
				traceMessage((forOnService ? "onLineService" : "offLineService") + " has no service : resetting it now");
				activitiesService.resetService(preferences.getServerName(), preferences.getUserName(), preferences.getUserPassword(), !forOnService);
			}

		}
		catch (LoginException e)
		{
			ActivityshelfPlugin.getLogger().log(Level.WARNING, e.getMessage());
			ActivityshelfPlugin.getLogger().log(Level.WARNING, ActivityshelfPlugin.getResourceString(errorKey));
			return null;
		}
		catch (Exception e)
		{
			OfflineUIComponents offlimeUI = getOfflineUiComponents();;
			if( offlimeUI != null && offlimeUI.isManualSync() )
			{
				displayUIMessage(ActivityshelfPlugin.getResourceString("str.ae.sync.failed"), ActivityshelfPlugin.getResourceString(errorKey),SWT.ICON_ERROR );
				offlimeUI.setManualSync(false);
			}
			return null;
		}
		return activitiesService;
	}
	
	
	
	/**
	 * Synchronize ALL local activities and todos with the server
	 * 
	 */
	public void synchDownFromServerToLocal()
	{
		// only when on-line
		if (OAServiceManager.getMode() != 1)
		{
			return;
		}

		// Make sure no sync down is currently happening
		if (SynchDriver.getSyncStatus() != 0)
		{
			return;
		}

		final Job job = new Job("ActivityPanel: synchDown")
		{
            @Override
            protected IStatus run(IProgressMonitor monitor)
			{
            	traceMessage("Synching down from Server to local...");
        		restartProgressIndicatorIfVisible();
           		updateStatusBarStartSyncTime();
            	final IStatus result = synchDownActivitiesPojo();
            	// The pojo returns only the shared status constants, so this identity check is
            	// enough. On CANCEL_STATUS, the end sync time is not updated.
            	if( result == Status.OK_STATUS )
            	{
            		traceMessage("...Synching down from Server to local complete");
            		updateStatusBarEndSyncTime();
            	}
            	return result;
            }
		};

		job.addJobChangeListener(new JobChangeAdapter(){
			@Override
            public void aboutToRun(IJobChangeEvent event)
			{
				OfflineUIComponents offlimeUI = getOfflineUiComponents();
				if( offlimeUI != null && !offlimeUI.widgetsAreDisposed() )
					offlimeUI.setSyncInProgress(true);
				if (_statusToolBar != null)
				{
					_statusToolBar.externalEvent(1);
				}
			}
			
			@Override
            public void done(IJobChangeEvent event)
			{
				IStatus sync_status = event.getResult();
				try
				{
					// A cancelled sync, including one with a missing service, is reported as a
					// sync problem on the status bar.
					if( sync_status == Status.CANCEL_STATUS ){
						updateStatusBarSyncProblem();
					}
					OfflineUIComponents offlimeUI = getOfflineUiComponents();
					if( offlimeUI != null )
					{
						offlimeUI.setManualSync(false);
					}
					final UIJob uiJob = new UIJob("synchDownFromServerToLocal: done")
					{
						@Override
                        public IStatus runInUIThread(IProgressMonitor monitor)
						{
							OfflineUIComponents offlimeUI = getOfflineUiComponents();
							if( offlimeUI != null && !offlimeUI.widgetsAreDisposed() )
								offlimeUI.showProgressAnimation(false);
							return Status.OK_STATUS;
						}
					};
					uiJob.schedule();
				}finally
				{
					if (_statusToolBar != null)
					{
						_statusToolBar.externalEvent(9);
					}
				}
			}
			@Override
            public void running(IJobChangeEvent event)
			{
				final UIJob uiJob = new UIJob("synchDownFromServerToLocal: running")
				{
					@Override
                    public IStatus runInUIThread(IProgressMonitor monitor)
					{
						OfflineUIComponents offlimeUI = getOfflineUiComponents();
						if( offlimeUI != null && !offlimeUI.widgetsAreDisposed() )
							offlimeUI.showProgressAnimation(true);
						return Status.OK_STATUS;
					}
				};
				uiJob.schedule();
			}
		});
		
		// A user-requested sync down is scheduled ahead of background jobs, like the toggle.
		job.setPriority(Job.INTERACTIVE);
		job.schedule();
	}
	
	/**
	 * Sets the offline hyperlink.
	 */

	public void setOfflineLink(Hyperlink link)
	{
		_offlineHyperlink = link;
	}
	
	/**
	 * Toggles the offline menus in the UI
	 */
	public void toggleOfflineMenu()
	{
		final OfflineUIComponents offlimeUI = getOfflineUiComponents();

		if(offlimeUI != null)
		{
			final UIJob uiJob = new UIJob("ObjectHandlerDelegate: addObject")
			{
				@Override
                public IStatus runInUIThread(IProgressMonitor monitor)
				{
					offlimeUI.toggleMenu();
					return Status.OK_STATUS;
				}
			};
			uiJob.schedule();
		}
	}



	/**
	 * Shows an error dialog and returns false when any of the off-line server, user or password
	 * fails isNullOrEmpty.
	 */
	public boolean offlineServerSettingsValid() {

		String offlineServer = null;
		String offlineServerUser = null;
		String offlineServerPassword = null;

		offlineServer = ActivitiesPreferences.getDefault().getServerNameOffline();
		offlineServerUser = ActivitiesPreferences.getDefault().getUserNameOffline();
		offlineServerPassword = ActivitiesPreferences.getDefault().getUserPasswordOffline();

		if( isNullOrEmpty(offlineServer) || isNullOrEmpty(offlineServerUser) ||
		    isNullOrEmpty(offlineServerPassword)) {
			displayUIMessage("Offline Error", "Please check your Offline server settings", SWT.ICON_ERROR );
			return false;
		}

		return true;

	}

	
	private void traceMessage(String message)
	{
		final Logger logger = ActivityshelfPlugin.getLogger();

		// Trace output is written only at FINER, so messages cost nothing at coarser levels.
		if (logger.isLoggable(Level.FINER))
			logger.log(Level.FINER, message);
	}

	/**
	 * Helper method which will determine the active shell (if available)
	 * and then display a popup dialog message with the text provided
	 * @param title
	 * @param text
	 * @param style icon style; information is used when not positive
	 */
	public static void displayUIMessage(final String title, final String text, final int style)
	{
		// This may be called from any thread, because the dialog is opened from a UIJob.
		UIJob uiJob = new UIJob("ActivityPanel::displayUIMessage")
		{
			@Override
            public IStatus runInUIThread(IProgressMonitor arg0)
			{
				// A style of zero or less falls back to the information icon. An OK button is
				// always added.
				int tmpIcon = SWT.ICON_INFORMATION | SWT.OK;
				if( style > 0 )
					tmpIcon = style | SWT.OK;
				// With no focused shell, the workbench window's shell is used. If neither exists,
				// the message is dropped.
				Shell shell = Display.getDefault().getActiveShell();
				if( shell == null )
				{
				    shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				}
				if( shell != null )
				{
			        MessageBox mb = new MessageBox(shell, tmpIcon);
			        mb.setText(title);
			        mb.setMessage(text);
			        mb.open();
				}
		        return Status.OK_STATUS;
			}
		};
		uiJob.schedule();
		     
	}

	
	/**
	 * @return the service helper adapter bound to this panel
	 */
	public ActivitiesServiceHelperAdapter getActivitiesServiceHelperAdapter()
	{
		// This panel is set on the helper each time before it is returned.
		ActivitiesServiceHelperAdapter asha = ActivitiesServiceHelperAdapter.getServiceHelper();
		asha.setActivityPanel(this);
		return asha;
	}
	
	private void popupSyncProblemAlert()
	{
		UIJob uiJob = new UIJob("ActivityPanel")
		{
			@Override
            public IStatus runInUIThread(IProgressMonitor arg0)
			{
				OfflineUIComponents offlimeUI = getOfflineUiComponents();;
				if(offlimeUI != null )
				{
					offlimeUI.popupSyncProblemDialog();
				}
		        return Status.OK_STATUS;
			}
		};
		uiJob.schedule();
	}

	private void popupSyncProblemAlert(int numConflicts, int numAclIssues)
	{
		// Nothing is shown when there are no conflicts and no ACL issues.
		if (numConflicts < 1 && numAclIssues < 1)
		{
			return;
		}
		
		// Determine the phrases for conflicts and for ACL issues and then build the
		// message string by joining the appropriate phrases together.
		String conflictText = getConflictText(numConflicts, numAclIssues);

		final String displayText = conflictText;

		UIJob uiJob = new UIJob("ActivityPanel")
		{
			@Override
            public IStatus runInUIThread(IProgressMonitor arg0)
			{
				if (_statusToolBar != null)
				{
					_statusToolBar.popupSyncProblemDialog(displayText);
				}
		        return Status.OK_STATUS;
			}
		};
		uiJob.schedule();
	}

	/**
	 * Builds singular or plural phrases and joins them. Example: 2 conflicts and 1 ACL issue give
	 * "str.ae.sync.problems" with "2", plus "str.ae.sync.acl.problem" with no count, combined
	 * through "str.ae.sync.phrase.connector". Returns null when both counts are below 1.
	 */
	private String getConflictText(int numConflicts, int numAclIssues)
	{
		// Build the conflict string
		String conflictSentence = null;
		String conflictPhrase = null;
		if (numConflicts > 1 )
		{
			conflictPhrase = ActivityshelfPlugin.getResourceString("str.ae.sync.problems", new Integer(numConflicts).toString());
		}
		else if (numConflicts == 1)
		{
			conflictPhrase = ActivityshelfPlugin.getResourceString("str.ae.sync.problem", new Integer(numConflicts).toString());
		}

		// Build the ACL issue string
		String aclIssuePhrase = null;
		if (numAclIssues > 1 )
		{
			aclIssuePhrase = ActivityshelfPlugin.getResourceString("str.ae.sync.acl.problems", new Integer(numAclIssues).toString());
		}
		else if (numAclIssues == 1)
		{
			aclIssuePhrase = ActivityshelfPlugin.getResourceString("str.ae.sync.acl.problem");
		}

		// Now join the phrases together
		if (conflictPhrase != null && aclIssuePhrase != null)
		{
			conflictSentence = ActivityshelfPlugin.getResourceString("str.ae.sync.phrase.connector", conflictPhrase, aclIssuePhrase);
		}
		else if (conflictPhrase != null)
		{
			conflictSentence = conflictPhrase;
		}
		else if (aclIssuePhrase != null)
		{
			conflictSentence = aclIssuePhrase;
		}
		return conflictSentence;
	}
    
}
