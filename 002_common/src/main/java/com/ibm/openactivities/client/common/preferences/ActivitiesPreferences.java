package com.ibm.openactivities.client.common.preferences;

import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.lconn.client.base.common.platform.ConnectionsXpdAccounts;
import com.ibm.lconn.client.service.helper.ActivitiesAccountsHelper;
import com.ibm.openactivities.client.OpenActivitiesServer;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.components.ActivityPanel;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.ui.ConnectionChangeEvent;
import com.ibm.openactivities.client.common.ui.IConnectionChangeEvent;
import com.ibm.openactivities.client.common.ui.IConnectionChangeListener;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.util.SidebarPreferences;
import com.ibm.rcp.accounts.Account;
import com.ibm.rcp.accounts.AccountChangeListener;
import com.ibm.rcp.accounts.AccountEvent;
import com.ibm.rcp.accounts.AccountsManagerFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.Image;

/**
 * The Activities Preferences class
 * 
 */
public class ActivitiesPreferences implements AccountChangeListener {
    static ActivitiesPreferences _instance = null;

    private static Logger _logger = null;

    /**
     * Activities view modes - the default view mode is the outline
     */
    public static final int VIEW_MODE_LIST = 1;
    public static final int VIEW_MODE_OUTLINE = 2;

    public static final String NONE = "NONE"; //$NON-NLS-1$

    /* Activities preference keys */

    /**
     * Specifies which of the two views to use
     */
    public static final String VIEW_MODE_KEY = "Activity.view_mode"; //$NON-NLS-1$
    static final String OUTLINE_EXPAND_ALL_KEY = "Activity.outline_expandall";
    public static final String AUTO_OPEN_SINGLE_SEARCH_ITEM_KEY = "Activity.auto_open_single_search"; //$NON-NLS-1$
    public static final String ENABLE_PREVIEW_KEY = "Activity.enable_preview"; //$NON-NLS-1$

    private static final String SHOW_MEMBERSHIP_OPTIONS = "Activity_Show_Membership_Options";
    private static final String SHOW_PRIORITY_OPTIONS = "Activity_Show_Priority_Options";
    private static final String SHOW_TEMPLATE_OPTIONS = "Activity_Show_Template_Options";

    private static final String CHILD_ACCOUNTS_CREATED_KEY = "LConn_Child_Accounts_Created";

    /**
     * List of connection properties change listeners
     */
    private List<IConnectionChangeListener> connectionChangeListeners = new ArrayList<IConnectionChangeListener>();

    private static final String FILE_CONFIG_PERSISTED = "LConn_File_Config_Persisted";

    /* Preference tab change detection */
    public static final String CONNECTION_PROPERTIES_KEY = "Activity.connect_prop";
    public static final String STATUS_PROPERTIES_KEY = "Activity.status_prop";
    public static final String OFFLINE_PROPERTIES_KEY = "Activity.offline_prop";
    /**
     * The two toggle values used by the notify methods are "1" and "2".
     */
    static final String[] PreferenceValues = new String[] {
            Integer.toString(VIEW_MODE_LIST), Integer.toString(VIEW_MODE_OUTLINE)
    };

    public static final String SNAPSHOT_DAYS = "snapshot.days"; //$NON-NLS-1$
    public static final String OFFLINE_SERVER = "offline.server"; //$NON-NLS-1$
    public static final String OFFLINE_USER = "offline.user"; //$NON-NLS-1$
    public static final String OFFLINE_PASSWORD = "offline.password"; //$NON-NLS-1$
    public static final String IS_OFFLINE = "user.is.offline"; //$NON-NLS-1$
    public static final String SYNC_ACTIVITY_UUID_LIST = "sync.uuid.list.activities"; //$NON-NLS-1$
    public static final String SYNC_MODE = "sync.mode.all.priority.selected"; //$NON-NLS-1$
    /* Sync modes */
    public static final String SYNC_ALL_ACTIVITIES = "sync.all.my.activities"; //$NON-NLS-1$
    public static final String SYNC_HIGH_PRIORITY = "sync.high.priority"; //$NON-NLS-1$
    public static final String SYNC_SELECTED_ACTIVITIES = "sync.selected.activities"; //$NON-NLS-1$

    public static final String SYNC_SCHEDULE_PRIORITY = "sync.schedule.priority"; //$NON-NLS-1$
    public static final String SYNC_SCHEDULE_PRIORITY_HIGH = "sync.priority.high"; //$NON-NLS-1$
    public static final String SYNC_SCHEDULE_PRIORITY_NORMAL = "sync.priority.normal"; //$NON-NLS-1$

    public static final String SYNC_VIA_NOTES_SCHEDULE = "sync.via.notes.schedule"; //$NON-NLS-1$
    public static final String SYNC_TODOS = "sync.todos"; //$NON-NLS-1$
    public static final String SYNC_INACTIVE_PERIOD = "sync.inactive.period"; //$NON-NLS-1$
    public static final String SYNC_SCHEDULE_ON_OFF = "sync.schedule.on.off"; //$NON-NLS-1$
    public static final String SYNC_SCHEDULE_START_TIME_HOUR = "sync.schedule.start.time.hour"; //$NON-NLS-1$
    public static final String SYNC_SCHEDULE_START_TIME_MIN = "sync.schedule.start.time.min"; //$NON-NLS-1$
    public static final String SYNC_SCHEDULE_END_TIME_HOUR = "sync.schedule.end.time.hour"; //$NON-NLS-1$
    public static final String SYNC_SCHEDULE_END_TIME_MIN = "sync.schedule.end.time.min"; //$NON-NLS-1$
    public static final String SYNC_SCHEDULE_FREQUENCY = "sync.schedule.frequency"; //$NON-NLS-1$

