package com.ibm.openactivities.client.common.components;

import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.lconn.client.base.service.ServiceFeedUtil;
import com.ibm.lconn.client.service.LCDelegate;
import com.ibm.openactivities.client.ISyncServiceListener;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.eventmanagers.AMObjectUIEventManager;
import com.ibm.openactivities.client.common.offline.OfflineSyncScheduler;
import com.ibm.openactivities.client.common.offline.OfflineUIComponents;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.openactivities.client.common.service.OAService;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.ui.ActivityShelfContentProvider;
import com.ibm.openactivities.client.common.util.DateHelper;
import com.ibm.openactivities.client.common.util.FontHelper;
import com.ibm.openactivities.client.common.util.PolicyDelegate;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.exception.OpenActivitiesRuntimeException;
import com.ibm.openactivities.exception.OpenActivitiesSecurityException;

import java.net.ConnectException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressIndicator;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.progress.UIJob;

/**
 * Listens for preference property changes and page content updates of the activities shelf. Sync
 * progress, service retry and offline replay are driven from here.
 */
public class ActivityPanel implements IPropertyChangeListener, ActivityShelfContentProvider.IPageContentUpdateListener {

    /**
     * Display modes of the <code>ActivityPanel</code>.
     */
    public static final class DisplayMode {
        /**
         * Type-safe constants compared by identity. The private constructor keeps these five as
         * the only instances, and the id is used only by toString.
         */
        public static final DisplayMode LIST            = new DisplayMode("List Mode");

        public static final DisplayMode OUTLINE         = new DisplayMode("Outline Mode");

        public static final DisplayMode TODO_VIEW       = new DisplayMode("ToDo View");

        public static final DisplayMode MEMBERSHIP_VIEW = new DisplayMode("Membership View");

        public static final DisplayMode SECTIONS        = new DisplayMode("Sections");                              //$NON-NLS-1$

        private String                  _id;

        /*
         * To print the state mostly
         */
        public String toString() {
            return _id;
        }

        /*
         * Private constructor to avoid spurious instances
         */
        private DisplayMode(String id) {
            _id = id;
        }
    }

    /** represents the platform's currently configured status tool bar (may be null) */
    private StatusToolBar                  _statusToolBar               = null;

    private ActivitiesPreferences           preferences                  = null;

    /** the event manager managing UI events for the activities shelf */
    private AMObjectUIEventManager         _eventManager;

    // Progress Bar elements
    private Composite                      _syncProgressBarComposite;

    private ImageHyperlink                 _cancelProgressIndicatorLink;

    ProgressIndicator                      _syncProgressIndicator;

    private Label                          _progIndicatorLabel;

    private OfflineUIComponents            _offlineUI;

    private int                            _conflictCounter;

    private int                            _aclIssueCounter;

    /**
     * The timestamp is taken in the locale MessageFormat picks by default and appended after a
     * single space to the localized message.
     */
    private void updateStatusBarStartSyncTime() {

        Date date = Calendar.getInstance(new MessageFormat("").getLocale()).getTime();
        String timeStamp = DateHelper.timeFormatShort.format(date);

        String msg = ActivityshelfPlugin.getResourceString("str.ae.client.activities.started.sync");

        Utilities.updateStatusLine("setMessage", msg + " " + timeStamp, 0);

    }

    private void updateStatusBarEndSyncTime() {

        Date date = Calendar.getInstance(new MessageFormat("").getLocale()).getTime();
        String timeStamp = DateHelper.timeFormatShort.format(date);

        String msg = ActivityshelfPlugin.getResourceString("str.ae.client.activities.ended.sync");

        Utilities.updateStatusLine("setMessage", msg + " " + timeStamp, 0);

    }

    private void updateStatusBarSyncProblem() {

        Date date = Calendar.getInstance(new MessageFormat("").getLocale()).getTime();
        String timeStamp = DateHelper.timeFormatShort.format(date);

        String msg = ActivityshelfPlugin.getResourceString("str.ae.client.activities.sync.problem");

        Utilities.updateStatusLine("setMessage", msg + " " + timeStamp, 0);

    }

    private boolean _indicatorStarted = false;

    /**
     * Translates sync service events into progress bar, label and cancel-link updates. Counters
     * and flags persist across syncs on the same listener.
     */
    class SyncProgressListener implements ISyncServiceListener {

        private float _totalNumberOfReplayCommands;

        private float _currentCountOfCompletedReplayCommands;

        private float _percentOfReplayComplete;

        private int   _lastCount;

