package com.ibm.openactivities.internal.service.client;

import com.ibm.lconn.client.base.logger.EventsLogger;
import com.ibm.openactivities.ExecutionContext;
import com.ibm.openactivities.client.ISyncData;
import com.ibm.openactivities.client.ISyncServiceListener;
import com.ibm.openactivities.client.OpenActivitiesClient;
import com.ibm.openactivities.client.OpenActivitiesServer;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.constant.Permission;
import com.ibm.openactivities.data.Acl;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.Activity;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.data.Field;
import com.ibm.openactivities.data.FieldFileValue;
import com.ibm.openactivities.data.FieldPersonValue;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.MemberStamp;
import com.ibm.openactivities.data.Node;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.data.RetrievalOptions;
import com.ibm.openactivities.exception.NotFoundException;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.internal.config.OpenActivitiesConfig;
import com.ibm.openactivities.internal.service.OpenActivitiesClientFactoryImpl;
import com.ibm.openactivities.util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * Synchronises on-line Activities, their Nodes and the user's Todos into the off-line store.
 * <p>
 * This is implemented as a singleton since only one synchronisation may run at a time.
 */
public class SynchDriver extends ASyncDriver {
    /** Synchronise all details of all relevant Activities */
    public static final int SYNCMODE_ALL      = 0;

    /** Synchronise high priority overview details of all relevant Activities */
    public static final int SYNCMODE_PRIORITY = 1;

    /** Synchronise all details of selected Activities only */
    public static final int SYNCMODE_SELECTED = 2;

    /**
     * UUID used to identify Activity used to contain all Todos
     */
    final static String TODO_ID   = "TODO_ACTIVITY_UUID";

    /**
     * Marker values for s_maxFileSynch. Positive values are a size limit, and anything below -1
     * other than the unset marker behaves like unlimited.
     */
    static private final long MAX_FILESIZE_UNSET     = -2;
    static private final long MAX_FILESIZE_UNLIMITED = -1;
    static private final long MAX_FILESIZE_NONE      = 0;

    /** Synchronisation is not running */
    public static final int SYNC_STATUS_STOPPED = 0;

    /** Synchronisation is running */
    public static final int SYNC_STATUS_RUNNING = 1;

    // Unique instance
    private static SynchDriver _this = null;

    private static SyncDataManager _syncData;
    /**
     * Static, so the running check applies across every caller of the shared instance.
     */
    private static int      _syncStatus;   // SYNC_STATUS_RUNNING while a sync is in progress

    private static int  _syncMode;
    private static boolean _processTodos;
    private static boolean _processAllTodos;
    private static int  _snapshotDays;

    private IProgressMonitor  _progressMonitor;
    private ISyncServiceListener _serviceListener; // Call to inform

    private OpenActivitiesClient  _onlineClient; // Access to on-line
                                                            // (source) side

    private OpenActivitiesClient  _offlineClient; // Access to off-line
                                                            // (target) side

    private String[]       _selectedActivities; // Used if SYNCMODE_SELECTED
    private Date           _dfltLastUpdateDate; // Used if 'last updated' not
                                                // known, e.g. 30 days ago
    private boolean        _doPurge;
    private Exception      _exceptionThrown;
    /**
     * On-line UUIDs of Nodes whose off-line parent reference is checked after all Activities are
     * done.
     */
    private Set<String>    _parentFixups;
    /**
     * Nodes waiting for an off-line parent. The list is null during the final pass, which disables
     * deferral.
     */
    private List<NodeSummary> _deferredNodes;
    /**
     * Counts Activities and Nodes written off-line in this run. It is reported as the code-1 child
     * status.
     */
    private int            _itemsReceived;
    private String         _pluginId;

    /**
     * Singleton instance getter method
     * 
     * @return SynchDriver
     */
    public static SynchDriver getInstance() {
        if (_this == null) {
            _this = new SynchDriver();
        }

        // getCommandProcessor() runs on every call, even when the instance already exists.
        getCommandProcessor();

        return _this;
    }

    // Singleton - can't be instantiated
    private SynchDriver() {
        // Default Synch mode: all data, all relevant
        _syncMode = SYNCMODE_ALL;
        _processTodos = true;
        _processAllTodos = true;
        _snapshotDays = 30;
        _selectedActivities = new String[0];

        // Defaults to purging when the setting is absent.
        _doPurge = OpenActivitiesConfig.INSTANCE.getStringAsBoolean("activities.outofscope.purge", true);

        // Mark service thread available
        _syncStatus = SYNC_STATUS_STOPPED;
    }

    // ------------------------------------------------------------------------------------
    /**
     * Get the status of the synch processor
     * 
     * @return SYNC_STATUS_RUNNING or SYNC_STATUS_STOPPED
     */
    public static int getSyncStatus() {
        return _syncStatus;
    }

    /**
     * Set the desired thread synch mode
     * 
     * @param newSyncMode
     *            Thread mode ID (mode 0..2)
     * @return Previous thread sync mode
     */
    public int setSyncMode(final int newSyncMode) {
        int oldSyncMode = _syncMode;

        if (newSyncMode >= SYNCMODE_ALL && newSyncMode <= SYNCMODE_SELECTED) {
            _syncMode = newSyncMode;
        }

        if (oldSyncMode != newSyncMode) {
            _processAllTodos = true; // May have missed Todo updates
        }
        return oldSyncMode;
    }

    /**
     * Set the flag controlling processing of Todos
     * 
     * @param newSetting
     *            true to process Todos
     */
    public void setProcessTodos(final boolean newSetting) {
        if (_processTodos != newSetting) {
            _processAllTodos = true; // May have missed Todo updates
        }
        _processTodos = newSetting;
    }

    /**
     * Set the flag controlling purging of out-of-scope items
     * 
     * @param newSetting
     *            true to purge out-of-scope items
     * @return Previous setting
     */
    public boolean setOutofscopePurge(final boolean newSetting) {
        boolean oldSetting = _doPurge;
        _doPurge = newSetting;
        return oldSetting;
    }

    /**
     * Set the number of snapshot days
     * 
     * @param newDays
     *            Desired number of snapshot days
     * @return Previous number of snapshot days
     */
    public int setSnapshotDays(final int newDays) {
        int oldDays = _snapshotDays;
        if (newDays >= -1) {
            _snapshotDays = newDays;
        }

        if (oldDays != newDays) {
            _processAllTodos = true; // May have missed Todo updates
        }
        return oldDays;
    }

    /**
     * Set the array of target Activities - used if mode is SYNCMODE_SELECTED
     * 
     * @param newSelectedActivities
     *            Array of Activity UUIDs
     * @return none
     */
    public void setSelectedActivities(final String[] newSelectedActivities) {
        if (!Arrays.equals(newSelectedActivities, _selectedActivities)) {
            _processAllTodos = true; // May have missed Todo updates
        }

        // Null is stored as an empty array, so selected mode with null processes no Activities.
        if (newSelectedActivities == null) {
            _selectedActivities = new String[0];
        } else {
            _selectedActivities = newSelectedActivities;
        }
    }

    // ------------------------------------------------------------------------------------
    /**
     * Entry point reporting progress through a progress monitor
     * 
     * @param pluginName Name of the plug-in running the request (for IStatus return)
     * @param progressMonitor Progress monitor asking to be called to indicate progress
     * @return IStatus Synchronise result
     */
    public IStatus processActivities(final String pluginName, final IProgressMonitor progressMonitor) {
        _pluginId         = pluginName;
        _progressMonitor  = progressMonitor;
        _serviceListener  = new NullListener();

        return processActivities();
    }

    /**
     * Entry point reporting progress through a sync service listener
     * 
     * @param listener
     *            callback object
     * @return false if error occurred
     */
    public boolean processActivities(final ISyncServiceListener listener) {
        _pluginId        = "com.ibm.openactivities.client.common.service";
        _progressMonitor = new NullProgressMonitor();
        _serviceListener = listener;

        IStatus status = processActivities();

        // A cancelled run, including one refused because another sync was running, is reported as
        // success.
        if (status.getCode() == IStatus.OK || status.getCode() == IStatus.CANCEL) {
            return true;
        }

        return false;
    }

    /**
     * Synchronises all relevant local Activities with the on-line server
     * 
     * @param none
     * @return IStatus Synchronise result
     */
    private IStatus processActivities() {
        if (_serviceListener == null) {
            _serviceListener = new NullListener();
        }
        if (_progressMonitor == null) {
            _progressMonitor = new NullProgressMonitor();
        }

        // Only allow one sync at a time
        if (_syncStatus == SYNC_STATUS_RUNNING) {
            traceMessage("processActivities", "Halting - another instance is already running!");

            _progressMonitor.beginTask("Activities", 0);
            _progressMonitor.worked(0);

            return cancelStatus("");
        }
        // Make non-idle
        _syncStatus = SYNC_STATUS_RUNNING;
        _itemsReceived = 0;

        try {
            EventsLogger.startEvent("SyncActivities", "getServices");

            // Get both services
            _onlineClient = OpenActivitiesClientFactoryImpl.getServerService();
            _offlineClient = OpenActivitiesClientFactoryImpl.getLocalService();

            if (_onlineClient == null || _offlineClient == null) {
                // Services unavailable - nothing to do
                traceMessage(
                        "processActivities",
                        (_onlineClient == null ? "On-line" : "Off-line") + " service is unavailable");

                _progressMonitor.beginTask("Activities", 0);
                _progressMonitor.worked(0);

                return new Status(IStatus.ERROR, _pluginId, IStatus.ERROR, "", null);
            }

            EventsLogger.startEvent("SyncActivities", "setup");

            // Synch data store
            if (_offlineClient instanceof ISyncData) {
                _syncData = new SyncDataManager("SynchDriver", (ISyncData) _offlineClient, _commandProcessor);
            } else {
                _syncData = new SyncDataManager("SynchDriver", _commandProcessor);
            }

            _cancel      = false;
            _forceCancel = false;

            _isAdministrator = new ExecutionContext().isAdministrator();
            setPriviledgedMode(true);


            // Turn off recording whilst Synching
            _offlineClient.setRecordingActive(false);

            // Get the default last update date
            getDfltLastUpdateDate(); // needed by getActivitiesToSynch

            // Get an array of activities to be processed (if any)
            String[] activitiesToSynch = getActivitiesToSynch();

            HashSet<String> syncedActivityUuids = new HashSet<String>();

            int count = 0;
            int total = 1;

            // * Process Activities ...

            if (doCancel()) {
                return cancelStatus("");
            }

            EventsLogger.startEvent("SyncActivities", "processActivities");

            if (activitiesToSynch != null) {
                // One step per Activity plus the parent fix-up step and the final "Done" or
                // "Cancel" callback. Example: 5 Activities give a total of 7.
                total = activitiesToSynch.length + 2; // Remember extra two events

                _progressMonitor.beginTask("Activities", total);

                // Do first-time max file size retrieval, error initialisation
                firstActivityProcess();

                // Process each Activity
                for (int i = 0; i < activitiesToSynch.length; i++) {
                    syncedActivityUuids.add(activitiesToSynch[i]);

                    _count = count;
                    _total = total;
                    processActivity(activitiesToSynch[i]);

                    if (doCancel()) {
                        // On cancel the loop exits before counting the Activity, but the parent
                        // fix-up step and the out-of-scope steps still run. Those steps check
                        // doCancel themselves.
                        break;
                    }

                    count++;
                    _serviceListener.syncEventCompleted(ISyncServiceListener.STATUS_OK, count, total,
                            activitiesToSynch[i]);
                    _progressMonitor.worked(1);
                }
                // end-for

                EventsLogger.startEvent("SyncActivities", "doParentFixups");

                doParentFixups();

                // Return after fix-up phase
                count++;
                _serviceListener.syncEventCompleted(ISyncServiceListener.STATUS_OK, count, total, "Fix-up");
                _progressMonitor.worked(1);
                // Reset to null here, while firstActivityProcess creates a new set on each run
                // that has Activities to process.
                _parentFixups = null; // Free up for GC
            } // end-if

            // Process Activities no longer in scope
            EventsLogger.startEvent("SyncActivities", "syncOrPurge");

            syncOrPurgeOfflineActivities(syncedActivityUuids, _doPurge);

            // Process Todos assigned to the user outside the synchronised Activities
            HashSet<String> todoUuids = null;

            if (_processTodos) {
                todoUuids = processTodos(syncedActivityUuids);
            }

            syncOrPurgeOfflineTodos(syncedActivityUuids, todoUuids, _doPurge);

            // Save on-line current time as last update time
            if (_exceptionThrown == null && !doCancel()) {
                _commandProcessor.setLastUpdateTime(new Long(nowAsOnlineTime()));
            }

            // Final callback
            count++;
            if (doCancel()) {
                _serviceListener.syncEventCompleted(ISyncServiceListener.STATUS_CANCEL, count, total, "Cancel");
            } else {
                _serviceListener.syncEventCompleted(ISyncServiceListener.STATUS_OK, count, total, "Done");
            }
            _progressMonitor.worked(1);

            if (doTrace()) {
                StringBuffer statusText = new StringBuffer("Sync completed - ");
                if (doCancel()) {
                    statusText.append("FORCE CANCEL recognised - ");
                } else if (doCancel()) {
                    statusText.append("CANCEL recognised - ");
                }
                if (_exceptionThrown != null) {
                    statusText.append("error(s) found");
                } else {
                    statusText.append("no errors");
                }
                traceMessage("processActivities", statusText.toString());
            }

        } finally {
            EventsLogger.stopEvent("SyncActivities");

            // Reconnect recording
            if (_offlineClient != null) _offlineClient.setRecordingActive(true);

            setPriviledgedMode(false);

            // Force service thread to be available
            _syncStatus = SYNC_STATUS_STOPPED;
        }
        // end-finally

        return computeStatus();
    }
    // end-processActivities