    /** Record the account tags in use */
    public static final String ACTIVITY_SERVER_TAG = "activity.server."; //$NON-NLS-1$
    public static final String CURRENT_SERVER_TAG = ACTIVITY_SERVER_TAG + "current"; //$NON-NLS-1$

    /** preference page id */
    public static final String ID = "ActivitiesPreferencePage"; //$NON-NLS-1$

    /** Current server tag for non-Connections primary and secondary Activities accounts */
    private int _currentServerIndex;

    private boolean _registeredAccountsListener = false; // Set to true after accounts listener is
                                                         // registered

    /**
     * get the shared Activities preferences instance
     * 
     * 
     * @return the shared Activities preferences instance
     */
    public static ActivitiesPreferences getDefault() {
        return getDefault(false);
    }

    /**
     * get the shared Activities preferences instance
     * 
     * 
     * @param force - cause a new instance to be created
     * 
     * @return the shared Activities preferences instance
     */
    public static ActivitiesPreferences getDefault(boolean force) {
        // A forced call always builds a new instance, even when one exists. The new instance
        // starts with _registeredAccountsListener false, so registerAccountsListener() must be
        // called again for it to receive account events.
        if ((_instance == null || force)) {
            _instance = new ActivitiesPreferences();
            _logger = ActivityshelfPlugin.getLogger();
            trace("getDefault", "Activities preferences instantiated"); //$NON-NLS-1$
        }
        // The accounts helper is reset only on forced requests, and only after the new instance's
        // constructor has already asked it for the current account.
        if ((force)) {
            ActivitiesAccountsHelper.reset(true);
        }

        return _instance;
    }

    /**
     * constructor
     * 
     * 
     */
    ActivitiesPreferences() {
        // setDefault only defines the fallback returned when no value has been stored. Values the
        // user already saved are kept, so these lines can run on every construction.
        getPref().setDefault(VIEW_MODE_KEY, VIEW_MODE_OUTLINE);
        getPref().setDefault(OUTLINE_EXPAND_ALL_KEY, false);
        getPref().setDefault(AUTO_OPEN_SINGLE_SEARCH_ITEM_KEY, true);
        getPref().setDefault(ENABLE_PREVIEW_KEY, true);

        // Sync preferences defaults
        getPref().setDefault(SNAPSHOT_DAYS, 30);
        getPref().setDefault(SYNC_MODE, SYNC_HIGH_PRIORITY);
        getPref().setDefault(SYNC_SCHEDULE_PRIORITY, SYNC_SCHEDULE_PRIORITY_NORMAL);
        getPref().setDefault(SYNC_INACTIVE_PERIOD, true);
        // The default for syncing via the Notes schedule follows whether the Notes sync extension
        // point is installed. It is worked out again each time an instance is built.
        getPref().setDefault(SYNC_VIA_NOTES_SCHEDULE, getSyncViaNotesScheduleInit());
        getPref().setDefault(SYNC_SCHEDULE_ON_OFF, false);
        getPref().setDefault(SYNC_SCHEDULE_START_TIME_HOUR, 8);
        getPref().setDefault(SYNC_SCHEDULE_START_TIME_MIN, 0);
        getPref().setDefault(SYNC_SCHEDULE_END_TIME_HOUR, 22);
        getPref().setDefault(SYNC_SCHEDULE_END_TIME_MIN, 0);
        getPref().setDefault(SYNC_SCHEDULE_FREQUENCY, 60);
        getPref().setDefault(IS_OFFLINE, false);
        getPref().setDefault(SYNC_TODOS, true);

        // Which non-Connections account is current
        getPref().setDefault(CURRENT_SERVER_TAG, 0); // 0 = CNX account is default

        /* Ensure this is set up */
        Utilities.getDefault();

        // The stored index is read first. The helper's return value then replaces it, so the
        // helper may move the selection to another account.
        _currentServerIndex = getPref().getInt(CURRENT_SERVER_TAG);

        _currentServerIndex = ActivitiesAccountsHelper
                .setCurrentActivitiesAccount(_currentServerIndex);

        // The accounts change listener is registered separately,
        // see registerAccountsListener().
    }

    /**
     * Obtain the JFace preferences store
     * 
     * 
     * @return the JFace preferences store
     */
    IPreferenceStore getPref() {
        // Every preference read and write goes through the plugin's store. The plugin's default
        // instance must exist before any getter or setter here is used, the constructor included.
        return ActivityshelfPlugin.getDefault().getPreferenceStore();
    }