        public void syncActivityCreated(String activityUuid) {

            // In selected-activities sync mode, a newly created activity is appended to the
            // comma-separated UUID list so that it is synchronized too.
            if ("sync.selected.activities".equalsIgnoreCase(preferences.getSyncMode())) {

                String syncList = preferences.getSyncUUIDList();
                preferences.setSyncUUIDList(syncList + "," + activityUuid);
            }

        }

        private boolean newSync = true;

        private boolean wasHalted = false;

        public void syncEventCompleted(final int event, final int count, final int total,
                String message) {

            // Conflict and ACL events only bump their counters, then fall through to the progress
            // update like any other event.
            if (event == 10) {
                _conflictCounter++;
            } else if (event == 20) {
                _aclIssueCounter++;
            }

            // 2: sync canceled, 3: sync failed
            if (event == 2 || event == 3) {

                _indicatorStarted = false;
                wasHalted = true;

                // Display.getCurrent() is null off the UI thread, so the default display is used.
                // Widgets are touched only inside asyncExec runnables.
                Display theUIThread = Display.getCurrent();
                if (theUIThread == null) {
                    theUIThread = Display.getDefault();
                }

                final String resource = event == 2 ? "str.ae.sync.canceled"
                                                   : "str.ae.sync.failed";

                Runnable runnable = new Runnable() {
                    public void run() {

                        _cancelProgressIndicatorLink.setEnabled(false);
                        setForegroundForLink(_cancelProgressIndicatorLink,
                                FontHelper.getColor(FontHelper.FONT_COLOR_GRAY));

                        _progIndicatorLabel.setText(ActivityshelfPlugin.getResourceString(resource));

                        _progIndicatorLabel.pack();
                        _syncProgressBarComposite.pack();
                    }
                };
                theUIThread.asyncExec(runnable);
                return;
            }

            int progress = count;

            final int fTotal = total;

            // The first event after a reset passes its count as the full amount of work done,
            // because no earlier count exists for this sync.
            if (newSync) {
                newSync = false;
            } else {
                // After the first event of a sync, the indicator is fed only the increase since
                // the previous count. Counts 3, 7, 10 of a total of 10 give worked steps of 3, 4
                // and 3, and labels of 30, 70 and 100 percent.
                progress = count - _lastCount;
            }
            _lastCount = count;

            _totalNumberOfReplayCommands = Integer.valueOf(total).floatValue();
            _currentCountOfCompletedReplayCommands = Integer.valueOf(count).floatValue();

            // With a total of zero the quotient is NaN or Infinity, so the completion branch below
            // is never taken for that event.
            _percentOfReplayComplete = _currentCountOfCompletedReplayCommands
                    / _totalNumberOfReplayCommands * 100;

            final int percent = Float.valueOf(_percentOfReplayComplete).intValue();

            final double fdWorked = Integer.valueOf(progress).doubleValue();

            Display theUIThread = Display.getCurrent();

            if (theUIThread == null) {
                theUIThread = Display.getDefault();
            }

            Runnable runnable = new Runnable() {
                public void run() {

                    // The runnable runs later on the UI thread, by which time the panel may have
                    // been disposed.
                    if (null == _syncProgressIndicator || _syncProgressIndicator.isDisposed()) {
                        return;
                    }

                    // Update the progress bar...
                    if (!_indicatorStarted) {
                        _syncProgressIndicator.beginTask(fTotal);
                        _indicatorStarted = true;

                        _cancelProgressIndicatorLink.setEnabled(true);
                        setForegroundForLink(_cancelProgressIndicatorLink, _blue);

                    }

                    _syncProgressIndicator.worked(fdWorked);

                    _progIndicatorLabel.setText(percent + ActivityshelfPlugin.getResourceString("str.ae.sync.percent") + " " + //$NON-NLS-1$
                            ActivityshelfPlugin.getResourceString("str.ae.sync.percent.completed")); //$NON-NLS-1$
                    _progIndicatorLabel.getParent().layout();

                    // An exact float comparison works here because count equal to total gives
                    // exactly 1.0 times 100. Resetting newSync and _indicatorStarted makes the
                    // next sync begin a fresh task.
                    if (_percentOfReplayComplete == 100) {
                        _syncProgressIndicator.sendRemainingWork();
                        _indicatorStarted = false;
                        newSync = true;

                        _cancelProgressIndicatorLink.setEnabled(false);
                        setForegroundForLink(_cancelProgressIndicatorLink,
                                FontHelper.getColor(FontHelper.FONT_COLOR_GRAY));

                    }
                }
            };

            theUIThread.asyncExec(runnable);
        }

        boolean wasHalted() {
            return wasHalted;
        }

    }

    Color _blue;

    /**
     * This class is a private implementation that starts a job to initialize the service with
     * the existing credentials.
     */
    class RetryJob extends Job {