    /**
     *  formulate IStatus object from state of class
     *  
     *  return Instanceof IStatus
     */
    private IStatus computeStatus() {
        IStatus    status1 = null;
        IStatus    status2 = null;

        // _itemsReceived starts at 0 and only grows during a run, so the child status is always
        // present.
        if (_itemsReceived >= 0) {
            // Code 1 carries the number of items received
            status1 = new Status(IStatus.OK, _pluginId, 1, String.valueOf(_itemsReceived), null);
        }

        int code = IStatus.OK;
        String message = "";

        if (doCancel()) {
            code = IStatus.CANCEL;
        }

        // An error overrides a cancel in the returned code.
        if (_exceptionThrown != null) {
            code = IStatus.ERROR;
            LogUtil.getLogger().logp(Level.WARNING, "SynchDriver", "processActivities",
                    LogUtil.getString("warn.sync.processing.exception", _exceptionThrown.getMessage()));
            message = LogUtil.getString("str.synch.failed");
        }

        if (status1 == null) {
            status2 = new Status(code, _pluginId, code, message, null);
        } else {
            IStatus[] children = new IStatus[1];
            children[0] = status1;

            // Callers must read the outcome from getCode(). A MultiStatus built from children
            // takes its severity from them, and the only child here is OK, so getSeverity() stays
            // OK even when the code is ERROR or CANCEL.
            status2 = new MultiStatus(_pluginId, code, children, message, null);
        }

        return status2;
    }
    // end-computeStatus

    private IStatus cancelStatus(final String messageField) {
        return new Status(IStatus.CANCEL, _pluginId, IStatus.CANCEL, messageField, null);
    }

    /**
     * Synchronises the Todos assigned to the user that belong to Activities not being
     * synchronised
     * 
     * @param syncedActivityUuids
     *            List of Activity UUID's for Activities that are being synchronised
     * @return HashSet&lt;String&gt; of on-line UUIDs of the Todos processed
     */
    private HashSet<String> processTodos(final HashSet<String> syncedActivityUuids) {
        // Now look for all remaining Todos
        HashSet<String> processedTodos = new HashSet<String>();

        if (doCancel()) {
            return processedTodos;
        }

        MemberProfile myProfile = OAServiceManager.getOAService().getMembershipProfile();
        if (myProfile == null) {
            return processedTodos;
        }

        NodeRetrievalOptions options = new NodeRetrievalOptions();
        options.setSkipResults(0);
        options.setMaxResults(Integer.MAX_VALUE);
        options.setIncludeDeleted(NodeRetrievalOptions.IncludeFlag.NO);
        options.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.NO);
        if (_processAllTodos) {
            options.setLastmodSince(_dfltLastUpdateDate);
            _processAllTodos = false;
        } else {
            options.setLastmodSince(new Date(_commandProcessor.getLastUpdateTime()));
        }

        String memberId = myProfile.getMemberId();
        options.setAssignedTo(new String[] { memberId });

        String todoActivity = getTodoActivityUuid();

        NodeCollection nodes = null;
        try {
            nodes = _onlineClient.getTodos(null, options);
        } catch (OpenActivitiesException e) {
            LogUtil.getLogger().log(Level.WARNING, "SynchDriver:processTodos", e);
        }

        if (nodes == null || nodes.getNodes() == null) {
            return processedTodos;
        }

        NodeSummary[] nodeOfs = nodes.getNodes();

        for (NodeSummary ofs : nodeOfs) {
            if (syncedActivityUuids.contains(ofs.getActivityUuid()) || ofs.getDueDate() == null) {
                continue;
            }

            processActivityNode(ofs, todoActivity, null);

            // On-line UUIDs are collected here.
            processedTodos.add(ofs.getUuid());
        }
        // end-for