    /**
     * Register the Accounts Change Listener
     */
    public void registerAccountsListener() {
        // The shared instance is the registered listener, not this. The flag keeps repeated calls
        // from adding it twice.
        if ((_instance != null)) {
            if ((!_registeredAccountsListener)) {
                AccountsManagerFactory.getAccountsManager().addAccountChangeListener(_instance,
                        null);
                _registeredAccountsListener = true;
                trace(
                        "registerAccountsListener", "*** ActivitiesPreferences registered as an AccountsChangeListener ***"); //$NON-NLS-1$
            }
        }
    }

    /**
     * dispose
     * 
     * 
     */
    public void dispose() {
        // Clearing _instance makes the next getDefault() build a fresh instance with its defaults
        // and account lookup.
        if ((_instance != null)) {
            if ((_registeredAccountsListener)) {
                AccountsManagerFactory.getAccountsManager().removeAccountChangeListener(_instance);
                _registeredAccountsListener = false;
                trace(
                        "dispose", "*** ActivitiesPreferences deregistered as an AccountsChangeListener ***"); //$NON-NLS-1$
            }
            // The accounts helper is disposed even when no listener was registered.
            ActivitiesAccountsHelper.dispose();
            _instance = null;
            trace("dispose", "*** ActivitiesPreferences disposed ***"); //$NON-NLS-1$
        }
    }

    /**
     * Get the Activities account
     * 
     * 
     * @return the Activities account
     */
    public static Account getAccount() {
        return AccountsHelper.getAccount("activities");
    }

    // ---- Convenience routines ----

    /**
     * Get the account name
     * <p>
     * This is the current server in the Accounts dialog
     * 
     * 
     * @return the account name
     */
    public String getAccountName() {
        return AccountsHelper.getDefault().getAccountName();
    }

    /**
     * get the LCON server name
     * 
     * 
     * @return the LCON server name
     */
    public String getServerName() {
        return ActivitiesAccountsHelper.getServerNameByTagIndex(getCurrentServerIndex());
    }

    /**
     * get the LCON server host name
     * 
     * 
     * @return the LCON server host name
     */
    public String getServerHostName() {
        // A null server name is passed straight back, so callers must handle null.
        String serverName = getServerName();
        if ((serverName == null)) {
            return null;
        }

        // Use java.net.URL to extract the host name without context root
        // If the url cannot be parsed return the name as it in the accounts
        try {
            // A value with a scheme, host and context path yields only the host part. A bare name
            // with no scheme throws MalformedURLException and is returned unchanged.
            URL url = new URL(serverName);
            return url.getHost();
        } catch (MalformedURLException e) {
            return serverName;
        }
    }

    /**
     * get the LCON server with context root URL
     * 
     * 
     * @return the LCON server with context root URL
     */
    public String getServerWithContextRootUrl() {
        return ActivitiesAccountsHelper
                .getServerWithContextRootUrlByTagIndex(getCurrentServerIndex());
    }

    /**
     * get the Activities user name
     * 
     * 
     * @return the Activities user name
     */
    public String getUserName() {
        return ActivitiesAccountsHelper.getUserNameByTagIndex(getCurrentServerIndex());
    }

    /**
     * get the Activities user password
     * 
     * 
     * @return the Activities user password
     */
    public String getUserPassword() {
        return ActivitiesAccountsHelper.getUserPasswordByTagIndex(getCurrentServerIndex());
    }

    /**
     * get the LCON Connections server name
     * 
     * 
     * @return the LCON Connections server name
     */
    public String getConnectionsServerName() {
        return AccountsHelper.getDefault().getServerName();
    }

    /**
     * get the LCON Connections user name
     * 
     * @return the LCON Connections user name
     */
    public String getConnectionsUserName() {
        return AccountsHelper.getDefault().getUserName(false);
    }

    /**
     * Get the LCON Connections user password
     * 
     * 
     * @return the LCON Connections user password
     */
    public String getConnectionsUserPassword() {
        return AccountsHelper.getDefault().getUserPassword();
    }

    /**
     * Get all Activities server tags
     * 
     * @return all Activities server tags
     */
    public String[] getAllServerTags() {
        return ActivitiesAccountsHelper.getAllTags();
    }

    /**
     * Get the current Activities server tag
     * 
     * @return the current Activities server tag
     */
    public String getCurrentServerTag() {
        return ActivitiesAccountsHelper.getTagByIndex(getCurrentServerIndex());
    }

    /**
     * Get the current Activities server image
     * 
     * @return the current Activities server image
     */
    public Image getCurrentServerImage() {
        // Index 0 is the Connections account. It gets the all-services image only while the
        // Connections service is available; in every other case the plain activity image is used.
        if ((getCurrentServerIndex() == 0) && ActivitiesAccountsHelper.isConnectionsServiceAvailable()) {
            return ActivityshelfPlugin.getImage("image.connections.allservices"); //$NON-NLS-1$
        }
        return ActivityshelfPlugin.getImage("image.activity"); //$NON-NLS-1$
    }

    /**
     * Get the current Activities server index
     * 
     * @return the current Activities server index
     */
    public int getCurrentServerIndex() {
        // Both 0 and any index outside the helper's tag count come back as 0. For example, with 3
        // tags a stored index of 5 reads as 0. The field itself is left unchanged.
        if ((_currentServerIndex > 0) && (_currentServerIndex < ActivitiesAccountsHelper.getTagsCount())) {
            return _currentServerIndex; // We know this is valid
        }

        // internal default server is Connections
        return 0;
    }