        public RetryJob() {
            super("str.ae.client.job.name.initservice"); //$NON-NLS-1$
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            // Try to initService with the existing credentials.

            boolean exceptionThrown = false;
            // Network calls are resumed before any service call below. The bootstrap flag is set
            // to true before the attempt and back to false if it throws.
            AccountsHelper.resumeNetworkCalls();
            try {
                // reset the bootstrap call flag
                if (!LCDelegate.get_bootStrapCallSucceded()) {
                    LCDelegate.getInstance().set_bootStrapCallSucceded(true);
                }

                // Offline preference selects the local store and mode 2. Otherwise the online
                // service is initialized with the context-root URL and mode 1 is set.
                if (preferences.getOffline()) {
                    OAServiceManager.initializeOfflineService(preferences.getServerName(),
                            preferences.getUserName(), preferences.getUserPassword());
                    OAServiceManager.setMode(2);
                } else {

                    // isActivityAccountCreated() is true only when a Connections account exists
                    // and no "activities" account does. In that case the service URLs are reloaded
                    // instead of logging in again.
                    if (isActivityAccountCreated()) {
                        LCDelegate.getInstance().reloadServiceUrls();
                    } else {
                        LCDelegate.getInstance().reloginActivities();
                    }
                    OAServiceManager.initializeService(
                            preferences.getServerWithContextRootUrl(), preferences.getUserName(),
                            preferences.getUserPassword());
                    if (_eventManager != null) OAServiceManager.getOAService().addUIListener(_eventManager);
                    OAServiceManager.setMode(1);
                }

                // init Sync Scheduler if needed
                if (Utilities.isOfflineEnabled() && OfflineSyncScheduler.getInstance() == null) {
                    OfflineSyncScheduler.getInstance(ActivityPanel.this).startSynchronizer();
                    traceMessage("Sync Scheduler initialized");
                }
            } catch (Exception e) {
                exceptionThrown = true;
                LCDelegate.getInstance().set_bootStrapCallSucceded(false);
            }

            boolean isServiceAvailable = false;
            if (!exceptionThrown) {
                // The service counts as available only when hasService() returns 1. Any exception
                // above leaves it unavailable.
                isServiceAvailable = (OAServiceManager.getOAService().hasService() == 1);
            }

            if (isServiceAvailable) {
                updateConnectionChanged(false);
                preferences.notifyStatusChange();
            } else {
                // MessageDialog must open on the UI thread, hence the UIJob. The dialog is chosen
                // by the type of the last connection exception, and connection errors and all
                // other errors show the same text.
                new UIJob(ActivityshelfPlugin.//
                        getResourceString("str.ae.client.job.name.initservice")) { //$NON-NLS-1$
                    @Override
                    public IStatus runInUIThread(IProgressMonitor monitor) {

                        _ExceptionInit = LCDelegate.get_lastConnectionException();
                        if (_ExceptionInit instanceof OpenActivitiesSecurityException) {
                            MessageDialog.openWarning(PlatformUI.getWorkbench()
                                    .getActiveWorkbenchWindow().getShell(), ActivityshelfPlugin
                                    .getResourceString("str.ae.client.auth.failure.title"),
                                    preferences.getAuthFailureMessage());

                        } else if (_ExceptionInit instanceof ConnectException) {
                            MessageDialog.openWarning(PlatformUI.getWorkbench()
                                    .getActiveWorkbenchWindow().getShell(),
                                    ActivityshelfPlugin
                                            .getResourceString("str.ae.client.no.server.connectivity.title"),
                                    ActivityshelfPlugin
                                            .getResourceString("str.ae.client.no.server.connectivity.msg"));

                        } else {
                            MessageDialog.openWarning(PlatformUI.getWorkbench()
                                    .getActiveWorkbenchWindow().getShell(), ActivityshelfPlugin
                                    .getResourceString("str.ae.client.no.server.connectivity.title"),
                                    ActivityshelfPlugin
                                            .getResourceString("str.ae.client.no.server.connectivity.msg"));

                        }
                        return Status.OK_STATUS;
                    }

                }.schedule();
            } // else

            // OK is returned even when initialization failed. The user is told about failures
            // through the warning dialog instead.
            return Status.OK_STATUS;
        }
    }

    /**
     * Static, so the last init exception is shared by every panel instance.
     */
    private static Exception _ExceptionInit = null;

    public interface IActivityPanelListener {
        void displayTypeChanged(DisplayType displayType);

        void displayModeChanged(DisplayMode displayMode);
    }

    public OfflineUIComponents getOfflineUiComponents() {
        return _offlineUI;
    }