        return processedTodos;
    }
    // end-processTodos

    /**
     * Gets the UUID of the offline Activity that contains all Todos
     * 
     * @param none
     * @return The offline UUID of the Activity that contains all Todos
     */
    protected String getTodoActivityUuid() {
        String todoActivity = _commandProcessor.mapOnLineToOffLineUuid(TODO_ID);
        if (todoActivity != null && todoActivity != TODO_ID) {
            try {
                Activity offActivity = _offlineClient.getActivityByUuid(todoActivity);

                // Deleted parent means no parent at all!
                if (offActivity == null || offActivity.isDeleted()) {
                    todoActivity = null;
                }
            } catch (OpenActivitiesException e) {
                // If can't find off-line, reset to null...
                todoActivity = null;
            }
        }

        // No usable Todo Activity - create one
        if (todoActivity == null || todoActivity == TODO_ID) {
            // Create new off-line Activity for Todo's
            Activity todoActivityOb = new Activity();

            // Mark as 'hidden', that is, don't display in Dashboard views
            todoActivityOb.setHidden(true);

            // Mark with the system tag so it is skipped during Activity synchronisation
            String[] tagNames = new String[1];
            tagNames[0] = "__system_tag__";
            todoActivityOb.setTagNames(tagNames);

            try {
                // tell the server service that we are in a special true sync mode
                _offlineClient.setSyncActive(true);

                todoActivity = _offlineClient.createActivity(todoActivityOb);

                // External references will have changed - flag next check as 'all Todos'
                _processAllTodos = true;

                // Remember the off-line UUID of the Todo Activity
                _commandProcessor.addMapEntry(todoActivity, TODO_ID);
            } catch (OpenActivitiesException e) {
                // On failure null is returned and no mapping is stored, so the next call tries
                // again.
                traceMessage("getTodoActivityUuid", e.toString());
            } finally {
                _offlineClient.setSyncActive(false);
            }
        }
        // end-if

        return todoActivity;
    }
    // end-getTodoActivity

    /**
     * Get array of Activity UUIDs to be Synchronised
     * 
     * @param none
     * @return String[] Array of Activity UUIDs
     */
    private String[] getActivitiesToSynch() {
        // If mode == SELECTED - use given array of relevant Activities
        if (_syncMode == SYNCMODE_SELECTED) {
            // Selected mode skips on-line retrieval entirely and uses the caller's array as is.
            return _selectedActivities;
        }

        ArrayList<String> activities = new ArrayList<String>();

        NodeRetrievalOptions options = new NodeRetrievalOptions();
        options.setIncludePattern(NodeRetrievalOptions.IncludeFlag.NO);
        options.setIncludePublicActivities(NodeRetrievalOptions.IncludeFlag.NO);
        options.setIncludeTunedOut(NodeRetrievalOptions.IncludeFlag.NO);

        NodeCollection nodesOne = null;
        NodeCollection nodesTwo = null; // Only used if _syncMode == SYNCMODE_PRIORITY

        try {
            // Priority mode asks for priorities 2000 and 3000, including deleted Activities, with
            // no date window. The other modes ask for non-deleted Activities modified within the
            // default window.
            if (_syncMode == SYNCMODE_PRIORITY) {
                // Get priority 2000 Activities, including deleted ones
                options.setIncludeDeleted(NodeRetrievalOptions.IncludeFlag.YES);
                options.setPriority(NodeRetrievalOptions.Priority.MEDIUM);

                nodesOne = _onlineClient.getActivities(options);

                // Get priority 3000 Activities
                options.setPriority(NodeRetrievalOptions.Priority.HIGH);
                nodesTwo = _onlineClient.getActivities(options);
            } else {
                // Get all Activities updated/created since last update
                options.setIncludeDeleted(NodeRetrievalOptions.IncludeFlag.NO);
                options.setLastmodSince(_dfltLastUpdateDate);

                nodesOne = _onlineClient.getActivities(options); // Only returns Activities modified since
            }

        } catch (OpenActivitiesException e) {
            // getActivities didn't work...
            LogUtil.getLogger().log(Level.WARNING, "SynchDriver:getActivitiesToSynch", e);
        }

        NodeSummary[] nodeOfs;
        int   i;

        if (nodesOne != null) {
            nodeOfs = nodesOne.getNodes();

            if (nodeOfs != null) {
                for (i = 0; i < nodeOfs.length; i++) {
                    // Exclude low-priority Activities
                    if (_syncMode == SYNCMODE_PRIORITY) {
                        NodeSummary ofs = nodeOfs[i];
                        // Anything below 2000 that the server still returns is dropped.
                        if (ofs.getPriority() < NodeRetrievalOptions.Priority.MEDIUM) {
                            continue;
                        }

                    }
                    activities.add(nodeOfs[i].getUuid());
                }
                // end-for
            }
        }

        if (nodesTwo != null) {
            nodeOfs = nodesTwo.getNodes();

            if (nodeOfs != null) {
                for (i = 0; i < nodeOfs.length; i++) {
                    // Exclude low-priority Activities
                    if (_syncMode == SYNCMODE_PRIORITY) {
                        NodeSummary ofs = nodeOfs[i];
                        if (ofs.getPriority() < NodeRetrievalOptions.Priority.MEDIUM) {
                            continue;
                        }
                    }
                    activities.add(nodeOfs[i].getUuid());
                }
                // end-for
            }
        }

        // Convert to array
        String[] activityArray = new String[0];
        activityArray = activities.toArray(activityArray);

        return activityArray;
    }
    // end-getActivitiesToSynch

    //
    // Synch an Activity
    //

    // Maximum file synch size related vars...
    private static long  s_maxFileSynch = MAX_FILESIZE_UNSET;
    // Progress event vars...
    int          _count;
    /**
     * Current progress step and total for the Activity being processed, both scaled by
     * processActivity.
     */
    int          _total;

    /**
     * One pending file field: its on-line field UUID, its on-line content URI and its label.
     */
    private class ContentUUIDAndURI {
        private String _uuid;
        private String _uri;
        private String _label;

        ContentUUIDAndURI(String uuid, String uri, String label) {
            _uuid = uuid;
            _uri = uri;
            _label = label;
        }

        String getUuid() {
            return _uuid;
        }

        String getUri() {
            return _uri;
        }

        String getLabel() {
            return _label;
        }
    }

    // File field contents still to be added to the Node being processed
    private List<ContentUUIDAndURI> _contentUuidList;

    /**
     * Do first-time actions required for processActivity()
     * 
     * @param none
     * @return none
     */
    private void firstActivityProcess() {
        // Get the maxFileSynch value (first-time action)

        if (s_maxFileSynch == MAX_FILESIZE_UNSET) {
            // Set a default for the maximum file size
            s_maxFileSynch = MAX_FILESIZE_NONE;

            // Read once per process because s_maxFileSynch is static. An unparsable value leaves
            // the limit at 0, which disables file entries. A configured -2 equals the unset
            // marker, so the setting is read again on the next run.
            String maxFileSynchParm = OpenActivitiesConfig.INSTANCE.getString("oa.max.file.synch", "0");
            if (maxFileSynchParm != null) {
                try {
                    String ms = maxFileSynchParm.trim();

                    s_maxFileSynch = Long.parseLong(ms);
                } catch (NumberFormatException nfe) {
                    LogUtil.getLogger().log(Level.INFO,
                            LogUtil.getString("info.max.filesynchsize.unrecognised", maxFileSynchParm));
                }
            }

            if (s_maxFileSynch == MAX_FILESIZE_NONE) {
                LogUtil.getLogger().log(Level.INFO, LogUtil.getString("info.max.filesynchsize.zero"));
            } else if (s_maxFileSynch == MAX_FILESIZE_UNLIMITED) {
                LogUtil.getLogger().log(Level.INFO, LogUtil.getString("info.max.filesynchsize.unlimited"));
            } else {
                LogUtil.getLogger().log(Level.INFO,
                        LogUtil.getString("info.max.filesynchsize", maxFileSynchParm));
            }
        }

        // Initialise error state and parent references
        _exceptionThrown = null;
        // Clears the error from the previous run. A run with no Activities keeps any earlier
        // error, which then affects this run's status.
        _parentFixups = new HashSet<String>();
    }

    /**
     * Determine the default last update date: the configured number of snapshot days before now,
     * or the epoch if that number is negative
     */
    private void getDfltLastUpdateDate() {
        // Any negative value selects the epoch, which means all history. Example: 30 gives this
        // moment 30 days ago.
        if (_snapshotDays < 0) {
            _dfltLastUpdateDate = new Date(0L);
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.DATE, -_snapshotDays);
            long milliseconds = cal.getTimeInMillis();

            _dfltLastUpdateDate = new Date(milliseconds);
        }

        if (doTrace()) {
            traceMessage("firstActivityProcess", "Default last update retrieved: " + _dfltLastUpdateDate.toString());
        }
    }
    // end-getDfltLastUpdateDate

    /**
     * Synchronise an Activity, i.e. mirror it in the local store: create it if it doesn't exist
     * off-line, otherwise update it if it was modified since the last sync, then process its Nodes.
     * 
     * @param onlineActivityUuid
     *            Online UUID of the Activity to be processed
     * @return none
     */
    private void processActivity(final String onlineActivityUuid) {
        final boolean debug   = doDebug();
        final boolean trace   = doTrace();
        boolean       changed;

        // Each Activity reports up to three progress steps: the Activity itself, the template pass
        // and the entry pass. Both counters are scaled by 3 to leave room. Example: Activity 2 of
        // 7 becomes step 6 of 21.
        _count = _count * 3; // Because Activity processing has many steps
        _total = _total * 3; // Because Activity processing has many steps

        if (onlineActivityUuid == null || onlineActivityUuid.length() == 0) {
            return;
        }

        if (doCancel()) {
            return;
        }

        try {
            EventsLogger.startEvent("syncProcessActivity", "setup");

            changed = false;

            // Make sure we have the correct offline and online Activity UUIDs
            String offlineActivityUuid = _syncData.mapOnLineToOffLineUuid(onlineActivityUuid);

        if (debug) debugMessage("processActivity", onlineActivityUuid);

            Activity onlineObject = null;

            try {
                onlineObject = _onlineClient.getActivityByUuid(onlineActivityUuid);
                
                if (onlineObject == null && trace) {
                    traceMessage("processActivity", onlineActivityUuid + "...on-line Activity is NULL");
                }
            } catch (NotFoundException e) {
                if (trace) traceMessage("processActivity", onlineActivityUuid + "...not found on server!");

                onlineObject = null;
            } catch (Exception e) {
                // Any fetch failure other than not-found marks the run as failed and leaves the
                // sync date unchanged.
                _exceptionThrown = e;
                LogUtil.getLogger()
                        .logp(Level.WARNING, "SynchDriver", "processActivity", e.toString());

                return; // On-line fetch failed?
            }

            // An Activity gone from the server is skipped without touching its off-line copy here.
            if (onlineObject == null) {
                return;
            }

            String[] tagNames = onlineObject.getTagNames();
            if (tagNames != null) {
                for (String tagName : tagNames) {
                    if ("__system_tag__".equalsIgnoreCase(tagName)) {
                        return; // Ignore Activity
                    }
                }
            }

            Date lastUpdate = null;

            try {
                // Get last sync date for off-line Activity (or the default date)
                boolean usingDfltLastUpdateDate = false;
                Date lastSyncDate = null;

                if (offlineActivityUuid != null) {
                    lastSyncDate = _syncData.getActivityLastSyncDate(offlineActivityUuid);
                }
                // With no stored date, the snapshot-days default is used and flagged so the Node
                // pass can ask for everything.
                if (lastSyncDate == null) {
                    lastSyncDate = _dfltLastUpdateDate;
                    usingDfltLastUpdateDate = true;
                }

                // As extra info...
                Date entitySyncDate = null;
                if (offlineActivityUuid != null) {
                    entitySyncDate = _syncData.getNodeLastReplayDate(offlineActivityUuid);
                }

                if (trace) {
                    // Get name of on-line Activity
                    StringBuffer sb = new StringBuffer(onlineObject.getName());
                    sb.append("\nOnline:  " + onlineActivityUuid);
                    sb.append("\nOffline: " + offlineActivityUuid);
                    sb.append("\nLast Sync: " + lastSyncDate.toString());

                    if (usingDfltLastUpdateDate) {
                        sb.append(" - no previous Synch");
                    }

                    sb.append("\nLast Replay: " + (entitySyncDate == null ? "-none-" : entitySyncDate.toString()));

                    traceMessage("processActivity", sb.toString());
                }
                // end-if

                if (doCancel()) {
                    return;
                }

                Activity offlineObject = null;
                if (offlineActivityUuid != null) {
                    try {
                        offlineObject = _offlineClient.getActivityByUuid(offlineActivityUuid);
                    } catch (OpenActivitiesException e) {
                        // Not available off-line
                    }
                }

                // Signal that this is a True Sync operation
                _offlineClient.setSyncActive(true);

                // Fix any missing member information
                fixUpData(onlineObject);

                if (doCancel()) {
                    return;
                }

                if (offlineObject != null) {
                    EventsLogger.startEvent("syncProcessActivity", "exists");

                    // Activity exists on target system
                    if (debug) debugMessage("processActivity", "...already exists off-line...");

                    Date onlineLastUpdated = onlineObject.getLastModified().getDate();

                    if (debug) traceMessage("processActivity", "...last modified " + onlineLastUpdated.toString());

                    // The new sync date is taken before the on-line data is copied. Anything
                    // changed on-line while this Activity is being processed is newer than the
                    // stored date and is picked up next run.
                    lastUpdate = new Date(nowAsOnlineTime());

                    // Update Activity if server version is more recent than last sync
                    if (lastSyncDate.before(onlineLastUpdated)) {
                        changed = true;

                        copyDataFromTo(onlineObject, offlineObject);

                        if (doCancel()) {
                            return;
                        }

                        _offlineClient.updateActivity(offlineObject);
                        _itemsReceived++;

                        if (trace) traceMessage("processActivity", "...updated");

                        // Now check other update-type flags...
                        checkUpdateFlags(onlineObject, offlineObject);
                        updateAcl(onlineObject, offlineObject);
                    } else {
                        if (doCancel()) {
                            return;
                        }

                        // The Activity itself is unchanged since the last sync. If the check
                        // reports Node changes, only flags, the ACL and entry templates are
                        // brought up to date, with the window from the last sync date.
                        if (hasActivityChanged(onlineObject, lastSyncDate)) {
                            checkUpdateFlags(onlineObject, offlineObject);
                            updateAcl(onlineObject, offlineObject);
                            processActivityNodes(onlineActivityUuid, offlineActivityUuid, lastSyncDate, true);
                        } else {
                            if (trace) traceMessage("processActivity", "...ignored");
                        }
                    }
                    // end-if
                } else {
                    EventsLogger.startEvent("syncProcessActivity", "new");

                    // Activity doesn't exist locally...
                    if (trace) traceMessage("processActivity", "...not found off-line...");

                    changed = true;

                    // Copy expanded description, if any , from extended object
                    String expandedDescription = getExtendedDescription(onlineObject);
                    if (expandedDescription != null) {
                        onlineObject.setDescription(expandedDescription);
                        if (doTrace()) traceMessage("processActivity", "...added extended description");
                    }

                    if (doCancel()) {
                        return;
                    }

                    Acl acl = onlineObject.getAcl();
                    if (acl == null) {
                        acl = new Acl();
                    }

                    // replace the details of the online member in the AclEntry list
                    // with the offline member details.
                    acl.setEntries(fixUpAcls(_onlineClient.getAclEntries(onlineActivityUuid), onlineObject.getPermissions()));
                    // A missing ACL gets a new one, so creation always carries the processed entry
                    // list.
                    onlineObject.setAcl(acl);

                    // The on-line object, with its description and ACL adjusted, is what gets
                    // stored off-line.
                    offlineActivityUuid = _offlineClient.createActivity(onlineObject);
                    _itemsReceived++;

                    // Apply the on-line priority to the new off-line Activity
                    _offlineClient.changeActivityPriority(offlineActivityUuid, onlineObject.getPriority());

                    // Mapping off-line to on-line lets the next run find this Activity as
                    // existing.
                    _syncData.addUuidMap(offlineActivityUuid, onlineActivityUuid);
                    if (trace) traceMessage("processActivity", "...created off-line!");
                }
                // end-if

                _serviceListener.syncEventCompleted(ISyncServiceListener.STATUS_OK, ++_count, _total,
                        onlineActivityUuid);

                // Explicitly allow normal processing of Activity processing to proceed
                _offlineClient.setSyncActive(false);

                // Process all modified Entries in this Activity
                if (doCancel()) {
                    return;
                }

                EventsLogger.startEvent("syncProcessActivity", "processNodes");

                
                // A newly created or updated Activity has its Nodes processed. When no previous
                // sync date existed, null is passed so every Node is retrieved, not only those
                // newer than the snapshot-days default.
                if (changed) {
                    // Without a previous sync, process all Nodes

                    processActivityNodes(onlineActivityUuid, offlineActivityUuid, usingDfltLastUpdateDate ? null
                            : lastSyncDate, false);
                }

            } catch (Exception e) {
                if (trace) {
                    traceMessage("processActivity", e.toString());
                }
                if (debug) {
                    debugMessage("processActivity", e);
                }

                _exceptionThrown = e;
                LogUtil.getLogger().logp(Level.WARNING, "SynchDriver", "processActivity", e.toString());

                return;
            } finally {
                // Explicitly allow normal processing of Activity processing to proceed
                _offlineClient.setSyncActive(false);
            }
            // end-finally

            if (doCancel()) {
                // Returning here leaves the previous sync date in place, so the next run retries
                // everything since then. The exception path above returns before this too.
                if (trace) {
                    traceMessage("processActivity",
                            "Cancel recognised and honoured - last sync date *not* updated");
                }
                return;
            }

            // A new Activity reaches here without a timestamp, so the time is taken after
            // creation.
            if (lastUpdate == null) {
                lastUpdate = new Date(nowAsOnlineTime());
            }

            // Update sync date only AFTER successful synchronisation
            if (debug) {
                StringBuffer msg = new StringBuffer("Updating last sync date for ");
                msg.append(onlineActivityUuid + "/" + offlineActivityUuid);
                msg.append(" to ").append(lastUpdate.toString());
                debugMessage("processActivity", msg.toString());
            }
            // end-if

            _syncData.setActivityLastSyncDate(offlineActivityUuid, lastUpdate);

        } finally {
            EventsLogger.stopEvent("syncProcessActivity");
        }
        // end-processActivity

    } // end-processActivity

    
    /**
     * Asks for at most one Node modified since lastUpdate. A failed call leaves entries null and
     * yields false.
     */
    private boolean hasActivityChanged(Activity activity, Date lastUpdate) {
        // Do quick check for any Nodes changed since the given date
        NodeRetrievalOptions options = new NodeRetrievalOptions();
        options.setLastmodSince(lastUpdate);
        options.setMaxResults(1);

        NodeCollection entries = null;
        try {
            entries = _onlineClient.getNodesInActivity(activity.getUuid(), options);
        } catch (OpenActivitiesException e1) {
            // Just drop out the bottom...
        }

        if (entries != null) {
            return true;
        }
        else {
            return false; // Activity not changed
        }
        
    }
    
    private void updateAcl(Activity onlineObject, Activity offlineObject) {

        try {
            // The on-line list gets the same processing as on creation, so the off-line user is
            // not removed from its own copy.
            AclEntry[] onLineAcl = fixUpAcls(_onlineClient.getAclEntries(onlineObject.getUuid()),
                   onlineObject.getPermissions());

            HashMap<String,AclEntry> onLineMap = new HashMap<String,AclEntry>();
            for (AclEntry entry : onLineAcl) {
                onLineMap.put(entry.getMemberId(), entry);
            }

            // Make Acl into key-value pair via a Map...
            AclEntry[] offLineAcl = _offlineClient.getAclEntries(offlineObject.getUuid());

            HashMap<String,AclEntry> offLineMap = new HashMap<String,AclEntry>();
            for (AclEntry entry : offLineAcl) {
                offLineMap.put(entry.getMemberId(), entry);
            }

            ArrayList<AclEntry> toBeUpdated = new ArrayList<AclEntry>();
            ArrayList<String> toBeDeleted = new ArrayList<String>();

            // Entries new on-line or with changed permissions...
            for (AclEntry entry : onLineAcl) {
                boolean needUpdate = false;

                if (offLineMap.containsKey(entry.getMemberId())) {
                    AclEntry localEntry = offLineMap.get(entry.getMemberId());

                    // Has the user's role changed?
                    if (entry.getPermissions() != localEntry.getPermissions()) {
                        needUpdate = true;
                    }

                } else {
                    needUpdate = true;
                }

                if (needUpdate == true) {
                    toBeUpdated.add(entry);
                }
            }

            // Off-line entries no longer present on-line...
            for (AclEntry entry : offLineAcl) {
                // Off-line members no longer in the on-line list are removed after the updates are
                // applied.
                if (!onLineMap.containsKey(entry.getMemberId())) {
                    toBeDeleted.add(entry.getMemberId());
                }
            }

            if (!toBeUpdated.isEmpty()) {
                _offlineClient.setAclEntries(offlineObject.getUuid(),
                        toBeUpdated.toArray(new AclEntry[] {}));
            }

            if (doTrace()) traceMessage("updateAcl", "Updated " + toBeUpdated.size() + " local entries");

            if (!toBeDeleted.isEmpty()) {
                _offlineClient.removeAclEntries(offlineObject.getUuid(),
                        toBeDeleted.toArray(new String [] {}));
            }

            if (doTrace()) traceMessage("updateAcl", "Removed " + toBeDeleted.size() + " local entries");
        } catch (OpenActivitiesException e) {
            // Any failure leaves the off-line ACL partly or wholly unchanged. Only a trace records
            // it.
            if (doTrace()) traceMessage("updateAcl", "ACL replacement failed: " + e.toString());

        }
    }

    private AclEntry[] fixUpAcls(AclEntry[] onlineAclEntries, int mask) {
        // we need to ensure that the off-line user is in the list with the correct role
        boolean foundme = false;
        MemberProfile offlineUser = _offlineClient.getMemberProfile();

        ArrayList<AclEntry> list = new ArrayList<AclEntry>();
        for (int i = 0; i < onlineAclEntries.length; i++) {
            AclEntry entry = onlineAclEntries[i];

            // Entries of member type 0 are kept, and the off-line user is searched for among them.
            // Of the other entries, only the one with the fixed member ID below is kept. All
            // others are dropped.
            if (entry.getMemberType() == MemberProfile.MemberType.PERSON) {
                MemberProfile onlineUser = entry.getMemberProfile();
                // The off-line user counts as present when e-mail, member ID or external ID
                // matches, each compared case-insensitively and only when the off-line value is
                // set.
                if (offlineUser.getEmail() != null && offlineUser.getEmail().equalsIgnoreCase(onlineUser.getEmail())
                        || (offlineUser.getMemberId() != null && offlineUser.getMemberId().equalsIgnoreCase(onlineUser.getMemberId()))
                        || (offlineUser.getExId() != null && offlineUser.getExId().equalsIgnoreCase(onlineUser.getExId()))) {
                    // the off-line user is already in the list
                    foundme = true;
                }

                list.add(entry);
            } else if ("000000000000000000000000000000000001".equals(entry.getMemberId())) {
                list.add(entry);
            }
        }

        // The off-line user is always added if missing, with the Activity's permission mask and
        // the role derived from it.
        if (!foundme) {
            AclEntry entry = new AclEntry();
            entry.setMemberId(offlineUser.getMemberId());
            entry.setMemberProfile(offlineUser);
            entry.setMemberType(MemberProfile.MemberType.PERSON);
            entry.setPermissions(mask);
            entry.setRole(getRole(mask));
            list.add(entry);
        }

        return list.toArray(new AclEntry[] {});
    }

    private String getRole(int mask) {
        String role = "reader";

        // Owner wins over member. A mask with neither edit permission fully set yields reader.
        if (check(mask, Permission.EDIT_ALL_ENTRIES.getMask())) {
            role = "owner";
        } else if (check(mask, Permission.EDIT_PERSONAL_ENTRIES.getMask())) {
            role = "member";
        }

        return role;
    }

    private boolean check(int mask1, int mask2) {
        // True only when every bit of mask2 is set. Example: mask1 0b0110 with mask2 0b0100 is
        // true, and with mask2 0b1100 it is false.
        if ((mask1 & mask2) == mask2) {
            return true;
        }
        return false;
    }

    /**
     * Check 'other' update-type flags and process if found
     * 
     * @param onlineObject
     *            On-line Activity object
     * @param offlineObject
     *            Local Activity object
     * @return boolean: true = Activity was updated; false = No change
     */
    private boolean checkUpdateFlags(final Activity onlineObject, final Activity offlineObject)
            throws OpenActivitiesException {
        boolean changed = false;
        
        String offlineUuid = offlineObject.getUuid();

        // #1: Activity priority changed?
        int onlinePriority = onlineObject.getPriority();

        // Priority is changed through its own call.
        if (onlinePriority != offlineObject.getPriority()) {
            _offlineClient.changeActivityPriority(offlineUuid, onlinePriority);
            changed = true;

            if (doTrace()) traceMessage("checkUpdateFlags", "...Priority changed to " + onlinePriority);
        }

        // #2: Deleted Activity state flag toggled
        if (onlineObject.isDeleted() && !offlineObject.isDeleted()) {
            // The deleted state is mirrored in both directions through remove and undelete, not by
            // copying the flag.
            _offlineClient.removeNode(offlineUuid);
            changed = true;

            if (doTrace()) traceMessage("checkUpdateFlags", "...deleted");
        } else if (!onlineObject.isDeleted() && offlineObject.isDeleted()) {
            _offlineClient.undeleteNode(offlineUuid);
            changed = true;

            if (doTrace()) traceMessage("checkUpdateFlags", "...undeleted");
        }

        return changed;
    }
    // end-checkUpdateFlags

    //
    // Process Activity Nodes
    //

    /**
     * Process the Nodes of the given Activity: Entry templates first, then, unless only templates
     * are requested, all Nodes
     * 
     * @param onlineActivityUuid
     *            Online UUID of the Activity to be processed
     * @param offlineActivityUuid
     *            Offline UUID of the Activity to be processed
     * @param lastUpdate
     *            Only Nodes modified since this date are retrieved; null for all Nodes
     * @param templatesOnly
     *            When true only Entry templates are processed
     * @return boolean If false, serious problem has occurred
     */
    private boolean processActivityNodes(final String onlineActivityUuid, final String offlineActivityUuid,
            final Date lastUpdate, boolean templatesOnly) { 
        EventsLogger.startEvent("syncProcessNodes", "setup");

        if (doTrace()) {
            StringBuilder msg = new StringBuilder(String.valueOf(onlineActivityUuid));
            msg.append(", modified since ").append(lastUpdate == null ? "for ever" : lastUpdate.toString());
            traceMessage("processActivityNodes", msg.toString());
        }
        // end-if

        NodeRetrievalOptions options = new NodeRetrievalOptions();

        if (lastUpdate != null) {
            options.setLastmodSince(lastUpdate);
        }
        options.setIncludeDeleted(NodeRetrievalOptions.IncludeFlag.YES);

        // Sort by last modified date
        RetrievalOptions.SortKey[] sortKeys = { new RetrievalOptions.SortKey("LASTMOD", RetrievalOptions.SortKey.SortOrder.ASCENDING) };
        options.setSortKeys(sortKeys);

        // Entry templates are processed first so their UUID mappings exist when entries look up
        // their type UUID at 1724 and 1633.
        EventsLogger.startEvent("syncProcessNodes", "processTemplates");

        // First process Entry Templates - need to exist before Entries...
        options.setType("entrytemplate");

        boolean success = processActivityNodeSet (onlineActivityUuid,  offlineActivityUuid, lastUpdate, options);

        // Reported whether or not the template pass succeeded.
        _serviceListener.syncEventCompleted(ISyncServiceListener.STATUS_OK, ++_count, _total, onlineActivityUuid);


        if (! success)
        {
            EventsLogger.stopEvent("syncProcessNodes");
            return false;
        }


        if (! templatesOnly)
        {
            EventsLogger.startEvent("syncProcessNodes", "processEntries");

            // Second, process all Nodes...
            options.setType(null);

            // Reached only when the template pass succeeded. A false result from either pass is
            // returned to the caller.
            success = processActivityNodeSet (onlineActivityUuid,  offlineActivityUuid, lastUpdate, options);

            _serviceListener.syncEventCompleted(ISyncServiceListener.STATUS_OK, ++_count, _total, onlineActivityUuid);

        }

        EventsLogger.stopEvent("syncProcessNodes");

        return success;
    }
    // end-processActivityNodes

    private boolean processActivityNodeSet(
            final String onlineActivityUuid,  
            final String offlineActivityUuid, 
            final Date lastUpdate, 
            NodeRetrievalOptions options) {
        // Actual node set processing

        NodeCollection  entries  = null;
        NodeSummary[]   entryOfs = null;

        try {
            if (doCancel()) {
                // On cancel, sets report success so cancellation is not logged as an error.
                return true; // Suppress error reporting
            }

            EventsLogger.startEvent("syncProcessNodeSet", "setup");
            entries = _onlineClient.getNodesInActivity(onlineActivityUuid, options);

            
            // No Nodes in the window counts as success.
            if (entries == null || entries.getTotal() == 0) {
                if (doTrace()) traceMessage("processActivityNodes", "...no modified nodes");

                return true;
            }

            if (doTrace()) traceMessage("processActivityNodes", "..." + entries.getTotal() + " nodes to be processed");

            
            entryOfs = entries.getNodes();
            // Scaled again so each Node in the set gets its own step. Example: 4 Nodes with _count
            // 7 and _total 21 report from 28 up to 32 of 84. The local copies leave _count and
            // _total unchanged for the next set.
            int count = entryOfs.length * _count; // Handle multiple Nodes processed per call
            int total = entryOfs.length * _total; // Handle multiple Nodes processed per call

            // Process all retrieved Nodes, deferring Nodes that can't be created
            // because of a missing parent
            _deferredNodes = new ArrayList<NodeSummary>(); // Store as list of on-line object

            EventsLogger.startEvent("syncProcessNodeSet", "processNodes");

            for (int i = 0; i < entryOfs.length; i++) {
                if (doCancel()) {
                    return true; // Suppress error reporting
                }

                boolean isOK = processActivityNode(entryOfs[i], offlineActivityUuid, lastUpdate);

                if (!isOK) {
                    
                    // One failing Node ends the whole set. Later Nodes and the deferred passes are
                    // skipped, and processActivityNodes then skips the entries pass.
                    return false; // Serious error - should not be retried (!)
                }

                _serviceListener.syncEventCompleted(ISyncServiceListener.STATUS_OK, ++count, total,
                        onlineActivityUuid);
            }
            // end-for

            //
            // Process deferred Nodes...
            //

            if (doTrace()) traceMessage("processActivityNodes", "...first pass Activity nodes processing completed");

            EventsLogger.startEvent("syncProcessNodeSet", "processDeferred");

            // Keep looping until we have no change to deferred list
            while (!_deferredNodes.isEmpty()) {
                // Each pass retries the previous pass's deferred Nodes against a fresh list, so
                // Nodes whose parents were created in the earlier pass can now be placed. Example:
                // 5 deferred, a pass leaves 2, so loop again. Another pass still leaves 2, so the
                // final pass below runs.
                int beforeCount = _deferredNodes.size();

                if (doTrace()) traceMessage("processActivityNodes", "...processing " + beforeCount + " deferred Activity nodes");

                List<NodeSummary> workList = _deferredNodes;
                _deferredNodes = new ArrayList<NodeSummary>();

                for (NodeSummary onlineNode : workList) {
                    if (doCancel()) {
                        return true; // Suppress error reporting
                    }
                    processActivityNode(onlineNode, offlineActivityUuid, lastUpdate);
                }
                // end-for

                if (doTrace()) traceMessage("processActivityNodes", "...deferred pass Activity nodes processing completed");

                //
                // If deferred list count fails to decrease since
                // prior, move into end steps...
                //
                if (beforeCount <= _deferredNodes.size()) {
                    if (doTrace()) {
                        traceMessage("processActivityNodes", "...deferred pass orphans: previous count="
                                + beforeCount + ", current count=" + _deferredNodes.size());
                    }

                    // Setting _deferredNodes to null is what stops processActivityNode deferring
                    // again. With a null list it hangs a parentless Node directly under the
                    // Activity instead of queueing it, so this pass always terminates.
                    workList = _deferredNodes;
                    _deferredNodes = null;

                    // Process the Nodes anyway, without deferral
                    for (NodeSummary onlineNode : workList) {
                        if (doCancel()) {
                            return true; // Suppress error reporting
                        }
                        processActivityNode(onlineNode, offlineActivityUuid, lastUpdate);
                    }

                    if (doTrace()) {
                        traceMessage("processActivityNodes",
                                "...final deferred pass Activity nodes processing completed");
                    }
                    // end-if
                    break;
                    // end-if - constant/reducing list count
                }
                // end-while - deferred nodes left
            }
            // end-if - nodes to process

            return true;

        } catch (OpenActivitiesException e) {
            if (doTrace()) {
                traceMessage("processActivityNodes", e.toString());
            }
            return false;

        } finally {
            EventsLogger.stopEvent("syncProcessNodeSet");
        }

        // end-processActivityNodes
    }

    /**
     * Synchronise an Activity entry == create / update / delete instance of an Activity entry
     * 
     * @param onlineNodeOf
     *            Node summary recalled from the on-line server
     * @param offlineActivityUuid
     *            Off-line UUID of the Activity the Node is part of
     * @param lastUpdate
     *            Node is only processed if lastMod date > lastUpdate
     * @return boolean false if an error occurred
     */
    private boolean processActivityNode(final NodeSummary onlineNodeOf, final String offlineActivityUuid,
            final Date lastUpdate) {
        EventsLogger.startEvent("syncProcessNode", "setup");

        final String onlineNodeUuid = onlineNodeOf.getUuid();

        String offlineEntryUuid = _syncData.mapOnLineToOffLineUuid(onlineNodeUuid);

        Date replayedAt = null;

        if (offlineEntryUuid != null) {
            replayedAt = _syncData.getNodeLastReplayDate(offlineEntryUuid);
        }

        if (replayedAt == null && doDebug()) {
            debugMessage("processActivityNode", "No last replay time found for " + onlineNodeOf.getUuid());
        }

        // The bypass test below groups as (lastUpdate set and after modifiedAt) or
        // closeEnough(modifiedAt, replayedAt). A Node is skipped when it predates the window, or
        // when its on-line change time is within 100 ms of its last replay time. With no replay
        // date, closeEnough is false and only the window applies. With a null lastUpdate, as from
        // processTodos, only the replay check applies.
        Date modifiedAt = onlineNodeOf.getLastModified().getDate();

        // Did a date value get provided?
        if (lastUpdate != null && lastUpdate.after(modifiedAt) || closeEnough(modifiedAt, replayedAt)) {
            // Don't re-process Activity entries we've already processed!
            StringBuffer msg = new StringBuffer("Bypassing node '");
            msg.append(onlineNodeOf.getName());
            msg.append("', last modified ").append(modifiedAt.toString());
            if (replayedAt == null) {
                msg.append(", no last replay date");
            } else {
                msg.append(", last replay date ").append(replayedAt.toString());
            }
            if (doTrace()) {
                traceMessage("processActivityNode", msg.toString());
            }
            EventsLogger.stopEvent("syncProcessNode");
            return true;
        }
        
        // Only file entries are limited. A limit of -1 or lower means no limit, 0 skips all file
        // entries, and a positive limit skips entries whose content size is larger. The limit is
        // compared directly with getContentSize().
        if (s_maxFileSynch > MAX_FILESIZE_UNLIMITED && "activities/file".equalsIgnoreCase(onlineNodeOf.getType())) {
            if (s_maxFileSynch == MAX_FILESIZE_NONE) {
                if (doTrace()) {
                        traceMessage("processActivityNode", "Bypassing node " + onlineNodeOf.getName()
                            + " - file entries disallowed");
                }
                EventsLogger.stopEvent("syncProcessNode");
                return true; // Ignore further processing of File entry
            } else {
                long onlineFileSize = onlineNodeOf.getContentSize();
                if (onlineFileSize > s_maxFileSynch) {
                    if (doTrace()) {
                        traceMessage("processActivityNode", "Bypassing node " + onlineNodeOf.getName()
                            + " - content too large (" + onlineFileSize + ")");
                    }

                    EventsLogger.stopEvent("syncProcessNode");

                    return true; // Ignore further processing of File entry
                }
            }
        }

        if (doTrace()) {
            StringBuffer msg = new StringBuffer();
            msg.append(onlineNodeOf.getName());
            msg.append(", last modified ").append(modifiedAt.toString());

            traceMessage("processActivityNode", msg.toString());
        }

        try {
            EventsLogger.startEvent("syncProcessNode", "begin");

            if (doCancel()) {
                return true; // Suppress error reporting
            }

            // Capture on-line Entry object
            ActivityNode onLineOb;

            onLineOb = _onlineClient.getActivityNodeByUuid(onlineNodeUuid);

            // Clear the list of file contents to be added
            _contentUuidList = new ArrayList<ContentUUIDAndURI>();

            _offlineClient.setSyncActive(true);

            ActivityNode offLineOb = null;

            try {
                if (offlineEntryUuid != null) {
                    offLineOb = _offlineClient.getActivityNodeByUuid(offlineEntryUuid);
                }
            } catch (NotFoundException e) {
                // Entry doesn't exist, proceed to create it
            }
            if (doCancel()) {
                return true; // Suppress error reporting
            }

            // An off-line copy within 100 ms of the on-line modification time counts as unchanged.
            if (offLineOb != null) {
                // Entry exists on target system
                // Ignore if nothing has changed
                Date updated = offLineOb.getLastModified().getDate();

                // Ignore apparent datestamp rounding errors...
                if (closeEnough(updated, modifiedAt)) {
                    if (doTrace()) {
                        traceMessage("processActivityNode", "...ignoring, local last modified " + updated.toString());
                    }
                    return true; // Okay!
                }
                EventsLogger.startEvent("syncProcessNode", "processExisting");

                if (doDebug()) debugMessage("processActivityNode", "...already exists off-line...");

                copyDataFromTo(onLineOb, offLineOb);

                // Restore the correct parent...
                String onlineParentUuid = onLineOb.getParentUuid();
                // When the on-line parent has no off-line mapping, the entry is placed directly
                // under the Activity.
                String offlineParentUuid = _syncData.mapOnLineToOffLineUuid(onlineParentUuid);

                // 1st Entry?
                if (offlineParentUuid == null) {
                    offlineParentUuid = offlineActivityUuid;
                }

                offLineOb.setParentUuid(offlineParentUuid);
                
                // Check to fix up RELATED_ACTIVITY node parts
                if (onLineOb.getType().equals("activities/activitylink")) {
                    fixUpRAContentUri(offLineOb);
                }

                String offlineTypeUuid = _syncData.mapOnLineToOffLineUuid(onLineOb.getTypeUuid());
                if (offlineTypeUuid != null) {
                    offLineOb.setTypeUuid(offlineTypeUuid);
                }

                // The private flag is copied in either direction only when it differs.
                if (onLineOb.isPrivate() && !offLineOb.isPrivate()) {
                    offLineOb.setPrivate(true);
                    if (doTrace()) {
                        traceMessage("processActivityNode", "...marked private");
                    }
                } else if (!onLineOb.isPrivate() && offLineOb.isPrivate()) {
                    offLineOb.setPrivate(false);
                    if (doTrace()) {
                        traceMessage("processActivityNode", "...unmarked private");
                    }
                }

                if (doCancel())
                {
                    return true; // Suppress error reporting
                }

                _offlineClient.updateActivityNode(offLineOb);
                _itemsReceived++;

                if (doTrace()) {
                    traceMessage("processActivityNode", "...node updated");
                }

                if (!_contentUuidList.isEmpty()) {
                    // Existing entries take their queued files under their existing off-line UUID.
                    addNewContentToNode(offlineEntryUuid);
                    if (doTrace()) {
                        traceMessage("processActivityNode", "...content updated");
                    }
                }
                
                // Now check other update-type flags...

                // Is Entry being deleted?
                if (onLineOb.isDeleted() && !offLineOb.isDeleted()) {
                    _offlineClient.removeNode(offlineEntryUuid);

                    if (doTrace()) {
                        traceMessage("processActivityNode", "...deleted");
                    }

                } else if (!onLineOb.isDeleted() && offLineOb.isDeleted()) {
                    // Is Entry being undeleted?
                    _offlineClient.undeleteNode(offlineEntryUuid);

                    if (doTrace()) {
                        traceMessage("processActivityNode", "...undeleted");
                    }
                    // end-if - Node added
                }
                // end-if - Node updated
            } else if (!onLineOb.isDeleted()) {
                // Entries deleted on-line are not created off-line

                EventsLogger.startEvent("syncProcessNode", "processNew");

                // Entry doesn't exist locally...
                if (doTrace()) {
                    traceMessage("processActivityNode", "...not found off-line...");
                }

                String offlineParentUuid = null;

                if (offlineActivityUuid.equals(getTodoActivityUuid())) {
                    offlineParentUuid = offlineActivityUuid;
                } else {
                    offlineParentUuid = _syncData.mapOnLineToOffLineUuid(onLineOb.getParentUuid());
                }

                // 1st check for an off-line match, defer node if not found
                if (offlineParentUuid == null) {
                    // Deferral only happens while a deferred list exists, that is during the first
                    // and intermediate passes of processActivityNodeSet. When the list is null the
                    // Node is placed under the Activity itself.
                    if (_deferredNodes != null) {
                        if (doTrace()) {
                            traceMessage("processActivityNode", "...deferring node - no local parent");
                        }
                        _deferredNodes.add(onLineOb);
                        
                        return true;
                    }

                    offlineParentUuid = offlineActivityUuid;
                }

                onLineOb.setParentUuid(offlineParentUuid);

                // Lookup the TypeUuid
                String offlineTypeUuid = _syncData.mapOnLineToOffLineUuid(onLineOb.getTypeUuid());
                // Set even when null. An entry whose template was not mapped is created without a
                // type UUID.
                onLineOb.setTypeUuid(offlineTypeUuid);
                
                // Check to fix up RELATED_ACTIVITY node parts
                if (onLineOb.getType().equals("activities/activitylink")) {
                    fixUpRAContentUri(onLineOb);
                }

                MemberProfile assignee = fixUpAssignee(onLineOb);
                if (assignee != null) {
                    onLineOb.setAssignedTo(assignee);
                }
                /* end-fixup */
                fixUpFields(onLineOb);
                
                // Copy expanded description, if any, from extended object
                String expandedDescription = getExtendedDescription(onlineNodeOf);
                if (expandedDescription != null) {
                    onLineOb.setDescription(expandedDescription);
                    if (doTrace()) traceMessage("processActivityNode", "...added extended description");
                }

                // Nodes whose permissions allow creating but none of the editing rights are stored
                // with the r2content type, here and in copyDataFromTo.
                if (isR2Content(onLineOb)) {
                    onLineOb.setType("activities/r2content");
                }
                
                if (doCancel())
                {
                    return true; // Suppress error reporting
                }
                
                String offLineUuid = _offlineClient.createActivityNode(offlineActivityUuid, onLineOb);
                _itemsReceived++;
                
                // The mapping must be stored at once, because later Nodes in the same pass resolve
                // their parent through it at 1704, and deferred Nodes depend on it.
                _syncData.addUuidMap(offLineUuid, onlineNodeUuid);

                if (doTrace()) {
                    traceMessage("processActivityNode", "...created off-line!");
                }
                // end-if - Node is new

                // If Entry has attachments, create them using the off-line
                // entry flavour

                if (!_contentUuidList.isEmpty()) {
                    addNewContentToNode(offLineUuid);
                    if (doTrace()) {
                        traceMessage("processActivityNode", "...added off-line content!");
                    }
                }

                // Attach inline documents to email entries
                emailInlineContent(offlineActivityUuid, offLineUuid, onLineOb);

            }
            // end-if

            if (doTrace()) {
                traceMessage("processActivityNode", "...completed");
            }

        } catch (NotFoundException e) {
            _exceptionThrown = e;
            LogUtil.getLogger().logp(Level.INFO, "SynchDriver", "processActivityNode", e.toString());

            return false;

        } catch (OpenActivitiesException e) {
            _exceptionThrown = e;
            LogUtil.getLogger().logp(Level.WARNING, "SynchDriver", "processActivityNode", e.toString());

            return false;

        } finally {
            _offlineClient.setSyncActive(false);
            EventsLogger.stopEvent("syncProcessNode");
        }

        // end-done

        return true;
    }

    /**
     * Add the pending file field contents to the given off-line Node
     * 
     * @param newOfflineUuid
     *            Off-line UUID of the Node
     * @throws OpenActivitiesException
     */
    private void addNewContentToNode(String newOfflineUuid) throws OpenActivitiesException {
        // Only possible with the POJO off-line client, through its connector
        if (_offlineClient instanceof OpenActivitiesClientPOJOImpl) {
            // Queued contents are added only through the POJO client's connector. Any other
            // off-line client leaves the list unused.
            OapConnectorPOJO oapConnector = ((OpenActivitiesClientPOJOImpl)_offlineClient).getService();
            
            for (ContentUUIDAndURI contentId : _contentUuidList) {
                String uri = contentId.getUri();
                
                // An empty or missing content URI creates an empty file field carrying only the
                // label.
                if (uri == null || uri.equals("")) {
                    // This is a case where there is an empty file field
                    oapConnector.createFileField(newOfflineUuid, contentId.getLabel(), null, false);
                    if (doTrace()) {
                        traceMessage("addNewContentToNode", "Added new empty file field");
                    }
                } else
                
                //Get the OA content object
                try {
                    Content onLineFile = _onlineClient.getContentByUuid(contentId.getUri());

                    String fileName = contentId.getLabel();

                    // The file name falls back from the field label, to the content's own name, to
                    // "Attachment".
                    if (fileName == null || fileName.length() == 0) {
                        fileName = onLineFile.getFileName();
                    }

                    if (fileName == null || fileName.length() == 0) {
                        fileName = "Attachment";
                    }
                    String offlineFieldUuid = oapConnector.createFileField(newOfflineUuid, fileName, onLineFile, false);
                    
                    // Recording the off-line field to on-line field mapping lets copyFields
                    // recognise the file as still present on the next update instead of queueing
                    // it again.
                    _syncData.addUuidMap(offlineFieldUuid, contentId.getUuid());
                    
                    if (doTrace()) {
                        traceMessage("addNewContentToNode", "Added new file, UUID=" + contentId.getUuid());
                    }

                } catch (Exception oacException) {
                    // A failing file is logged and skipped, and the remaining files are still
                    // added.
                    LogUtil.getLogger().logp(
                            Level.WARNING,
                            "SynchDriver",
                            "addNewContentToNode",
                            oacException.toString() + ": " + newOfflineUuid + "->" + uri);
                }
            }
            // end-for - all new content for this Node
        }
    }
 
    private void emailInlineContent(String offlineActivityUuid, String offLineUuid,
            ActivityNode onLineOb) {
        String entryType = onLineOb.getType();
        
        // Only entries whose type ends in "email" get their inline images copied as child entries
        // of the new off-line entry.
        if (entryType != null && entryType.endsWith("email")) {
            Content  onLineFile = null;
  
            // Find inline content references in the description...
      
            String description = getExtendedDescription(onLineOb);
            if (description == null) {
              description = onLineOb.getDescription();
            }
  
            // A Set, so an image referenced several times is copied once.
            Set<String> inlineImages = getInlineContent(description);
            if (inlineImages.isEmpty()) {
                // Return if no images to copy...
                return;
            }
    
            ActivityNode offLineDescOf;
  
            for (String filePath : inlineImages) {
                // Only the last path segment names the new entry. Example: "/files/a/b.png" gives
                // "b.png". A path whose only '/' is the first character keeps its full text.
                int modPath = filePath.lastIndexOf('/');
  
                // Remove possible preceding path...
                String fileName = filePath;
                if (modPath > 0) {
                    fileName = filePath.substring(modPath + 1);
                }
  
                try {
                    // The content is requested by the server name joined to the relative path
                    // found in the description.
                    onLineFile = _onlineClient.getContentByUuid(_onlineClient.getServerDetails ().getServerName () + filePath);
                    if (onLineFile != null && onLineFile.getInputStream() != null) {
                        // Create the new file in the target Entry
                        offLineDescOf = new ActivityNode();
      
                        // Configure new entry
                        offLineDescOf.setType("activities/entry");
                        offLineDescOf.setName(fileName);
                        offLineDescOf.setParentUuid(offLineUuid);
      
                        List<Content> content = new ArrayList<Content>();
                        content.add(onLineFile);
      
                        _offlineClient.createActivityNode (offlineActivityUuid, offLineDescOf, content);
                    }
                } catch (OpenActivitiesException srcFileEx) {
                    if (doTrace()) traceMessage("emailInlineContent", srcFileEx.toString());
  
                    // Ignore failures of source files - assume they're unrecoverable
                } finally {
                    if (onLineFile != null) {
                        // Disposed whether or not the entry was created.
                        onLineFile.dispose();
                    }
                }
                // end-for
            }
            // end-emailInlineContent
        }
    }

    /**
     * Retrieve the relative paths of inline images and CSS url() references from an HTML
     * description
     * 
     * @param    description Entry body string
     * @return Set of rel paths in inline images/CSS
     */
    
    private Set<String> getInlineContent(String description) {
        Set<String> inlineContent = new HashSet<String>();
        
        if (description == null || description.length() == 0) {
            return inlineContent;
        }
        
        // img src values and url() references are captured, case-insensitively and across line
        // breaks.
        String exp = "(" +
                     "(<\\s*img\\s.*?src\\s*=\\s*['\"])((?!http).+?)(['\"].*?>)" +
                     ")|(" +
                     "(url\\s*\\(['\"]?)((?!http).+?)(['\"]?\\))" +
                     ")";
        
        // Group 3 captures img src values, group 7 captures url() values
        Pattern pattern = Pattern.compile(exp, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        
        Matcher matcher = pattern.matcher(description);

        while( matcher.find() )
        {
          // Only one of the two alternatives matches at a time, so one of the groups is null.
          if (matcher.group(3) != null)
            inlineContent.add(matcher.group(3));
          else
            if (matcher.group(7) != null)
              inlineContent.add(matcher.group(7));
        }

        return inlineContent;
    }
    // end-getInlineContent
    
    private void fixUpRAContentUri(ActivityNode node) {
        if (node != null && "activities/activitylink".equalsIgnoreCase(node.getType())) {
            String contentUri = node.getContentUri();
            
            if (contentUri != null) {
                int uriId = contentUri.indexOf("activityUuid=");
                
                if (uriId > 0) {
                    uriId += "activityUuid=".length();
                    
                    // Online UUID of the related Activity...
                    String onLineActivityUuid = contentUri.substring(uriId);
                    String offLineActivityUuid = _syncData.mapOnLineToOffLineUuid(onLineActivityUuid);
                    
                    // The URI is left unchanged when the related Activity has no off-line copy
                    // yet.
                    if (offLineActivityUuid != null && !offLineActivityUuid.equalsIgnoreCase(onLineActivityUuid)) {
                        
                        contentUri = contentUri.substring(0,uriId).concat(offLineActivityUuid);
                        node.setContentUri(contentUri);
                        
                        if (doTrace()) traceMessage("fixUpRAContentUri", "...updated new off-line related activity node UUID from " + onLineActivityUuid + " to " + offLineActivityUuid);
                    }
                    else if (doTrace()) traceMessage("fixUpRAContentUri", "...retained related activity node UUID as " + onLineActivityUuid);
                }
                else if (doTrace()) traceMessage("fixUpRAContentUri", "...could not parse contentUri in RELATED_ACTIVITY node! [" + contentUri + "]");
            }
            else if (doTrace()) traceMessage("fixUpRAContentUri", "...ContentURI is null in RELATED_ACTIVITY node!");
        }
        
    }
    
    private MemberProfile fixUpAssignee(Node nodeOf) {
        MemberProfile assignedTo = nodeOf.getAssignedTo();
        MemberProfile offlineProfile = null;

        if (assignedTo != null) {
            String exId = assignedTo.getExId();
            String email = assignedTo.getEmail();
            // An external ID takes precedence. Otherwise the e-mail is used, and failing that the
            // display name. A failed lookup returns null.
            if (exId != null) {
                try {
                    offlineProfile = _offlineClient.getMemberProfileByExId(exId);
                    if (doTrace()) traceMessage("fixUpAssignee", "Mapped assignee " + exId + "[" + assignedTo.getDisplayName() + "]");
                } catch (OpenActivitiesException srcFilesEx) {
                    traceMessage("fixUpAssignee", "Error mapping assignee " + email + ": " + srcFilesEx.toString());
                }
            } else {
                // Fall back to the display name when no e-mail is known
                if (email == null) {
                    email = assignedTo.getDisplayName();
                }
                if (email != null) {
                    try {
                        offlineProfile = _offlineClient.getMemberProfileByEmail(email);
                        if (doTrace()) traceMessage("fixUpAssignee", "Mapped assignee " + email + "[" + assignedTo.getDisplayName() + "]");
                    } catch (OpenActivitiesException srcFilesEx) {
                        traceMessage("fixUpAssignee", "Error mapping assignee " + email + ": " + srcFilesEx.toString());
                    }
                }
            }
        }

        return offlineProfile;
    }

    private void fixUpFields(Node node) {

        // Fields of other types pass through unchanged.
        List<Field> fields = node.getFields();

        if (fields != null && !fields.isEmpty()) {
            for (Field field : fields) {

                // Person values are replaced by the matching off-line profile, found by external
                // ID and otherwise by e-mail. Lookup failures leave the field unchanged.
                if (field.getType() == Field.FieldType.PERSON) {
                    // Person field
                    MemberProfile personFieldValue = ((FieldPersonValue) field).getPersonValue();
                    if (personFieldValue != null) {
                        if (doTrace()) traceMessage("fixUpFields:PERSON", "Person fixup for " + personFieldValue.getDisplayName());
                        String exId = personFieldValue.getExId();
                        String email = personFieldValue.getEmail();

                        MemberProfile offlineProfile = null;
                        
                        try {
                            if (exId != null) {
                                offlineProfile = _offlineClient.getMemberProfileByExId(exId.trim());
                            } else {
                                offlineProfile = email == null ? personFieldValue : _offlineClient.getMemberProfileByEmail(email.trim());
                            }

                            ((FieldPersonValue) field).setPersonValue(offlineProfile);
                            node.updateField(field);

                        } catch (OpenActivitiesException e) {
                            // silently ignore
                        }
                    }
                } else if (field.getType() == Field.FieldType.FILE) {
                    // File field - content is added after the Node is created
                    _contentUuidList.add(new ContentUUIDAndURI(field.getUuid(), 
                            ((FieldFileValue) field).getContentUri(),
                            field.getName()));

                    if (doTrace()) {
                        traceMessage("fixUpFields", "Added new file, UUID=" + field.getUuid());
                    }

                }
                // all other fields handled by the service implementation
            }
        }
    }

    /**
     * Fill in missing creator / last modifier member profiles
     * 
     * @param nodeOf
     *            On-line Node object
     */
    private void fixUpData(Node nodeOf) {
        MemberProfile defaultProfile = _offlineClient.getMemberProfile();
        
        MemberProfile mp1 = nodeOf.getCreated().getMemberProfile();
        MemberProfile mp2 = nodeOf.getLastModified().getMemberProfile();
        
        // Missing profiles are filled from each other. When both are missing, the off-line user is
        // used for both stamps. Dates are kept.
        if (mp1 == null) {
            if (mp2 == null) {
                MemberStamp timestamp = new MemberStamp(nodeOf.getCreated().getDate(), defaultProfile);
                nodeOf.setCreated(timestamp);

                if (doTrace()) traceMessage("fixUpData", "Created set to " + defaultProfile.getDisplayName());
                
                timestamp = new MemberStamp(nodeOf.getLastModified().getDate(), defaultProfile);
                nodeOf.setLastModified(timestamp);
                
                if (doTrace()) traceMessage("fixUpData", "Last modifier set to " + defaultProfile.getDisplayName());
                
            } else {
                MemberStamp timestamp = new MemberStamp(nodeOf.getCreated().getDate(), mp2);
                nodeOf.setCreated(timestamp);
                
                if (doTrace()) traceMessage("fixUpData", "Created set to " + mp2.getDisplayName());
            }
        } else if (mp2 == null) {
            MemberStamp timestamp = new MemberStamp(nodeOf.getLastModified().getDate(), mp1);
            nodeOf.setLastModified(timestamp);
            
            if (doTrace()) traceMessage("fixUpData", "Last modifier set to " + mp1.getDisplayName());
        }

        return;
    }
    // end-fixUpData

    //
    // General methods
    //

    /**
     * Get expanded description for a given node from the on-line server
     * 
     * @param onlineObject
     *            On-line object
     * @return Extended description (if any)
     */
    private String getExtendedDescription(final NodeSummary onlineObject) {
        return getExtendedDescription (_onlineClient, onlineObject);
    }
    // end-getExtendedDescription

    /**
     * Copy any descriptive details from the given on-line Activity to the off-line one
     * 
     * @param onlineActivity
     *            On-line Activity object
     * @param offlineActivity
     *            Off-line Activity object
     */
    private void copyDataFromTo(final Activity onlineActivity, final Activity offlineActivity) {
        offlineActivity.setAssignedTo(onlineActivity.getAssignedTo());
        offlineActivity.setAssignedToEmail(onlineActivity.getAssignedToEmail());
        offlineActivity.setCompletedState (onlineActivity.getCompletedState());

        // Map expanded description, if any, from extended object
        String expandedDescription = getExtendedDescription(onlineActivity);
        if (expandedDescription == null) {
            offlineActivity.setDescription(onlineActivity.getDescription());
        } else {
            offlineActivity.setDescription(expandedDescription);
            if (doDebug()) {
                debugMessage("copyDataFromTo", "...included extended description");
            }
        }

        // Map standard property details
        offlineActivity.setDescriptionMimeType (onlineActivity.getDescriptionMimeType());
        offlineActivity.setDeleted(onlineActivity.isDeleted());

        // Only copy start and due dates that are set
        Date startDate = onlineActivity.getStartDate();
        // Only dates after the epoch are copied, so an unset on-line date never clears an off-line
        // one.
        if (startDate != null && startDate.getTime() > 0) {
            offlineActivity.setStartDate(startDate);
        }
        Date dueDate = onlineActivity.getDueDate();
        if (dueDate != null && dueDate.getTime() > 0) {
            offlineActivity.setDueDate(dueDate);
        }

        offlineActivity.setName(onlineActivity.getName());
        offlineActivity.setTags(onlineActivity.getTags());

        offlineActivity.setAcl(onlineActivity.getAcl());
        
        if (onlineActivity.getLastModified() != null) {
            // The existing off-line stamp is updated in place, and only non-null on-line parts
            // overwrite it.
            MemberStamp stamp = offlineActivity.getLastModified();
            if (stamp == null) {
                offlineActivity.setLastModified(onlineActivity.getLastModified());
            }
            else {
                if (onlineActivity.getLastModified().getDate() != null)
                    stamp.setDate(onlineActivity.getLastModified().getDate());
                if (onlineActivity.getLastModified().getMemberProfile() != null)
                    stamp.setMemberProfile(onlineActivity.getLastModified().getMemberProfile());
                offlineActivity.setLastModified(stamp);
            }
        }
        
    }
    // end-copyDataFromTo

    /**
     * Copy any descriptive details from the given on-line Node to the off-line one
     * 
     * @param onlineFrom
     *            On-line Node object
     * @param offlineTo
     *            Off-line Node object
     */
    private void copyDataFromTo(final ActivityNode onlineFrom, final ActivityNode offlineTo) {
        // fixUpAssignee returns null when there is no assignee or the lookup fails, so in both
        // cases the off-line assignee is cleared.
        offlineTo.setAssignedTo(fixUpAssignee(onlineFrom));
        offlineTo.setCompletedState (onlineFrom.getCompletedState ());

        // Map expanded description, if any, from extended object
        String expandedDescription = getExtendedDescription(onlineFrom);
        if (expandedDescription == null) {
            offlineTo.setDescription(onlineFrom.getDescription ());
        } else {
            offlineTo.setDescription(expandedDescription);

            if (doDebug()) {
                debugMessage("copyDataFromTo", "...included extended description");
            }
        }

        // Map standard property details
        offlineTo.setDescriptionMimeType(onlineFrom.getDescriptionMimeType());

        // Only copy start and due dates that are set
        Date startDate = onlineFrom.getStartDate();
        // As for Activities, unset or epoch dates leave the off-line value alone.
        if (startDate != null && startDate.getTime() > 0) {
            offlineTo.setStartDate(startDate);
        }
        Date dueDate = onlineFrom.getDueDate();
        if (dueDate != null && dueDate.getTime() > 0) {
            offlineTo.setDueDate(dueDate);
        }

        offlineTo.setName(onlineFrom.getName());
        offlineTo.setPriority(onlineFrom.getPriority());
        offlineTo.setTags(onlineFrom.getTags());

        // Handle Entry type over-ride
        if (isR2Content(onlineFrom)) {
            offlineTo.setType("activities/r2content");
        } else {
            offlineTo.setType(onlineFrom.getType());
        }
        
        // Only the date is copied to the off-line stamp. The off-line modifier stays.
        Date onLineDate = onlineFrom.getLastModified().getDate();
        MemberStamp offlineStamp = offlineTo.getLastModified();
        offlineStamp.setDate(onLineDate);
        offlineTo.setLastModified(offlineStamp);

        copyFields(onlineFrom, offlineTo);
        
    }
    // end-copyDataFromTo

    /*
     * Mark off-line file fields still present on-line as retained, queue new on-line files for
     * adding, and copy the other on-line fields to the off-line Node.
     */

    private void copyFields(ActivityNode onlineNode, ActivityNode offlineNode) {
        HashSet<String> allOnlineFields = new HashSet<String>();

        for (Field field : onlineNode.getFields()) {
            if (field.getType() == Field.FieldType.FILE) {
                allOnlineFields.add(field.getUuid());
            }
        }
        // Must run before the retained flags are set, since the loop below marks fields on the
        // prepared list.
        offlineNode.prepareFieldsForUpdate();

        List<Field> offlineFields = offlineNode.getFields();

        HashMap<String, Field> filesByUuid = new HashMap<String, Field>();

        if (offlineFields != null && !offlineFields.isEmpty()) {
            for (Field field : offlineFields) {
                filesByUuid.put(field.getUuid(), field);

                if (field.getType() == Field.FieldType.FILE) {
                    // An off-line file field is retained only when it maps back to a file field
                    // that is still on the on-line Node. Unmapped or vanished ones are not marked
                    // retained.
                    String mappedOnlineId = _syncData.mapOffLineToOnLineUuid(field.getUuid());
                    if (mappedOnlineId != null && allOnlineFields.contains(mappedOnlineId)) {
                        // this one is still present on-line
                        field.setUpdateState(Field.REFRESHED);
                        if (doTrace()) { 
                            traceMessage("copyFields", "Retained file, UUID=" + mappedOnlineId);
                        }
                    } else {
                        if (doTrace()) { 
                            traceMessage("copyFields", "Removing file, UUID=" + mappedOnlineId);
                        }
                    }

                }
            }
        }

        List<Field> onlineFields = onlineNode.getFields();
        if (onlineFields != null && !onlineFields.isEmpty()) {
            for (Field field : onlineFields) {
                if (field == null) {
                    continue;
                }
                if (field.getType() == Field.FieldType.FILE) {
                    String onlineUuid = field.getUuid();
                    String offlineUuid = _syncData.mapOnLineToOffLineUuid(onlineUuid);
                    Field offlineField = filesByUuid.get(offlineUuid);

                    if (offlineUuid == null) {
                        _contentUuidList.add(new ContentUUIDAndURI(onlineUuid,
                                ((FieldFileValue) field).getContentUri(),
                                field.getName()));
                        if (doTrace()) {
                            traceMessage("copyFields", "Added new file, UUID=" + onlineUuid);
                        }
                        continue;
                    } else if (offlineField != null && !offlineField.getName().equals(field.getName())){
                        // check if the name changed at least and if so, change it locally
                        offlineField.setName(field.getName());
                    } 
                    // File fields are never added through addField. New files go through
                    // _contentUuidList, and existing ones keep their off-line field, with at most
                    // a renamed label.
                    continue;
                } else if (field.getType() == Field.FieldType.PERSON) {
                    MemberProfile personFieldValue = ((FieldPersonValue) field).getPersonValue();
                    if (personFieldValue != null) {
                        if (doTrace()) traceMessage("copyFields:PERSON", "Person fixup for " + personFieldValue.getDisplayName());
                        String exId = personFieldValue.getExId();
                        String email = personFieldValue.getEmail();
                        try {                      
                            MemberProfile offlineProfile = null;
                            if (exId != null) {
                                offlineProfile = _offlineClient.getMemberProfileByExId(exId.trim());
                            } else if (email != null) {
                                offlineProfile = _offlineClient.getMemberProfileByEmail(email.trim());
                            }
                            // In copyFields an unmatched person keeps the on-line value, unlike
                            // fixUpFields, which stores whatever the lookup returns.
                            if (offlineProfile != null) {
                                ((FieldPersonValue) field).setPersonValue(offlineProfile);
                            }
                        } catch (OpenActivitiesException e) {
                            // silently ignore
                        }
                    }
                }

                // Non-file fields are re-added to the off-line Node without their on-line UUID,
                // because UUIDs differ between the two stores.
                field.setUuid(null); // Because UUIDs are location-dependent
                offlineNode.addField(field);
            }
        }
    }

    private static final int createMask = Permission.CREATE_ENTRIES.getMask();
    private static final int editMask = Permission.getMaskFromPermissions(Permission.r2ContentPermissionsMask);

    private boolean isR2Content(ActivityNode op) {
        int permissions = op.getPermissions();
        
        // Recognised when at least one create bit is set and no bit of the edit mask is set.
        if ((permissions & createMask) > 0 && (permissions & editMask) == 0)
        {  
            if (doTrace()) {
                traceMessage("isR2Content", "...recognised as R2 content");
            }
            return true;
        }
        return false;
    }

    /**
     * Indicates if two dates are close to one another - within 1/10th of a second
     * 
     * @param lhs
     *            time 1
     * @param rhs
     *            time 2
     * @return true if both are null or they differ by less than 100 milliseconds
     */
    private boolean closeEnough(final Date lhs, final Date rhs) {
        // Two missing dates count as equal. One missing date never matches.
        if (lhs == null && rhs == null) {
            return true;
        }

        if (lhs == null || rhs == null) {
            return false;
        }

        // Symmetric difference in milliseconds. Example: 12:00:00.050 and 12:00:00.120 differ by
        // 70, so they are close enough. A difference of exactly 100 is not.
        long interval = lhs.getTime() - rhs.getTime();
        if (interval < 0) {
            interval = -interval;
        }

        if (interval < 100) // 1/10th of second
        {
            return true;
        }

        return false;
    }

    private long _serverTimeSkew = 0;
    private OpenActivitiesServer _serverDetails = null;

    /**
     * Calculates Now in on-line server time (allowing for server/local time skew)
     * 
     * @param none
     * @return Current on-line server time
     */
    private long nowAsOnlineTime() {
        // Establish time skew, if first time
        if (_serverDetails == null) {
            // The skew is fetched once per driver instance and reused. Example: a skew of +5000
            // turns a local 10:00:00.000 into on-line 10:00:05.000.
            _serverDetails = _onlineClient.getServerDetails();
            _serverTimeSkew = _serverDetails.getServerSkew();
        }
        

        // All stored sync dates use this on-line clock, so they compare directly with on-line
        // last-modified dates.
        return System.currentTimeMillis() + _serverTimeSkew;
    }

    /**
     * Performs post-synchronisation fix-up of parent references
     * 
     * @param none
     * @return none
     */
    private void doParentFixups() {
        // Null or empty means no run has queued any parents.
        if (_parentFixups == null || _parentFixups.isEmpty()) {
            return;
        }

        ActivityNode offLineOf;
        ActivityNode onLineOf;

        for (String onlineParentUuid : _parentFixups) {
            try {
                // Sync mode wraps each Node separately, so one failure does not stop the others.
                _offlineClient.setSyncActive(true);

                onLineOf = _onlineClient.getActivityNodeByUuid(onlineParentUuid);

                if (doTrace()) {
                    traceMessage("doParentFixups", "processing entry " + onLineOf.getName());
                }

                String parentUuid = onLineOf.getParentUuid();

                // A parent that still has no off-line mapping leaves the Node unchanged.
                String newParentUuid = _syncData.mapOnLineToOffLineUuid(parentUuid);
                if (newParentUuid != null) {
                    // Get the mapped off-line Entry Uuid
                    String offlineUUid = _syncData.mapOnLineToOffLineUuid(onlineParentUuid);

                    // Get the off-line Node object
                    offLineOf = _offlineClient.getActivityNodeByUuid(offlineUUid);

                    offLineOf.setParentUuid(newParentUuid);

                    if (doTrace()) {
                        traceMessage("doParentFixups", "fixing parent reference to " + newParentUuid);
                    }

                    _offlineClient.updateActivityNode(offLineOf);
                }
                // end-if - parent needs fixing
            } catch (NotFoundException e) {
                traceMessage("doParentFixups", onlineParentUuid + " not found!");

            } catch (OpenActivitiesException e) {
                LogUtil.getLogger().logp(Level.WARNING, "SynchDriver", "doParentFixups",
                        onlineParentUuid + ", " + e.toString());

            } finally {
                _offlineClient.setSyncActive(false);
            }
        }
        // end-for - Node has new parent
        // end-doParentFixups
    }

    private void syncOrPurgeOfflineActivities(final HashSet<String> syncedActivityUuids, boolean doPurge) {
        boolean changed;

        if (doCancel()) {
            return;
        }

        try {
            // Now go through off-line Activities not synchronised in this run
            NodeRetrievalOptions options = new NodeRetrievalOptions();

            // Purge mode also examines completed, tuned-out and deleted Activities. Otherwise only
            // active ones are checked for deletion, completion and priority changes.
            if (doPurge) {
                options.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.YES);
                options.setIncludeTunedOut(NodeRetrievalOptions.IncludeFlag.YES);
                options.setIncludeDeleted(NodeRetrievalOptions.IncludeFlag.YES);
            } else {
                options.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.NO);
                options.setIncludeTunedOut(NodeRetrievalOptions.IncludeFlag.NO);
                options.setIncludeDeleted(NodeRetrievalOptions.IncludeFlag.NO);
            }

            NodeCollection allActivities = _offlineClient.getActivities(options);

            // Returning here still runs the finally block, which turns sync and privileged mode
            // off.
            if (allActivities == null || allActivities.getTotal() == 0) {
                return; // Okay, nothing to do
            }
            
            setPriviledgedMode(true);
            _offlineClient.setSyncActive(true);

            NodeSummary[] activityOfs = allActivities.getNodes();

            int count = 0;

            if (doTrace()) {
                traceMessage("syncOrPurgeOfflineActivities", (doPurge ? "Purging " : "Processing "
                        + activityOfs.length + " nodes"));
            }

            for (int i = 0; i < activityOfs.length; i++) {
                changed = false;

                NodeSummary offlineActivityOfSummary = activityOfs[i];

                String[] tags = offlineActivityOfSummary.getTagNames();
                if (tags != null && tags.length > 0) {
                    if ("__system_tag__".equalsIgnoreCase(tags[0])) {
                        continue; // Ignore this Activity
                    }
                    // end-if
                }
                // Obtain valid on-line Activity for off-line summary object
                String offlineActivityUuid = offlineActivityOfSummary.getUuid();
                

                String onlineActivityUuid = _syncData.mapOffLineToOnLineUuid(offlineActivityOfSummary);
                
                // Only Activities with a known on-line counterpart that were out of scope this run
                // are touched. If the on-line Activity cannot be fetched the off-line copy is kept
                // as is.
                if (onlineActivityUuid != null && !syncedActivityUuids.contains(onlineActivityUuid)) {
                    Activity onlineActivity = null;
                    try {
                        onlineActivity = _onlineClient.getActivityByUuid(onlineActivityUuid);
                    } catch (OpenActivitiesException oae) {
                        traceMessage("syncOrPurgeOfflineActivities", oae.toString() + " onlineUuid=" + onlineActivityUuid
                                + ", offlineActivityuuid=" + offlineActivityUuid);
                    }

                    // Nothing is purged or updated unless the on-line Activity is still
                    // retrievable.
                    if (onlineActivity == null) {
                        continue;
                    }

                    // Purge mode removes every mapped off-line Activity that is still on-line but
                    // was not synchronised in this run. The Activity is first marked deleted, then
                    // purged, and then its UUID mapping is dropped, so a later run treats it as
                    // new.
                    if (doPurge) {
                        // Delete the off-line Node
                        String offlineNodeName = offlineActivityOfSummary.getName();
                        
                        //First mark deleted
                        _offlineClient.removeNode(offlineActivityUuid);
                        
                        if (doTrace()) {
                            traceMessage("syncOrPurgeOfflineActivities", "Activity deleted (" + offlineNodeName + ")");
                        }
                        
                        //Then remove
                        _offlineClient.purgeNode(offlineActivityUuid);

                        // Remove its mappings
                        _syncData.removeMapEntry(offlineActivityUuid);

                        if (doTrace()) {
                            traceMessage("syncOrPurgeOfflineActivities", "Activity purged (" + offlineNodeName + ")");
                        }
                        changed = true;
                    } else {
                        // On-line Activity has been deleted - delete off-line one
                        if (onlineActivity.isDeleted()) {

                            // Delete the off-line Node
                            _offlineClient.removeNode(offlineActivityUuid);

                            if (doTrace()) {
                                traceMessage("syncOrPurgeOfflineActivities",
                                        "Activity deleted (" + offlineActivityOfSummary.getName() + ")");
                            }
                            changed = true;
                        }

                        // Completion is only ever copied one way here, and never undone off-line.
                        if (onlineActivity.getCompletedState() == 1) {
                            // On-line Activity has been completed - complete off-line one
                            Activity offlineActivity = _offlineClient.getActivityByUuid(offlineActivityUuid);
                            offlineActivity.setCompletedState (1);
                            _offlineClient.updateActivity (offlineActivity);

                            if (doTrace()) {
                                traceMessage("syncOrPurgeOfflineActivities",
                                        "Activity completed (" + offlineActivityOfSummary.getName() + ")");
                            }
                            changed = true;
                        }

                        // The summary priority is compared, so a differing on-line priority is
                        // applied without loading the full off-line Activity.
                        if (onlineActivity.getPriority() != offlineActivityOfSummary.getPriority()) {
                            // Apply the on-line priority
                            _offlineClient.changeActivityPriority(offlineActivityUuid, onlineActivity.getPriority());

                            if (doTrace()) {
                                traceMessage("syncOrPurgeOfflineActivities", "Activity priority changed ("
                                        + offlineActivityOfSummary.getName() + ")");
                            }
                            changed = true;
                        }
                    }
                    // end-if Activity marked to purge
                }

                // Count only Activities changed
                if (changed) {
                    count++;
                }
            }
            // end-for

            if (doTrace()) {
                traceMessage("syncOrPurgeOfflineActivities", count + (doPurge ? " activities purged" : " activities updated"));
            }
        } catch (OpenActivitiesException e) {
            LogUtil.getLogger().logp(Level.WARNING, "SynchDriver", "syncOrPurgeOfflineActivities", e.toString());

        } finally {
            _offlineClient.setSyncActive(false);
            setPriviledgedMode(false);
        }
    }

    private void syncOrPurgeOfflineTodos(HashSet<String> syncedActivityUuids, HashSet<String> excludedTodos, boolean doPurge) {
        NodeSummary[] offlineTodoOfSummaryList;
        boolean changed;

        if (doCancel()) {
            return;
        }

        try {
            NodeRetrievalOptions options = new NodeRetrievalOptions();

            if (doPurge) {
                options.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.YES);
                options.setIncludeTunedOut(NodeRetrievalOptions.IncludeFlag.YES);
                options.setIncludeDeleted(NodeRetrievalOptions.IncludeFlag.YES);
            } else {
                options.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.NO);
                options.setIncludeTunedOut(NodeRetrievalOptions.IncludeFlag.NO);
                options.setIncludeDeleted(NodeRetrievalOptions.IncludeFlag.NO);
            }

            NodeCollection offlineTodos = null;
            int count = 0;

            setPriviledgedMode(true);
            _offlineClient.setSyncActive(true);

            if (_processTodos) {
                // Examine all off-line Todos
                offlineTodos = _offlineClient.getTodos(getTodoActivityUuid(), options);
                offlineTodoOfSummaryList = offlineTodos.getNodes();

                for (NodeSummary offlineTodoOfSummary : offlineTodoOfSummaryList) {
                    changed = false;

                    // Ignore Todo's added during sync otherwise could get
                    // deleted...
                    String offlineTodoOfUuid = offlineTodoOfSummary.getUuid();
                    if (excludedTodos.contains(_syncData.mapOffLineToOnLineUuid(offlineTodoOfUuid))) {
                        continue;
                    }

                    String onlineTodoOfUuid = _syncData.mapOffLineToOnLineUuid(offlineTodoOfUuid);

                    ActivityNode onlineTodoOf = null;

                    try {
                        onlineTodoOf = _onlineClient.getActivityNodeByUuid(onlineTodoOfUuid);
                    } catch (OpenActivitiesException oae) {
                        traceMessage("syncOrPurgeOfflineTodos", oae.toString() + " onlineNodeUuid=" + onlineTodoOfUuid
                                + ", offlineNodeuuid=" + offlineTodoOfUuid);
                    }

                    // Todo's Activity is now synchronised itself
                    if (onlineTodoOf != null && syncedActivityUuids.contains(onlineTodoOf.getActivityUuid())) {
                        _offlineClient.removeNode(offlineTodoOfUuid);

                        if (doTrace()) {
                            traceMessage("syncOrPurgeOfflineTodos", "Todo is no longer hidden ("
                                    + offlineTodoOfSummary.getName() + ")");
                        }
                        changed = true;
                    }

                    if (null != onlineTodoOf) {
                        Activity onlineActivity = null;
                        try {
                            onlineActivity = _onlineClient.getActivityByUuid(onlineTodoOf.getActivityUuid());
                        } catch (OpenActivitiesException oae) {
                            traceMessage("syncOrPurgeOfflineTodos",
                                    "Online Activity not found: onlineNodeUuid=" + onlineTodoOfUuid
                                            + ", onlineActivityUuid=" + onlineTodoOf.getActivityUuid());
                        }

                        if (null != onlineActivity) {
                            if (onlineTodoOf.isDeleted() || onlineActivity.isDeleted()
                                    || onlineActivity.getPriority() == NodeRetrievalOptions.Priority.TUNED_OUT) {
                                // Delete the off-line Todo
                                _offlineClient.removeNode(offlineTodoOfUuid);

                                if (doTrace()) {
                                    traceMessage("syncOrPurgeOfflineTodos",
                                            "Todo deleted (" + offlineTodoOfSummary.getName() + ")");
                                }
                                changed = true;
                            }
                            // end-if
                            if (onlineTodoOf.getCompletedState() == 1
                                    || onlineActivity.getCompletedState() == 1) {
                                // Delete the off-line Todo if purging
                                if (doPurge) {
                                    _offlineClient.removeNode(offlineTodoOfUuid);

                                    if (doTrace()) {
                                        traceMessage("syncOrPurgeOfflineTodos",
                                                "Todo completed (" + offlineTodoOfSummary.getName() + ")");
                                    }

                                } else {
                                    // Update the Node completed state
                                    ActivityNode offlineTodoOf = _offlineClient
                                            .getActivityNodeByUuid(offlineTodoOfUuid);
                                    offlineTodoOf.setCompletedState (1);
                                    _offlineClient.updateActivityNode (offlineTodoOf);

                                    if (doTrace()) {
                                        traceMessage("syncOrPurgeOfflineTodos",
                                                "Todo completed (" + offlineTodoOfSummary.getName() + ")");
                                    }
                                }
                                changed = true;
                            }
                        }
                        // end-if
                    }

                    // Count only Todos changed
                    if (changed) {
                        count++;
                    }
                }
            }
            else {
                // Otherwise delete all off-line Todos
                offlineTodos = _offlineClient.getTodos(getTodoActivityUuid(), options);

                offlineTodoOfSummaryList = offlineTodos.getNodes();

                for (NodeSummary offlineTodoOfSummary : offlineTodoOfSummaryList) {

                    String offlineTodoOfUuid = offlineTodoOfSummary.getUuid();

                    _offlineClient.removeNode(offlineTodoOfUuid);

                    if (doTrace()) {
                        traceMessage("syncOrPurgeOfflineTodos",
                                "Todo deleted (" + offlineTodoOfSummary.getName() + ")");
                    }
                    count++;
                }
                // end-for - all Todos
            }
            // end-if

            if (doTrace()) {
                traceMessage("syncOrPurgeOfflineTodos", count + (doPurge ? " todos purged" : " todos updated"));
            }
        } catch (OpenActivitiesException e) {
            LogUtil.getLogger().logp(Level.WARNING, "SynchDriver", "syncOrPurgeOfflineTodos", e.toString());

        } finally {
            _offlineClient.setSyncActive(false);
            setPriviledgedMode(false);
        }
    }

    // Local trace methods

    @Override
    void traceMessage(final String method, final String message) {
        LogUtil.traceMessage("SynchDriver", method, message);
    }

    @Override
    void debugMessage(final String method, final String message) {
        LogUtil.debugMessage("SynchDriver", method, message);
    }

    /**
     * Logs the exception with its stack trace at FINEST.
     */
    void debugMessage(String method, Exception e) {
        LogUtil.getLogger().logp(Level.FINEST, "SynchDriver", "debug", e.toString(), e);
    }
    
    @Override
    public void cancel() {
        cancel(true);
    }
    private boolean doCancel() {

        // Cancellation is recognised from the progress monitor or the forced flag.
        if (_progressMonitor != null && _progressMonitor.isCanceled()) {
            return true;
        }

        if (_forceCancel) {
            return true;
        }

        return false;
    }

    public boolean processActivity(String onlineActivityUuid, boolean b, boolean c) {
        return false;
    }

    public static SynchDriver getInstance(OpenActivitiesClient onlineClient, OpenActivitiesClient offlineClient,
            int snapshotDays) {
        getInstance();

        _this.setSnapshotDays(snapshotDays);
        
        return _this;
    }
    
}