    /**
     * Is current server the Activities Connections service?
     * 
     * @return true, false
     */
    public boolean isCurrentServerConnections() {
        if ((getCurrentServerIndex() == 0) && ActivitiesAccountsHelper.isConnectionsServiceAvailable()) {
            return true;
        }

        // internal default server is Connections
        return false;
    }

    /**
     * Reset the current Activities server index
     * 
     * 
     * @param index - server index
     */
    public void resetCurrentServerIndex(int index) {
        // An out-of-range index is ignored without notice. Unlike resetCurrentServerTag, the new
        // index is not written to the preference store.
        if ((index < 0) || (index >= ActivitiesAccountsHelper.getTagsCount())) {
            return;
        }
        _currentServerIndex = index;
    }

    /**
     * Reset the current Activities server tag
     * 
     * 
     * @param tag - server tag
     * 
     * @return previous tag
     */
    public String resetCurrentServerTag(String tag) {
        // The previous tag is captured before any change, so the caller can restore it.
        String previous = getCurrentServerTag();

        // A null tag selects the Connections account (index 0) and persists that choice.
        if ((tag == null)) {
            _currentServerIndex = 0;
            getPref().setValue(CURRENT_SERVER_TAG, 0);
        } else {
            int index = ActivitiesAccountsHelper.getIndexForTag(tag);
            // A tag the helper does not know (negative index) leaves the index, the stored value
            // and the helper's current account unchanged. The previous tag is still returned.
            if ((index >= 0)) {
                _currentServerIndex = index;
                getPref().setValue(CURRENT_SERVER_TAG, _currentServerIndex);
                ActivitiesAccountsHelper.setCurrentActivitiesAccount(tag);
            }
        }
        return previous;
    }

    /**
     * Set the Activities authentication type
     * <p>
     * This is the currently connected server in the Accounts dialog
     * 
     * 
     * @param authType - authentication type
     */
    public void setAuthType(String authType) {
        AccountsHelper.getDefault().setAuthType(authType);
    }

    /**
     * Get the LCON Connections authentication type
     * <p>
     * This is the active user if enabled
     * 
     * 
     * @return the LCON Connections authentication type
     */
    public String getConnectionsAuthType() {
        return AccountsHelper.getDefault().getAuthType();
    }

    /**
     * Get the Activities authentication type
     * <p>
     * This is the currently connected server in the Accounts dialog
     * 
     * 
     * @return the Activities authentication type
     */
    public String getAuthType() {
        return AccountsHelper.getDefault().getAuthType();
    }

    /**
     * set the UI view display mode
     * 
     * 
     * @param mode - view mode
     */
    public void setViewDisplayMode(int mode) {
        // Out-of-range modes are clamped rather than rejected. For example, 0 is stored as 1
        // (list) and 5 is stored as 2 (outline).
        if ((mode < VIEW_MODE_LIST)) {
            mode = VIEW_MODE_LIST;
        } else if ((mode > VIEW_MODE_OUTLINE)) {
            mode = VIEW_MODE_OUTLINE;
        }
        getPref().setValue(VIEW_MODE_KEY, mode);
    }

    /**
     * get the UI view display mode
     * 
     * 
     * @return the view mode
     */
    public int getViewDisplayMode() {
        return getPref().getInt(VIEW_MODE_KEY);
    }

    /**
     * 
     * set the outline mode is expand all
     * 
     * @param is_expand boolean true if outline mode is expand all
     */
    public void setOutlineModeIsExpandAll(boolean is_expand) {
        getPref().setValue(OUTLINE_EXPAND_ALL_KEY, is_expand);
    }

    /**
     * 
     * get the outline mode is expand all
     */
    public boolean getOutlineModeIsExpandAll() {
        return getPref().getBoolean(OUTLINE_EXPAND_ALL_KEY);
    }

    /**
     * Set if we automatically open a single search item
     * 
     * @param enable - true/false
     */
    public void setAutoOpenSingleSearchItem(boolean enable) {
        getPref().setValue(AUTO_OPEN_SINGLE_SEARCH_ITEM_KEY, enable);
    }

    /**
     * Check if we automatically open a single search item
     * 
     * 
     * @return true or false (default true)
     */
    public boolean getAutoOpenSingleSearchItem() {
        return getPref().getBoolean(AUTO_OPEN_SINGLE_SEARCH_ITEM_KEY);
    }

    /**
     * Enable or disable auto preview
     * 
     * 
     * @param enable - true/false
     */
    public void setEnableShowPreview(boolean enable) {
        getPref().setValue(ENABLE_PREVIEW_KEY, enable);
    }

    /**
     * Is auto preview enabled
     * 
     * @return true/false
     */
    public boolean getEnableShowPreview() {
        return getPref().getBoolean(ENABLE_PREVIEW_KEY);
    }