    public StatusToolBar getStatusToolBar() {
        return _statusToolBar;
    }

    public boolean checkAccountsForPolicy() {
        return PolicyDelegate.checkAccountsForPolicy(this);
    }

    private void doReplayLocalCommands(String serverName, String userName) {
        if (preferences == null) {
            preferences = ActivitiesPreferences.getDefault();
        }

        // The local store is opened on the caller's thread, and any failure ends the replay before
        // a background job is scheduled.
        try {
            if (!OAServiceManager.isOfflineServiceInitialized(serverName, userName)) {
                OAServiceManager.initializeOfflineService(serverName, userName, null);
            }
        } catch (OpenActivitiesRuntimeException oar) {
            traceMessage("doReplayLocalCommands() failed, could not establish connection to local store: "
                    + oar.getMessage());
            return;
        } catch (Exception eee) {
            traceMessage("doReplayLocalCommands() failed, could not establish connection to local store");
            eee.printStackTrace();
            return;
        }

        Job bgJob = new Job("ActivityPanel:doReplayLocalCommands") { //$NON-NLS-1$

            OAService onLineService = null;

            @Override
            protected IStatus run(IProgressMonitor monitor) {

                // If the user is online, initialize the online service
                try {

                    // Replay needs a live server connection. A thrown exception, a null service or
                    // hasService() other than 1 cancels the job without replaying.
                    onLineService = OAServiceManager.initializeService(preferences.getServerName(),
                            preferences.getUserName(), preferences.getUserPassword(), false);
                } catch (Exception e) {
                    return Status.CANCEL_STATUS;
                }

                if (null == onLineService) {
                    return Status.CANCEL_STATUS;
                }

                // Can't replay commands if the user is offline
                if (onLineService.hasService() != 1) {
                    return Status.CANCEL_STATUS;
                }

                onLineService.replayCommands(null);

                // The refresh runs as a UIJob because the panel's widgets may only be used on the
                // UI thread.
                UIJob refreshMainUIJob = new UIJob("ActivityPanel:doReplayLocalCommands:refresh") {
                    @Override
                    public IStatus runInUIThread(IProgressMonitor monitor) {
                        ActivityPanel.this.refresh();
                        return Status.OK_STATUS;

                    }
                };
                refreshMainUIJob.schedule();

                return Status.OK_STATUS;
            }
        };

        bgJob.schedule();
    }

    /**
     * The null and disposal check happens at call time. The enable change itself is deferred to
     * the UI thread.
     */
    private void setCompositeUIEnabled(final Composite composite, final boolean enabled) {
        if (composite == null || composite.isDisposed()) {
            return;
        }
        new UIJob("MainToolBar:setUIEnabled") {

            @Override
            public IStatus runInUIThread(IProgressMonitor monitor) {
                composite.setEnabled(enabled);
                return Status.OK_STATUS;
            }
        }.schedule();
    }

    /**
     * Method to check if a String is null or empty.
     * 
     * @param mystring a possibly null, possibly empty String
     */
    private boolean isNullOrEmpty(String mystring) {
        // Only null and zero length count as empty, so whitespace-only strings do not.
        if (mystring == null) {
            return true;
        } else if (mystring.length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * A server field that still holds the hint text, compared ignoring case, counts as undefined
     * just like null or empty.
     */
    private boolean noServerDefined(String serverName) {
        if (isNullOrEmpty(serverName)) {
            return true;
        }
        if (serverName.equalsIgnoreCase(ActivityshelfPlugin
                .getResourceString("str.ae.client.preference.serverFieldHint"))) {

            return true;
        } // if
        return false;
    }

    private boolean isActivityAccountCreated() {
        boolean connectionsAccoutAvailable = AccountsHelper.isConnectionsAccoutAvailable();
        if (!connectionsAccoutAvailable) {
            return connectionsAccoutAvailable;
        }

        if (null != AccountsHelper.getAccount("activities")) {
            return false;
        }
        return true;
    }

    private static void rebuildChildAccounts(final ActivityPanel aPanel) {

        // Services accounts are deleted synchronously before the job runs. The service map is then
        // reloaded before listeners are notified and the service is reset.
        AccountsHelper.deleteServicesAccounts();

        Job bgJob = new Job("recreateChildAccounts") { //$NON-NLS-1$

            @Override
            protected IStatus run(IProgressMonitor monitor) {

                // reload the service map
                ServiceFeedUtil.loadServiceMap();

                // notify the preference listeners of the status change
                ActivitiesPreferences.getDefault().notifyStatusChange();

                aPanel.resetService(false);
                return Status.OK_STATUS;
            }
        };

        bgJob.schedule();

    }

}