    /**
     * The preference store fires a change event only when a value actually differs, so the key
     * flips between "1" and "2" on every call. An unset key reads as an empty string, so the first
     * call stores "2", the next stores "1", and so on.
     */
    public void notifyConnectionParamsChange() {
        // Toggle the stored value so that preference change listeners are notified
        String id = getPref().getString(CONNECTION_PROPERTIES_KEY);
        if ((id != null) && !id.equals(PreferenceValues[1])) {
            getPref().setValue(CONNECTION_PROPERTIES_KEY, (PreferenceValues[1]));
        } else {
            getPref().setValue(CONNECTION_PROPERTIES_KEY, (PreferenceValues[0]));
        }
    }

    public void notifyStatusChange() {
        // Toggle the stored value so that preference change listeners are notified
        String id = getPref().getString(STATUS_PROPERTIES_KEY);
        if ((id != null) && !id.equals(PreferenceValues[1])) {
            getPref().setValue(STATUS_PROPERTIES_KEY, (PreferenceValues[1]));
        } else {
            getPref().setValue(STATUS_PROPERTIES_KEY, (PreferenceValues[0]));
        }
    }

    /**
     * A change between online and offline also sends a status change, so status listeners need not
     * watch this key too.
     */
    private void notifyOnlineOfflineChange() {
        // Toggle the stored value so that preference change listeners are notified
        String id = getPref().getString(OFFLINE_PROPERTIES_KEY);
        if ((id != null) && !id.equals(PreferenceValues[1])) {
            getPref().setValue(OFFLINE_PROPERTIES_KEY, (PreferenceValues[1]));
        } else {
            getPref().setValue(OFFLINE_PROPERTIES_KEY, (PreferenceValues[0]));
        }
        // This runs after the offline key has been toggled, so both change events have fired by
        // the time this method returns.
        notifyStatusChange();
    }

    public static void switchToAccount(String name) {
        AccountsHelper.switchToAccount(name);
    }

    public static void createAccount(String accountName) {
        AccountsHelper.createAccount(accountName);
    }

    public static Account getAccount(String accountName) {
        return AccountsHelper.getAccount(accountName);
    }

    public boolean isMembershipOptionEnabled() {
        return getPref().getBoolean(SHOW_MEMBERSHIP_OPTIONS);
    }

    public void setMembershipOption(boolean enable) {
        getPref().setValue(SHOW_MEMBERSHIP_OPTIONS, enable);
    }

    public boolean isPriorityOptionEnabled() {
        return getPref().getBoolean(SHOW_PRIORITY_OPTIONS);
    }

    public void setPriorityOption(boolean enable) {
        getPref().setValue(SHOW_PRIORITY_OPTIONS, enable);
    }

    public boolean isTemplateOptionEnabled() {
        return getPref().getBoolean(SHOW_TEMPLATE_OPTIONS);
    }

    public void setTemplateOption(boolean enable) {
        getPref().setValue(SHOW_TEMPLATE_OPTIONS, enable);
    }

    public void setChildAccountsCreated(boolean value) {
        getPref().setValue(CHILD_ACCOUNTS_CREATED_KEY, value);

    }

    public boolean getChildAccountsCreated() {
        return getPref().getBoolean(CHILD_ACCOUNTS_CREATED_KEY);
    }

    public boolean getFileConfigPersisted() {
        return getPref().getBoolean(FILE_CONFIG_PERSISTED);
    }

    public void setFileConfigPersisted(boolean value) {
        getPref().setValue(FILE_CONFIG_PERSISTED, value);
    }

    public String getServerNameOffline() {
        return getServerName();
    }

    public String getUserNameOffline() {
        return getUserName();
    }

    public String getUserPasswordOffline() {
        return "POJO";
    }

    public int getSnapshotDays() {
        return getPref().getInt(SNAPSHOT_DAYS);
    }

    public boolean getOffline() {
        return getPref().getBoolean(IS_OFFLINE);
    }

    public void setServerNameOffline(String server) {
        getPref().setValue(OFFLINE_SERVER, server);
    }

    public void setUserNameOffline(String user) {
        getPref().setValue(OFFLINE_USER, user);
    }

    public void setUserPasswordOffline(String pw) {
        getPref().setValue(OFFLINE_PASSWORD, pw);
    }

    public void setSnapshotDays(int days) {
        getPref().setValue(SNAPSHOT_DAYS, days);
    }

    public void setOffline(boolean value) {
        // The value is stored before listeners are notified, so they read the new offline state.
        getPref().setValue(IS_OFFLINE, value);
        notifyOnlineOfflineChange();
    }

    public void setSyncUUIDList(String list) {
        setServerSpecificValue(SYNC_ACTIVITY_UUID_LIST, list);

    }

    public String getSyncUUIDList() {
        return getServerSpecificValue(SYNC_ACTIVITY_UUID_LIST);
    }

    public void setSyncMode(String mode) {
        setServerSpecificValue(SYNC_MODE, mode);

    }

    public String getSyncMode() {
        return getServerSpecificValue(SYNC_MODE);
    }

    /**
     * Store the value under a key specific to the current server, if there is one
     */
    private void setServerSpecificValue(String key, String val) {
        // Work around for prefs not allowing a null key or value
        if ((val == null) || (val.length() == 0)) {
            // An empty or null value is stored as NONE, and getServerSpecificValue turns NONE back
            // into an empty string. This round-trips "" and null as "".
            val = NONE;
        }

        // Per-server values are stored under the key plus "." plus the server's ServerUUID
        // property. When no server details are available, the plain key is used instead.
        OpenActivitiesServer server = OAServiceManager.getOAService(OAServiceManager.MODE_ONLINE)
                .getServerDetails();

        if ((server != null)) {
            getPref().setValue(key + "." + server.getServerProperty("ServerUUID"), val);
        } else {
            getPref().setValue(key, val);
        }

    }

    /**
     * Read the value stored under a key specific to the current server, falling back to the
     * plain key
     */
    private String getServerSpecificValue(String key) {

        String val = null;
        OpenActivitiesServer server = OAServiceManager.getOAService(OAServiceManager.MODE_ONLINE)
                .getServerDetails();

        if ((server != null)) {
            val = getPref().getString(key + "." + server.getServerProperty("ServerUUID"));
        }

        // When no per-server value exists, the plain key is read. For SYNC_MODE the plain key has
        // the default SYNC_HIGH_PRIORITY, so an unknown server gets high-priority sync.
        if ((val == null) || (val.length() == 0)) {
            val = getPref().getString(key);
        }

        // Work around for prefs not allowing a null key or value
        if ((NONE.equals(val))) {
            // NONE is the stored form of an empty value. Callers therefore never see NONE itself,
            // only "".
            val = ""; // There is no value for this preference
        }

        return val;
    }

    /**
     * @param method
     * @param message
     */
    private static void trace(String method, String message) {
        // Tracing needs _logger, which is assigned in getDefault(). The logger level and the
        // trace.messages preference are checked on every call.
        if ((_logger.isLoggable(Level.FINE))) {
            _logger.logp(Level.FINE, "ActivitiesPreferences", // $NON-NLS-0$
                    method, message);
        } else if ((SidebarPreferences.getBooleanPreference("trace.messages", false))) {
            System.out.println("+++ ActivitiesPreferences::" + method + ": " + message); //$NON-NLS-N$
        }
    }

    private static Boolean _doTrace = null;

    /**
     * @return true/false
     */
    private static boolean doTrace() {
        // Unlike trace(), the decision is made on the first call and cached for the life of the
        // class. Later changes to the logger level or to trace.messages do not affect logEvent.
        if ((_doTrace == null)) {
            if ((_logger.isLoggable(Level.FINE))) {
                _doTrace = new Boolean(true);
            } else if ((SidebarPreferences.getBooleanPreference("trace.messages",
                    false))) {
                _doTrace = new Boolean(true);
            } else {
                _doTrace = new Boolean(false);
            }
        }
        return _doTrace.booleanValue();
    }

    public boolean getSyncViaNotesSchedule() {
        return getPref().getBoolean(SYNC_VIA_NOTES_SCHEDULE);
    }

    private static final String NotesSyncExtensionPoint = "com.ibm.notes.client.notesSync"; // $NON-NLS-0$

    public void setSyncTodos(boolean mode) {
        RuntimeException exc = new RuntimeException("ActivityPrefs:setSyncTodos() called - unsupported"); //$NON-NLS-N$
        exc.printStackTrace();
        throw exc;
    }

    /**
     * Todo synchronization is not supported
     * 
     * @return false
     */
    public boolean getSyncTodos() {
        return false;

    }

    public void setSyncSchedulePriority(String schedule) {
        getPref().setValue(SYNC_SCHEDULE_PRIORITY, schedule);
    }

    public String getSyncSchedulePriority() {
        return getPref().getString(SYNC_SCHEDULE_PRIORITY);
    }

    public void setSyncInactiveCB(boolean set) {
        getPref().setValue(SYNC_INACTIVE_PERIOD, set);
    }

    public boolean getSyncInactiveCB() {
        return getPref().getBoolean(SYNC_INACTIVE_PERIOD);
    }

    public String getStringPreference(String key) {
        return getPref().getString(key);
    }

    public boolean getBooleanPreference(String key) {
        return getPref().getBoolean(key);
    }

    public void setSyncScheduleOn(boolean on) {
        getPref().setValue(SYNC_SCHEDULE_ON_OFF, on);
    }

    public boolean getSyncScheduleOn() {
        return getPref().getBoolean(SYNC_SCHEDULE_ON_OFF);
    }

    public void setSyncScheduleStartTimeHour(int starthour) {
        getPref().setValue(SYNC_SCHEDULE_START_TIME_HOUR, starthour);
    }

    public int getSyncScheduleStartTimeHour() {
        return getPref().getInt(SYNC_SCHEDULE_START_TIME_HOUR);
    }

    public void setSyncScheduleStartTimeMin(int startmins) {
        getPref().setValue(SYNC_SCHEDULE_START_TIME_MIN, startmins);
    }

    public int getSyncScheduleStartTimeMin() {
        return getPref().getInt(SYNC_SCHEDULE_START_TIME_MIN);
    }

    public void setSyncScheduleEndTimeHour(int endhour) {
        getPref().setValue(SYNC_SCHEDULE_END_TIME_HOUR, endhour);
    }

    public int getSyncScheduleEndTimeHour() {
        return getPref().getInt(SYNC_SCHEDULE_END_TIME_HOUR);
    }

    public void setSyncScheduleEndTimeMin(int endmins) {
        getPref().setValue(SYNC_SCHEDULE_END_TIME_MIN, endmins);
    }

    public int getSyncScheduleEndTimeMin() {
        return getPref().getInt(SYNC_SCHEDULE_END_TIME_MIN);
    }

    public void setSyncScheduleFrequency(int mins) {
        getPref().setValue(SYNC_SCHEDULE_FREQUENCY, mins);
    }

    public int getSyncScheduleFrequency() {
        return getPref().getInt(SYNC_SCHEDULE_FREQUENCY);
    }

    // ---------------- Connection Change Methods ----------------

    /**
     * add connection change listener
     * 
     * 
     * @param listener - the lister
     */
    public void addConnectionChangeListener(IConnectionChangeListener listener) {
        connectionChangeListeners.add(listener);
    }

    /**
     * remove connection change listener
     * 
     * 
     * @param listener - the lister
     */
    public void removeConnectionChangeListener(IConnectionChangeListener listener) {
        connectionChangeListeners.remove(listener);
    }

    /**
     * callers can receive a notification about connection change about to happen
     * 
     * 
     * @param finalConnectionState - true if final connection state will be online mode, false for
     *            offline mode
     * 
     * @return boolean true if changing the connection state is OK, false if it is not OK
     */
    public boolean connectionAboutToChange(boolean finalConnectionState) {
        // With no listeners registered, the change is allowed.
        boolean result = true;
        // The connection change listeners may call remove() on the connectionChange listeners
        // list. Creating a copy avoids a comodification exception in this case.
        List<IConnectionChangeListener> tmp = new ArrayList<IConnectionChangeListener>(
                connectionChangeListeners.size());
        // The copy is filled before any listener runs, so listeners removed during the loop still
        // get this notification.
        for (IConnectionChangeListener i : connectionChangeListeners) {
            tmp.add(i);
        }
        for (IConnectionChangeListener listener : tmp) {
            // Each listener gets its own event, so one listener's answer cannot carry over to the
            // next.
            ConnectionChangeEvent event = new ConnectionChangeEvent(IConnectionChangeEvent.CONNECTION_ABOUT_TO_CHANGE);
            listener.connectionChange(event, finalConnectionState);
            // A listener allows the change only by setting bit 4 in the event details. The first
            // listener that leaves it clear vetoes the change, and the remaining listeners are not
            // called.
            result = ((event.getDetails() & 4) != 0);
            if ((!result)) {
                break;
            }
        }
        return result;
    }

    // ---------------- End Connection Change Methods ----------------

    /**
     * Is the Notes Sync extension point available?
     * 
     * 
     * @return true/false - Init time also used to set SYNC_VIA_NOTES_SCHEDULE
     */
    private boolean getSyncViaNotesScheduleInit() {
        IExtensionPoint itemsExtensionPoint = Platform.getExtensionRegistry().getExtensionPoint(
                NotesSyncExtensionPoint);
        return (itemsExtensionPoint != null);
    }

    /**
     * This only holds a reference set by the caller. It is null until setActivityPanel is called.
     */
    private ActivityPanel _activityPanel = null;

    /**
     * Obtain the Activities Panel
     * 
     * @return ActivityPanel
     */
    public ActivityPanel getActivityPanel() {
        return _activityPanel;
    }

    /**
     * set the Activities Panel
     * 
     * @param activityPanel
     */
    public void setActivityPanel(ActivityPanel activityPanel) {
        _activityPanel = activityPanel;
    }
    
    /**
     * @return Connect Failed message for a failed connections attempt
     */
    public String getConnectFailureMessage() {
        return getConnectFailureMessage(getCurrentServerIndex());
    }

    /**
     * @param index - server index
     * @return Connect Failed message for a failed connections attempt
     */
    public String getConnectFailureMessage(int index) {
        String tag = ActivitiesAccountsHelper.getTagByIndex(index);
        // Any index other than the Connections account with its service available counts as cloud.
        // This includes index 0 when the Connections service is unavailable.
        if (isCloudService(index))
            return ActivityshelfPlugin.getResourceString("str.ae.client.cloud.service.connectFailed",
                    tag);
        return ActivityshelfPlugin.getResourceString("str.ae.client.noservice.connectFailed", tag);
    }

    public String getAuthFailureMessage() {
        if (isCloudService())
            return ActivityshelfPlugin.getResourceString("str.ae.client.auth.cloud.failure.msg");

        return ActivityshelfPlugin.getResourceString("str.ae.client.auth.failure.msg");
    }
    
    public boolean isCloudService() {
        return isCloudService(getCurrentServerIndex());
    }

    private boolean isCloudService(int index) {
        // If connections is current account, then it is the on-premise system
        if (index == 0 && ActivitiesAccountsHelper.isConnectionsServiceAvailable())
            return false;

        // If no connections account, it could be either...
        return true;
    }

    /**************** Start AccountsChangeListener methods *******************/

    @Override
    public void accountChanged(AccountEvent ae) {
        Account account = ae.getAccount();
        // Events without an account are ignored.
        if (account == null) return;
 
        String accountType = account.getProperty("accounttype");
        boolean isCnxAccount = ConnectionsXpdAccounts
                .getAccountName().equalsIgnoreCase(account.getName());
        // An account counts as server-managed either through its isservermanaged property or
        // through the "--managed--" description marker.
        boolean isServerManaged = "true".equalsIgnoreCase(
                account.getProperty("isservermanaged"))
                || "--managed--".equalsIgnoreCase(account.getDescription());

        // Accounts that are neither of a Connections type nor marked "--managed--" in their
        // description are only logged.
        if (!ActivitiesAccountsHelper.isConnectionsAccountType(accountType)
                && !"--managed--".equalsIgnoreCase(account.getDescription())) {
            logEvent("Non-CNX account", ae); //$NON-NLS-1$
            return;
        }

        // A user-managed main Connections account causes no change here.
        if (isCnxAccount && !isServerManaged) {
            logEvent("Unmanaged CNX account", ae); //$NON-NLS-1$
            return;
        }

        if (isServerManaged && isCnxAccount) {
            logEvent("Managed CNX account", ae); //$NON-NLS-1$
            // Only add (100) and update (102) events for the managed Connections account are acted
            // on. Other event codes are logged and dropped.
            switch (ae.getEvent()) {
            case 100: // add
            case 102: // update
                // The account is reset and listeners are notified only when the helper reports
                // that it applied the change.
                if (ActivitiesAccountsHelper.handleManagedAccountChange(ae.getEvent(), account)) {
                    resetConnectionsAccount();
                    notifyConnectionParamsChange();
                }
                break;
            }
            return;
        }

        // As we don't (currently) care about connections account changes
        // we know this must be for an Activities (secondary) account
        logEvent("Account activity", ae); //$NON-NLS-1$
        // Secondary accounts are identified by their ConnDispName property. Only add (100) and
        // delete (104) events reach the helper; updates to a secondary account are logged only.
        String tag = account.getProperty("ConnDispName");
        switch (ae.getEvent()) {
        case 100: // add
        case 104: // delete
            ActivitiesAccountsHelper.notifySecondaryAccountChange(ae.getEvent(), tag);
            notifyStatusChange();
            break;
        }
    }

    /**
     * Log the account change event
     */
    private void logEvent(String prefix, AccountEvent ae) {
        // The message is built only when tracing is on, since it reads several account properties.
        if (!doTrace())
            return;
        StringBuffer sb = new StringBuffer();
        if (prefix != null)
            sb.append(prefix + ": ");  //$NON-NLS-1$
        switch (ae.getEvent()) {
        case 100:
            sb.append(ae.getEvent() + " ADD "); //$NON-NLS-1$
            break;
        case 102:
            sb.append(ae.getEvent() + " UPD "); //$NON-NLS-1$
            break;
        case 104:
            sb.append(ae.getEvent() + " DEL "); //$NON-NLS-1$
            break;
        case 108:
            sb.append(ae.getEvent() + " PWD "); //$NON-NLS-1$
            break;
        default:
            sb.append(ae.getEvent() + " ??? "); //$NON-NLS-1$
            break;
        }
        Account account = ae.getAccount();
        // The account cannot be null here, because accountChanged returns early for events without
        // one.
        sb.append("Name: " + account.getName());  //$NON-NLS-1$
        sb.append(", description: " + account.getDescription()); //$NON-NLS-1$
        sb.append(", url: " + account.getProperty("server")); //$NON-NLS-1$
        sb.append(", user: " + account.getProperty("username")); //$NON-NLS-1$
        sb.append(", password: " + getPassword(account)); //$NON-NLS-1$
        sb.append(", tag: " + account.getProperty("ConnDispName")); //$NON-NLS-1$
        sb.append(", type: " + account.getProperty("accounttype")); //$NON-NLS-1$
        sb.append(", cloud: " + account.getProperty("iscloudaccount")); //$NON-NLS-1$
        sb.append(", managed: " + account.getProperty("isservermanaged")); //$NON-NLS-1$
        sb.append(", editable: " + account.getProperty("editableprops")); //$NON-NLS-1$
        trace("accountChanged", sb.toString()); //$NON-NLS-1$

    }

    /**
     * Get the password as a string of asterisks
     * 
     * @param account
     */
    private String getPassword(Account account) {
        // The password is replaced by one asterisk per character, so "secret" becomes six
        // asterisks. A null password shows as "NULL", and any failure while reading it shows as
        // "-".
        if (account == null)
            return null;
        try {
            String password = account.getPassword();
            StringBuffer sb = new StringBuffer();
            if (password != null) {
                for (int i = 0; i< password.length(); i++)
                    sb.append('*');
            } else {
                sb.append("NULL"); //$NON-NLS-1$
            }
            return sb.toString();
        } catch (Exception e) {
            return "-";  //$NON-NLS-1$
        }
    }

    /**************** End AccountsChangeListener methods *******************/

    public void resetConnectionsAccount() {
        // The index returns to the Connections account without writing CURRENT_SERVER_TAG, so the
        // stored choice is read again on the next construction.
        ActivitiesAccountsHelper.reset(false);
        _currentServerIndex = 0;
        // Status listeners are notified after the index is reset, so they see index 0.
        notifyStatusChange();
    }

}
