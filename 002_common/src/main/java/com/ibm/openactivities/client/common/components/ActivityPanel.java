/*
 * Builds and runs the activities panel: a StackLayout under _viewerRoot shows one table viewer
 * (list, outline or sections) or one message view, chosen by setDisplayTypeImp from the
 * DisplayTypeRecord cached in _displayList for each DisplayType. The constructor runs initPanel,
 * which checks accounts and policy, builds the widgets in buildPanelUI and usually starts
 * initializeConnection. That method's background Job sets up the online or offline service and
 * schedules UIJobs that move the panel from INITIALIZE to the default view or to a service-state
 * view. Later connection changes come through propertyChange, resetService, RetryJob and the retry
 * links, which end in updateConnectionChanged when the service is reachable. Online/offline
 * toggling, sync down and local replay run as Jobs that report through SyncProgressListener into
 * the footer's progress and conflict bars, with widget work handed to UIJobs or asyncExec.
 */
package com.ibm.openactivities.client.common.components;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.eventmanagers.AMObjectUIEventManager;
import com.ibm.openactivities.client.common.history.HistoryHandler;
import com.ibm.openactivities.client.common.offline.OfflineUIComponents;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.openactivities.client.common.search.SearchRetrievalOptions;
import com.ibm.openactivities.client.common.search.TypeAheadSearchControl;
import com.ibm.openactivities.client.common.ui.AEShelfTableViewer;
import com.ibm.openactivities.client.common.ui.ActivityShelfContentProvider;
import com.ibm.openactivities.data.NodeSummary;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.lconn.client.base.common.platform.PreferenceHelper;
import com.ibm.lconn.client.service.helper.ActivitiesAccountsHelper;
import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.history.HistoryItem;
import com.ibm.openactivities.client.common.history.OpenActivityHistoryItem;
import com.ibm.openactivities.client.common.history.ShowViewHistoryItem;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.ui.ITableItemWrapper;
import com.ibm.openactivities.client.common.util.PolicyDelegate;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.rcp.jface.viewers.TableViewer;
import com.ibm.rcp.swt.swidgets.table.STable;
import java.util.Iterator;
import java.util.Vector;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.ui.progress.UIJob;
import com.ibm.lconn.client.base.logger.EventsLogger;
import com.ibm.lconn.client.service.LCDelegate;
import com.ibm.openactivities.client.common.eventmanagers.EventManagerActivitySearch;
import com.ibm.openactivities.client.common.events.AMObjectUIEvent;
import com.ibm.openactivities.client.common.history.QuickFindHistoryItem;
import com.ibm.openactivities.client.common.offline.OfflineSyncScheduler;
import com.ibm.openactivities.client.common.util.FontHelper;
import com.ibm.openactivities.util.SidebarPreferences;
import com.ibm.rcp.jface.viewers.IItemUpdatedListener;
import com.ibm.rcp.jface.viewers.ItemUpdatedEvent;
import java.util.logging.Level;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressIndicator;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import com.ibm.openactivities.client.common.service.OAService;
import com.ibm.openactivities.client.common.ui.AEShelfActivityListViewer;
import com.ibm.openactivities.client.common.ui.AEShelfActivityThreadViewer;
import com.ibm.openactivities.client.common.ui.ContextMenu;
import com.ibm.openactivities.client.common.ui.SectionsViewer;
import com.ibm.openactivities.internal.service.client.SynchDriver;
import com.ibm.rcp.swt.swidgets.table.STableItem;
import java.util.logging.Logger;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import com.ibm.openactivities.client.common.dialog.DisplayData;
import com.ibm.openactivities.client.common.dialog.DlgConst;
import com.ibm.openactivities.client.common.dnd.URLDropHandler;
import com.ibm.openactivities.client.common.events.IAMObjectUIListener;
import com.ibm.openactivities.client.common.picker.ActivityPicker;
import com.ibm.openactivities.client.common.ui.WidgetFactory;
import com.ibm.openactivities.exception.OpenActivitiesException;
import java.net.URI;
import java.net.URISyntaxException;
import javax.security.auth.login.LoginException;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import com.ibm.lconn.client.base.common.platform.PolicyHelper;
import com.ibm.openactivities.exception.OpenActivitiesSecurityException;
import java.net.ConnectException;
import org.eclipse.swt.widgets.Button;
import com.ibm.openactivities.data.EventLogEntry;
import com.ibm.rcp.security.auth.SecurePlatform;
import com.ibm.rcp.security.auth.service.ILoginContextService;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.ui.dialogs.PreferencesUtil;
import com.ibm.openactivities.client.common.dialog.MembershipHelper;
import com.ibm.openactivities.client.common.dnd.DropZone;
import com.ibm.openactivities.client.common.dnd.ObjectPointerTransfer;
import com.ibm.openactivities.client.common.util.LogUtils;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.Activity;
import com.ibm.openactivities.data.helper.PermissionHelper;
import com.ibm.openactivities.util.ServiceUtilities;
import com.ibm.rcp.ui.browser.launcher.BrowserLauncher;
import java.net.URL;
import java.text.MessageFormat;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.ScrolledFormText;
import com.ibm.openactivities.client.common.offline.ActivitiesServiceHelperAdapter;
import com.ibm.openactivities.exception.OpenActivitiesRuntimeException;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import com.ibm.lconn.client.service.helper.ServiceFeedUtil;
import com.ibm.openactivities.client.ISyncServiceListener;
import com.ibm.openactivities.client.common.util.DateHelper;
import java.util.Calendar;
import java.util.Date;

/**
 * Panel that hosts the activity list, its optional toolbars, search bar and footer. Widgets are
 * only touched on the UI thread: background Jobs hand every display change to a UIJob.
 * Panel that stacks the list, outline and sections viewers in one area, with an optional preview
 * beside them and a footer that can show a sync progress bar and a sync conflict bar. It registers
 * itself as the page update listener of each viewer's content provider.
 * Keeps one cached display per DisplayType under _viewerRoot and switches between them as the
 * connection, selection and history change.
 * Panel that switches between several displays, one per DisplayType, under a shared viewer root.
 * It also listens for property changes and page content updates.
 * A panel that displays a title area and an Activity list or outline viewer with tool bars.
 * This class provides the functionality and layout for a single section of the
 * activity panel.
 * Listens for preference property changes and page content updates of the activities shelf. Sync
 * progress, service retry and offline replay are driven from here.
 */
@SuppressWarnings("deprecation")
public class ActivityPanel implements IPropertyChangeListener, ActivityShelfContentProvider.IPageContentUpdateListener {
	/**
	 * class to identify the different views available on this panel
	 */
	public final static class DisplayType {
		/**
		 * show activities in which the current user is a member
		 */
		public static final DisplayType MY_ACTIVITIES = new DisplayType(_labelMyActivities, "myactivities");//$NON-NLS-1$

		/**
		 * show all activities
		 */
		public static final DisplayType ALL = new DisplayType(_labelEverything, "all");//$NON-NLS-1$

		/**
		 * show tasks which are assigned to the current user
		 */
		public static final DisplayType ALL_TASKS = new DisplayType(_labelMyTasks, "mytasks");//$NON-NLS-1$

		/**
		 * show list of all templates
		 */
		public static final DisplayType TEMPLATES = new DisplayType(_labelTemplates, "template");//$NON-NLS-1$

		/**
		 * show list of deleted activities
		 */
		public static final DisplayType TRASH = new DisplayType(_labelTrash, "trash");//$NON-NLS-1$

		/**
		 * The centre view.
		 */
		public static final DisplayType VIEW_CENTER = new DisplayType(_labelCenterView, "centerview");//$NON-NLS-1$

		/**
		 * This special view represents a view of the content of an activity. What
		 * is displayed depends on the value of _contentDisplayMode.
		 */
		public static final DisplayType ACTIVITY_CONTENT = new DisplayType("ContentView");//$NON-NLS-1$

		/**
		 * When currentView is set to this value, then the GUI will configure
		 * itself as if for related stuff
		 */
		public static final DisplayType GENERAL_LIST = new DisplayType("RELATED");//$NON-NLS-1$

		/**
		 * The view for the mode where the user is working offline.
		 */
		public static final DisplayType OFF_LINE = new DisplayType(ActivityshelfPlugin.getResourceString("str.ae.client.title.offline"), null, false); //$NON-NLS-1$

		/**
		 * no service is available
		 */
		public static final DisplayType NO_SERVICE = new DisplayType(ActivityshelfPlugin.getResourceString("str.ae.client.title.noservice"), null, false); //$NON-NLS-1$

		/**
		 * no server is configured
		 */
		public static final DisplayType NO_SERVER_CONFIGURED = new DisplayType(ActivityshelfPlugin.getResourceString("str.ae.client.title.noservice"), null, false); //$NON-NLS-1$

		/**
		 * the service is disabled
		 */
		public static final DisplayType SERVICE_DISABLED = new DisplayType(ActivityshelfPlugin.getResourceString("str.ae.client.title.noservice"), null, false); //$NON-NLS-1$
		/**
		 * the service is not supported
		 */
		public static final DisplayType UNSUPPORTED_SERVICE = new DisplayType(ActivityshelfPlugin.getResourceString("str.ae.client.title.noservice"), null, false); //$NON-NLS-1$

		/**
		 * initialisation is occurring
		 */
		public static final DisplayType INITIALIZE = new DisplayType(ActivityshelfPlugin.getResourceString("str.ae.client.title.initialize"), null, false); //$NON-NLS-1$

		/**
		 * switching is in progress
		 */
		public static final DisplayType SWITCHING = new DisplayType(ActivityshelfPlugin.getResourceString("str.ae.client.title.switching"), null, false); //$NON-NLS-1$

		/**
		 * view of an empty activity
		 */
		public static final DisplayType EMPTY_ACTIVITY = new DisplayType("EmptyActivityView");//$NON-NLS-1$

		/**
		 * view shown when the user has no activities
		 */
		public static final DisplayType EMPTY_MY_ACTIVITIES = new DisplayType("EmptyMyActivitiesView");//$NON-NLS-1$

		/**
		 * show activities that are marked as "completed"
		 */
		public static final DisplayType COMPLETED = new DisplayType(_labelCompleted, "completed");//$NON-NLS-1$

		/**
		 * show also tunedout activities
		 */
		public static final DisplayType TUNEDOUT = new DisplayType(_labelTunedout, "tunedout");//$NON-NLS-1$

		/**
		 * show public activities
		 */
		public static final DisplayType PUBLIC_ACTIVITIES = new DisplayType(_labelPublicActivities, "publicactivities");//$NON-NLS-1$
		
		/**
		 * show activities based on Priority value
		 */
		public static final DisplayType ACTIVITIES_BY_PRIORITY = new DisplayType(_labelActivitiesByPriority, "ActivitiesByPriority");//$NON-NLS-1$
		
		/**
		 * to show Activities Home 
		 */
		public static final DisplayType ACTIVITIES_HOME = new DisplayType(_labelActivitiesHome, "ActivitiesHome");//$NON-NLS-1$
		
		/**
		 * constructor to initiate a View Type object
		 * 
		 * @param name idString representing the type of View
		 */
		public DisplayType(String name) {
			// Leaves _viewInputName null and keeps _activePanel at its default of true, so
			// setPanelActive enables the title area, toolbars and search bar while a type built
			// this way is shown.
			_name = name;
		}

		/**
		 * constructor to initiate a View Type object
		 * 
		 * @param name personString representing the type of View
		 * @param view_input idString representing the the same View type
		 */
		public DisplayType(String name, String view_input) {
			// Used for the tab types; view_input is the name setDisplayTypeImp passes to the
			// shared viewer's refreshViewer for the major views, for example "mytasks" for
			// ALL_TASKS or "trash" for TRASH.
			super();
			_name = name;
			_viewInputName = view_input;
		}

		/**
		 * constructor to initiate a View Type object
		 * 
		 * @param name personString representing the type of View
		 * @param view_input idString representing the the same View type
		 * @param active_panel whether an active panel is allowed
		 */
		public DisplayType(String name, String view_input, boolean active_panel) {
			// The service-state, initialize, switching and offline types declared here pass false,
			// so setDisplayTypeImp skips its first search option update for them and disables the
			// title area, main toolbar and search bar through setPanelActive while they are shown.
			super();
			_name = name;
			_viewInputName = view_input;
			_activePanel = active_panel;
		}

		/**
		 * @return the View type
		 */
		public String getDisplayName() {
			// The display name doubles as the search scope string that setDisplayTypeImp and
			// updateSearchData copy into the search options, so it must stay a localized label
			// rather than an id.
			return _name;
		}

		/**
		 * @return the view input type
		 */
		public String getViewInputName() {
			return _viewInputName;
		}

		/**
		 * @return string representation of the current display type
		 */
		public String toString() {
			return this.getDisplayName();
		}

		/**
		 * Read twice by setDisplayTypeImp: once to gate the early search option update, and once
		 * as the argument to setPanelActive after the new view is in place.
		 */
		public boolean allowActivePanel() {
			return _activePanel;
		}

		/**
		 * Defaults to true, so only the three-argument constructor can produce a type that makes
		 * the panel inactive.
		 */
		private boolean _activePanel = true;

		/**
		 * String that matches the name representing the displayed type.
		 */
		private String _name;

		/**
		 * String that matches the name of the tree objects that can be displayed
		 * with this ViewType
		 */
		private String _viewInputName;

	}

	// -------------------------------------------------------------
	// Display modes
	// -------------------------------------------------------------

	/**
	 * class representing the different viewing mode for the ListPanel
	 * Constants are compared by identity, and toString returns the label.
	 * This is a closed set of constants with a private constructor. There are exactly these five
	 * instances, which are compared by identity, and toString returns the label.
	 * Type-safe enumeration: the constructor is private, so these five constants are the only
	 * instances and can be compared with == or equals. The id is used only by toString.
	 * Display modes of the <code>ActivityPanel</code>.
	 */
	public final static class DisplayMode {
		/**
		 * list mode
		 * Type-safe constants compared by identity. The private constructor keeps these five as
		 * the only instances, and the id is used only by toString.
		 */
		public static final DisplayMode LIST = new DisplayMode("List Mode");

		/**
		 * outline mode
		 */
		public static final DisplayMode OUTLINE = new DisplayMode("Outline Mode");

		/**
		 * ToDo mode
		 */
		public static final DisplayMode TODO_VIEW = new DisplayMode("ToDo View");

		/**
		 * Membership mode
		 */
		public static final DisplayMode MEMBERSHIP_VIEW = new DisplayMode("Membership View");

		/**
		 * Sections mode
		 */
		public static final DisplayMode SECTIONS = new DisplayMode("Sections");

		/**
		 * constructor for the DisplayMode
		 * Private constructor to avoid spurious instances
		 * 
		 * @param id representing the display mode
		 */
		private DisplayMode(String id) {
			_id = id;
		}

		/**
		 * To print the state mostly
		 * @return string representation of the current display mode
		 */
		public String toString() {
			return this._id;
		}

		private String _id;
	}

	/**
	 * Listener interface to provide feedback when one of the view types change.
	 */
	public static interface IActivityPanelListener {
		/**
		 * informs listeners that the display type has changed
		 * 
		 * @param new_type the new DisplayType
		 */
		void displayTypeChanged(DisplayType new_type);

		/**
		 * informs listeners that the display mode has changed
		 * 
		 * @param new_mode the new DisplayMode
		 */
		public void displayModeChanged(DisplayMode new_mode);
	}

	/**
	 * Holds the same key that setForegroundForLink writes literally when it stores a link's
	 * requested color in the widget's data.
	 */
	private static final String LINK_COLOR_KEY = ".lc";

	/**
	 * localized labels of the display types
	 */
	private static final String _labelMyActivities = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.myactivities", ""); //$NON-NLS-1$
	/**
	 * These labels are fetched once, when the class is initialised, and then shared by every panel
	 * and by the DisplayType constants built from them.
	 */
	private static final String _labelMyTasks = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.mytasks"); //$NON-NLS-1$
	private static final String _labelEverything = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.everything"); //$NON-NLS-1$
	private static final String _labelTrash = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.trash"); //$NON-NLS-1$
	private static final String _labelTemplates = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.templates"); //$NON-NLS-1$
	private static final String _labelCenterView = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.centerview"); //$NON-NLS-1$
	private static final String _labelCompleted = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.completed.activities"); //$NON-NLS-1$
	private static final String _labelTunedout = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.tunedout.activities"); //$NON-NLS-1$
	private static final String _labelPublicActivities = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.activities.public"); //$NON-NLS-1$
	/**
	 * The by-priority label, like the My Activities one, is fetched with an empty argument;
	 * contentCountChanged fetches the same two keys again with a "(n)" argument to put the item
	 * count into the title.
	 */
	private static final String _labelActivitiesByPriority = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.activities.by.priority", ""); //$NON-NLS-1$
	private static final String _labelActivitiesHome = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.activitieshome"); //$NON-NLS-1$

	/**
	 * Codes passed to firePanelChangeEvent; it calls displayTypeChanged for 0 and
	 * displayModeChanged for 1 on every registered panel listener.
	 */
	private static final int DISPLAY_TYPE_CHANGED = 0;
	private static final int DISPLAY_MODE_CHANGED = 1;

	/**
	 * Stays null when the config hides the title area, which is why each title update in this
	 * class is null-checked.
	 */
	private PanelTitleArea _titleArea = null;
	/**
	 * Null unless the config shows the footer; hideConflictBar and the online toggle check it
	 * before touching the conflict bar that lives inside it.
	 */
	private Composite _footerArea = null;

	/**
	 * Set in buildPanelUI, by createFooterArea when there is a footer or as an
	 * OfflineUIComponents(false) when there is not; getOfflineUiComponents hands it to the offline
	 * and sync paths.
	 */
	private OfflineUIComponents _offlineUI;

	/** number of sync conflicts found during the last replay */
	private int _conflictCounter;

	/** number of ACL issues found during the last replay */
	private int _aclIssueCounter;

	/**
	 * Static, so one value is shared by every ActivityPanel loaded by this class.
	 * Static, so every panel shares the exception last seen by a failed retry. It is written from
	 * the UI job in the retry handler.
	 * This static field holds the last connection exception seen when a warning was prompted,
	 * shared by all panels.
	 * Static, so the last init exception is shared by every panel instance.
	 */
	private static Exception _ExceptionInit = null;

	/**
	 * class responsible to hold private info related to the viewing of a View
	 * Type using a specific ViewMode
	 * This class is used to handle series of displays.
	 *
	 * Hashtable maps <type, record>, so type would be a unique
	 * identifier for DisplayTypeRecord. For two or more record with the same
	 * type, only the later one would be remained in hashtable.
	 * One entry per display type. display is the control shown for that type. activityViewer is
	 * null for the message-only displays, so readers must check it.
	 * One record per DisplayType in _displayList. The welcome panels fill in only type and
	 * display; the viewer fields stay null for them.
	 */
	private class DisplayTypeRecord {
		/**
		 * the type of View .
		 */
		public DisplayType type;
		/**
		 * the viewer associated with that View
		 * Left null for the empty related, offline, initialize and switching records.
		 */
		public AEShelfTableViewer activityViewer;
		/**
		 * The JFace viewer that getViewer, getSelection and refresh read for the current type; it
		 * stays null for records added with addDisplayType(type, Control) and for the lazily built
		 * message views.
		 */
		public Viewer viewer;
		/**
		 * The control that setDisplayTypeImp makes _stackWithTitleArea's top control; most tab
		 * types share the list viewer's table here, so switching between them changes input, not
		 * control.
		 */
		public Control display;
	}

	/**
	 * Display type used when there is nothing related to show
	 * setDisplayTypeImp compares by identity, so this exact instance must be used.
	 * Shared key for the empty related record. The resize listener finds the record through this
	 * same instance.
	 * A single shared instance is used for the empty related-activities view.
	 */
	static final DisplayType EmptyRelated = new DisplayType(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.text.norelated"), null, true); //$NON-NLS-1$

	/**
	 * has the logon procedure been done
	 * This static flag is shared by all panels and is reset only when a main-shelf panel is
	 * disposed.
	 */
	private static boolean _accountsInitialised = false;

	/* displayed composite widget */
	// Panel root and any objects whose lifetime are tied with this one.
	/**
	 * The primary composite.
	 */
	private Composite _rootPanel = null;

	/**
	 * the default based area where composite are hosted
	 */
	Composite _infoBody = null;

	/**
	 * the form toolkit of the panel.
	 */
	FormToolkit _form = null;

	/**
	 * the scrollBar body composite
	 */
	ScrolledComposite _scrollBody = null;

	/** the current view type displayed on the panel */
	/**
	 * The current view type.
	 * 
	 * This is the actual view type (tab) and not, the content mode.
	 * resetService compares this with NO_SERVICE to decide whether listeners are told that the
	 * connection dropped.
	 */
	private DisplayType _currentViewType = null;

	/** the current display mode for the view */
	/**
	 * representation of the display mode (list, outline, sections, thread)
	 */
	DisplayMode _contentDisplayMode = DisplayMode.LIST;

	/**
	 * Parent of _topStack; its top control is normally _titleAndViewerComposite and is swapped for
	 * the My Activities welcome panel when that list is empty.
	 */
	private Composite _topStackComposite;

	/**
	 * Holds the title area and the viewer area; showTitleAndViewerComposite brings it back to the
	 * top of _topStack whenever content counts arrive.
	 */
	private Composite _titleAndViewerComposite;

	/**
	 * listeners for AM object UI events
	 */
	private Set amObjectUIListeners = new HashSet();

	// Colors used throughout.
	/**
	 * Well known colors.
	 */
	Color _white;
	Color _blue;
	Color _darkBlue;
	/**
	 * Fetched once in buildPanelUI; the same color object fills the status toolbar and the main
	 * toolbar backgrounds.
	 */
	Color _actionBarColor;

	/**
	 * Null when the config hides the search bar.
	 */
	public TypeAheadSearchControl getSearchBar() {
		return _searchController;
	}

	/**
	 * Needs the search bar to have been built and a current type to be set, since it reads both
	 * _searchOptions and the current type's display name.
	 */
	public void updateSearchData() {
		_searchOptions.setSearchScope(getDisplayType().getDisplayName());
	}

	public PanelTitleArea getTitleArea() {
		return _titleArea;
	}

	public Composite getFooterArea() {
		return _footerArea;
	}

	/**
	 * The home view keeps its viewer inside MyActivitiesHomeComposite, so that type is answered
	 * from the home composite; any other type is answered from its cached record, and the method
	 * returns null when there is no record or the record has no viewer, as for the message views.
	 */
	public Viewer getViewer() {
		
		if (_currentViewType == DisplayType.ACTIVITIES_HOME)
		{
			// The instanceof test also covers a field that is still null because the home view was
			// never opened; the method then falls through to return null.
			if(_myActivitiesHomeComposite instanceof MyActivitiesHomeComposite)
				return ((MyActivitiesHomeComposite)_myActivitiesHomeComposite).getViewer().getViewer();
		}
		else
		{
			DisplayTypeRecord dtr = _displayList.get(_currentViewType);
			if (dtr != null) {
				return dtr.viewer;
			}
		}
			return null;
			
	}

	// content view
	/**
	 * list viewer
	 */
	private AEShelfTableViewer _listViewer;

	/**
	 * outline viewer
	 */
	private AEShelfTableViewer _outlineViewer;

	/**
	 * Sections Viewer
	 */
	private AEShelfTableViewer _sectionsViewer;

	/**
	 * stack layout of the title and viewer area
	 */
	private StackLayout _topStack;

	/**
	 * _viewerRoot's stack layout: its topControl is the one viewer table, membership composite,
	 * welcome panel or message view currently shown for the current type.
	 */
	private StackLayout _stackWithTitleArea;

	/** the parent composite for the stack layout */
	private Composite _viewerRoot;

	/**
	 * Built only when the config shows the search bar; setPanelActive enables or disables it
	 * together with the rest of the panel.
	 */
	private TypeAheadSearchControl _searchController;

	/**
	 * search options of the panel
	 */
	private SearchRetrievalOptions _searchOptions = null;

	/**
	 * An identifier to be used when the received NodeSummary is the one
	 * representing what we are really seeing in the Thread View.
	 */
	private NodeSummary _soForThreadView;

	/**
	 * the current activity where this panel is connected to
	 */
	private NodeSummary _currentActivity;

	/**
	 * Helper that handles history
	 */
	private HistoryHandler _historyHandler = null;

	/** The status toolbar */
	/** represents the platform's currently configured status tool bar (may be null) */
	private StatusToolBar _statusToolBar = null;

	/** The main toolbar */
	/**
	 * Main Toolbar
	 */
	private MainToolBar mainToolBar = null;

	/** The activity list preferences */
	private ActivitiesPreferences preferences = null;

	/** The activity list view config */
	/**
	 * the panel configuration
	 */
	private ActivityPanelConfig _viewConfig = null;

	/* cache of display records by display type */
	/**
	 * DisplayTypeRecord list, keyed by display type.
	 * Keyed by DisplayType. A second put for the same type replaces the earlier record, and only
	 * the newest control is then found by lookups.
	 * The table holds one record per DisplayType, giving the viewer and control currently used for
	 * that type.
	 */
	private Hashtable<DisplayType, DisplayTypeRecord> _displayList = new Hashtable<DisplayType, DisplayTypeRecord>();

	/* listeners */
	/** the event manager managing UI events for the activities shelf */
	private AMObjectUIEventManager _eventManager;

	/**
	 * Listeners for display type and mode changes; addPanelListener skips duplicates by equals,
	 * and firePanelChangeEvent calls them in registration order.
	 */
	private ArrayList _panelListeners = new ArrayList();

	/**
	 * Listeners that notifySelectionChangedListeners sends one SelectionChangedEvent to after each
	 * switch, viewer selection change or setSelection call.
	 */
	private ArrayList _panelSelectListener = new ArrayList();

	/**
	 * Created as a field initializer, so it runs before the constructor body. SWT rejects a
	 * Clipboard created off the display's thread, so this panel must be constructed on the UI
	 * thread.
	 * Created on the default display when the panel is constructed, so the panel has to be
	 * constructed on the UI thread.
	 */
	private Clipboard _clipboard = new Clipboard(Display.getDefault());

	/**
	 * Related URL handed in by showRelatedActivities; the empty related view disables its add link
	 * while it is null, and the link's listener passes it on as weblink data or as the bookmark
	 * URI.
	 */
	private String _relatedUrl = null;

	/**
	 * Composite for membership's viewer UI
	 */
	private ScrolledComposite _membershipCompositeParent;
    /** the last major view that was shown */
    // the major view to return to when the activity content view is closed
    private DisplayType _currentMajorView;
	/**
	 * Removed from the login context service and cleared in dispose.
	 */
	private NotesIdSwitchListener loginListener;
	/** the composite for the Home view */
	private Composite _myActivitiesHomeComposite;
	/**
	 * Footer link created by createFooterArea and then left hidden, disabled and with empty text.
	 */
	private Hyperlink _webLink;
    

	/**
	 * initialises the panel and registers the records of the known display
	 * types
	 * 
	 * @param parent the parent composite
	 * @param view_config the view config
	 */
	public ActivityPanel(Composite parent, ActivityPanelConfig view_config) {
		/**
		 * save the defined config
		 */

		_viewConfig = view_config;

		/**
		 * first step: instantiate and initialise the panel
		 */
		initPanel(parent);
		/**
		 * set the record for the My Activities view type.
		 */
		DisplayTypeRecord view;
		// initPanel has built all three viewers before these records are made, even when it
		// returns early, because buildPanelUI runs before that return. Each tab type shares
		// _listViewer's table, so switching tabs only reloads the list; the records are registered
		// after initPanel has already shown INITIALIZE, which is built lazily.
		view = new DisplayTypeRecord();
		view.type = DisplayType.MY_ACTIVITIES;
		view.activityViewer = _listViewer;
		view.display = _listViewer.getViewer().getTable();
		view.viewer = _listViewer.getViewer();
		_displayList.put(view.type, view);
		/**
		 * set data for the ALL view
		 */
		view = new DisplayTypeRecord();
		view.type = DisplayType.ALL;
		view.activityViewer = _listViewer;
		view.display = _listViewer.getViewer().getTable();
		view.viewer = _listViewer.getViewer();
		_displayList.put(view.type, view);
		/**
		 * set data for the ALL_TASKS view
		 */
		view = new DisplayTypeRecord();
		view.type = DisplayType.ALL_TASKS;
		view.activityViewer = _listViewer;
		view.display = _listViewer.getViewer().getTable();
		view.viewer = _listViewer.getViewer();
		_displayList.put(view.type, view);
		/**
		 * The TEMPLATES view
		 */
		view = new DisplayTypeRecord();
		view.type = DisplayType.TEMPLATES;
		view.display = _listViewer.getViewer().getTable();
		view.activityViewer = _listViewer; // share the same viewer as
		// MY_ACTIVITIES
		view.viewer = _listViewer.getViewer();
		_displayList.put(view.type, view);
		/**
		 * The TRASH view
		 */
		view = new DisplayTypeRecord();
		view.type = DisplayType.TRASH;
		view.activityViewer = _listViewer;
		view.display = _listViewer.getViewer().getTable();
		view.viewer = _listViewer.getViewer();
		_displayList.put(view.type, view);

		/**
		 * The GENERAL_LIST panel, used specifically when displaying
		 * RELATED views
		 */
		view = new DisplayTypeRecord();
		view.type = DisplayType.GENERAL_LIST;
		view.activityViewer = _listViewer;
		view.display = _listViewer.getViewer().getTable();
		view.viewer = _listViewer.getViewer();
		_displayList.put(view.type, view);
		/**
		 * The ACTIVITY_CONTENT panel
		 */
		view = new DisplayTypeRecord();
		// ACTIVITY_CONTENT starts on the list viewer; setDisplayTypeImp, setDisplayMode and
		// updateContentDisplayType later rewrite this record's three viewer fields to match the
		// current content display mode.
		view.type = DisplayType.ACTIVITY_CONTENT;
		view.activityViewer = _listViewer;
		view.display = _listViewer.getViewer().getTable();
		view.viewer = _listViewer.getViewer();
		_displayList.put(view.type, view);
		/**
		 * The centre view uses the outline viewer
		 */
		view = new DisplayTypeRecord();
		view.type = DisplayType.VIEW_CENTER;
		view.activityViewer = _outlineViewer;
		view.display = _outlineViewer.getViewer().getTable();
		view.viewer = _outlineViewer.getViewer();

		_displayList.put(view.type, view);

		/**
		 * data for COMPLETED type activity
		 */
		view = new DisplayTypeRecord();
		view.type = DisplayType.COMPLETED;
		view.activityViewer = _listViewer;
		view.display = _listViewer.getViewer().getTable();
		view.viewer = _listViewer.getViewer();
		_displayList.put(view.type, view);
		/**
		 * data for TUNEDOUT type activity, similar to completed type
		 */
		view = new DisplayTypeRecord();
		view.type = DisplayType.TUNEDOUT;
		view.activityViewer = _listViewer;
		view.display = _listViewer.getViewer().getTable();
		view.viewer = _listViewer.getViewer();
		_displayList.put(view.type, view);
		/**
		 * data for PUBLIC_ACTIVITIES type activity, consists of public
		 * activities
		 */
		view = new DisplayTypeRecord();
		view.type = DisplayType.PUBLIC_ACTIVITIES;
		view.activityViewer = _listViewer;
		view.display = _listViewer.getViewer().getTable();
		view.viewer = _listViewer.getViewer();
		_displayList.put(view.type, view);
		/**
		 * set data for the ACTIVITIES_BY_PRIORITY view
		 */
		view = new DisplayTypeRecord();
		// ACTIVITIES_BY_PRIORITY is one of the major views, so setDisplayTypeImp reloads it
		// through the outline viewer using its view input name "ActivitiesByPriority".
		view.type = DisplayType.ACTIVITIES_BY_PRIORITY;
		view.activityViewer = _outlineViewer;
		view.display = _outlineViewer.getViewer().getTable();
		view.viewer = _outlineViewer.getViewer();
		// ACTIVITIES_HOME gets no record here: setDisplayTypeImp routes it to
		// openActivitiesHomeView before any lookup. The message views are also absent and are
		// built on first use.
		_displayList.put(view.type, view);
	}

	/**
	 * nodes to be removed from the list and outline viewers
	 */
	public void setExcludeNodes(NodeSummary[] summaries) {
		// A null array leaves both viewers unchanged; otherwise the same array goes to both
		// viewers, and a viewer that does not exist yet is skipped.
		if (summaries != null) {
			if (_outlineViewer != null) {
				_outlineViewer.setRemoveObject(summaries);
			}
			if (_listViewer != null) {
				_listViewer.setRemoveObject(summaries);
			}
		}
	}

	/**
	 * Duplicate registrations are ignored; contains compares by equals, so an equal listener is
	 * not added twice.
	 */
	public void addPanelListener(IActivityPanelListener listener) {
		if (!_panelListeners.contains(listener)) {
			_panelListeners.add(listener);
		}
	}

	public void removePanelListener(IActivityPanelListener listener) {
		if (_panelListeners.contains(listener)) {
			_panelListeners.remove(listener);
		}
	}

	public void addPanelSelectionListener(ISelectionChangedListener listener) {
		if (!_panelSelectListener.contains(listener)) {
			_panelSelectListener.add(listener);
		}
	}

	public void removePanelSelectionListener(ISelectionChangedListener listener) {
		if (_panelSelectListener.contains(listener)) {
			_panelSelectListener.remove(listener);
		}
	}

	/**
	 * Adds or replaces the record for type with only a viewer; the display and activityViewer
	 * fields stay null.
	 */
	public void addDisplayType(DisplayType type, Viewer viewer) {
		DisplayTypeRecord record = new DisplayTypeRecord();
		record.type = type;
		record.viewer = viewer;
		_displayList.put(type, record);
	}

	/**
	 * Registers a control-only type. For types that are not content, related or major views,
	 * setDisplayTypeImp shows the control and skips every viewer refresh because viewer is null.
	 */
	public void addDisplayType(DisplayType type, Control display) {
		DisplayTypeRecord record = new DisplayTypeRecord();
		record.type = type;
		record.display = display;
		record.viewer = null;
		_displayList.put(type, record);
	}

	/**
	 * the content display mode only applies to ACTIVITY_CONTENT
	 */
	private void setDisplayType(DisplayType type, Object input, String title, boolean force, DisplayMode mode) {
		// The mode is stored before setDisplayTypeImp runs, because that method picks the content
		// record's viewer from _contentDisplayMode; for any other type the mode argument is
		// ignored. The force flag is passed on as addHistory.
		if (type == DisplayType.ACTIVITY_CONTENT) {
			_contentDisplayMode = mode;
		}
		setDisplayTypeImp(type, input, null, title, force);
	}

	/**
	 * Shows type without new input, so a viewer-backed type is just refreshed; the boolean only
	 * decides whether constructHistoryItem runs.
	 */
	public void setDisplayType(DisplayType type, boolean force) {
		setDisplayTypeImp(type, null, null, null, force);
	}

	public void setDisplayType(DisplayType type, Object input, String title, boolean force) {
		setDisplayTypeImp(type, input, null, title, force);
	}

	public void setDisplayType(DisplayType type, Object[] inputs, String title, boolean force) {
		setDisplayTypeImp(type, null, inputs, title, force);
	}

	private void setDisplayTypeImp(DisplayType type, Object input, Object[] inputs, String title, boolean addHistory) {
        // Search options are updated here for types that allow an active panel, and again at the
        // end of the method. This first pass is wrapped so that a failure, such as a null
        // _currentActivity before any content was opened, is swallowed and the switch still
        // happens.
        try {
            if(_searchOptions!=null && type.allowActivePanel()){
                if(type == DisplayType.ACTIVITY_CONTENT){
                    _searchOptions.setExpandedActivityId(this._currentActivity.getUuid());
                    _searchOptions.setSearchScope(type.getDisplayName());
                    _searchOptions.setViewMode(_contentDisplayMode);
                }
                else{
                    _searchOptions.setExpandedActivityId(null);
                    _searchOptions.setViewMode(_contentDisplayMode);
                    _searchOptions.setSearchScope(type.getDisplayName());
                }
            }
        } catch (Exception e) {
            // failures while updating the search options are ignored
        }

        // UIJobs scheduled from background Jobs can arrive after the widgets were torn down; a
        // disposed _viewerRoot turns the call into a no-op.
        if (_viewerRoot.isDisposed())
        {
            return; // do nothing
        }
        
        // Deal with MyActivitiesHomeComposite.
        if( type == DisplayType.ACTIVITIES_HOME )
        {
            // The home view builds its own composite on each visit and does not use _displayList,
            // so none of the record handling below applies to it.
            openActivitiesHomeView(addHistory);
            return;
        }

		// get the display info for the current type
		DisplayTypeRecord record = _displayList.get(type);
		// dispose the service state views so that they are created again
		if( (type == DisplayType.NO_SERVICE 
				|| type == DisplayType.UNSUPPORTED_SERVICE
				|| type == DisplayType.NO_SERVER_CONFIGURED
				|| type == DisplayType.SERVICE_DISABLED) 
			&& record != null ){
			// The four service-state views are disposed and rebuilt on each visit so that their
			// text, links and retry controls reflect the current account, policy and connection
			// state. Disposing the scroll composite also removes its resize listener from the root
			// panel.
			record.display.dispose();
			record = null;
		}

		// A missing record means a lazily built view; each builder registers itself in
		// _displayList, so the record is read back right after building. Any other unregistered
		// type raises IllegalArgumentException.
		if (record == null) {
			if (type == DisplayType.NO_SERVICE) {
				createNoServiceView(false);
				record = _displayList.get(type);
			}
			else if (type == DisplayType.NO_SERVER_CONFIGURED) {
				if(isActivityAccountCreated()){
					// an account exists, so show the "no service" view instead
					type = DisplayType.NO_SERVICE;
					// type is rewritten to NO_SERVICE, so everything below, including
					// _currentViewType and the service check, works with the substituted type. Any
					// stale NO_SERVICE control is disposed first so the new one replaces it.
					disposeStateView(type);
					createNoServiceView(false);
					record = _displayList.get(type);					
				}
				else{
					createNoServerConfiguredView();
					record = _displayList.get(type);
				}
			}
			else if (type == DisplayType.SERVICE_DISABLED) {
				createServiceDisabledView();
				record = _displayList.get(type);
			}
			else if (type == DisplayType.UNSUPPORTED_SERVICE) {
				// with an account present show "no service", otherwise "no server configured"
				if(isActivityAccountCreated()){
					// An unsupported server is shown as the no-service view when an account
					// exists, otherwise as the no-server-configured view, and type is replaced to
					// match.
					type = DisplayType.NO_SERVICE;
					disposeStateView(type);
					createNoServiceView(false);
					record = _displayList.get(type);					
				}
				else{
					type = DisplayType.NO_SERVER_CONFIGURED;
					disposeStateView(type);
					createNoServerConfiguredView();
					record = _displayList.get(type);
				}
			}
			else if (type == DisplayType.OFF_LINE) {
				createOfflineView();
				record = _displayList.get(type);
			}
			else if (type == DisplayType.INITIALIZE) {
				createInitializeView();
				record = _displayList.get(type);
			}
			else if (type == DisplayType.SWITCHING) {
				createSwitchingView();
				record = _displayList.get(type);
			}
			else if (type == EmptyRelated) {
				// EmptyRelated is compared by identity, so only the shared static instance reaches
				// this builder, and the builder registers under that same instance.
				createEmptyRelatedView();
				record = _displayList.get(EmptyRelated);
			}
			else {
				throw new IllegalArgumentException("Unregistered display type is accessed, No such display type: " + type.toString());
			}
		}

		if (_titleArea != null) {
			// The count shown for the previous type is cleared; contentCountChanged puts a fresh
			// one back when a content provider reports.
			_titleArea.clearTitleCount();
		}
		
		if (type == DisplayType.ACTIVITY_CONTENT) {
			if (_contentDisplayMode == DisplayMode.OUTLINE) {
				// One ACTIVITY_CONTENT record serves list, outline and sections, so it is
				// repointed to the viewer for the current mode on every call. MEMBERSHIP_VIEW
				// matches none of these branches and keeps the previous viewer, which
				// openMembersView later covers with its own composite.
				record.display = _outlineViewer.getViewer().getTable();
				record.viewer = _outlineViewer.getViewer();
				record.activityViewer = _outlineViewer;
			}
			else if (_contentDisplayMode == DisplayMode.TODO_VIEW || _contentDisplayMode == DisplayMode.LIST) {
				record.display = _listViewer.getViewer().getTable();
				record.viewer = _listViewer.getViewer();
				record.activityViewer = _listViewer;
			}
			else if (_contentDisplayMode == DisplayMode.SECTIONS) {
				record.display = _sectionsViewer.getViewer().getTable();
				record.viewer = _sectionsViewer.getViewer();
				record.activityViewer = _sectionsViewer;
			}
		}
		
		// the controller may change if we change mode, so need set top control,even though it's the same type
		_stackWithTitleArea.topControl = record.display;
		// The StackLayout only brings the new top control forward after a layout pass.
		_viewerRoot.layout();

        // check if we are connected to the service
        // don't perform check if we are displaying one of the "connection" related panels
        if(   type != DisplayType.INITIALIZE
           && type != DisplayType.NO_SERVICE
           && type != DisplayType.NO_SERVER_CONFIGURED
           && type != DisplayType.SWITCHING
           && type != DisplayType.SERVICE_DISABLED){
            // Every type except the listed connection views is refused while the service reports
            // anything but HAS_SERVICE: the method recurses once into NO_SERVICE, which is exempt
            // from this check, and returns so nothing below runs for the original type.
            if( OAServiceManager.getSafeOAService().hasService( ) != OAService.HAS_SERVICE ){
                setDisplayType( DisplayType.NO_SERVICE, false );
                return;
            }
        }
        
        // The type being left is remembered as the last major view before _currentViewType
        // changes, so closeActivityContentView can return to it.
        if (isOneOfMajorView(_currentViewType))
        {
            _currentMajorView = _currentViewType;
        }

        // Compared before the assignment so that panel listeners only hear about real type
        // changes, while the rest of the switch still runs for a repeated type.
        boolean viewChanged = (_currentViewType != type);
		_currentViewType = type;
		
		if (type == DisplayType.ACTIVITY_CONTENT) {
			// With a NodeSummary input the activity becomes both the current activity and the
			// thread-view root, and the viewer for the mode loads it; LIST and any unmatched mode
			// use the list viewer's one-argument refresh.
			if (input != null && input instanceof NodeSummary) {
				_currentActivity = (NodeSummary) input;
				_soForThreadView = _currentActivity;
				if (_contentDisplayMode == DisplayMode.OUTLINE) {
					_outlineViewer.refreshViewer((NodeSummary) input);
				}
				else if (_contentDisplayMode == DisplayMode.TODO_VIEW) {
					_listViewer.refreshViewer((NodeSummary) input, _contentDisplayMode);
				}
				else if (_contentDisplayMode == DisplayMode.SECTIONS) {
					_sectionsViewer.refreshViewer((NodeSummary) input, DisplayMode.SECTIONS);
				}
				else if (_contentDisplayMode == DisplayMode.MEMBERSHIP_VIEW) {
					openMembersView((NodeSummary) input);
				}
				else {
					_listViewer.refreshViewer((NodeSummary) input);
				}

				if( _titleArea!=null ){
					_titleArea.setRoot(_currentActivity);
					_titleArea.setIcon(ObjectHandlerDelegate.getIcon(_currentActivity.getType(), _currentActivity));
				}
				// The activity's own name replaces any title passed in, so callers cannot set a
				// different title for the content view.
				title = _currentActivity.getName();
			} else {
				// Without a NodeSummary input the inputs array, which may be null, is loaded into
				// the list viewer.
				_listViewer.refreshViewer(inputs);
			}
		} else if (type == DisplayType.GENERAL_LIST) {
			// Related and search results go through the list viewer; when both input and inputs
			// are null the list is left with its current content.
			if (input != null && input instanceof NodeSummary) {
				_currentActivity = (NodeSummary) input;
				_soForThreadView = _currentActivity;
				_listViewer.refreshViewer((NodeSummary) input);
			} else if (inputs != null) {
				_listViewer.refreshViewer(inputs);
			}
		}
        else if (isOneOfMajorView(type)) {
            // Major views reload by their view input name through the record's activityViewer, for
            // example "completed" for COMPLETED; ACTIVITIES_HOME never gets here because it
            // returned earlier.
            _displayList.get(type).activityViewer.refreshViewer(type.getViewInputName());
        }
		else if (type == DisplayType.VIEW_CENTER) {
			// VIEW_CENTER is not a major view, so it is reloaded here with the literal
			// "centerview", the same string as its view input name.
			_outlineViewer.refreshViewer("centerview");
		}
		else if (record.viewer != null) {
			// refresh if requested
			if (input == null && inputs == null) {
				// Other viewer-backed types: with no input the viewer is refreshed; otherwise the
				// single input is used and the array only when the single input is null.
				record.viewer.refresh();
			}
			else {
				// if input and input names are provided
				// set as input to view
				if (input != null) {
					record.viewer.setInput(input);
				}
				else if (inputs != null){
					record.viewer.setInput(inputs);
				}
			}

		}

        // update the UI to show if we are at the Home display type or not
        if (mainToolBar != null) mainToolBar.updateHomeMenuItem();
        
		// now set the active status for the network status panel
		setPanelActive(type.allowActivePanel());
        
		if(addHistory){
			// The returned HistoryItem is not kept; the call is made for what constructing the
			// item does with _historyHandler, and types other than the major views, VIEW_CENTER
			// and ACTIVITY_CONTENT construct nothing.
			constructHistoryItem(_currentViewType);
		}
		// only set non null title		
		if(title!=null && _titleArea!=null )
			_titleArea.setTitle(title);

		if (viewChanged) {
	        firePanelChangeEvent(DISPLAY_TYPE_CHANGED);  // notify listeners of display type change
		}
		if(getViewer()!=null)
		{
			// The selection is cleared after every switch so no row from the previous input stays
			// selected, and selection listeners are then told of the new state.
			getViewer().setSelection(null);
	        notifySelectionChangedListeners();
		}
		// also specify the change in search options
		if(_searchOptions!=null){
			// Second pass of the search option update; unlike the first it is not gated by
			// allowActivePanel, so message views also set their name as scope. For content,
			// _currentActivity is now the activity just opened.
			if(type == DisplayType.ACTIVITY_CONTENT){
				_searchOptions.setExpandedActivityId(_currentActivity.getUuid());
				_searchOptions.setSearchScope(type.getDisplayName());
				_searchOptions.setViewMode(_contentDisplayMode);
			}
			else{
				_searchOptions.setExpandedActivityId(null);
				_searchOptions.setViewMode(_contentDisplayMode);
				_searchOptions.setSearchScope(type.getDisplayName());
			}
		}
	}


    /**
     * Show the My Activities Home view.
     * 
     * @param addHistory whether a history item is constructed
     */
    private void openActivitiesHomeView(boolean addHistory) {
        // Update the panel information
        boolean viewChanged = (_currentViewType != DisplayType.ACTIVITIES_HOME);
        // The type is set first, so the toolbar, history and title updates below all see the home
        // type.
        _currentViewType = DisplayType.ACTIVITIES_HOME;

        if (mainToolBar != null) mainToolBar.updateHomeMenuItem();
        
        // now set the active status for the network status panel
        setPanelActive(DisplayType.ACTIVITIES_HOME.allowActivePanel());
        
        if(addHistory){
            constructHistoryItem(_currentViewType);
        }

        // update the title
        String title = DisplayType.ACTIVITIES_HOME.getDisplayName();
        if(title!=null && _titleArea!=null ){
            _titleArea.setTitle(title);
            _titleArea.clearTitleCount();
        }

        if (_myActivitiesHomeComposite != null && !_myActivitiesHomeComposite.isDisposed()) {
            // A fresh home composite is built on every visit; the previous one is disposed so only
            // one of them sits in _viewerRoot.
            _myActivitiesHomeComposite.dispose();
        }
        _myActivitiesHomeComposite = new MyActivitiesHomeComposite(_viewerRoot, SWT.NONE, this, _stackWithTitleArea);
        _myActivitiesHomeComposite.setBackground(_viewerRoot.getBackground());

        
        _myActivitiesHomeComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

        // now fire the panel change event
        if (viewChanged) {
            // Unlike setDisplayTypeImp, this path runs no service check and sends no selection
            // notification; only the type change event is fired.
            firePanelChangeEvent(DISPLAY_TYPE_CHANGED);
        }
    }

	/**
	 * Major views and VIEW_CENTER record a show-view item; ACTIVITY_CONTENT records the current
	 * activity together with the current display mode; every other type returns null.
	 */
	private HistoryItem constructHistoryItem(DisplayType type){
		if(isOneOfMajorView(type)
		   || type == DisplayType.VIEW_CENTER)
		{
			return new ShowViewHistoryItem(_historyHandler,type);
		}
		else if(type == DisplayType.ACTIVITY_CONTENT){
			return new OpenActivityHistoryItem(_historyHandler,getCurrentActivity(),getDisplayMode());
		}
		
		return null;
	}
	
	public DisplayType getDisplayType() {
		return _currentViewType;
	}	
	
	/**
	 * Only the content type has modes, and the check uses the type already shown, so the content
	 * view must be open before the mode can change.
	 */
	public void setDisplayMode(DisplayMode mode, boolean refreshView) {
		if (_currentViewType != DisplayType.ACTIVITY_CONTENT) {
			throw new IllegalArgumentException("Only content display can have different display mode.");
		}
		
		boolean modeChanged = _contentDisplayMode != mode;
		
		_contentDisplayMode = mode;

		DisplayTypeRecord activeRecord;
		
		// Starts from the list viewer: every mode except OUTLINE, including SECTIONS and
		// MEMBERSHIP_VIEW, maps onto the list viewer's table here. When refreshView is true,
		// setDisplayTypeImp then repoints SECTIONS to the sections viewer.
		STable display = _listViewer.getViewer().getTable();
		TableViewer viewer = _listViewer.getViewer();
		AEShelfTableViewer activityViewer = _listViewer;

		activeRecord = _displayList.get(_currentViewType);
		
		if (_contentDisplayMode == DisplayMode.OUTLINE) {
			display = _outlineViewer.getViewer().getTable();
			viewer = _outlineViewer.getViewer();
			activityViewer = _outlineViewer;
		}

		activeRecord.display = display;
		activeRecord.viewer = viewer;
		activeRecord.activityViewer = activityViewer;

		// The refresh reuses the thread-view root as input and adds no history entry. With
		// refreshView false the record changes but the stack keeps showing the old table until the
		// next switch.
		if( refreshView )
			setDisplayType(_currentViewType, _soForThreadView, null, false);

		if (modeChanged) {		
	        firePanelChangeEvent(DISPLAY_MODE_CHANGED);
		}
	}
	public DisplayMode getDisplayMode() {
		return _contentDisplayMode;
	}

	//Selection provider functions
	public ISelection getSelection() {
		Viewer viewer = getViewer();
		if (viewer != null) {
			return viewer.getSelection();
		}
		return null;
	}

	/**
	 * Rows wrapped in ITableItemWrapper are unwrapped to their data, and anything that is not a
	 * NodeSummary is dropped. Returns null when there is no structured selection or it is empty,
	 * and an empty array when every selected row was dropped.
	 */
	public NodeSummary[] getSelectedNodes()
	{
		NodeSummary[] nodes = null;
	    ISelection sel = this.getSelection();
	    if (sel instanceof IStructuredSelection)
        {
    	    IStructuredSelection selection = (IStructuredSelection)sel;
    	    if (selection != null && selection.size() > 0)
    	    {
		    	Vector<Object> v = new Vector<Object>();

				for (Iterator iter = selection.iterator(); iter.hasNext(); ) {
					Object obj = iter.next();
					if (obj instanceof NodeSummary)
						v.add(obj);
					else if (obj instanceof ITableItemWrapper) {
						Object data = ((ITableItemWrapper)obj).getData();
						if (data instanceof NodeSummary)
							v.add(data);
					}
				}				

			    nodes = new NodeSummary[v.size()];
			    v.copyInto(nodes);
    	    }
        }
        
        return nodes;
	}

	public void refresh() {
        // checkServiceNow is asked before anything is reloaded; without a service the panel goes
        // to NO_SERVICE and the title area's network indicator is stopped.
        if (!OAServiceManager.getOAService().checkServiceNow()) {
            setDisplayType( DisplayType.NO_SERVICE, false );
            if (_titleArea != null) _titleArea.networkActivityChange( false );
        }
        else if( isEmptyActivityView() ){
			// the activity view is still empty, so open the expanded activity
			_currentActivity = getActivityExpanded();
			// The new-activity welcome panel is replaced by reopening the expanded activity
			// without history; openActivity also reloads the display mode from preferences.
			openActivity(_currentActivity,false);			
        } else if ( isEmptyMyActivitiesView() ) {
        	// Same as above, but for My Activities.
        	setDisplayType(_currentViewType, false);
        } else {
			// A record's activityViewer refresh is preferred; a record without one falls back to a
			// full TableViewer refresh, and nothing happens when the current viewer is neither.
			DisplayTypeRecord record = _displayList.get(_currentViewType);
			if (record != null && record.activityViewer != null) {
				record.activityViewer.refresh();
			}
			else {
	        	Viewer viewer = getViewer();
	        	if (viewer != null && viewer instanceof TableViewer) {
	        		((TableViewer)viewer).refresh(true);
	        	}
			}
        }
	}

	private void initPanel(Composite parent) {
        // These flags record whether any account or policy step applied a configuration; policySet
        // later decides whether initializeConnection is skipped.
        boolean accountsChecked = false;
        boolean policySet = false;
        boolean accountsReset = false;

        preferences = ActivitiesPreferences.getDefault();
        // Server and user are read before any account reset or policy step can change the
        // preferences, so the offline store opened for replaying local commands belongs to the
        // previous identity.
        String previousServer = preferences.getServerName();
        String previousUser = preferences.getUserName();

		boolean currentEnabled = isCurrentConfigurationEnabled();
		// The account and policy sequence runs only for an enabled configuration; a disabled one
		// goes straight to building the UI and is then disabled after it.
		if (currentEnabled) {
            // reset the accounts if a reset is needed
            if (AccountsHelper.isAccountsResetNeeded()) {
                accountsReset = AccountsHelper.getDefault().resetAccounts();
            }

            // check the accounts for the Domino policy when server managed
			boolean serverManaged = ActivitiesAccountsHelper.isServerManaged();
			if ( serverManaged ) {
                // For server-managed accounts the managed-policy check runs first and, when it
                // applies, counts as both accounts checked and policy set.
                policySet = PolicyDelegate.checkAccountsForDominoPolicy( this );
                accountsChecked = policySet;
            }

            // activate listening to accounts changes
            preferences.registerAccountsListener();
            // Each later policy step runs only while no earlier one has set a policy, so the first
            // applicable policy source wins.
            if (!serverManaged && !policySet) {
                policySet = checkAccountsForPolicy();
                accountsChecked = policySet;
            }

            // if the accounts were reset and no policy is set yet, reset the Connections configuration
            if (accountsReset && !policySet) {
                policySet = PolicyDelegate.resetConnectionsConfiguration( this );
                accountsChecked = policySet;
            }

            // Local commands are replayed only when a policy step ran, offline support is on, the
            // current-server-connections preference holds and the offline flag is set; the flag is
            // then cleared so startup connects online.
            if (accountsChecked && Utilities.isOfflineEnabled() 
            	&& preferences.isCurrentServerConnections() 
            	&& preferences.getOffline()){

                // Replay any local commands before initializing connection.
            	doReplayLocalCommands(previousServer, previousUser);

                ActivitiesPreferences.getDefault().setOffline(false); // turn off the offline flag

            } 
            
            // Setting policySet here also skips initManagedSettings below and initializeConnection
            // further down; the rebuild job calls resetService itself once the service map is
            // reloaded.
            if (isActivityAccountCreated() && AccountsHelper.getDefault().isSmartCloudAccount() ) {
            	// rebuild the Activity Entry child accounts for SmartCloud
            	rebuildChildAccounts(this);
            	
            	// make sure we don't set anything from the user policy
            	policySet = true;
            }
      
			if (!serverManaged && !policySet) {
                policySet = PolicyDelegate.initManagedSettings( this );
            }

            //Check registry to see if notesIdSwitch is enabled
            String notesIdSwitch = ActivityshelfPlugin.getResourceString("enable.notesidswitch.listener");
            // The resource value must equal "yes" exactly, case included, for the listener
            // registration to run.
            if (notesIdSwitch.equals("yes")) {
            	registerNotesIdListener();
            }
		}


		// Registered before the UI is built; propertyChange ignores events while _viewerRoot is
		// still null or already disposed.
		ActivityshelfPlugin.getDefault().getPreferenceStore()
				.addPropertyChangeListener(this);

		// +++ start creating UI elements +++
		buildPanelUI( parent );
        // +++ end creating UI elements +++

        // If the current configuration is not enabled, disable the account
        if (!currentEnabled) {
        	// remember the server of the previous connection
        	String lastServer = AccountsHelper.getDefault().getServerName();
        	if (lastServer != null && lastServer.length() > 0) {
            	PreferenceHelper.getPreferenceHelper()
                    .getPref()
            	        .setValue("previousConnectionsServer",
            	            lastServer
            	        );
        	}
            boolean noManagedAccounts = !ActivitiesAccountsHelper.managedAccountsPresent();
            // Disabling the account runs in a background Job whose failures are ignored; the panel
            // does not wait for it.
            new Job("Set Account Disabled") {
				protected IStatus run(IProgressMonitor monitor) {
		            try {
						AccountsHelper.getDefault().setAccountEnabled(false);
					} catch (Exception e) {
						// ignored
					}
					return Status.OK_STATUS;
				}            	
            }.schedule();
            
            // without managed accounts show the service disabled view
            if( noManagedAccounts ){
        		// Without managed accounts startup ends on the service-disabled view: no
        		// INITIALIZE view, no event manager and no connection start, although preferences
        		// are still given this panel.
        		new UIJob("") {
        			public IStatus runInUIThread(IProgressMonitor monitor) {
    					setDisplayType(DisplayType.SERVICE_DISABLED, false);
        				return Status.OK_STATUS;
        			}
        		}.schedule();
        		preferences.setActivityPanel(this);
        		return;
           }
        }

		// go to "Initialize" mode until the connectivity status is known
		setDisplayType(DisplayType.INITIALIZE, true);

        // Pushes the history handler's prev/next state, which reaches the main toolbar through
        // propertyChange.
        if (_viewConfig.isShowNavigationBar()) {
            _historyHandler.firePrevNextStatusChange();
        }

        // When a policy step handled startup, the panel only creates its event manager, unless the
        // config disables updates; initializeConnection is not called on this path.
        if (policySet) {
        	// if not disabling update, then start listening...
            if (!_viewConfig.isDisableUpdates()) {
                _eventManager = new AMObjectUIEventManager(this);
                this.addAMObjectUIListener(_eventManager);
            }
        } 
        else if (_viewConfig.isDisableUpdates() && OAServiceManager.isServiceInitialized()) {
			// updates are disabled: only show the default view without initializing the connection
			new UIJob("") {
				// With updates disabled and a service already running, the default view is shown
				// directly, without an event manager or a new connection.
				public IStatus runInUIThread(IProgressMonitor monitor) {
					setDisplayType(_viewConfig.getDefaultDisplayType(), true);
					return Status.OK_STATUS;
				}
			}.schedule();
        } else {
            // now start listening to update events
            _eventManager = new AMObjectUIEventManager(this);
            this.addAMObjectUIListener(_eventManager);
            initializeConnection();
        }

        // Reached on every path except the early service-disabled return, so preference listeners
        // learn the status and get this panel.
        preferences.notifyStatusChange();
        preferences.setActivityPanel(this);
	}
	
	/**
	 * Server kinds other than the one isCurrentServerConnections tests count as enabled; otherwise
	 * the answer is whether loadConnections succeeds.
	 */
	private boolean isCurrentConfigurationEnabled(){
		if(!preferences.isCurrentServerConnections()){
			// always true when not using connections
			return true;
		}
		// load the Connections configuration
		return PreferenceHelper.getPreferenceHelper().loadConnections();
	}
	
	/**
	 * Builds the panel UI
	 * 
	 * @param parent
	 *            the parent composite
	 */
	private void buildPanelUI(Composite parent) {
		// Colors are fetched before any widget is built, because the separators, toolbars, viewers
		// and message views below all use them.
		_white = FontHelper.getColor(FontHelper.FONT_COLOR_WHITE);
		_blue = FontHelper.getColor(FontHelper.FONT_COLOR_BLUE);
		_darkBlue = FontHelper.getColor(FontHelper.FONT_COLOR_DARKBLUE);
		_actionBarColor = FontHelper.getCustomColor(233,236,241,22);

		_rootPanel = parent;

		_rootPanel.setBackground(_white);

		// create the Eclipse rapid development factory
		_form = new FormToolkit(_rootPanel.getDisplay());
		// A one-column grid stacks the status toolbar, main toolbar, search bar, viewer area and
		// footer vertically in creation order, with no margins or gaps.
		GridLayout glayout = new GridLayout(1, false);
		glayout.marginHeight = 0;
		glayout.marginWidth=0;
		glayout.verticalSpacing = 0;
		
		_rootPanel.setLayout(glayout);
		// Disposing the parent disposes the panel too, which removes the preference listener and
		// the service UI listener and releases the form toolkit and the clipboard.
		parent.addDisposeListener(new DisposeListener(){
			public void widgetDisposed(DisposeEvent e) {
				ActivityPanel.this.dispose();
			}
		});
		if(_viewConfig.isShowStatusToolBar()) {
			createSeparator(_rootPanel, SWT.HORIZONTAL);
			_statusToolBar = new StatusToolBar(_rootPanel, this, _actionBarColor);
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			_statusToolBar.setLayoutData(gd);
			createSeparator(_rootPanel, SWT.HORIZONTAL);
		}

		if(_viewConfig.isShowMainToolBar()) {
			mainToolBar = new MainToolBar(_rootPanel, this);
			mainToolBar.setBackground(_actionBarColor);
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			mainToolBar.setLayoutData(gd);
		}
		
		if(_viewConfig.isShowSearchBar()) {
			createSearchBar();
		}
		// The viewer area takes all remaining space, so the toolbars and the footer keep their
		// natural heights.
		_topStackComposite = new Composite(_rootPanel, SWT.NONE);
		_topStackComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		_topStackComposite.setBackground(_rootPanel.getBackground());
		_topStack = new StackLayout();
		_topStackComposite.setLayout(_topStack);
		
		_titleAndViewerComposite = new Composite(_topStackComposite, SWT.NONE);
		_titleAndViewerComposite.setBackground(_topStackComposite.getBackground());
		GridLayout grid = new GridLayout(1, false);
		grid.verticalSpacing=0;
		grid.marginWidth=0;
		grid.marginHeight=0;
		_titleAndViewerComposite.setLayout(grid);
		
		// _titleAndViewerComposite is the normal top of _topStack; only the My Activities welcome
		// panel replaces it.
		_topStack.topControl = _titleAndViewerComposite;
		_topStackComposite.layout();
		
		if(_viewConfig.isShowTitleArea()) {
			_titleArea = new PanelTitleArea(this, _titleAndViewerComposite);
		}
		
		// create viewer
		createViewer();
		
		if(_viewConfig.isShowFooterArea()) {
			createFooterArea();
		} else {
			// Without a footer an inactive OfflineUIComponents is still created, so after this
			// method _offlineUI is never null.
			_offlineUI = new OfflineUIComponents(false);
		}
		
		_rootPanel.layout();
		// The history handler is created last, and this panel listens to it so its prev/next
		// events reach propertyChange.
		_historyHandler = new HistoryHandler(this);
		_historyHandler.addPrevNextListener(this);
    }
	
 
	private void initializeConnection() {
		
		if (noServerDefined(this.preferences.getServerName())) {
			try {
				// With no server defined the calling thread sleeps three seconds before the
				// account and server checks below; initPanel calls this from the constructor, so
				// panel creation waits as well.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				//do nothing
			}
			
		}
		
		// A disabled account shows the service-disabled view and nothing else is started.
		if (!AccountsHelper.getDefault().isAccountEnabled()) {
			new UIJob("ActivityPanel.initializeConnection.noConfig") {
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					ActivityPanel.this.setDisplayType(DisplayType.SERVICE_DISABLED, false);
					return Status.CANCEL_STATUS;
				}
			}.schedule();
			return; 
		}
		
		if (noServerDefined(this.preferences.getServerName())) {
			new UIJob("ActivityPanel.initializeConnection.noConfig") {
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					ActivityPanel.this.setDisplayType(DisplayType.NO_SERVER_CONFIGURED, false);
					return Status.CANCEL_STATUS;
				}
			}.schedule();
			return;
		}
		

		// With offline support on, the service helper adapter is bound to this panel; otherwise
		// the offline flag is cleared so the Job below connects online.
		if (Utilities.isOfflineEnabled())
			getActivitiesServiceHelperAdapter();
		else
			this.preferences.setOffline(false);


		// Starts the title's network indicator; every exit of the Job below schedules a UIJob that
		// stops it again.
		networkActivityChange(true);

		Job job = new Job("Initialize Connection") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {

				logConnectivityInfo();
				
				EventsLogger.startEvent("InitializeConnection", "startup");
				
				try {
					boolean offlineMode;
					// An offline preference without a local database falls back to online and
					// clears the preference before the service is built.
					offlineMode = ActivityPanel.this.preferences.getOffline();
					if(offlineMode && !Utilities.isOfflineDBCreated())
					{
						offlineMode = false;
						ActivityPanel.this.preferences.setOffline(offlineMode);
					}
					if (offlineMode)
					{
						OAServiceManager.initializeOfflineService(ActivityPanel.this.preferences.getServerName(), ActivityPanel.this.preferences.getUserName(), ActivityPanel.this.preferences.getUserPassword());
						// offline mode
						OAServiceManager.setMode(OAServiceManager.MODE_OFFLINE);
					}
					else
					{
						try
						{
							EventsLogger.startEvent("InitializeConnection", "askXpdToLogin");
							// Online login goes through reloginActivities before the service is
							// built; a failure in either shows the no-service view and ends the
							// Job.
							LCDelegate.getInstance().reloginActivities();
							
							EventsLogger.startEvent("InitializeConnection", "initializeerService");
							OAServiceManager.initializeService(
									ActivityPanel.this.preferences
											.getServerWithContextRootUrl(),
									ActivityPanel.this.preferences
											.getUserName(),
									ActivityPanel.this.preferences
											.getUserPassword());
							// online mode
							OAServiceManager.setMode(OAServiceManager.MODE_ONLINE);
						}
						catch(Exception exc1)
						{
							UIJob uiUpdate = new UIJob("AEShelfView.updateConnection.uiUpdate") {
								@Override
								public IStatus runInUIThread(IProgressMonitor monitor) {
									ActivityPanel.this.setDisplayType(DisplayType.NO_SERVICE, false);
									ActivityPanel.this.networkActivityChange(false);
									return Status.CANCEL_STATUS;
								}
							};
							
							uiUpdate.schedule();
							return Status.OK_STATUS;
						}
					}
					
					// With getSyncViaNotesSchedule set nothing is started here; otherwise this
					// panel starts the offline sync scheduler.
					if (Utilities.isOfflineEnabled()) {
						if (ActivityPanel.this.preferences.getSyncViaNotesSchedule()) {
							traceMessage("Using Notes replication scheduler");
						}
						else {
							OfflineSyncScheduler.getInstance(ActivityPanel.this).startSynchronizer();
							traceMessage("Sync Scheduler initialized");
						}
					}
					
				} catch (Exception ex) {
					UIJob uiUpdate = new UIJob("AEShelfView.updateConnection.uiUpdate") {
						@Override
						public IStatus runInUIThread(IProgressMonitor monitor) {
							ActivityPanel.this.setDisplayType(DisplayType.NO_SERVICE, false);
							ActivityPanel.this.networkActivityChange(false);
							return Status.CANCEL_STATUS;
						}
					};
					
					uiUpdate.schedule();
					return Status.OK_STATUS;
				}

				//register as listener
				if(_eventManager!=null) OAServiceManager.getOAService().addUIListener(_eventManager);
				
				// hasService decides the outcome: HAS_SERVICE loads data and shows the default
				// view, UNSUPPORTED_SERVER shows a dialog and then the unsupported view, and
				// anything else shows the no-service view.
				int result = OAServiceManager.getOAService().hasService();

				if(result == OAService.HAS_SERVICE)
				{
					EventsLogger.startEvent("InitializeConnection", "getFirst30ForView");
					
					// The first batch of activities is fetched on this background thread before
					// the UI job that switches to the default view is scheduled.
					OAServiceManager.getOAService().getActivities(0, 30);
					
					UIJob uiUpdate = new UIJob("AEShelfView.updateConnection.uiUpdate") {
						@Override
						public IStatus runInUIThread(IProgressMonitor monitor) {
							// History is cleared so the navigation buttons start fresh, and a
							// related list already on screen is left in place rather than replaced
							// by the default view.
							_historyHandler.clear();
							if (!ActivityPanel.this.getDisplayType().equals(DisplayType.GENERAL_LIST))
								ActivityPanel.this.setDisplayType(_viewConfig.getDefaultDisplayType(), true);
							_historyHandler.firePrevNextStatusChange();
							ActivityshelfPlugin.getDefault().savePluginPreferences();
							networkActivityChange(false);

							return Status.OK_STATUS;
						}
					};
					
					uiUpdate.schedule();
					
					//fetch file size config
					Job fetchFileSizeConfig = new Job("Fetch File Size Config") {
						@Override
						protected IStatus run(IProgressMonitor monitor) {
							// Skipped when the preference has switched to offline by the time the
							// job runs.
							if(!ActivityPanel.this.preferences.getOffline()) {
								LCDelegate.persistFileSizeConfigFromServer();
							}
							return Status.OK_STATUS;
						}};
					// The file-size fetch runs in its own Job, so the template preload and the end
					// of the startup event do not wait for it; templates are preloaded unless the
					// preload.templates customization is false.
					fetchFileSizeConfig.schedule();

					
					//preload templates
					if(SidebarPreferences.getBooleanCustomizationSetting("preload.templates", true))
						OAServiceManager.getOAService().getTemplateActivities();

					EventsLogger.stopEvent("InitializeConnection");
					
				} else if(result == OAService.UNSUPPORTED_SERVER)
				{
					UIJob uiUpdate = new UIJob("AEShelfView.updateConnection.uiUpdate") {
						@Override
						public IStatus runInUIThread(IProgressMonitor monitor) {
							MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
									ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title"),
									ActivityshelfPlugin.getResourceString("str.ae.client.unsupported.connectFailed", 
											ActivityPanel.this.preferences.getCurrentServerTag()));
							ActivityPanel.this.setDisplayType(DisplayType.UNSUPPORTED_SERVICE, false);
							networkActivityChange(false);
							return Status.OK_STATUS;
						}
					};
					
					uiUpdate.schedule();

					
				}
				else
				{
			UIJob uiUpdate = new UIJob("AEShelfView.updateConnection.uiUpdate") {
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					ActivityPanel.this.setDisplayType(DisplayType.NO_SERVICE, false);
					networkActivityChange(false);
					return Status.OK_STATUS;
				}
			};
			uiUpdate.schedule();
				}
				
				return Status.OK_STATUS;
			}
		};
		job.schedule();

	}
	
	private void registerNotesIdListener(){
	}

	   /**
     * Creates a search bar area
     */
    private void createSearchBar() {
		createSeparator(_rootPanel, SWT.HORIZONTAL);
		// The options object is shared with the search control and is kept current by
		// setDisplayTypeImp and updateSearchData.
		_searchOptions = new SearchRetrievalOptions();
		_searchController = new TypeAheadSearchControl(_rootPanel, _searchOptions);
		_searchController.setBackground(_white);
		
		
		EventManagerActivitySearch searchListener = new EventManagerActivitySearch(){
			@Override
			public void onActivitySearch(AMObjectUIEvent e, final String resultsTitle) {
			
				// Result handling runs as a background Job because filling in missing permissions
				// may call the service.
				Job job = new Job(""){

					@Override
					protected IStatus run(IProgressMonitor monitor) {

						final Object[] data = (Object[]) e.getData();
						// Empty results, and results whose first item is not a NodeSummary, are
						// ignored.
						if(data==null || data.length==0) return Status.OK_STATUS;
						
						if((data[0] instanceof NodeSummary))
						{
							NodeSummary node = (NodeSummary)data[0];
							// The list is shown unless exactly one activity came back and the
							// auto-open preference is on; the picker style always takes the list
							// branch so the selection hook further down has rows to select.
							if(_viewConfig.getStyle() == ActivityPanelConfig.PanelStyle.ACTIVITY_PICKER
								|| data.length != 1 || !preferences.getAutoOpenSingleSearchItem() || !node.isActivity()) 
							{
								// Every element is cast to NodeSummary; only the first one was
								// type-checked above, so a result set must hold NodeSummary items
								// only.
								final NodeSummary[] activities = new NodeSummary[data.length];
								for(int i=0; i<data.length; i++)
								{
									activities[i] = (NodeSummary) data[i];
									// A permission value of 0 is treated as not loaded and is
									// filled from the summary fetched by UUID, when one is found.
									if(activities[i].getPermissions() == 0)
									{
										NodeSummary summary = OAServiceManager.getOAService().getNodeSummaryByUuid(
												activities[i].getUuid());
										if(summary != null)
											activities[i].setPermissions(summary.getPermissions());
									}											
								}
								UIJob showResult = new UIJob(""){
									@Override
									public IStatus runInUIThread(IProgressMonitor progressMonitor) {
										setDisplayType(DisplayType.GENERAL_LIST, activities, resultsTitle, false);
										//create a search history and add it to history handler
										new QuickFindHistoryItem(_historyHandler, activities, resultsTitle);
										if(_titleArea != null)
											_titleArea.setTitle(resultsTitle);
										return Status.OK_STATUS;
									}
								};
								
								showResult.schedule();
								try {
									// join keeps this Job waiting until the UI has switched to the
									// results, so the picker hook below is attached after the list
									// has its new input.
									showResult.join();
								} catch (InterruptedException e1) {
									ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic", e1);
								}
							} else { //bypass the list view and open the item
								
								// The single result becomes the thread-view root before the UI job
								// opens it as content with a history entry.
								_soForThreadView = node;

								if(node.getPermissions() == 0)
								{
									NodeSummary summary = OAServiceManager.getOAService().getNodeSummaryByUuid(
											node.getUuid());
									if(summary != null)
										node.setPermissions(summary.getPermissions());
								}

								
								UIJob showResult = new UIJob(""){
									@Override
									public IStatus runInUIThread(IProgressMonitor progressMonitor) {
										setDisplayType(DisplayType.ACTIVITY_CONTENT, node, null, true);
										return Status.OK_STATUS;
									}
								};
								
								showResult.schedule();
								try {
									showResult.join();
								} catch (InterruptedException e1) {
									ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic", e1);
								}
								
							} //end else bypass the list
							
							if(_viewConfig.getStyle() == ActivityPanelConfig.PanelStyle.ACTIVITY_PICKER) //hack: select the item in picker dialog
							{
								// The listener removes itself after the first item update, so only
								// that update can select a row, and the first row is selected only
								// if nothing is selected yet.
								_listViewer.getViewer().addItemUpdateListener(new IItemUpdatedListener(){
									public void itemUpdated(ItemUpdatedEvent event) {
										Job job = new UIJob(""){
											@Override
											public IStatus runInUIThread(IProgressMonitor progressMonitor) {
												final TableViewer viewer = _listViewer.getViewer();
												if(viewer.getElementAt(0) != null && viewer.getSelection().isEmpty()) {//select the 1st row
													viewer.setSelection(new StructuredSelection(viewer.getElementAt(0)));	
												}
												return Status.OK_STATUS;
											}
										};
										job.schedule();
										
										_listViewer.getViewer().removeItemUpdateListener(this);
									}
								});
							}
						}						
						
						return Status.OK_STATUS;
					}
					
				};
				
				job.schedule();
				
			}

			
		};
		
		// Registered once per panel; each search event then starts its own Job.
		_searchController.addSearchListener(searchListener);
		
	    createSeparator(_rootPanel, SWT.HORIZONTAL);
	}
    
	private void createFooterArea() {
		createSeparator(_rootPanel, SWT.HORIZONTAL);
		_footerArea = new Composite(_rootPanel, SWT.NONE);
		_footerArea.setBackground(_white);

		GridData gd;
		GridLayout layout;
		// With offline support the footer is a two-column grid: the conflict bar and the progress
		// bar each span both columns, followed by the link wrapper and whatever
		// createToggleOfflineLinkAction adds.
		if (Utilities.isOfflineEnabled()) {
			gd = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
			_footerArea.setLayoutData(gd);
			layout = new GridLayout(2, false);
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			layout.verticalSpacing = 0;
			layout.horizontalSpacing = 0;
			_footerArea.setLayout(layout);

			//Add the conflict indicator 
			createSyncConflictBar(_footerArea);
			// Add progress indicator area
			createSyncProgressIndicatorUI(_footerArea);

			final Composite compWrapper = new Composite(_footerArea, SWT.NONE);
			compWrapper.setBackground(_white);
			gd = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
			compWrapper.setLayoutData(gd);
			layout = new GridLayout(1, false);
			layout.verticalSpacing = 0;
			layout.marginHeight = 0;
			
			compWrapper.setLayout(layout);

			_webLink = _form.createImageHyperlink(compWrapper, SWT.NONE);
			setForegroundForLink(_webLink, _blue);
			_webLink.setText(ActivityshelfPlugin.getResourceString("str.ae.client.open.dashboard"));
			_webLink.setUnderlined(true);
			gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
			_webLink.setLayoutData(gd);
		} else 
		{
			// Without offline support the footer holds only the centred dashboard link.
			gd = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
			_footerArea.setLayoutData(gd);
			layout = new GridLayout(1, false);
			layout.marginHeight = 0;
			layout.verticalSpacing = 0;
			_footerArea.setLayout(layout);
			
			_webLink = _form.createImageHyperlink(_footerArea, SWT.NONE);
			setForegroundForLink(_webLink, _blue);
			_webLink.setText(ActivityshelfPlugin.getResourceString("str.ae.client.open.dashboard"));
			_webLink.setUnderlined(true);
			gd = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
			_webLink.setLayoutData(gd);			
		}
		
		// Whichever layout was built, the link ends up hidden, disabled and without text.
		_webLink.setText("");
		_webLink.setEnabled(false);
		_webLink.setVisible(false);		
		
		if (Utilities.isOfflineEnabled()) {
			_offlineUI = new OfflineUIComponents();
			//toggle offline link
			_offlineUI.createToggleOfflineLinkAction(_footerArea, _form, this);
		}else {
			_offlineUI = new OfflineUIComponents(false);
		}
	}
	
	/**
	 * Tracks whether the progress bar is shown; showSyncProgressBar returns early while it is set
	 * and restartProgressIndicatorIfVisible does nothing while it is clear.
	 */
	boolean _syncProgressBarVisible = false;
	 // Progress Bar elements
	 private Composite _syncProgressBarComposite;
	 private ImageHyperlink _cancelProgressIndicatorLink;
	 /**
	  * Driven by SyncProgressListener through asyncExec; its task is reset to 10 units when the
	  * bar is shown or restarted and to the real command total when the first event of a run
	  * arrives.
	  */
	 ProgressIndicator _syncProgressIndicator;
	 private Label _progIndicatorLabel;
	 ImageHyperlink _syncProblemLink;
	 Composite _barComposite;

    /**
     * Service whose replay the cancel link stops while offline; the online toggle sets it just
     * before calling replayCommands.
     */
    private OAService _oaService;
    /**
     * Set only while synchDownActivitiesPojo runs, so the cancel link has a driver to stop during
     * a sync down and none otherwise.
     */
    private SynchDriver _syncDriver;

    /**
     * True from the first progress event of a run until it completes or a cancel or terminate
     * event arrives; while false, the next event starts a new task with the real total.
     */
    private boolean _indicatorStarted = false;

    public void createSyncProgressIndicatorUI(Composite parent) {
        _syncProgressBarComposite = new Composite(parent, SWT.NONE);
        GridData syncBarGd = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        _syncProgressBarComposite.setLayoutData(syncBarGd);
        _syncProgressBarComposite.setBackground(_white);
        // Three columns: indicator, cancel link and close button on the first row; the percentage
        // label and a separator each span all three columns on the rows below.
        GridLayout gl = new GridLayout(3, false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        gl.marginRight = 0;
        gl.marginLeft = 0;
        gl.horizontalSpacing = 0;
        _syncProgressBarComposite.setLayout(gl);
        // Progress indicator
        _syncProgressIndicator = new ProgressIndicator(_syncProgressBarComposite);
        GridData gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
        gd.widthHint = 100;
        gd.horizontalIndent = 10;
        gd.verticalIndent = 5;
        gd.heightHint = 10;
        _syncProgressIndicator.setLayoutData(gd);
        _syncProgressIndicator.setBackground(_white);
        _syncProgressIndicator.setForeground(_white);
        // Ten units are a placeholder; the first progress event of a run restarts the task with
        // the real total.
        _syncProgressIndicator.beginTask(10);

        _cancelProgressIndicatorLink = _form.createImageHyperlink(_syncProgressBarComposite, SWT.NONE);
        setForegroundForLink(_cancelProgressIndicatorLink, _blue);
        _cancelProgressIndicatorLink.setText(ActivityshelfPlugin.getResourceString("str.ae.client.text.cancel"));
        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd.horizontalIndent = 5;
        _cancelProgressIndicatorLink.setLayoutData(gd);
        // The link is greyed and disabled at once; which operation is cancelled depends on the
        // offline preference at click time.
        _cancelProgressIndicatorLink.addHyperlinkListener(new HyperlinkAdapter() {
            /** {@inheritDoc} */
            public void linkActivated(HyperlinkEvent he) {
                // draw the cancel link in gray and cancel the running
                // synchronization, or the replay of commands when offline
                _cancelProgressIndicatorLink.setEnabled(false);
                _cancelProgressIndicatorLink.setVisible(true);
                setForegroundForLink(_cancelProgressIndicatorLink, FontHelper.getColor(FontHelper.FONT_COLOR_GRAY));

                // Online, a running sync down is cancelled through _syncDriver; offline, the
                // replay on _oaService. Either may be null when nothing is running, and the click
                // then only greys the link.
                if (!preferences.getOffline()) {
                    if(_syncDriver != null) {
                        _syncDriver.cancel();
                    }
                } else {
                    if (_oaService != null) {
                        _oaService.cancelReplayCommands();
                    }
                }

            }
        });

        ImageHyperlink close = _form.createImageHyperlink(_syncProgressBarComposite, SWT.NONE);
        Image sc = ActivityshelfPlugin.getImage("image.closeButton");
        close.setImage(sc);
        close.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1)); // align on the right
        close.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            public void linkActivated(HyperlinkEvent e) {
                try {
                    ActivityPanel.this.hideSyncProgressBar();
                } catch (Exception ex) {
                    Logger logger = ActivityshelfPlugin.getLogger();
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "err.generic", ex);
                    }
                }
            }
        });

        _progIndicatorLabel = new Label(_syncProgressBarComposite, SWT.NONE);
        gd = new GridData(SWT.BEGINNING, SWT.CENTER, true, false, 3, 1);
        gd.horizontalIndent = 10;
        _progIndicatorLabel.setLayoutData(gd);
        _progIndicatorLabel.setText("0% Complete");
        _progIndicatorLabel.setBackground(_white);
        Label sep = new Label(_syncProgressBarComposite, SWT.HORIZONTAL | SWT.SEPARATOR);
        sep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        // The bar starts hidden and excluded from the grid, so it takes no space until
        // showSyncProgressBar clears exclude.
        _syncProgressBarComposite.setVisible(false);   
        ((GridData)_syncProgressBarComposite.getLayoutData()).exclude = true;


    }

    /**
     * Callable from any thread: the widget work runs in a UIJob, and _syncProgressBarVisible makes
     * repeated calls do nothing once the bar is shown.
     */
    public void showSyncProgressBar() {
        UIJob showProgress = new UIJob("ActivityPanel:ShowConflictBar") {

            @Override
            public IStatus runInUIThread(IProgressMonitor monitor) {
                if (_syncProgressBarVisible) {
                    return Status.OK_STATUS;
                }

                _syncProgressBarComposite.setVisible(true);
                ((GridData) _syncProgressBarComposite.getLayoutData()).exclude = false;
                _syncProgressBarComposite.layout(true);
                _footerArea.layout(true);
                _syncProgressBarVisible = true;
                // A run already under way keeps its indicator state; otherwise the cancel link is
                // re-enabled and the indicator reset to zero percent.
                if (!_indicatorStarted) {
                    _cancelProgressIndicatorLink.setEnabled(true);
                    setForegroundForLink(_cancelProgressIndicatorLink, _blue);
                    _syncProgressIndicator.beginTask(10);
                    _progIndicatorLabel.setText(ActivityshelfPlugin.getResourceString("str.ae.sync.zero.percent.complete"));
                }
                // The footer's parent is the root panel, which has to be laid out again for the
                // footer to grow by the bar's height.
                _footerArea.getParent().layout(true);
                return Status.OK_STATUS;
            }

        };
        showProgress.schedule();
    }

    /**
     * Touches widgets directly, so it must run on the UI thread, as it does from the close link's
     * listener.
     */
    public void hideSyncProgressBar() {
        _syncProgressBarVisible = false;
        _syncProgressBarComposite.setVisible(false);   
        ((GridData)_syncProgressBarComposite.getLayoutData()).exclude = true;
        _footerArea.getParent().layout();
        
    }

    /**
     * Does nothing while the bar is hidden; otherwise the reset is posted to the UI thread with
     * asyncExec, using the default display when called from a thread that has none.
     */
    public void restartProgressIndicatorIfVisible() {
        if (_syncProgressBarVisible == false) {
            return;
        }
        Display td = Display.getCurrent();
        if (td == null) {
            td = Display.getDefault();
        }
        td.asyncExec(new Runnable() {

            public void run() {
                // enable the cancel link again and restart the indicator
                _cancelProgressIndicatorLink.setEnabled(true);
                setForegroundForLink(_cancelProgressIndicatorLink, _blue);
                _syncProgressIndicator.beginTask(10);
                _progIndicatorLabel.setText(ActivityshelfPlugin.getResourceString("str.ae.sync.zero.percent.complete"));
                _footerArea.getParent().layout(true);
            }

        });
    }

    /** whether the conflict bar is visible */
    boolean _conflictBarVisible = false;

    public void createSyncConflictBar(Composite parent) {

        _barComposite = new Composite(parent, SWT.NONE);
        GridData barGd = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        _barComposite.setLayoutData(barGd);
        _barComposite.setBackground(_white);
        GridLayout gl = new GridLayout(2, false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        gl.marginRight = 0;
        gl.marginLeft = 0;
        gl.horizontalSpacing = 0;
        _barComposite.setLayout(gl);
       

        _syncProblemLink = _form.createImageHyperlink(_barComposite, SWT.NONE);
        setForegroundForLink(_syncProblemLink, _blue);
        // The initial text uses the counter's value at build time, zero for a new panel;
        // showConflictBar replaces it with the real counts.
        String countText = new Integer(_conflictCounter).toString();
        _syncProblemLink.setText(ActivityshelfPlugin.getResourceString("str.ae.sync.problems", countText)); //$NON-NLS-1$
        _syncProblemLink.setUnderlined(false);
        // The link is disabled, so it only shows the warning image and text; the close button
        // beside it hides the bar.
        _syncProblemLink.setEnabled(false);
        GridData gd = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
        _syncProblemLink.setLayoutData(gd);
        Image syncIm = ActivityshelfPlugin.getImage("image.sync.warning"); //$NON-NLS-1$
        _syncProblemLink.setImage(syncIm);
        ImageHyperlink close = _form.createImageHyperlink(_barComposite, SWT.NONE);
        Image sc = ActivityshelfPlugin.getImage("image.closeButton");
        close.setImage(sc);
        close.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1)); // grab, align on the right
        close.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            public void linkActivated(HyperlinkEvent e) {
                try {
                   ActivityPanel.this.hideConflictBar();
                } catch (Exception ex) {
                    Logger logger = ActivityshelfPlugin.getLogger();
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "err.generic", ex);
                    }
                }
            }
        });
        Label sep = new Label(_barComposite, SWT.HORIZONTAL | SWT.SEPARATOR);
        sep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        
        _barComposite.setVisible(false);
        ((GridData)_barComposite.getLayoutData()).exclude = true;
    }

    /**
     * Returns at once when both counts are below one. _conflictBarVisible is set on the calling
     * thread, before the UIJob makes the bar visible and sets its text.
     */
    public void showConflictBar(int numberConflict, int numberAclIssues) {
        if(numberConflict < 1 && numberAclIssues < 1) {
            return;
        }
        _conflictBarVisible = true;
        UIJob showConflictBar = new UIJob("ActivityPanel:ShowConflictBar") {

            @Override
            public IStatus runInUIThread(IProgressMonitor monitor) {
                    _barComposite.setVisible(true);
                    ((GridData) _barComposite.getLayoutData()).exclude = false;
                    String conflictText = getConflictText(numberConflict, numberAclIssues);
                    _syncProblemLink.setText(conflictText);
                _barComposite.layout();
                _footerArea.getParent().layout();
                return Status.OK_STATUS;
            }

            // Same phrase rules as the panel's getConflictText: for example 2 conflicts and 1 ACL
            // issue join the plural conflict phrase and the singular ACL phrase with the connector
            // resource.
            private String getConflictText(int conflicts, int aclIssues) {
                String conflictsText = null;
                String aclText = null;
                if (conflicts > 1) {
                    conflictsText = ActivityshelfPlugin.getResourceString("str.ae.sync.problems", new Integer(conflicts).toString());
                } else if(conflicts == 1) {
                    conflictsText = ActivityshelfPlugin.getResourceString("str.ae.sync.problem", new Integer(conflicts).toString());
                }
                if (aclIssues > 1) {
                    aclText = ActivityshelfPlugin.getResourceString("str.ae.sync.acl.problems", new Integer(aclIssues).toString());
                } else if(aclIssues == 1) {
                    aclText = ActivityshelfPlugin.getResourceString("str.ae.sync.acl.problem");
                }
                
                if(conflictsText != null && aclText != null) {
                    return ActivityshelfPlugin.getResourceString("str.ae.sync.phrase.connector", conflictsText, aclText);
                } else if(conflictsText != null) {
                    return conflictsText;
                } else if(aclText != null) {
                    return aclText;
                }
                return null;
            }
        };
        // When the UI job finishes, the offline components' own sync problem dialog is popped up
        // through another UIJob.
        showConflictBar.addJobChangeListener(new JobChangeAdapter() {
            public void done(IJobChangeEvent event) {
                ActivityPanel.this.popupSyncProblemAlert();
            }
        });
        showConflictBar.schedule();
        

    }
    private void hideConflictBar() {
        // Does nothing without a footer, since the bar only exists inside it.
        if(_footerArea == null) return;
        _conflictBarVisible = false;
        _barComposite.setVisible(false);
        ((GridData) _barComposite.getLayoutData()).exclude = true;
        _footerArea.getParent().layout();
    }

    /**
     * Only horizontal separators get layout data that stretches them across the grid; other
     * orientations keep the layout's defaults.
     */
    public void createSeparator(Composite parent, int type) {

        Label l = new Label(parent, SWT.SEPARATOR | type);
        if (type == SWT.HORIZONTAL) {
            l.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        }

    }

    private void createViewer() {
        //view area container
        Composite viewerArea = _titleAndViewerComposite; 
        
        // With a preview area, the viewers and the preview sit side by side in a SashForm and the
        // viewer area becomes its left pane; otherwise the viewers go straight into
        // _titleAndViewerComposite.
        if(_viewConfig.isShowPreviewArea()) {
            SashForm sForm = new SashForm(_titleAndViewerComposite, SWT.HORIZONTAL|SWT.SMOOTH);
            viewerArea = new Composite(sForm, SWT.BORDER);
            final GridLayout viewerAreaLayout = new GridLayout();
            viewerAreaLayout.marginHeight = 0;
            viewerAreaLayout.marginWidth = 0;
            viewerArea.setLayout(viewerAreaLayout);
            viewerArea.setBackground(getPanelBackgroundColor());
            
            //previewer area
            Composite previewerArea = new Composite(sForm, SWT.BORDER);
            previewerArea.setBackground(getPanelBackgroundColor());
            final GridLayout previewerAreaLayout = new GridLayout();
            previewerAreaLayout.marginHeight = 0;
            previewerAreaLayout.marginWidth = 0;
            previewerArea.setLayout(previewerAreaLayout);
            Control previewC = _viewConfig.getPreviewContainer().createControl(previewerArea);
            previewC.setBackground(getPanelBackgroundColor());
            previewC.setLayoutData(new GridData(GridData.FILL_BOTH));
            
            // The sash is split 40 to 60, for example about 400 and 600 pixels of a 1000-pixel
            // wide panel.
            sForm.setWeights(new int[]{40, 60});
            sForm.setLayoutData(new GridData(GridData.FILL_BOTH));
        }
        
        // Nesting is scroll body, then _infoBody, then _viewerRoot, whose StackLayout shows one
        // viewer or message view at a time.
        _scrollBody = new ScrolledComposite(viewerArea, SWT.H_SCROLL | SWT.V_SCROLL);
        _scrollBody.setExpandHorizontal(true);
        _scrollBody.setExpandVertical(true);
        _infoBody = new Composite(_scrollBody, SWT.FLAT);
        _infoBody.setBackground(getPanelBackgroundColor());
        final GridLayout infoBodyLayout = new GridLayout();
        infoBodyLayout.marginHeight = 0;
        infoBodyLayout.marginWidth = 0;
        infoBodyLayout.verticalSpacing = 0;
        _infoBody.setLayout(infoBodyLayout);
        _scrollBody.setLayoutData(new GridData(GridData.FILL_BOTH));
        _scrollBody.setLayout(new GridLayout());
        _scrollBody.setContent(_infoBody);
        _scrollBody.layout();

        _viewerRoot = new Composite(_infoBody, SWT.NONE);
        _viewerRoot.setLayoutData(new GridData(GridData.FILL_BOTH));
        _viewerRoot.setBackground(getPanelBackgroundColor());
        _stackWithTitleArea = new StackLayout();
        _viewerRoot.setLayout(_stackWithTitleArea);
   
  
        // All three viewers are created up front as children of _viewerRoot; the stack shows only
        // the current record's table.
        _listViewer = new AEShelfActivityListViewer(_viewerRoot, false, true, this);
        _outlineViewer = new AEShelfActivityThreadViewer(_viewerRoot, true, false, this);
        _sectionsViewer = new SectionsViewer(_viewerRoot, true, false, this);
        
        // Each viewer gets its own content provider and this panel listens to all three, so
        // contentCountChanged and networkActivityChange fire for whichever viewer reports.
        ActivityShelfContentProvider cProvider = new ActivityShelfContentProvider();
        _listViewer.setActivityShelfContentProvider(cProvider);
        ActivityShelfContentProvider cProvider2 = new ActivityShelfContentProvider();
        _outlineViewer.setActivityShelfContentProvider(cProvider2);
        ActivityShelfContentProvider cProvider3 = new ActivityShelfContentProvider();
        _sectionsViewer.setActivityShelfContentProvider(cProvider3);
        
        cProvider.setPageContentUpdateListener(this);
        cProvider2.setPageContentUpdateListener(this);
        cProvider3.setPageContentUpdateListener(this);
        
        if(_viewConfig.isShowContextMenu()) {
            new  ContextMenu(this, _viewerRoot, _listViewer.getViewer());
            new  ContextMenu(this, _viewerRoot, _outlineViewer.getViewer());
            new  ContextMenu(this, _viewerRoot, _sectionsViewer.getViewer());
        }
        
        if(_viewConfig.isShowPopupPreivew()) {
            _listViewer.enablePopupPreview();
            _outlineViewer.enablePopupPreview();
            _sectionsViewer.enablePopupPreview();
        }
        // Outline selections come from the raw table event: the current activity defaults to the
        // thread-view root and is replaced by the row's NodeSummary when the row holds one.
        _outlineViewer.getViewer().getTable().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                _currentActivity = _soForThreadView; // defaults to the activity shown in the outline
                STableItem item = (STableItem) (Object)e.item;
                if (item.getData() instanceof NodeSummary) {
                    _currentActivity = (NodeSummary) item.getData();
                }
                 
                if (_viewConfig.isShowPreviewArea()) {
                    _viewConfig.getPreviewContainer().selectionChanged(_currentActivity);
                }
                notifySelectionChangedListeners();
            }
        });
        

        // Double-clicking an entry, task or reply marks the open as a double-click before
        // openCurrentSelection runs; other types open without the mark. The list and sections
        // viewers below repeat this handling.
        _outlineViewer.getViewer().addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                if (event.getSelection() instanceof StructuredSelection) {
                    StructuredSelection sel = (StructuredSelection) event.getSelection();
                    if (sel.getFirstElement() instanceof NodeSummary) {
                        NodeSummary node = (NodeSummary) sel.getFirstElement();
                        String type = node.getType();
                        if ("activities/entry".equals(type) || "activities/task".equals(type)
                                || "activities/reply".equals(type)) {
                            ObjectHandlerDelegate.setOpenByDoubleClick(true);
                        }
                    }
                }
                openCurrentSelection();
            }
        });

        _listViewer.getViewer().addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                if (event.getSelection() instanceof StructuredSelection) {
                    StructuredSelection sel = (StructuredSelection) event.getSelection();
                    if (sel.getFirstElement() instanceof NodeSummary) {
                        NodeSummary node = (NodeSummary) sel.getFirstElement();
                        String type = node.getType();
                        if ("activities/entry".equals(type) || "activities/task".equals(type)
                                || "activities/reply".equals(type)) {
                            ObjectHandlerDelegate.setOpenByDoubleClick(true);
                        }
                    }
                }
                openCurrentSelection();
            }
        });

        // Only a single selection updates _currentActivity, and that element is cast to
        // NodeSummary; with several rows the previous value stays, but the preview and the panel's
        // selection listeners are still told.
        _listViewer.getViewer().addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent e) {
                IStructuredSelection sel = (IStructuredSelection) e.getSelection();
                if (sel.size() == 1) {
                    _currentActivity = (NodeSummary) sel.getFirstElement();
                }
                
                if (_viewConfig.isShowPreviewArea()) {
                    _viewConfig.getPreviewContainer().selectionChanged(_currentActivity);
                }
                notifySelectionChangedListeners();
            }
        });

        _sectionsViewer.getViewer().addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                if (event.getSelection() instanceof StructuredSelection) {
                    StructuredSelection sel = (StructuredSelection) event.getSelection();
                    if (sel.getFirstElement() instanceof NodeSummary) {
                        NodeSummary node = (NodeSummary) sel.getFirstElement();
                        String type = node.getType();
                        if ("activities/entry".equals(type) || "activities/task".equals(type)
                                || "activities/reply".equals(type)) {
                            ObjectHandlerDelegate.setOpenByDoubleClick(true);
                        }
                    }
                }
                openCurrentSelection();
            }
        });
        
        _sectionsViewer.getViewer().addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent e) {
                IStructuredSelection sel = (IStructuredSelection) e.getSelection();
                if (sel.size() == 1) {
                    _currentActivity = (NodeSummary) sel.getFirstElement();
                }
                
                if (_viewConfig.isShowPreviewArea()) {
                    _viewConfig.getPreviewContainer().selectionChanged(_currentActivity);
                }
                notifySelectionChangedListeners();
            }
        });
        
        // One key listener instance serves the bodies of all three tables.
        ActivityPanelKeyListener listener = new ActivityPanelKeyListener(this);
        _outlineViewer.getViewer().getTable().getBody().addKeyListener(listener);
        _listViewer.getViewer().getTable().getBody().addKeyListener(listener);
        _sectionsViewer.getViewer().getTable().getBody().addKeyListener(listener);
    }

	/**
	 * Sets the current activity from outside without touching any viewer; listeners are still
	 * given the viewer's own selection, which notifySelectionChangedListeners reads.
	 */
	public void setSelection(NodeSummary activity) {
		_currentActivity = activity;
		if (_viewConfig.isShowPreviewArea())
			_viewConfig.getPreviewContainer().selectionChanged(_currentActivity);
		/*
		 * Notify listeners that selection has changed
		 */
		notifySelectionChangedListeners();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Events can arrive before buildPanelUI has created _viewerRoot or after it was disposed;
		// both cases are ignored.
		if (_viewerRoot == null || _viewerRoot.isDisposed())
			return;

		if (event.getProperty().equals("prev-next")) {
			// Prev/next events come from the history handler and update the main toolbar's buttons
			// only when the navigation bar is configured.
			if (!(event.getSource() instanceof HistoryHandler) || !_viewConfig.isShowNavigationBar())
				return;

			HistoryHandler historyHandler = (HistoryHandler) event.getSource();
			mainToolBar.enablePreviousButton(historyHandler.hasPrev());
			mainToolBar.enableNextButton(historyHandler.hasNext());
		}
		// get connection changed
		if (event.getProperty().equals("Activity.connect_prop")) {
			// A connection change shows the switching view, titled with the server tag when one is
			// set, resets the service synchronously on this thread and then stops the status
			// toolbar.
			String srvTag = preferences.getCurrentServerTag();
			if (srvTag != null && srvTag.length() > 0)
				setPanelSwitching(ActivityshelfPlugin.getResourceString("str.ae.client.title.switching.to", srvTag));
			else
				setPanelSwitching(null);
			resetService(true);
			if (_statusToolBar != null) {
				_statusToolBar.externalEvent(StatusToolBar.EXTERNAL_STOP);
			}
		}
	}

	/**
	 * if title is specified, there would be a try to set this title on the current page. Currently, this
	 * functionality is used when connect to a new server and we need to update ActivityPlayer title so user
	 * would know the switching progress
	 * 
	 * @param title
	 */
	private void setPanelSwitching(final String title) {
		// Runs as a UIJob so background toggles can call it; the title is set after the switch
		// because setDisplayTypeImp is given no title for SWITCHING.
		new UIJob("ActivityPanel:setPanelSwitching") { //$NON-NLS-1$
			@Override
			public IStatus runInUIThread(final IProgressMonitor monitor) {
				setDisplayType(DisplayType.SWITCHING, false);
				final PanelTitleArea titleArea = getTitleArea();
				if (titleArea != null) {
					if (title != null) {
						titleArea.setTitle(title);
					}
					else {
						titleArea.setTitle(ActivityshelfPlugin.getResourceString("str.ae.client.title.switching")); //$NON-NLS-1$
					}
				}
				return Status.OK_STATUS;
			}
		}.schedule();
	}

	/*
	 * Re-initialize connection service. There are three possible cases here if
	 * server is not getting connected: 1. All services are not available, 2.
	 * service is available but there is no account or auth name/pass is
	 * incorrect, 3. service is of an unknown version. each case different UI
	 * content is displayed.
	 * 
	 * @param checkService passed on to updateConnectionChanged once the
	 * service is back.
	 */
	public boolean resetService(final boolean checkService) {
		// Walks five checks in order; each early exit schedules a UIJob for the matching view and
		// returns false, and only when the service is rebuilt for a panel not on NO_SERVICE does
		// the method return true.
		logConnectivityInfo();
		// Step one: with no loadable configuration and no secondary service the panel shows the
		// service-disabled view.
		if (!PreferenceHelper.getPreferenceHelper().loadConnections()
			&& !ActivitiesAccountsHelper.isSecondaryServiceAvailable()) {
			new UIJob("") { //$NON-NLS-1$
				public IStatus runInUIThread(IProgressMonitor monitor) {
					setDisplayType(DisplayType.SERVICE_DISABLED, true);
					return Status.OK_STATUS;
				}
			}.schedule();
			return false;
		}
		// Step two: a failed bootstrap asks for the unsupported view, which setDisplayTypeImp
		// shows as no-service or no-server-configured depending on the account.
		if (!LCDelegate.get_bootStrapCallSucceded()) {
			// when bootstrap fails we also shouldn't register to events service.
			UIJob switchUnsupported = new UIJob("SwitchToNoService") { //$NON-NLS-1$
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					setDisplayType(DisplayType.UNSUPPORTED_SERVICE, false);
					return Status.OK_STATUS;
				}
			};
			switchUnsupported.schedule();
			return false;
		}

		try {
			// Step three builds a service only if none exists yet; a LoginException there shows
			// no-server-configured when no server name is stored, otherwise no-service.
			if (!OAServiceManager.isServiceInitialized()) {
				if (preferences.getOffline()) {
					OAServiceManager
						.initializeOfflineService(
							preferences.getServerName(),
							preferences.getUserName(),
							preferences.getUserPassword());
					OAServiceManager.setMode(OAServiceManager.MODE_OFFLINE);
				}
				else {
					OAService activitiesService = OAServiceManager.initializeService(preferences
						.getServerWithContextRootUrl(),
						preferences.getUserName(), preferences.getUserPassword(), false);
					if (activitiesService != null) {
						OAServiceManager.setMode(OAServiceManager.MODE_ONLINE);
					}
				}
			}
		}
		catch (LoginException e) {
			UIJob modifyConfig = new UIJob("") { //$NON-NLS-1$
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					if (preferences.getServerName() == null)
						setDisplayType(
							DisplayType.NO_SERVER_CONFIGURED,
							true);
					else
						setDisplayType(DisplayType.NO_SERVICE, true);
					return Status.OK_STATUS;
				}
			};
			modifyConfig.schedule();

			return false;
		}

		// Step four: an undefined server clears the service and, unless the panel already shows
		// no-service, tells each UI listener the connection dropped.
		if (noServerDefined(preferences.getServerName())) {
			OAServiceManager.clearService();
			if (_currentViewType != DisplayType.NO_SERVICE) {
				// notify listeners that the connection is gone
				for (final Iterator<?> iter = OAServiceManager.getOAService().getUIListeners().iterator(); iter
					.hasNext();) {
					((IAMObjectUIListener) iter.next()).connectionDropped(null);
				}
			}
			UIJob noServerJob = new UIJob("ActivityPanel.resetService.noConfig") { //$NON-NLS-1$
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					setDisplayType(DisplayType.NO_SERVER_CONFIGURED, false);
					return Status.CANCEL_STATUS;
				}
			};
			noServerJob.schedule();
			return false;
		}

		// logic to break out of if service is not available
		try {
			// Step five re-logs in and rebuilds the service, even when step three just built one.
			LCDelegate.getInstance().reloginActivities();
			if (preferences.getOffline()) {
				OAServiceManager
					.initializeOfflineService(
						preferences.getServerName(),
						preferences.getUserName(),
						preferences.getUserPassword());
				OAServiceManager.setMode(OAServiceManager.MODE_OFFLINE);				
			}
			else {
				OAService activitiesService = OAServiceManager.initializeService(preferences
					.getServerWithContextRootUrl(),
					preferences.getUserName(), preferences.getUserPassword(), false);
				if (activitiesService != null) {
					OAServiceManager.setMode(OAServiceManager.MODE_ONLINE);
				}
			}
		}
		catch (Exception e) {
			UIJob modifyConfig = new UIJob("") { //$NON-NLS-1$
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {					
					// The default view is requested on failure; setDisplayTypeImp's own service
					// check turns it into the no-service view while the service is down.
					setDisplayType(_viewConfig.getDefaultDisplayType(), true);
					return Status.OK_STATUS;
				}
			};
			modifyConfig.schedule();

			if (_currentViewType != DisplayType.NO_SERVICE) {
				// We had a service and still do but we couldn't
				// reinitialize one. -- Notify listeners
				for (final Iterator<?> iter = OAServiceManager.getOAService().getUIListeners().iterator(); iter
					.hasNext();) {
					((IAMObjectUIListener) iter.next()).connectionDropped(null);
				}
			}
			return false; // should now be in noConnection case
		}

		if (_currentViewType == DisplayType.NO_SERVICE) {
			// We have no service and a dropped connection doesn't help
			return false;
		}
		if (_eventManager != null) {
			/*
			 * service maybe changed and those listeners has been removed in
			 * connectionDropped(). It is necessary to re-add listeners for
			 * reconnection when connection is back.
			 */
			OAServiceManager.getOAService().addUIListener(_eventManager);
		}
		// Success re-checks the service in a Job and shows the default view; checkService decides
		// whether a failure there pops up a warning.
		updateConnectionChanged(checkService);
		return true;
	}

	/*
	 * Create Related View of Activity Player
	 */
	public void createEmptyRelatedView() {
		// Message view for an empty related list: an information icon, wrapped text and an add
		// link that associates the related URL with a picked activity; it is built once and cached
		// under EmptyRelated.
		final Composite content = new Composite(_viewerRoot, SWT.NONE);
		content.setBackground(_white);

		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 0;
		content.setLayout(layout);

		final Label infoLabel = WidgetFactory.createLabel(content, SWT.NONE, FontHelper.NO_STYLE, true);
		infoLabel.setImage(ActivityshelfPlugin.getImage("image.information")); //$NON-NLS-1$
		infoLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

		Label infoText = WidgetFactory.createLabel(content, SWT.WRAP, FontHelper.FONT_COLOR_GRAY, true);

		infoText.setText(ActivityshelfPlugin.getResourceString("str.ae.client.info.related")); //$NON-NLS-1$
		GridData noitemData = new GridData();
		// Width is the root panel's client width less two vertical scroll bar widths, for example
		// 400 - 2 x 17 = 366 pixels, so the wrapped text fits beside the scroll bar.
		noitemData.widthHint = _rootPanel.getClientArea().width - _scrollBody.getVerticalBar().getSize().x * 2;
		infoText.setLayoutData(noitemData);

		// separator
		Label separator = _form.createLabel(content, "");
		GridData seperatorData = new GridData();
		seperatorData.horizontalSpan = 2;
		separator.setLayoutData(seperatorData);

		final ImageHyperlink addHyperlink = _form.createImageHyperlink(content, SWT.WRAP);
		addHyperlink.setForeground(_blue);
		addHyperlink.setText(ActivityshelfPlugin.getResourceString("str.ae.client.related.addactivity")); //$NON-NLS-1$

		addHyperlink.setImage(ActivityshelfPlugin.getImage("image.add")); //$NON-NLS-1$
		addHyperlink.setUnderlined(true);

		final GridData hyperData = new GridData();
		hyperData.widthHint = _rootPanel.getClientArea().width - _scrollBody.getVerticalBar().getSize().x * 2;
		hyperData.horizontalSpan = 2;
		addHyperlink.setLayoutData(hyperData);

		// Without a related URL the add link is disabled and greyed, since both branches of its
		// listener use the URL.
		if (this._relatedUrl == null) {
			addHyperlink.setEnabled(false);
			addHyperlink.setForeground(FontHelper.getColor(FontHelper.FONT_COLOR_GRAY));
		}

		/*
		 * HyperlinkListener to handle drop action, if SC is above 2.0 then
		 * directly creates the bookmark. If SC is below 2.0 then uses ObjectHandlerDelegate.dropObject.
		 * 
		 * After drop completes, displays the activity player associated with
		 * that activity.
		 */
		addHyperlink.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				// user picks an activity to associate with
				ActivityPicker contentPickerDialog = new ActivityPicker(Display.getCurrent().getActiveShell());
				// The picker runs on the UI thread; cancelling it or picking nothing leaves the
				// view unchanged.
				if (contentPickerDialog.open() != Window.OK)
					return;

				NodeSummary pickedNode = contentPickerDialog.getSelectedObject();
				if (pickedNode == null) {
					return;
				}

				NodeSummary activity = null;
				final String activityId = pickedNode.getUuid();
				final String parentUuid = pickedNode.getActivityUuid();
				String serverVersion = null;
				String wlinkType = "activities/weblink";
				final Logger logger = ActivityshelfPlugin.getLogger();
				try {
					serverVersion = OAServiceManager.getOAService().getServerVersion();
				}
				catch (OpenActivitiesException e1) {
					logger.log(Level.SEVERE, "err.generic", e1);
				}
				// Servers older than 2.0 by string comparison, or whose version could not be read,
				// get the URL dropped as a weblink through ObjectHandlerDelegate; other servers
				// get a bookmark created in a background Job.
				if (serverVersion == null || (serverVersion.compareTo("2.0") < 0)) {
					DisplayData displayData = new DisplayData(false);
					displayData.setDefaultValue(DlgConst.LINKK, _relatedUrl);
					ObjectHandlerDelegate.dropObject(wlinkType, displayData, activityId, parentUuid);
				}
				else {
					Job displayJob = new Job(""){
						@Override
						protected IStatus run(IProgressMonitor monitor)
						{
							boolean isLink = true;
							URI linkUri;
							try {
								linkUri = new URI(_relatedUrl);
								URLDropHandler.createBookmark(activityId, parentUuid, URLDropHandler.getDisplayName(linkUri),
									linkUri, isLink);
							}
							catch (URISyntaxException e) {
								logger.log(Level.SEVERE, "err.generic", e);
							}
							return Status.OK_STATUS;
						}				
					};
					displayJob.schedule();
				}
				// The picked node is opened as content with history straight after the drop or the
				// start of the bookmark job, without waiting for the job.
				setDisplayType(DisplayType.ACTIVITY_CONTENT, pickedNode, null, true);
			}
		});

		// The record carries only the control, so no viewer refresh runs when this view is shown.
		DisplayTypeRecord displayTypeRecord = new DisplayTypeRecord();
		displayTypeRecord.type = EmptyRelated;
		displayTypeRecord.display = content;
		displayTypeRecord.activityViewer = null;
		_displayList.put(displayTypeRecord.type, displayTypeRecord);

		// make sure activity item uses up all the space.
		_rootPanel.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				// On each resize the width hints follow the panel with the same rule as at build
				// time, and the cached EmptyRelated control is repacked unless it was disposed.
				noitemData.widthHint = _rootPanel.getClientArea().width
					- _scrollBody.getVerticalBar().getSize().x * 2;
				hyperData.widthHint = noitemData.widthHint;
				DisplayTypeRecord record = _displayList.get(EmptyRelated);
				if (record != null && !record.display.isDisposed()) {
					record.display.pack();
				}
			}
		});
	}

	/**
	 * create a composite widget to shown in offline.
	 * 
	 */
	private void createOfflineView() {
		// Message view for OFF_LINE: an information icon beside wrapped text, built once, cached
		// in _displayList and repacked on resize.
		final Composite content = new Composite(_viewerRoot, SWT.NONE);
		content.setBackground(_white);

		GridLayout layout = new GridLayout(2, false);
		content.setLayout(layout);

		final Label infoLabel = WidgetFactory.createLabel(content, SWT.NONE, FontHelper.NO_STYLE, true);
		infoLabel.setImage(ActivityshelfPlugin.getImage("image.information")); //$NON-NLS-1$
		infoLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

		Label infoText = WidgetFactory.createLabel(content, SWT.WRAP, FontHelper.FONT_COLOR_GRAY, true);

		infoText.setText(ActivityshelfPlugin.getResourceString("str.ae.client.info.offline")); //$NON-NLS-1$
		final GridData gd = new GridData();
		gd.widthHint = _rootPanel.getClientArea().width - _scrollBody.getVerticalBar().getSize().x * 2;
		infoText.setLayoutData(gd);
		content.pack();

		DisplayTypeRecord record = new DisplayTypeRecord();
		record.type = DisplayType.OFF_LINE;
		record.display = content;
		_displayList.put(record.type, record);

		// make sure activity item uses up all the space.
		_rootPanel.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				// Same width rule as at build time; the record is looked up on each resize so a
				// disposed control is skipped.
				gd.widthHint = _rootPanel.getClientArea().width
					- _scrollBody.getVerticalBar().getSize().x * 2;
				DisplayTypeRecord record = _displayList.get(DisplayType.OFF_LINE);
				if (record != null && !record.display.isDisposed()) {
					record.display.pack();
				}
			}
		});
	}

	/**
	 * create a composite widget to shown while initializing.
	 * 
	 */
	private void createInitializeView() {
		// Same construction as the offline view, with the initialize text, cached under
		// INITIALIZE.
		final Composite content = new Composite(_viewerRoot, SWT.NONE);
		content.setBackground(_white);

		GridLayout layout = new GridLayout(2, false);
		content.setLayout(layout);

		final Label infoLabel = WidgetFactory.createLabel(content, SWT.NONE, FontHelper.NO_STYLE, true);
		infoLabel.setImage(ActivityshelfPlugin.getImage("image.information")); //$NON-NLS-1$
		infoLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

		Label infoText = WidgetFactory.createLabel(content, SWT.WRAP, FontHelper.FONT_COLOR_GRAY, true);

		infoText.setText(ActivityshelfPlugin.getResourceString("str.ae.client.info.initialize")); //$NON-NLS-1$
		final GridData gd = new GridData();
		gd.widthHint = _rootPanel.getClientArea().width - _scrollBody.getVerticalBar().getSize().x * 2;
		infoText.setLayoutData(gd);
		content.pack();

		DisplayTypeRecord record = new DisplayTypeRecord();
		record.type = DisplayType.INITIALIZE;
		record.display = content;
		_displayList.put(record.type, record);

		// make sure activity item uses up all the space.
		_rootPanel.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				gd.widthHint = _rootPanel.getClientArea().width
					- _scrollBody.getVerticalBar().getSize().x * 2;
				DisplayTypeRecord record = _displayList.get(DisplayType.INITIALIZE);
				if (record != null && !record.display.isDisposed()) {
					record.display.pack();
				}
			}
		});
	}

	private void createSwitchingView() {
		// Same construction as the offline view, with the switching text, cached under SWITCHING.
		final Composite content = new Composite(_viewerRoot, SWT.NONE);
		content.setBackground(_white);

		GridLayout layout = new GridLayout(2, false);
		content.setLayout(layout);

		final Label infoLabel = WidgetFactory.createLabel(content, SWT.NONE, FontHelper.NO_STYLE, true);
		infoLabel.setImage(ActivityshelfPlugin.getImage("image.information")); //$NON-NLS-1$
		infoLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

		Label infoText = WidgetFactory.createLabel(content, SWT.WRAP, FontHelper.FONT_COLOR_GRAY, true);

		infoText.setText(ActivityshelfPlugin.getResourceString("str.ae.client.info.switching")); //$NON-NLS-1$
		final GridData gd = new GridData();
		gd.widthHint = _rootPanel.getClientArea().width - _scrollBody.getVerticalBar().getSize().x * 2;
		infoText.setLayoutData(gd);
		content.pack();

		DisplayTypeRecord record = new DisplayTypeRecord();
		record.type = DisplayType.SWITCHING;
		record.display = content;
		_displayList.put(record.type, record);

		// make sure activity item uses up all the space.
		_rootPanel.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				gd.widthHint = _rootPanel.getClientArea().width
					- _scrollBody.getVerticalBar().getSize().x * 2;
				DisplayTypeRecord record = _displayList.get(DisplayType.SWITCHING);
				if (record != null && !record.display.isDisposed()) {
					record.display.pack();
				}
			}
		});
	}

	/**
	 * flag to be set when no service view is created. this flag is to make sure
	 * the no service view is created only once otherwise _form variable gets
	 * disposed and UI is not properly displayed
	 * Set to true by each of the message-view builders below.
	 */
	boolean _creatingNoServiceView = false;

    private void createNoServiceView(boolean isServerUnsupportedView) {
        // Tells the next setPanelActive call that a message view was just built, so the status
        // toolbar is put in its switching state; setPanelActive then clears the flag.
        _creatingNoServiceView = true;
        
        // The content sits in a vertically scrolling composite so long messages stay reachable;
        // the scroll composite is the control the record shows.
        final ScrolledComposite scroll = new ScrolledComposite(_viewerRoot, SWT.V_SCROLL);
        final Composite display = new Composite(scroll, SWT.NONE);

        scroll.setContent(display);
        scroll.setExpandHorizontal(true);
        scroll.setExpandVertical(true);

        display.setBackground(getPanelBackgroundColor());

        // We'll have an SWT.WRAP label that will span our panel laterally.
        // It'll appear next to an image that alerts/warns the user to the condition.
        final GridLayout glNoWarn = new GridLayout(2, false);
        glNoWarn.verticalSpacing = 0;
        display.setLayout(glNoWarn);

        final Label imageWarn = WidgetFactory.createLabel(display, SWT.NONE, FontHelper.NO_STYLE, true);
        imageWarn.setImage(ActivityshelfPlugin.getImage("image.sync.warning")); //$NON-NLS-1$
        imageWarn.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
        final Label labelWarn = WidgetFactory.createLabel(display, SWT.WRAP, FontHelper.FONT_COLOR_GRAY, true);

        // If we are configured against a cloud server, display the connect failure message.
        // Else, if we are configured for a local server, display the no service message.
        boolean isCloudService = preferences.isCloudService();
        String tag = preferences.getCurrentServerTag(); 
        if ( tag == null )
            tag = ""; //$NON-NLS-1$
        // The unsupported variant names the server tag, an empty string when there is none;
        // otherwise cloud services show the connect-failure message and other services the text
        // from getNoServiceMessage.
        if ( isServerUnsupportedView)
        {
            labelWarn.setText(ActivityshelfPlugin.getResourceString("str.ae.client.unsupported.connectFailed", tag)); //$NON-NLS-1$
        }
        else
        {
            if (isCloudService)
                labelWarn.setText(preferences.getConnectFailureMessage());
            else
                labelWarn.setText(getNoServiceMessage());

        }
        final GridData gdWarn = new GridData();
        gdWarn.widthHint = _rootPanel.getClientArea().width - (_scrollBody.getVerticalBar().getSize().x * 2); // HACK: There is no listener for when the scrollbar is drawn.
        labelWarn.setLayoutData(gdWarn);
        // The local-copy button is offered only for the plain no-service variant, and
        // createWorkWithLocalLink adds it only when a usable local store exists.
        if (!isServerUnsupportedView)
            createWorkWithLocalLink(display, imageWarn);
        
        final Label labelIndent = _form.createLabel(display, ""); //$NON-NLS-1$
        final GridData gdIndent = new GridData();
        gdIndent.horizontalSpan = 2;
        labelIndent.setLayoutData(gdIndent);

        final GridData gdLink = new GridData();
        // Cloud services get no link to the connection preferences.
        if  (! isCloudService)
        {
            String linkletText = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.noServiceLink");
            final Hyperlink link = _form.createHyperlink(display, linkletText, SWT.WRAP);
            link.setForeground(_blue);
            link.addHyperlinkListener(new HyperlinkAdapter() {
                public void linkActivated(HyperlinkEvent e) {
                    promptConnection();
                }
            });
            
            gdLink.horizontalSpan = 2;
            gdLink.horizontalIndent = imageWarn.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 3; // HACK: Softpedal hardcoded indent.
            gdLink.widthHint = _rootPanel.getClientArea().width - (_scrollBody.getVerticalBar().getSize().x * 2);
            link.setLayoutData(gdLink);
        }
        
        // If there are connections or an activity account, then display the retry link.
        final GridData gdRetry = new GridData();
        boolean isActivityAccountCreated = isActivityAccountCreated();
        // The retry link appears when the configuration loads and the view is not the unsupported
        // variant, or when an activity account exists; it starts a RetryJob.
        if ((PreferenceHelper.getPreferenceHelper().loadConnections() && !isServerUnsupportedView) || isActivityAccountCreated)
        {
            final Label labelIndentRetry = _form.createLabel(display, ""); //$NON-NLS-1$
            final GridData gdIndentRetry = new GridData();
            gdIndentRetry.horizontalSpan = 2;
            labelIndentRetry.setLayoutData(gdIndentRetry);

            final String retryLinkText = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.noServiceRetryLink");
            final Hyperlink Retrylink = _form.createHyperlink(display, retryLinkText, SWT.WRAP);
            Retrylink.setForeground(_blue);
            Retrylink.addHyperlinkListener(new HyperlinkAdapter() {
                public void linkActivated(HyperlinkEvent e) {
                    // Try again . . 
                    new RetryJob().schedule();
                }
            });

            gdRetry.horizontalSpan = 2;
            gdRetry.horizontalIndent = imageWarn.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 3; // HACK: Softpedal hardcoded indent.
            gdRetry.widthHint = _rootPanel.getClientArea().width - (_scrollBody.getVerticalBar().getSize().x * 2);
            Retrylink.setLayoutData(gdRetry);
        }
        
        // Packing before setMinHeight gives the scroll composite the content's natural height, so
        // a panel shorter than that scrolls.
        display.pack();
        scroll.setMinHeight(display.getSize().y);
        DisplayTypeRecord rec = new DisplayTypeRecord();
        if ( isServerUnsupportedView )
        {
            rec.type = DisplayType.UNSUPPORTED_SERVICE;
        }
        else
        {
            rec.type = DisplayType.NO_SERVICE;
        }
        rec.display = scroll;
        _displayList.put(rec.type, rec);
        // Each call adds a resize listener to the root panel, removed again when this view is
        // disposed. Each listener updates the GridData captured by its own call.
        final ControlAdapter resizeListener = new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                gdWarn.widthHint = _rootPanel.getClientArea().width - (_scrollBody.getVerticalBar().getSize().x * 2); // HACK: There is no listener for when the scrollbar is drawn.
                if (! isCloudService)
                    gdLink.widthHint = gdWarn.widthHint;
                if ( !isServerUnsupportedView )
                    gdRetry.widthHint = gdWarn.widthHint;
                DisplayTypeRecord rec = _displayList.get(DisplayType.NO_SERVICE);
                if (rec != null && !rec.display.isDisposed()) {
                    ScrolledComposite scroll = (ScrolledComposite)rec.display;
                    Composite display = (Composite)scroll.getContent();
                    display.pack();
                    scroll.setMinHeight(display.getSize().y);
                }
            }
        };
        _rootPanel.addControlListener(resizeListener);
        scroll.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                if (!_rootPanel.isDisposed())
                    _rootPanel.removeControlListener(resizeListener);
            }
        });
    }

    /**
     * Returns the auth failure message for server-managed accounts, for a FORCED policy mode, or
     * when the last connection failed with a security exception; every other case, connect
     * failures included, gets the no-connectivity message.
     */
    private String getNoServiceMessage()
    {
        String msg = preferences.getAuthFailureMessage();
        String noServerConnectivityMsg = ActivityshelfPlugin.getResourceString("str.ae.client.no.server.connectivity.msg");
        // if the account is managed let the generic message display
        if (AccountsHelper.isAccountServerManaged())
        {
            return msg;
        }

        // if the policy mode of authentication being 'FORCED', display the appropriate message.
        
        final String policyMode = PolicyHelper.getPolicyHelper().getStringPolicyValue("policy-mode");
        if (policyMode != null && policyMode.equals("FORCED"))
        {
            return msg;
        }

        //if we have an authentication failure exception lastConnectionAttempt, we can display some other message for authentication than this.
        final Exception lastConnectionAttempt = LCDelegate.get_lastConnectionException();
        if ((Object) lastConnectionAttempt instanceof OpenActivitiesSecurityException){
            return msg;
        }
        else if (lastConnectionAttempt instanceof ConnectException)
        {
            return noServerConnectivityMsg;
        }

        return noServerConnectivityMsg;
    }


    /**
     * Each guard returns without adding anything: the configuration must be enabled, the panel
     * online, offline support on, the local database created and the local store available for the
     * current server and user.
     */
    private void createWorkWithLocalLink(Composite display, Label imageWarn)
    {
        if ( ! isCurrentConfigurationEnabled() )
            return;
        if ( preferences.getOffline() )
            return;
        if ( !Utilities.isOfflineEnabled() )
            return;
        if ( !Utilities.isOfflineDBCreated() )
            return;
        int status = OAServiceManager.getOfflineStatus(preferences.getServerName(), preferences.getUserName());
        if ( status != OAServiceManager.OFFLINE_AVAILABLE )
            return;

        final Label labelIndentRetry = _form.createLabel(display, ""); //$NON-NLS-1$
        final GridData gdIndentRetry = new GridData();
        gdIndentRetry.horizontalSpan = 2;
        labelIndentRetry.setLayoutData(gdIndentRetry);

        Button button = new Button(display, SWT.PUSH);
        button.setText(ActivityshelfPlugin.getResourceString("str.ae.client.work.with.local.copy")); //$NON-NLS-1$
        button.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event) {
                // The button toggles to offline in a background Job with errors shown.
                processToggleOnLineOffLine();
            }
        });

        final GridData gdButton = new GridData();
        gdButton.horizontalSpan = 2;
        gdButton.horizontalIndent = imageWarn.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 3; // HACK: Softpedal hardcoded indent.
        button.setLayoutData(gdButton);
    }

    /**
     * Same scroll layout as the no-service view, with the no-server-configured text, a link to the
     * preferences and, when an activity account exists, a retry link that runs its own Job.
     */
    private void createNoServerConfiguredView() {
        _creatingNoServiceView = true;
        
        final ScrolledComposite scroll = new ScrolledComposite(_viewerRoot, SWT.V_SCROLL);
        final Composite display = new Composite(scroll, SWT.NONE);

        scroll.setContent(display);
        scroll.setExpandHorizontal(true);
        scroll.setExpandVertical(true);

        display.setBackground(getPanelBackgroundColor());

        final GridLayout glNoWarn = new GridLayout(2, false);
        glNoWarn.verticalSpacing = 0;
        display.setLayout(glNoWarn);
        
        final Label imageWarn = WidgetFactory.createLabel(display, SWT.NONE, FontHelper.NO_STYLE, true);
        imageWarn.setImage(ActivityshelfPlugin.getImage("image.information")); //$NON-NLS-1$      
        imageWarn.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

        final Label labelWarn = WidgetFactory.createLabel(display, SWT.WRAP, FontHelper.FONT_COLOR_GRAY, true);
        preferences.getCurrentServerTag();

        labelWarn.setText(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.noServerConfiguredText")); //$NON-NLS-1$

        final GridData gdWarn = new GridData();
        gdWarn.widthHint = _rootPanel.getClientArea().width - (_scrollBody.getVerticalBar().getSize().x * 2); // HACK: There is no listener for when the scrollbar is drawn.
        labelWarn.setLayoutData(gdWarn);

        final Label labelIndent = _form.createLabel(display, ""); //$NON-NLS-1$
        final GridData gdIndent = new GridData();
        gdIndent.horizontalSpan = 2;
        labelIndent.setLayoutData(gdIndent);

        String linkletText = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.noServiceLink");
        final Hyperlink link = _form.createHyperlink(display, linkletText, SWT.WRAP);
        link.setForeground(_blue);
        link.addHyperlinkListener(new HyperlinkAdapter() {
            public void linkActivated(HyperlinkEvent e) {
                promptConnection();
            }
        });

        final GridData gdLink = new GridData();
        gdLink.horizontalSpan = 2;
        gdLink.horizontalIndent = imageWarn.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 3; // HACK: Softpedal hardcoded indent.
        gdLink.widthHint = _rootPanel.getClientArea().width - (_scrollBody.getVerticalBar().getSize().x * 2);
        link.setLayoutData(gdLink);

        // If there is an activity account, then display the retry link.
        final GridData gdRetry = new GridData();
        boolean isActivityAccountCreated = isActivityAccountCreated();
        if (isActivityAccountCreated)
        {
            final Label labelIndentRetry = _form.createLabel(display, ""); //$NON-NLS-1$
            final GridData gdIndentRetry = new GridData();
            gdIndentRetry.horizontalSpan = 2;
            labelIndentRetry.setLayoutData(gdIndentRetry);

            final String retryLinkText = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.noServiceRetryLink");
            final Hyperlink Retrylink = _form.createHyperlink(display, retryLinkText, SWT.WRAP);
            Retrylink.setForeground(_blue);
            Retrylink.addHyperlinkListener(new HyperlinkAdapter() {
                public void linkActivated(HyperlinkEvent e) {
                    // Try again . . 
                    new Job(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.initservice")) {
                        @Override
                        protected IStatus run(IProgressMonitor monitor) {
                            Exception exc = null;
                            boolean bExc = false;
                            
                            // The bootstrap flag is marked as succeeded before retrying and set
                            // back to failed if anything in this block throws.
                            try {
                                // Mark the bootstrap call as succeeded if it was not already.
                                if(!LCDelegate.get_bootStrapCallSucceded()){
                                	LCDelegate.getInstance().set_bootStrapCallSucceded(true);
                                }
                                
                                if ( preferences.getOffline() )
                                {
                                    OAServiceManager.initializeOfflineService(preferences.getServerName(), preferences.getUserName(), preferences.getUserPassword());
                                    OAServiceManager.setMode(OAServiceManager.MODE_OFFLINE);
                                }
                                else
                                {
                                    // If reloading the URLs fails to connect, the last connection exception is recorded.
                                    // We'll display it, if any, after this workflow completes.
                                    LCDelegate.getInstance().reloadServiceUrls();
                                   
                                    OAServiceManager.initializeService(preferences.getServerWithContextRootUrl(), 
                                                                       preferences.getUserName(), 
                                                                       preferences.getUserPassword());
                                   
                                    if (_eventManager != null)
                                        OAServiceManager.getOAService().addUIListener(_eventManager);
                                    OAServiceManager.setMode(OAServiceManager.MODE_ONLINE);
                                }

                                // Start the sync scheduler if needed
                                if (Utilities.isOfflineEnabled() && OfflineSyncScheduler.getInstance() == null)
                                {
                                    // The scheduler is started only when none exists yet, so
                                    // repeated retries do not start a second one.
                                    OfflineSyncScheduler.getInstance(ActivityPanel.this).startSynchronizer();
                                    traceMessage("Sync Scheduler initialized");
                                }                       
                            } catch (Exception e1) {
                                exc = e1;
                                bExc = true;
                                LCDelegate.getInstance().set_bootStrapCallSucceded(false);
                            }
                            // An exception, or a service that still lacks HAS_SERVICE, counts as
                            // failure; success goes through updateConnectionChanged without a
                            // prompt, and failure shows a warning chosen from the recorded
                            // connection exception.
                            if (exc != null || OAServiceManager.getOAService().hasService() != OAService.HAS_SERVICE)
                            {
                                bExc = true;    
                            }
                            if (!bExc)
                            {
                                updateConnectionChanged(false);
                            }
                            else
                            {
                                new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.initservice")) {
                                    @Override
                                    public IStatus runInUIThread(IProgressMonitor monitor) {
                                        //Check if an exception has been recorded during the retry .
                                        _ExceptionInit = LCDelegate.get_lastConnectionException();
                                        // A security exception gets the auth-failure title and
                                        // message; any other recorded exception, connect failures
                                        // included, gets the no-connectivity warning.
                                        if((Object) _ExceptionInit instanceof OpenActivitiesSecurityException){
                                            MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), ActivityshelfPlugin.getResourceString("str.ae.client.auth.failure.title"), preferences.getAuthFailureMessage());
                                        }
                                        else if(_ExceptionInit instanceof ConnectException){
                                            //otherwise display no server connectivity
                                            MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), ActivityshelfPlugin.getResourceString("str.ae.client.no.server.connectivity.title"), ActivityshelfPlugin.getResourceString("str.ae.client.no.server.connectivity.msg"));
                                        }
                                        else{
                                            MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), ActivityshelfPlugin.getResourceString("str.ae.client.no.server.connectivity.title"), ActivityshelfPlugin.getResourceString("str.ae.client.no.server.connectivity.msg"));
                                        }
                                        return Status.OK_STATUS;
                                    }
                                }.schedule();
                            }
                            return Status.OK_STATUS;
                           }
                    }.schedule();
                }
            });
            gdRetry.horizontalSpan = 2;
            gdRetry.horizontalIndent = imageWarn.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 3; // HACK: Softpedal hardcoded indent.
            gdRetry.widthHint = _rootPanel.getClientArea().width - (_scrollBody.getVerticalBar().getSize().x * 2);
            Retrylink.setLayoutData(gdRetry);
        }
        
        display.pack();
        scroll.setMinHeight(display.getSize().y);
        DisplayTypeRecord rec = new DisplayTypeRecord();
        rec.type = DisplayType.NO_SERVER_CONFIGURED;
        rec.display = scroll;
        _displayList.put(rec.type, rec);
        final ControlAdapter resizeListener = new ControlAdapter()
        {
            public void controlResized(ControlEvent e) {
                gdWarn.widthHint = _rootPanel.getClientArea().width - (_scrollBody.getVerticalBar().getSize().x * 2); // HACK: There is no listener for when the scrollbar is drawn.
                gdLink.widthHint = gdWarn.widthHint;
           DisplayTypeRecord rec = _displayList.get(DisplayType.NO_SERVER_CONFIGURED);
                ScrolledComposite scroll = (ScrolledComposite)rec.display;
                if (!scroll.isDisposed())
                {
                Composite display = (Composite)scroll.getContent();
                display.pack();
                scroll.setMinHeight(display.getSize().y);
           }
            }
        };
        _rootPanel.addControlListener(resizeListener);
        scroll.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                if (!_rootPanel.isDisposed())
                    _rootPanel.removeControlListener(resizeListener);
            }
        });
    }

    /**
     * Same layout as the no-server-configured view, with the service-disabled text and only the
     * preferences link; no retry is offered.
     */
    private void createServiceDisabledView() {
        _creatingNoServiceView = true;
        
        final ScrolledComposite scroll = new ScrolledComposite(_viewerRoot, SWT.V_SCROLL);
        final Composite display = new Composite(scroll, SWT.NONE);

        scroll.setContent(display);
        scroll.setExpandHorizontal(true);
        scroll.setExpandVertical(true);

        display.setBackground(getPanelBackgroundColor());
        
        final GridLayout glNoWarn = new GridLayout(2, false);
        glNoWarn.verticalSpacing = 0;
        display.setLayout(glNoWarn);
        
        final Label imageWarn = WidgetFactory.createLabel(display, SWT.NONE, FontHelper.NO_STYLE, true);
        imageWarn.setImage(ActivityshelfPlugin.getImage("image.information")); //$NON-NLS-1$      
        imageWarn.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

        final Label labelWarn = WidgetFactory.createLabel(display, SWT.WRAP, FontHelper.FONT_COLOR_GRAY, true);
        labelWarn.setText(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.serviceDisabledText")); //$NON-NLS-1$
        final GridData gdWarn = new GridData();
        gdWarn.widthHint = _rootPanel.getClientArea().width - (_scrollBody.getVerticalBar().getSize().x * 2); // HACK: There is no listener for when the scrollbar is drawn.
        labelWarn.setLayoutData(gdWarn);

        final Label labelIndent = _form.createLabel(display, ""); //$NON-NLS-1$
        final GridData gdIndent = new GridData();
        gdIndent.horizontalSpan = 2;
        labelIndent.setLayoutData(gdIndent);

        String linkletText = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.noServiceLink");
        final Hyperlink link = _form.createHyperlink(display, linkletText, SWT.WRAP);
        link.setForeground(_blue);
        link.addHyperlinkListener(new HyperlinkAdapter() {
            public void linkActivated(HyperlinkEvent e) {
                promptConnection();
            }
        });

        final GridData gdLink = new GridData();
        gdLink.horizontalSpan = 2;
        gdLink.horizontalIndent = imageWarn.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 3; // HACK: Softpedal hardcoded indent.
        gdLink.widthHint = _rootPanel.getClientArea().width - (_scrollBody.getVerticalBar().getSize().x * 2);
        link.setLayoutData(gdLink);
        
        display.pack();
        scroll.setMinHeight(display.getSize().y);
        DisplayTypeRecord rec = new DisplayTypeRecord();
        rec.type = DisplayType.SERVICE_DISABLED;
        rec.display = scroll;
        _displayList.put(rec.type, rec);
        final ControlAdapter resizeListener = new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                gdWarn.widthHint = _rootPanel.getClientArea().width - (_scrollBody.getVerticalBar().getSize().x * 2); // HACK: There is no listener for when the scrollbar is drawn.
                gdLink.widthHint = gdWarn.widthHint;
                DisplayTypeRecord rec = _displayList.get(DisplayType.SERVICE_DISABLED);
                ScrolledComposite scroll = (ScrolledComposite)rec.display;
                if (!scroll.isDisposed()){
                    Composite display = (Composite)scroll.getContent();
                    display.pack();
                    scroll.setMinHeight(display.getSize().y);
                }
            }
        };
        _rootPanel.addControlListener(resizeListener);
        scroll.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                if (!_rootPanel.isDisposed())
                    _rootPanel.removeControlListener(resizeListener);
            }
        });
    }

    /**
     * Disposes the cached control but leaves the old record in _displayList; the builder called
     * next replaces it with put.
     */
    private void disposeStateView(DisplayType type) {
        DisplayTypeRecord old = _displayList.get(type);
        if (old != null && old.display != null && !old.display.isDisposed()) {
            old.display.dispose();
        }
    }

    // Return the background color for the panel.
    // Used by content views to set their background.
    Color getPanelBackgroundColor() {
        return _white;
    }
    
    /**
     * @return the _currentActivity
     */
    public NodeSummary getCurrentActivity() {
        return _currentActivity;
    }

    /**
     * @return the _rootActivity
     */
    public NodeSummary getRootActivity() {
        // Asks the current record's activityViewer for its root; types without one, such as the
        // message views, give null.
        DisplayTypeRecord rec = _displayList.get(_currentViewType);
        if (rec != null && rec.activityViewer != null)
            return rec.activityViewer.getRoot();
        else
            return null;
    }

    /**
     * @return the so for the expanded panel
     */
    public NodeSummary getActivityExpanded() {
        // Meaningful only while content is shown; any other type returns null even if
        // _soForThreadView still holds an activity.
        if (getDisplayType() == DisplayType.ACTIVITY_CONTENT)
            return _soForThreadView;
        else
            return null;
    }
	
	/**
	 * Offline toggle link handed in through setOfflineLink; setPanelActive enables and shows it
	 * with the panel, or greys it when offline support is off.
	 */
	private Hyperlink _offlineHyperlink;

    @Override
    public void contentCountChanged(final int totalCount) {
    	// Called by any of the three content providers; the work is queued as a UIJob because it
    	// touches widgets.
    	UIJob updateSelection = new UIJob("ActivityPanel.contentCountChanged") //$NON-NLS-1$
		{
			public IStatus runInUIThread(IProgressMonitor monitor)
			{
				// The top stack is reset to the title-and-viewer composite first, so a My
				// Activities welcome panel shown for an earlier empty result gives way once a
				// count arrives.
				showTitleAndViewerComposite();
				boolean helpShown = _viewConfig != null && _viewConfig.isShowHelpView();
				
				// With zero items and the help view enabled, My Activities and the centre view
				// switch to the My Activities welcome panel, and content outside the members view
				// to the new-activity welcome panel.
				if ((_currentViewType == DisplayType.MY_ACTIVITIES || _currentViewType == DisplayType.VIEW_CENTER) && totalCount == 0 && helpShown)
				{
					showWelcomeToMyActivitiesView();
				}
				else if (_currentViewType == DisplayType.ACTIVITY_CONTENT && totalCount == 0 
						&& helpShown && !isMembersView())
				{
			        showWelcomeToNewActivityView();
				}
				else
				{
					if (_currentViewType == DisplayType.MY_ACTIVITIES)
					{
						if (getTitleArea() != null)
						{
							// My Activities and by-priority put the count into the title text, for
							// example 12 items format the resource with "(12)"; other major views
							// and content use setTitleCount, and every other type clears it.
							_titleArea.setTitle(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.myactivities", "(" + totalCount + ")")); //$NON-NLS-1$ //$NON-NLS-2$
						}				
					}
					else if (_currentViewType == DisplayType.ACTIVITIES_BY_PRIORITY)
					{					
						if (getTitleArea() != null)
						{
							_titleArea.setTitle(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.activities.by.priority", "(" + totalCount + ")")); //$NON-NLS-1$ //$NON-NLS-2$
						}									
					}
					else if (isOneOfMajorView(_currentViewType) || (_currentViewType == DisplayType.ACTIVITY_CONTENT && !isMembersView()))
					{
						if (getTitleArea() != null)
						{
							_titleArea.setTitleCount(totalCount);
						}
					}
					else if (getTitleArea() != null)
					{	
						_titleArea.clearTitleCount();
					}
				}
				return Status.OK_STATUS;
			}
		};
		updateSelection.schedule();
    }

	/**
	 * Opens the connections preference page.
	 */
	private void promptConnection() {
		// Opens the preference dialog on the page whose id is ConnectionsPreferencePage.
		PreferenceDialog pd = PreferencesUtil.createPreferenceDialogOn(
				Display.getDefault().getActiveShell(), "ConnectionsPreferencePage", null, null); //$NON-NLS-1$
		pd.open();
	}
	
	/**
	 * Backed by a HashSet, so adding the same listener twice keeps one copy and the notification
	 * order is not fixed.
	 */
	public void addAMObjectUIListener(IAMObjectUIListener listener){
		amObjectUIListeners.add(listener);
	}
	
	/**
	 * Calls objectExecute on each listener on the calling thread; a listener that throws stops the
	 * ones after it.
	 */
	public void fireAMObjectUIListenerObjectExecuteEvent(AMObjectUIEvent event){
		Iterator i = amObjectUIListeners.iterator();
		while (i.hasNext()){
			IAMObjectUIListener listener = (IAMObjectUIListener)i.next();
			listener.objectExecute(event);
		}
	}
	
	/**
	 * Shows the related activities display.
	 * 
	 * @param summaries Array of summaries to show in panel
	 */
	public void showRelatedActivities(NodeSummary[] summaries, String relatedTo) {
		// The URL is stored even when nothing is shown, so a later empty related view and its add
		// link use it.
		_relatedUrl = relatedTo;
		int count = 0;
		if(summaries != null)
			count = summaries.length;
		
		// With no summaries the empty related view is shown only when a URL was given; with a null
		// URL the panel does not change.
		if(count == 0) {
			if(_relatedUrl != null)
				setDisplayType(EmptyRelated, true);
		} else if(count >= 1) {
			if(_relatedUrl != null) {
				String relatedTitle = ""; //$NON-NLS-1$
				int clen = summaries.length;
				if(clen == 0)
					relatedTitle = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.text.norelated"); //$NON-NLS-1$
				else if(clen == 1)
					relatedTitle = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.text.relatedactivity", String.valueOf(clen)); //$NON-NLS-1$
				else if(clen > 0)
					relatedTitle = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.text.relatedactivities", String.valueOf(clen)); //$NON-NLS-1$
								
				// A single result with auto-open on goes straight to the content view with
				// history; otherwise the list is shown and a quick-find history item is built from
				// a copy of the array.
				if (summaries.length == 1 && preferences.getAutoOpenSingleSearchItem()){
					_soForThreadView = summaries[0];
					setDisplayType(DisplayType.ACTIVITY_CONTENT, _soForThreadView, relatedTitle, true);
				} else {
					setDisplayType(DisplayType.GENERAL_LIST, summaries, relatedTitle, false);
					NodeSummary[] s2 = new NodeSummary[summaries.length];
					for(int i=0; i<summaries.length; i++)
						s2[i] = summaries[i];
					new QuickFindHistoryItem(_historyHandler, s2);
					if(_titleArea != null)
						_titleArea.setTitle(relatedTitle);
				}
			}
		}
	}

	/**
	 * Checks the connection to the server and updates the display accordingly.
	 * 
	 * @param prompt if true, a warning is shown when no connection could be made.
	 */
	private void updateConnectionChanged(final boolean prompt) {
		
		// hasService is queried in a background Job, and the outcome is applied in one of three
		// UIJobs.
		new Job( "AEShelfView.updateConnection" ) { //$NON-NLS-1$
			protected IStatus run( IProgressMonitor monitor ) {

				final int status = OAServiceManager.getOAService().hasService();
				if (status == OAService.HAS_SERVICE)
				{
					UIJob updateSelection = new UIJob("AEShelfView.updateConnection.uiUpdate") //$NON-NLS-1$
					{

						public IStatus runInUIThread(IProgressMonitor monitor)
						{
							// On success history is cleared and the default view shown with a
							// history entry, then the offline menu is shown when offline support
							// is on.
							_historyHandler.clear();
							setDisplayType(_viewConfig.getDefaultDisplayType(), true);
							_historyHandler.firePrevNextStatusChange();
					
							ActivityshelfPlugin.getDefault().savePluginPreferences();
							
							// When the offline is enabled, show offline components
							if (Utilities.isOfflineEnabled()) {
								OfflineUIComponents offlineComp = getOfflineUiComponents();
								if (offlineComp != null) {
									offlineComp.showOfflineMenu();
								}
							}
							return Status.OK_STATUS;

						}
					};
					updateSelection.schedule();
				}
				else if (status == OAService.UNSUPPORTED_SERVER)
				{
					
					UIJob updateSelection = new UIJob("AEShelfView.updateConnection.uiUpdate") //$NON-NLS-1$
					{
						
						public IStatus runInUIThread(IProgressMonitor monitor)
						{
							MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
									ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title"), //$NON-NLS-1$
									ActivityshelfPlugin.getResourceString("str.ae.client.unsupported.connectFailed", preferences.getCurrentServerTag())); //$NON-NLS-1$
							// setDisplayType requires the UI thread
							setDisplayType(DisplayType.UNSUPPORTED_SERVICE, false);
							return Status.OK_STATUS;    
							
						}
					};
					updateSelection.schedule();

				}
				else
				{
					
					UIJob updateSelection = new UIJob("AEShelfView.updateConnection.uiUpdate") //$NON-NLS-1$
					{

						public IStatus runInUIThread(IProgressMonitor monitor)
						{
							setDisplayType(DisplayType.NO_SERVICE, false);
							// Only prompting callers get a warning; its text depends on the last
							// connection exception, as in the retry handlers.
							if (prompt == true)
							{
								_ExceptionInit = LCDelegate.get_lastConnectionException();
								if (_ExceptionInit instanceof OpenActivitiesSecurityException)
									MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
											ActivityshelfPlugin.getResourceString("str.ae.client.auth.failure.title"), //$NON-NLS-1$
											preferences.getAuthFailureMessage());
								else if (_ExceptionInit instanceof ConnectException)
								{
									MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
											ActivityshelfPlugin.getResourceString("str.ae.client.no.server.connectivity.title"), //$NON-NLS-1$
											ActivityshelfPlugin.getResourceString("str.ae.client.no.server.connectivity.msg")); //$NON-NLS-1$
								}
								else
								{
									MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
											ActivityshelfPlugin.getResourceString("str.ae.client.no.server.connectivity.title"), //$NON-NLS-1$
											ActivityshelfPlugin.getResourceString("str.ae.client.no.server.connectivity.msg")); //$NON-NLS-1$
								}
							}
						
							return Status.OK_STATUS;    
						}
					};
					updateSelection.schedule();
					
				}
				return Status.OK_STATUS;
			}
		}.schedule();
	}
	/**
	 * The tab views: ten types including ACTIVITIES_HOME, but not VIEW_CENTER, ACTIVITY_CONTENT,
	 * GENERAL_LIST or any message type.
	 */
	public boolean isOneOfMajorView(DisplayType type)
	{
		if (type == DisplayType.ALL || type == DisplayType.ALL_TASKS || type == DisplayType.MY_ACTIVITIES || 
				type == DisplayType.TEMPLATES || type == DisplayType.TRASH || type == DisplayType.COMPLETED 
				|| type == DisplayType.TUNEDOUT 
				|| type == DisplayType.PUBLIC_ACTIVITIES || type == DisplayType.ACTIVITIES_BY_PRIORITY
				|| type == DisplayType.ACTIVITIES_HOME)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Builds one event from the current viewer and selection and gives it to each listener in
	 * registration order; nothing is sent while there is no viewer or no selection.
	 */
	private void notifySelectionChangedListeners()
	{
		if (getViewer() == null || getSelection() == null)
		{
			return;
		}
		
		SelectionChangedEvent se = new SelectionChangedEvent(getViewer(), getSelection());
		for (int i = 0; i < _panelSelectListener.size(); i++)
		{
			ISelectionChangedListener listener = (ISelectionChangedListener) _panelSelectListener.get(i);
			listener.selectionChanged(se);
		}
	}
	// type 0: display type changed, type 1: display mode changed
	private void firePanelChangeEvent(int type)
	{
		// Each listener gets the current type or mode as it is when the event fires; the code only
		// chooses which callback is called.
		for (int i = 0; i < _panelListeners.size(); i++)
		{
			IActivityPanelListener apl = (IActivityPanelListener) _panelListeners.get(i);
			if (type == DISPLAY_TYPE_CHANGED)
			{
				apl.displayTypeChanged(_currentViewType);
			}
			else if (type == DISPLAY_MODE_CHANGED)
			{
				apl.displayModeChanged(_contentDisplayMode);
			}
		}
	}
	
	
	private void setPanelActive(boolean active)
	{
		
		if (_titleArea != null)
		{
			_titleArea.setActive(active);
		}
		if (_statusToolBar != null)
		{
			// An active panel re-enables the status toolbar; an inactive one leaves it as it is,
			// except right after a message view was built, when it is put in its switching state.
			if (active)
			{
				_statusToolBar.setEnabled(true);
			}
			else
			{
				if (_creatingNoServiceView)
					_statusToolBar.setSwitchingEnabled();
			}
			
		}
		
		if (mainToolBar != null)
		{
			mainToolBar.setEnabled(active);
		}
		
		if (_searchController != null)
		{
			_searchController.setEnabled(active);
		}
		// The flag is consumed here, so only the first setPanelActive after a message view build
		// sees it.
		if (_creatingNoServiceView)
		{
			_creatingNoServiceView = false;
		}
		
		// With offline support the link follows the active state and is drawn blue; without it the
		// link is disabled and grey but still shown while the panel is active.
		if ( _offlineHyperlink != null && Utilities.isOfflineEnabled()){			
			_offlineHyperlink.setEnabled(active);
			_offlineHyperlink.setVisible(active);
			setForegroundForLink(_offlineHyperlink, _blue);
		}
		else if ( _offlineHyperlink != null && !Utilities.isOfflineEnabled()){
			_offlineHyperlink.setEnabled(false);
			_offlineHyperlink.setVisible(active);
			setForegroundForLink(_offlineHyperlink, FontHelper.getColor(FontHelper.FONT_COLOR_GRAY));
		}
		
	}
	
	public void dispose()
	{
		// Runs from the parent's dispose listener; the preference listener and this panel's event
		// manager are removed first.
		preferences.dispose();
		ActivityshelfPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(this);
		if (OAServiceManager.isServiceInitialized())
		{
			OAServiceManager.getOAService().removeUIListener(_eventManager);
		}
		// Only the main shelf panel disposes OAServiceManager and resets the static accounts flag;
		// other panel styles leave both alone.
		if (_viewConfig.getStyle() == ActivityPanelConfig.PanelStyle.MAIN_SHELF)
		{
			OAServiceManager.dispose();
			_accountsInitialised = false;
		}
		if (_form != null)
		{
			_form.dispose();
			_form = null;
		}
		
		
		// The login listener is removed whenever a login context service exists, even if no
		// listener was ever registered.
		ILoginContextService logService = SecurePlatform.getLoginContext();
		if (logService != null)
		{
			logService.removeListener(loginListener);
			loginListener = null;
		}
		// The clipboard holds native resources and is released here, so cut and paste cannot be
		// used afterwards.
		if (_clipboard != null)
		{
			_clipboard.dispose();
			_clipboard = null;
		}

	}
	
	public void openCurrentSelection() {
		// Panels configured without the content view ignore open requests.
		if(!_viewConfig.isShowActivityContentView()) {
			return;
		}
		
		ISelection selection = this.getSelection();
		if(selection instanceof IStructuredSelection) {
			Object element = null;
			IStructuredSelection structureSelection = (IStructuredSelection)selection;
			if(structureSelection != null && structureSelection.size() > 0) {
				// The first selected row that is a NodeSummary, or a wrapper holding a NodeSummary
				// or an EventLogEntry, is opened; later rows are ignored.
				for(Object se : structureSelection) {
					if (se instanceof NodeSummary) {
						element = se;
		        		break;
					} else if(se instanceof ITableItemWrapper) {
						Object wd = ((ITableItemWrapper) se).getData();
						if (wd instanceof NodeSummary) {
							element = wd;
		        			break;
		        		} else if (wd instanceof EventLogEntry) {
		        			element = wd;
		        			break;
		        		}
					}
				}
			}
			if(element != null) {
				if (element instanceof NodeSummary) {
					NodeSummary summary = (NodeSummary)element;
					// Activities open in this panel's content view; other nodes open through
					// ObjectHandlerDelegate, but only when the context menu is configured.
					if("application/activity".equals(summary.getType())) {
						openActivity(summary);
					} else {
						if(_viewConfig.isShowContextMenu()) {
							_currentActivity = (NodeSummary)element;
							ObjectHandlerDelegate.openObject(_currentActivity);
						}
					}
				} else if (element instanceof EventLogEntry) {
					// An event log entry is resolved to its node by UUID in a background Job;
					// entries without a UUID are ignored.
					final String uuid = ((EventLogEntry)element).getObjectUuid();
					if(uuid != null) {
						Job d = new Job(ActivityshelfPlugin.getResourceString("str.job.msg.retrieve.data")) { //$NON-NLS-1$
							@Override
							protected IStatus run(IProgressMonitor monitor) {
								try { // Try to grab a node summary
									final NodeSummary node = OAServiceManager.getOAService().getNodeSummaryByUuid(uuid);
									if(node != null) {
										UIJob openJob = new UIJob("") { //$NON-NLS-1$
											@Override
											public IStatus runInUIThread(IProgressMonitor monitor) {
												if("application/activity".equals(node.getType())) {
													openActivity(node);
												} else {
													_currentActivity = node;
													ObjectHandlerDelegate.openObject(_currentActivity);
												}
												return Status.OK_STATUS;
											}
										};
										openJob.schedule();
									} else {
										UIJob err = new UIJob(ActivityshelfPlugin.getResourceString("str.error.activities.fetchdata.msg")) { //$NON-NLS-1$
											@Override
											public IStatus runInUIThread(IProgressMonitor monitor) {
												MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
														ActivityshelfPlugin.getResourceString("str.error.activities.fetchdata.title"), //$NON-NLS-1$
														ActivityshelfPlugin.getResourceString("str.error.activities.fetchdata.msg")); //$NON-NLS-1$
												return Status.OK_STATUS;
											}
										};
										err.schedule();
									}
								} catch (Throwable t){
									// Any throwable from the lookup is logged and leads to the
									// same error dialog as a missing node.
									ActivityshelfPlugin.getLogger().log(Level.SEVERE, "error.activities.fetchdata", t); //$NON-NLS-1$
									UIJob err = new UIJob(ActivityshelfPlugin.getResourceString("str.error.activities.fetchdata.msg")) { //$NON-NLS-1$
										@Override
										public IStatus runInUIThread(IProgressMonitor monitor) {
											MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
													ActivityshelfPlugin.getResourceString("str.error.activities.fetchdata.title"), //$NON-NLS-1$
													ActivityshelfPlugin.getResourceString("str.error.activities.fetchdata.msg")); //$NON-NLS-1$
											return Status.OK_STATUS;
										}
									};
									err.schedule();
								}
								
								return Status.OK_STATUS;
							}
						};
						d.schedule();
					}
				}
			}
		}
	}
	
	/**
	 * Opens with a history entry and with the display mode reloaded from preferences.
	 */
	private void openActivity(NodeSummary ns) {
		openActivity(ns, true);
	}
	
	/**
	 * Opens the content view of the given activity.
	 * 
	 * @param so The selected activity.
	 * @param isUOWCheckRequired passed on to setDisplayType.
	 * @param keepDisplayMode if false, the display mode is first updated from the preferences.
	 */
	public void openActivity(NodeSummary so, boolean isUOWCheckRequired, boolean keepDisplayMode)
	{
		// update the display mode according to preference
		if (!keepDisplayMode)
		{
			// updateContentDisplayType rewrites _contentDisplayMode and the content record from
			// preferences and the server version.
			updateContentDisplayType();
		}
		
		// isUOWCheckRequired ends up as setDisplayTypeImp's addHistory flag.
		setDisplayType(DisplayType.ACTIVITY_CONTENT, so, null, isUOWCheckRequired, _contentDisplayMode);
	}
	
	public void openActivity(NodeSummary so, boolean isUOWCheckRequired)
	{
		openActivity(so, isUOWCheckRequired, false);
	}
	
	/**
	 * Opens with an explicit mode and skips the preference lookup.
	 */
	public void openActivity(NodeSummary so, boolean isUOWCheckRequired, DisplayMode contentDisplayMode)
	{
		setDisplayType(DisplayType.ACTIVITY_CONTENT, so, null, isUOWCheckRequired, contentDisplayMode);
	}
	/**
     * Close the activity view and go back to the activity list page before the ActivityContents is opened
     */
	public void closeActivityContentView() {
	    // Does nothing until some major view has been left at least once; returning adds a history
	    // entry.
	    if (_currentMajorView != null){
            setDisplayType(_currentMajorView, true); 
        }
	}
	
	private void updateContentDisplayType()
	{
		DisplayTypeRecord record = _displayList.get(DisplayType.ACTIVITY_CONTENT);
		
		// Any preference other than outline selects LIST on the list viewer; with outline selected
		// the server version decides between the outline viewer and SECTIONS.
		if (ActivitiesPreferences.getDefault().getViewDisplayMode() != ActivitiesPreferences.VIEW_MODE_OUTLINE)
		{
			_contentDisplayMode = DisplayMode.LIST;
			
			// Set the current viewer
			if (record.display != _listViewer.getViewer().getTable())
			{
				record.activityViewer = _listViewer;
				record.display = _listViewer.getViewer().getTable();
				record.viewer = _listViewer.getViewer();
			}
		}
		else
		{
			// Check the server version to determine the display mode
			String serverVersion = null;
			
			try
			{
				serverVersion = OAServiceManager.getOAService().getServerVersion();
			}
			catch (OpenActivitiesException e)
			{
				Logger logger = ActivityshelfPlugin.getLogger();
				if (logger.isLoggable(Level.SEVERE))
				{
					logger.log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
				}			
			}
			
			// Versions compare as strings, so "1.5" gives the outline viewer and "2.0" or "2.5"
			// give SECTIONS; an unreadable version is null and also gives SECTIONS.
			if (serverVersion != null && serverVersion.compareTo("2.0") < 0) //$NON-NLS-1$
			{
				// Servers before 2.0 use the outline viewer
				_contentDisplayMode = DisplayMode.OUTLINE;
				if (record.display != _outlineViewer.getViewer().getTable())
				{
					record.activityViewer = _outlineViewer;
					record.display = _outlineViewer.getViewer().getTable();
					record.viewer = _outlineViewer.getViewer();
				}
			}
			else
			{
				// The record is not repointed here; setDisplayTypeImp switches it to the sections
				// viewer when the content view is shown.
				_contentDisplayMode = DisplayMode.SECTIONS;
			}
		}
	}	
	
	/**
	 * Uses getSelectedNodes, so wrapped rows are unwrapped and rows that are not nodes are left
	 * out.
	 */
	public void deleteCurrentSelection() {
		/* Always use the selected nodes to peg the selections for deletion */
		ObjectHandlerDelegate.deleteObjects(getSelectedNodes());
	}
	
	public void cutCurrentSelection() {
		ISelection sel = getSelection();
		if (sel == null) {
			return;
		} else if (sel instanceof StructuredSelection) {
			/* Activities themselves cannot be cut */
			Object o = ((StructuredSelection)sel).getFirstElement();
			// Only the first element is checked: if it is an activity nothing is cut, even when
			// other selected rows are entries.
			if (o instanceof NodeSummary) {
				if (((NodeSummary)o).isActivity()) {
					return;
				}
			}
		}
		/* Must do our business in a job */
		Job job = new Job(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.selectingentries")) { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// Parent nodes are worked out in a background Job; a UIJob then puts them on the
				// clipboard under ObjectPointerTransfer and clears the table selection.
				final NodeSummary[] preg = Utilities.selectedParentNodes((Object) sel);
				UIJob job = new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.selectingentries")) { //$NON-NLS-1$
					@Override
					public IStatus runInUIThread(IProgressMonitor monitor) {
						_clipboard.clearContents();
						_clipboard.setContents(new Object[] { preg }, new Transfer[] { ObjectPointerTransfer.getInstance() });
						Viewer viewer = getViewer();
						if (viewer instanceof TableViewer) {
							((TableViewer)viewer).getTable().deselectAll();
						}
						return Status.OK_STATUS;
					}};
				job.schedule();
				return Status.OK_STATUS;
			}};
		
		job.schedule();
		return;
	}
	
	public void pasteClipboardContents() {
		// Reads what cutCurrentSelection stored; the target is the first selected node, else the
		// current activity, and without either nothing happens.
		Object pregs = _clipboard.getContents(ObjectPointerTransfer.getInstance());
		NodeSummary selected_node = null;
		NodeSummary[] sel_nodes = getSelectedNodes();
		/* try to use one of our selected nodes */
		if (sel_nodes != null) {
			if (sel_nodes.length > 0) {
				selected_node = sel_nodes[0]; /* just take the first one */
			}
		}
		/* if that didn't work, try to get the current activity */
		if (selected_node == null) {
			selected_node = getCurrentActivity();
			if (selected_node == null) { /* ok, out of options on where to paste this */
				return;
			}
		}
		/* Kick off a move object */
		ObjectHandlerDelegate.moveObject((NodeSummary[])pregs, selected_node);
		// The clipboard is cleared after each paste, so a cut can be pasted once.
		_clipboard.clearContents(); /* clear the contents */
		return;		
	}
	
	public void showContextMenu() {
		/* Locate the context menu and pop it up so the user knows it's there */
		Viewer viewer = getViewer();
		if (viewer instanceof TableViewer) {
			((TableViewer)viewer).getTable().getMenu().setVisible(true);
		}
	}
	
	/**
	 * Display the membership page
	 */
	private void openMembersView(final NodeSummary fNode) {
		// Any earlier members composite is disposed so only one sits in the stack; the new
		// scrolled composite is shown at once and filled when the data arrives.
		if (_membershipCompositeParent != null) {
			if (!_membershipCompositeParent.isDisposed()) {
				_membershipCompositeParent.dispose();
			}
		}
		int flags = 0;
		flags |= SWT.H_SCROLL;
		flags |= SWT.V_SCROLL;
		_membershipCompositeParent = new ScrolledComposite(_viewerRoot, flags);
		_membershipCompositeParent.setExpandHorizontal(true);
		_membershipCompositeParent.setExpandVertical(true);
		_membershipCompositeParent.setBackground(_viewerRoot.getBackground());
		GridData gridData = new GridData(GridData.FILL_BOTH);

		_membershipCompositeParent.setLayoutData(gridData);
		GridLayout layout = new GridLayout();
		layout.marginBottom = 0;
		layout.marginRight = 0;
		layout.marginTop = 0;
		layout.marginLeft = 0;
		_membershipCompositeParent.setLayout(layout);
		_stackWithTitleArea.topControl = _membershipCompositeParent;
		_viewerRoot.layout();
		
		Job job = new Job("ActivityPanel: showMembersView") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor arg0) {
				/* first and foremost, if we can't get the filter, just leave */
				final DisplayData data = (new MembershipHelper()).getDisplayData(fNode);
				
				if (data == null) {
					return Status.OK_STATUS; /* cancelled */
				}
				final PermissionHelper ph = data.getPermissionHelper(fNode);
				String activityUuid = fNode.getActivityUuid();
				// For community activities the UUID passed to getACLEntries is re-marked:
				// explicit-membership ones mark the activity UUID, the others mark the community
				// UUID.
				if (fNode.isCommunityActivity() && 
						fNode.getCommunityUuid() != null) {
					if (fNode.isExplicitMembershipCommunityActivity()) {
						activityUuid = ServiceUtilities.markAsCommunityExplicitUuid(activityUuid);
					} else {
						activityUuid = ServiceUtilities.markAsCommunityUuid(fNode.getCommunityUuid());
					}
				}
				final AclEntry[] aclEntries = OAServiceManager.getOAService().getACLEntries(activityUuid);
				// The membership composite is built on the UI thread from the display data,
				// permissions and ACL entries gathered in the background.
				final UIJob uiJob = new UIJob("ActivityPanel:showMembersView:uijob") //$NON-NLS-1$
				{
					@Override
					public IStatus runInUIThread(IProgressMonitor monitor) {
						MembershipComposite memberComposite = new MembershipComposite(_membershipCompositeParent, 0, data,
								fNode, ph, aclEntries);
						_membershipCompositeParent.setContent(memberComposite);
						memberComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
						_membershipCompositeParent.layout();
						return Status.OK_STATUS;
					}
				};
				uiJob.schedule();
							
				return Status.OK_STATUS;
			}};
		
		job.schedule();
	}
	
	/**
	 * Opens content in MEMBERSHIP_VIEW mode with history; setDisplayTypeImp then calls
	 * openMembersView for the node.
	 */
	public void showMembersView(NodeSummary fNode) {
		setDisplayType(DisplayType.ACTIVITY_CONTENT, fNode, null, true, DisplayMode.MEMBERSHIP_VIEW);
	}
	
	/**
	 * Each selected element is collapsed in turn; viewers that are not table viewers and empty
	 * selections do nothing. expandCurrentSelection below works the same way with expanding.
	 */
	public void collapseCurrentSelection() {
		Viewer viewer = getViewer();
		if (viewer instanceof TableViewer) {
			TableViewer tViewer = (TableViewer)viewer;
			ISelection selection = getSelection();
			IStructuredSelection structSel = null;
			
			if (selection instanceof IStructuredSelection) {
				structSel = (IStructuredSelection)selection;
				if (structSel != null && structSel.size() > 0) {
					Object element = null;
					Iterator<?> iter = structSel.iterator();
					while (iter.hasNext()) {
						element = iter.next();
						tViewer.expandItem(element, false);
					}
				}
			}
		}
	}

	public void expandCurrentSelection() {
		Viewer viewer = getViewer();
		if (viewer instanceof TableViewer) {
			TableViewer tViewer = (TableViewer)viewer;
			ISelection selection = getSelection();
			IStructuredSelection structSel = null;
			
			if (selection instanceof IStructuredSelection) {
				structSel = (IStructuredSelection)selection;
				if (structSel != null && structSel.size() > 0) {
					Object element = null;
					Iterator<?> iter = structSel.iterator();
					while (iter.hasNext()) {
						element = iter.next();
						tViewer.expandItem(element, true);
					}
				}
			}
		}
	}
	
	/**
	 * Only the first selected node is edited.
	 */
	public void editCurrentSelection() {
		NodeSummary node[] = getSelectedNodes();
		if (node == null || node.length == 0) {
			return;
		}
		
		ObjectHandlerDelegate.editObject(node[0]);
	}
	
	/**
	 * Convenience helper method for formats with links. Changes the link color so that it is visible against the background.
	 */
	public static void setForegroundForLink(Hyperlink link, Color color) {
		Display current = Display.getCurrent();
		// In high contrast the system widget foreground replaces the requested color.
		link.setForeground(current.getHighContrast() ? current.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND) : color);
		// The requested color is stored under ".lc"; the mouse listener is added only on the first
		// call for a link, so later calls just update the stored color.
		Object alternateColor = link.getData(".lc"); //$NON-NLS-1$
		if (alternateColor != null) {
			link.setData(".lc", color); //$NON-NLS-1$
		} else {
			link.setData(".lc", color); //$NON-NLS-1$
			link.addMouseTrackListener(new MouseTrackListener() {

				public void mouseEnter(MouseEvent e) {
					setColor();
				}

				public void mouseExit(MouseEvent e) {
					setColor();
				}

				public void mouseHover(MouseEvent e) {
					setColor();
				}
				
				// Each mouse event re-applies the stored color, or the system foreground in high
				// contrast, and does nothing when neither applies.
				private void setColor() {
					Display display = Display.getCurrent();
					Color alternate = (Color) link.getData(".lc"); //$NON-NLS-1$
					boolean highContrast = display.getHighContrast();
					if (alternate == null && ! highContrast)
						return;
					link.setForeground(highContrast ? display.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND) : alternate);
				}
				
			});
		}
	}
	
	/**
	 * Check if the view is members view or not
	 */
	public boolean isMembersView() {
		if (_contentDisplayMode == DisplayMode.MEMBERSHIP_VIEW) {
			return true;
		}
		return false;
	}
		
	/**
	 * This will update the summary of the node that was passed into 
	 * this panel.
	 */
	public NodeSummary updateNode() {
		// Fetches the full activity by the current activity's activity UUID; a failure is logged
		// and null is returned.
		Activity activity = null;
		
		try {
			activity = OAServiceManager.getOAService().getActivity(_currentActivity.getActivityUuid());
		} catch (Exception e) {
			Logger logger = ActivityshelfPlugin.getLogger();
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
			}
		}
		
		return activity;
	}
	
	public ActivityPanelConfig getViewConfig() {
		return _viewConfig;
	}
	
	private void createWelcomeToNewActivityPanel() {
		// Built inside _viewerRoot, so it replaces only the viewer below the title area, unlike
		// the My Activities welcome panel, which replaces the whole title-and-viewer composite.
		Composite newTabComp = new Composite(_viewerRoot, SWT.NONE);
		newTabComp.setBackground(_viewerRoot.getBackground());
		GridLayout pgl = new GridLayout();
		pgl.horizontalSpacing = 0;
		pgl.verticalSpacing = 0;
		pgl.marginLeft = 10;
		pgl.marginWidth = 0;
		pgl.marginHeight = 0;
		pgl.marginBottom = 0;
		pgl.marginTop = 0;
		pgl.marginRight = 0;
		newTabComp.setLayout(pgl);
		
		// Each DropZone is bound to one control, so the composite, the scrolled form text and the
		// form text each get one.
		new DropZone(this, newTabComp);
		
		ScrolledFormText scrIntroTextComp = new ScrolledFormText(newTabComp, false);
		scrIntroTextComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		scrIntroTextComp.setBackground(newTabComp.getBackground());
		GridLayout stgl = new GridLayout();
		stgl.horizontalSpacing = 0;
		stgl.verticalSpacing = 0;
		stgl.marginWidth = 10;
		stgl.marginHeight = 10;
		scrIntroTextComp.setLayout(stgl);

		FormText introTextComp = new FormText(scrIntroTextComp, SWT.WRAP);
		GridData gd2 = new GridData(GridData.FILL_BOTH);
		introTextComp.setLayoutData(gd2);
		introTextComp.setBackground(newTabComp.getBackground());
		String content = null;
		try {
			URL url = ActivityshelfPlugin.getDefault().getResourceFileURL("/html/welcomeActivity.html"); //$NON-NLS-1$
			// The HTML resource is read as UTF-8 and run through MessageFormat with one argument;
			// a failure is logged and the content stays null.
			content = Utilities.getTextContentFromUrl(url, "UTF8"); //$NON-NLS-1$
			if (content != null) {
				url = new URL("http://localhost");
				content = MessageFormat.format(content, new Object[] {
					url.toString() });
			}
		} catch (Throwable e) {
			Logger logger = ActivityshelfPlugin.getLogger();
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
			}
		}
		
		FontRegistry registry = FontHelper.getFontRegistry(); 
		// The help fonts are registered once in the shared registry and reused by later panels and
		// both welcome panels.
		if (!registry.hasValueFor("com.ibm.openactivities.client.common.components.help.body.font")) { //$NON-NLS-1$
			registry.put("com.ibm.openactivities.client.common.components.help.body.font", FontHelper.HELP_BODY_FONT_DATA); //$NON-NLS-1$
		}
		if (!registry.hasValueFor("com.ibm.openactivities.client.common.components.help.header.font")) { //$NON-NLS-1$
			registry.put("com.ibm.openactivities.client.common.components.help.header.font", FontHelper.HELP_HEADER_FONT_DATA); //$NON-NLS-1$
		}
		introTextComp.setFont("body", registry.get("com.ibm.openactivities.client.common.components.help.body.font")); //$NON-NLS-1$ //$NON-NLS-2$
		introTextComp.setFont("header", registry.get("com.ibm.openactivities.client.common.components.help.header.font")); //$NON-NLS-1$ //$NON-NLS-2$
		
		try {
			// setText parses the content as markup and expands URLs; a parse failure surfaces as
			// IllegalArgumentException and is logged.
			introTextComp.setText(content, true, true);
			introTextComp.addHyperlinkListener(new HyperlinkAdapter()
			{
				@Override
				public void linkActivated(HyperlinkEvent e) {
					// Any link in the text opens the same help topic in the external browser,
					// whatever its target.
					URL url = PlatformUI.getWorkbench().getHelpSystem()
							.resolve("/com.ibm.openactivities.client.doc/r_oa_c_welcome_to_activities.html", false);
					BrowserLauncher.getLauncher().launchURLasExternal(url.toString());
				}
			});

		} catch (IllegalArgumentException e) {
			Logger logger = ActivityshelfPlugin.getLogger();
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
			}
		}
		
		scrIntroTextComp.setFormText(introTextComp);
		
		// Registered under EMPTY_ACTIVITY so showWelcomeToNewActivityView and isEmptyActivityView
		// can find it.
		DisplayTypeRecord recDisplayItem = new DisplayTypeRecord();
		recDisplayItem.type = DisplayType.EMPTY_ACTIVITY;
		recDisplayItem.display = newTabComp;
		_displayList.put(recDisplayItem.type, recDisplayItem);

		new DropZone(this, introTextComp); 
		new DropZone(this, scrIntroTextComp);
	}
	
	private void createWelcomeToMyActivitiesPanel() {
		// Same construction as the new-activity panel, but parented on _topStackComposite and
		// registered under EMPTY_MY_ACTIVITIES.
		Composite newTabComp = new Composite(_topStackComposite, SWT.NONE);
		newTabComp.setBackground(_topStackComposite.getBackground());
		GridLayout pgl = new GridLayout();
		pgl.horizontalSpacing = 0;
		pgl.verticalSpacing = 0;
		pgl.marginLeft = 10;
		pgl.marginWidth = 0;
		pgl.marginHeight = 0;
		pgl.marginBottom = 0;
		pgl.marginTop = 0;
		pgl.marginRight = 0;
		newTabComp.setLayout(pgl);
		
		new DropZone(this, newTabComp);
		
		ScrolledFormText scrIntroTextComp = new ScrolledFormText(newTabComp, false);
		scrIntroTextComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		scrIntroTextComp.setBackground(newTabComp.getBackground());
		GridLayout stgl = new GridLayout();
		stgl.horizontalSpacing = 0;
		stgl.verticalSpacing = 0;
		stgl.marginWidth = 10;
		stgl.marginHeight = 10;
		scrIntroTextComp.setLayout(stgl);

		FormText introTextComp = new FormText(scrIntroTextComp, SWT.WRAP);
		GridData gd2 = new GridData(GridData.FILL_BOTH);
		introTextComp.setLayoutData(gd2);
		introTextComp.setBackground(newTabComp.getBackground());
		String content = null;
		try {
			URL url = ActivityshelfPlugin.getDefault().getResourceFileURL("/html/welcomeMyActivities.html"); //$NON-NLS-1$
			content = Utilities.getTextContentFromUrl(url, "UTF8"); //$NON-NLS-1$
			if (content != null) {
				url = new URL("http://localhost"); //$NON-NLS-1$
				content = MessageFormat.format(content, new Object[] {url.toString()});
			}
		} catch (Throwable e) {
			Logger logger = ActivityshelfPlugin.getLogger();
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
			}
		}
		
		FontRegistry registry = FontHelper.getFontRegistry(); 
		if (!registry.hasValueFor("com.ibm.openactivities.client.common.components.help.body.font")) { //$NON-NLS-1$
			registry.put("com.ibm.openactivities.client.common.components.help.body.font", FontHelper.HELP_BODY_FONT_DATA); //$NON-NLS-1$
		}
		if (!registry.hasValueFor("com.ibm.openactivities.client.common.components.help.header.font")) { //$NON-NLS-1$
			registry.put("com.ibm.openactivities.client.common.components.help.header.font", FontHelper.HELP_HEADER_FONT_DATA); //$NON-NLS-1$
		}
		introTextComp.setFont("body", registry.get("com.ibm.openactivities.client.common.components.help.body.font")); //$NON-NLS-1$ //$NON-NLS-2$
		introTextComp.setFont("header", registry.get("com.ibm.openactivities.client.common.components.help.header.font")); //$NON-NLS-1$ //$NON-NLS-2$
		
		try {
			introTextComp.setText(content, true, true);
			introTextComp.addHyperlinkListener(new HyperlinkAdapter()
			{
				@Override
				public void linkActivated(HyperlinkEvent e) {
					URL url = PlatformUI.getWorkbench().getHelpSystem().resolve("/com.ibm.openactivities.client.doc/r_oa_c_welcome_to_activities.html", false); //$NON-NLS-1$
					BrowserLauncher.getLauncher().launchURLasExternal(url.toString());
				}
			});

		} catch (IllegalArgumentException e) {
			Logger logger = ActivityshelfPlugin.getLogger();
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
			}
		}
		scrIntroTextComp.setFormText(introTextComp);

		DisplayTypeRecord recDisplayItem = new DisplayTypeRecord();
		recDisplayItem.type = DisplayType.EMPTY_MY_ACTIVITIES;
		recDisplayItem.display = newTabComp;
		_displayList.put(recDisplayItem.type, recDisplayItem);

		new DropZone(this, introTextComp); 
		new DropZone(this, scrIntroTextComp);
	}

	private void showWelcomeToNewActivityView() {
		/* welcome message is only displayed in list, outline and sections modes */
		if (DisplayMode.LIST.equals(_contentDisplayMode) ||
				DisplayMode.OUTLINE.equals(_contentDisplayMode) ||
				DisplayMode.SECTIONS.equals(_contentDisplayMode)) {
			// Built on first use and shown in _viewerRoot's stack, only in list, outline and
			// sections modes.
			DisplayTypeRecord recDisplayItem = _displayList.get(DisplayType.EMPTY_ACTIVITY);
			if (recDisplayItem == null) {
				createWelcomeToNewActivityPanel();
				recDisplayItem = _displayList.get(DisplayType.EMPTY_ACTIVITY);
			}
			if (_titleArea != null) {
				_titleArea.clearTitleCount();
			}
			_stackWithTitleArea.topControl = recDisplayItem.display;
			_viewerRoot.layout();
		}
	}
	
	private void showWelcomeToMyActivitiesView() {
		// Built on first use; it covers the title area too because it goes into the top stack, and
		// showTitleAndViewerComposite undoes that.
		DisplayTypeRecord recDisplayItem = _displayList.get(DisplayType.EMPTY_MY_ACTIVITIES);
		if (recDisplayItem == null) {
			createWelcomeToMyActivitiesPanel();
			recDisplayItem = _displayList.get(DisplayType.EMPTY_MY_ACTIVITIES);
		}
		_topStack.topControl = recDisplayItem.display;
		_topStackComposite.layout();
	}
	
	public boolean isEmptyActivityView() {
		// True only while content is shown and its welcome panel is the viewer stack's top
		// control.
		if (_currentViewType == DisplayType.ACTIVITY_CONTENT) {
			DisplayTypeRecord recDisplayItem = _displayList.get(DisplayType.EMPTY_ACTIVITY);
			if (recDisplayItem != null) {
				if (_stackWithTitleArea.topControl == recDisplayItem.display) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}
	
	public boolean isEmptyMyActivitiesView() {
		// True only for My Activities or the centre view while the My Activities welcome panel is
		// on top of the top stack.
		if ((_currentViewType == DisplayType.MY_ACTIVITIES) ||
				 (_currentViewType == DisplayType.VIEW_CENTER)	) {
			DisplayTypeRecord recDisplayItem = _displayList.get(DisplayType.EMPTY_MY_ACTIVITIES);
			if (recDisplayItem != null) {
				/* the my activities welcome panel lives in the top stack */
				if (_topStack.topControl == recDisplayItem.display) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	private void showTitleAndViewerComposite() {
		if (_topStack.topControl == _titleAndViewerComposite) {
			return;
		}
		_topStack.topControl = _titleAndViewerComposite;
		_topStackComposite.layout();
	}
	
	public HistoryHandler getHistoryHandler() {
		return _historyHandler;
	}
	
	public DisplayType getCurrentDisplayType() {
		return _currentViewType;
	}
	
	@Override
	public void networkActivityChange(boolean started) {
		// Forwards the content providers' network activity to the title area's indicator; without
		// a title area it is dropped.
		if (_titleArea != null) {
			_titleArea.networkActivityChange(started);
		}
	}
	
	private void logConnectivityInfo() {
		Logger logger = ActivityshelfPlugin.getLogger();
		// The connectivity report is built only when INFO is loggable.
		if (logger.isLoggable(Level.INFO)) {
			LogUtils utils = new LogUtils();
			logger.log(Level.INFO, utils.getActivitiesConnectivityInfo());
		}
	}

	
	public void processToggleOnLineOffLine() {
		processToggleOnLineOffLine(true);
	}

	
	public void processToggleOnLineOffLine(final boolean displayErrors) {
		// Hands the toggle to a Job; displayErrors decides whether failures pop up message boxes.
		Job job = new Job("ActivityPanel:ToggleOnlineOffline") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor arg0) {
				processToggleOnLineOffLineInternal(displayErrors);
				return Status.OK_STATUS;
			}};
		
		job.schedule();
	}

/**
	 * Toggles between on-line and off-line
	 * synced or not, and manages the underlying change in connection
	 * @param displayErrors whether failures are shown to the user
	 */

	private void processToggleOnLineOffLineInternal(final boolean displayErrors)
	{
		// connectionAboutToChange can veto the toggle, and then nothing else happens.
		if (!preferences.connectionAboutToChange(true))
			return;
		
		// cancel any in progress sync down if we are changing modes
		if (SynchDriver.getSyncStatus() != SynchDriver.SYNC_STATUS_STOPPED)
		{
			// A running sync down is cancelled before the mode changes.
			SynchDriver.getInstance().cancel(true);
		}
		
		// Conflict bar visibility and the offline flag are read once here; the inner Job uses
		// these snapshots.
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
					// Going offline: the local store is opened if needed, and a failure cancels
					// the toggle with an optional error dialog.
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
					OAServiceManager.setMode(OAServiceManager.MODE_OFFLINE);
					// The event manager is attached to the offline service so UI events keep
					// arriving after the switch.
					final OAService oaService = OAServiceManager.getOAService(OAServiceManager.MODE_OFFLINE);
					if (_eventManager != null && oaService != null)
					{
						oaService.addUIListener(_eventManager);
					}
					updateConnectionChanged(false);
					traceMessage("Now off-line");
					// A visible conflict bar is hidden on the way offline.
					if (isShowingConflictBar)
					{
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
					// Going online: the online service is built and checked, then used to replay
					// local commands, with progress reported to this listener.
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
					// Any result other than HAS_SERVICE cancels the toggle; an unsupported server
					// gets its own message.
					if (hasServiceResult != OAService.HAS_SERVICE ) {
						if( displayErrors){
							String msg;
							if (hasServiceResult == OAService.UNSUPPORTED_SERVER){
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
								_statusToolBar.externalEvent(StatusToolBar.EXTERNAL_SYNC_START);
							// Counters are reset before the replay; SyncProgressListener
							// increments them as conflict and ACL events arrive during
							// replayCommands.
							_conflictCounter = 0;
							_aclIssueCounter = 0;
							
							_oaService = onService;
							// The progress bar is reset if shown, and _oaService lets its cancel
							// link stop this replay.
							restartProgressIndicatorIfVisible();
							onService.replayCommands(listener);
							
							// After replay, any conflicts or ACL issues show the conflict bar when
							// there is a footer and the problem dialog when there is a status
							// toolbar.
							if( _conflictCounter > 0 || _aclIssueCounter > 0 )
							{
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

					// A replay stopped by a cancel or terminate event returns CANCEL, so the mode
					// and the offline preference stay as they were; otherwise the mode becomes
					// online, the menu toggles and the view is refreshed after a cache sync.
					if (!listener.wasHalted())
					{
						updateConnectionChanged(false);
						// mode 1 is on-line
						OAServiceManager.setMode(OAServiceManager.MODE_ONLINE);
						traceMessage("Now on-line");
						toggleOfflineMenu();
						final UIJob uiJob = new UIJob("ActivityPanel:refresh:toggle")
						{
							@Override
                            public IStatus runInUIThread(IProgressMonitor monitor)
							{
								OAServiceManager.forceSyncCache();
								refresh();
								return Status.OK_STATUS;
							}
						};
						uiJob.schedule();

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

		// aboutToRun and running update the offline UI and toolbars, and done reverts the view on
		// failure, flips the offline flag when needed and re-enables the toolbar.
		job.addJobChangeListener(new JobChangeAdapter(){
			@Override
			public void aboutToRun(IJobChangeEvent event)
			{
				// aboutToRun still sees the old mode, so offline here means the job is going
				// online; the offline UI and status toolbar are told the direction, and the main
				// toolbar is disabled meanwhile.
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
						_statusToolBar.externalEvent(StatusToolBar.EXTERNAL_CONNECTING);
					else
						_statusToolBar.externalEvent(StatusToolBar.EXTERNAL_SWITCH_START);
				}
				setCompositeUIEnabled(mainToolBar,false);
			}
			
			@Override
            public void running(final IJobChangeEvent event)
			{
				final OfflineUIComponents offlineUI = getOfflineUiComponents();
				if(offlineUI != null)
				{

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
				// job.getResult() is the status run returned; a result that is not OK brings back
				// the default view.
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
							setDisplayType(_viewConfig.getDefaultDisplayType(), true);
						}

						OAServiceManager.forceSyncCache();
						return Status.OK_STATUS;
					}
				};
				uiJob.schedule();
			
				// The offline preference is flipped here, after the job, so run() and
				// aboutToRun() both still see the mode from before the toggle. run() returns
				// only the shared OK_STATUS or CANCEL_STATUS constants, so any cancelled or
				// halted toggle leaves the preference as it was. An enabled offline UI flips it
				// itself in toggleMenu(), called from run() through toggleOfflineMenu(), so it is
				// not flipped a second time here.
				OfflineUIComponents menuToggle = getOfflineUiComponents();
				if( result.equals(Status.OK_STATUS) && (menuToggle == null || !menuToggle.isEnabled()) )
				{
					preferences.setOffline(!isOffline);
				}
				if (_statusToolBar != null)
				{
					_statusToolBar.externalEvent(StatusToolBar.EXTERNAL_STOP);
				}
				// The main toolbar is re-enabled whatever the outcome.
				setCompositeUIEnabled(mainToolBar,true);
			}
		});
		
		// INTERACTIVE priority puts this job ahead of long-running background jobs.
		job.setPriority(Job.INTERACTIVE);
		job.schedule();
	}
	
	
	/** the sync pojo only runs from one thread, so no need for atomic rep */
	private boolean _syncInProgress = false;
	
	
	/**
	 * Runs the synchronisation of activities from the server to the local store.
	 */
	private IStatus synchDownActivitiesPojo()
	{
    	// Both the online and the offline service must be obtainable, or the sync is cancelled
    	// before anything starts.
    	if( getSyncService( true ) == null || getSyncService( false ) == null )
    		return Status.CANCEL_STATUS;
    	_syncInProgress = true;

    	// _syncDriver is exposed to the cancel link while processActivities runs and cleared
    	// afterwards.
    	SynchDriver synch = SynchDriver.getInstance();
    	_syncDriver = synch;
    	int snapshotDays = -1;
	  	// Selected-activities mode uses the saved UUID list, high priority uses priority mode, and
	  	// anything else syncs all, with a snapshot of inactive activities when that option is on.
	  	String syncMode = preferences.getSyncMode();
	  	if( "sync.selected.activities".equalsIgnoreCase(syncMode) )
	  	{
	  		synch.setSyncMode(SynchDriver.SYNCMODE_SELECTED);
	  		String[] selectedActivities = Utilities.getSyncUUIDs();
	  		synch.setSelectedActivities(selectedActivities);
	  	}
	  	else if( "sync.high.priority".equalsIgnoreCase(syncMode) )
	  	{
	  		synch.setSyncMode(SynchDriver.SYNCMODE_PRIORITY);
	  	}
	  	else
	  	{
	  		synch.setSyncMode(SynchDriver.SYNCMODE_ALL);
	  		boolean getInactive = preferences.getSyncInactiveCB();
	  		if( getInactive )
	  			snapshotDays = preferences.getSnapshotDays();
	  	}

	  	synch.setProcessTodos(preferences.getSyncTodos());
	  	if (snapshotDays == -1)
	  		synch.setSnapshotDays(-1);
	  	else synch.setSnapshotDays(snapshotDays);
	  	SyncProgressListener listener = new SyncProgressListener();

    	boolean synchWasGood = synch.processActivities(listener);   

    	_syncDriver = null;
    	_syncInProgress = false;
    	
    	// Returns the shared OK or CANCEL constants, which synchDownFromServerToLocal and its
    	// listener compare by identity.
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
			// A service of the requested kind that is not initialised yet is created; otherwise
			// the existing one is fetched by mode.
			if( forOnService && !OAServiceManager.isServiceInitialized() )
			{
				activitiesService = OAServiceManager.initializeService(preferences.getServerName(), preferences.getUserName(), preferences.getUserPassword());
			}
			else if( !forOnService && !OAServiceManager.isOfflineServiceInitialized(preferences.getServerName(), preferences.getUserName() ) )
			{
				activitiesService = OAServiceManager.initializeOfflineService(preferences.getServerName(), preferences.getUserName(), preferences.getUserPassword());
			} else
					activitiesService = OAServiceManager.getOAService(forOnService ? OAServiceManager.MODE_ONLINE : OAServiceManager.MODE_OFFLINE );

			// 1 means the service has a connection
			boolean reset = OAService.HAS_SERVICE != activitiesService.hasService();
			// A service without a connection is reset with the stored credentials; the last
			// argument tells resetService whether it is the offline one.
			if( reset )
			{
				traceMessage((forOnService ? "onLineService" : "offLineService") + " has no service : resetting it now");
				activitiesService.resetService(preferences.getServerName(), preferences.getUserName(), preferences.getUserPassword(), !forOnService);
			}

		}
		catch (LoginException e)
		{
			// Login failures are only logged and give null; other failures also show an error box,
			// but only during a manual sync, whose flag is then cleared.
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
		if (OAServiceManager.getMode() != OAServiceManager.MODE_ONLINE)
		{
			return;
		}

		// Make sure no sync down is currently happening
		if (SynchDriver.getSyncStatus() != SynchDriver.SYNC_STATUS_STOPPED)
		{
			return;
		}

		// Reached only online and while no sync down is running; the sync itself runs in this Job.
		final Job job = new Job("ActivityPanel: synchDown")
		{
            @Override
            protected IStatus run(IProgressMonitor monitor)
			{
            	traceMessage("Synching down from Server to local...");
        		// The progress bar is reset and the status line stamped with the start time before
        		// the sync; the end time is stamped only on success.
        		restartProgressIndicatorIfVisible();
           		updateStatusBarStartSyncTime();
            	final IStatus result = synchDownActivitiesPojo();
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
					_statusToolBar.externalEvent(StatusToolBar.EXTERNAL_SYNC_START);
				}
			}
			
			@Override
            public void done(IJobChangeEvent event)
			{
				IStatus sync_status = event.getResult();
				try
				{
					// A cancelled sync stamps the problem message on the status line; the
					// manual-sync flag is cleared and the status toolbar stopped in every case.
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
						_statusToolBar.externalEvent(StatusToolBar.EXTERNAL_STOP);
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
		// Queued as a UIJob so the background toggle Job can call it.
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



	public boolean offlineServerSettingsValid() {

		String offlineServer = null;
		String offlineServerUser = null;
		String offlineServerPassword = null;

		offlineServer = ActivitiesPreferences.getDefault().getServerNameOffline();
		offlineServerUser = ActivitiesPreferences.getDefault().getUserNameOffline();
		offlineServerPassword = ActivitiesPreferences.getDefault().getUserPasswordOffline();

		// All three offline settings must be non-empty; otherwise a fixed English error box is
		// queued and false is returned.
		if( isNullOrEmpty(offlineServer) || isNullOrEmpty(offlineServerUser) ||
		    isNullOrEmpty(offlineServerPassword)) {
			displayUIMessage("Offline Error", "Please check your Offline server settings", SWT.ICON_ERROR );
			return false;
		}

		return true;

	}

	
	private void traceMessage(String message)
	{
		// Logs at FINER only when that level is loggable.
		final Logger logger = ActivityshelfPlugin.getLogger();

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
		// Usable from any thread since a UIJob shows the box; the active shell is preferred, then
		// the workbench window's shell.
		UIJob uiJob = new UIJob("ActivityPanel::displayUIMessage")
		{
			@Override
            public IStatus runInUIThread(IProgressMonitor arg0)
			{
				// A style of zero or less falls back to the information icon; for example
				// SWT.ICON_ERROR gives ICON_ERROR | OK.
				int tmpIcon = SWT.ICON_INFORMATION | SWT.OK;
				if( style > 0 )
					tmpIcon = style | SWT.OK;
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
		// Binds the shared helper to this panel on each call, so the last panel to call is the one
		// it holds.
		ActivitiesServiceHelperAdapter asha = ActivitiesServiceHelperAdapter.getServiceHelper();
		asha.setActivityPanel(this);
		return asha;
	}
	
	private void popupSyncProblemAlert()
	{
		// Shows the offline components' own sync problem dialog on the UI thread.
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
		// The text is built on the calling thread and shown through the status toolbar on the UI
		// thread.
		if (numConflicts < 1 && numAclIssues < 1)
		{
			return;
		}
		
		// Determine the phrases for conflicts and for ACL issues and then build the
		// message string by joining the appropriate phrases together.
		final String displayText = getConflictText(numConflicts, numAclIssues);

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
	 * For example 3 conflicts and 0 ACL issues give the plural conflict phrase with "3"; 1 and 1
	 * join the singular conflict phrase and the singular ACL phrase with the connector resource; 0
	 * and 0 give null.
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

    private void updateStatusBarStartSyncTime() {

        // Stamps the current time, in the short time format, after the localized message on the
        // status line; the calendar uses the locale of an empty MessageFormat.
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

    /**
     * Receives sync and replay events on the caller's thread; counters and fields are updated
     * there, and widget changes are posted to the UI thread with asyncExec.
     */
    class SyncProgressListener implements ISyncServiceListener {

        private float _totalNumberOfReplayCommands;

        private float _currentCountOfCompletedReplayCommands;

        private float _percentOfReplayComplete;

        /**
         * Count from the previous event, used to turn cumulative counts into the increment passed
         * to worked().
         */
        private int   _lastCount;

        /**
         * In selected-activities mode a newly created activity's UUID is appended to the saved
         * comma-separated list.
         */
        public void syncActivityCreated(String activityUuid) {

            if ("sync.selected.activities".equalsIgnoreCase(preferences.getSyncMode())) {

                String syncList = preferences.getSyncUUIDList();
                preferences.setSyncUUIDList(syncList + "," + activityUuid);
            }

        }

        /**
         * True until the first event of a run, whose count is used whole; set again when a run
         * reaches 100 percent.
         */
        private boolean newSync = true;

        private boolean wasHalted = false;

        public void syncEventCompleted(final int status, final int count, final int total,
                String message) {

            // Conflict and ACL failures bump the panel's counters, which the online toggle reads
            // after replayCommands returns.
            if (status == STATUS_CONFLICT) {
                _conflictCounter++;
            } else if (status == STATUS_ACL_FAILURE) {
                _aclIssueCounter++;
            }

            // 2: sync canceled, 3: sync failed
            if (status == STATUS_CANCEL || status == STATUS_TERMINATE) {

                // Cancel and terminate end the run: the next event starts a new indicator task,
                // wasHalted keeps the toggle from going online, and the label shows the canceled
                // or failed text.
                _indicatorStarted = false;
                wasHalted = true;

                Display theUIThread = Display.getCurrent();
                if (theUIThread == null) {
                    theUIThread = Display.getDefault();
                }

                final String resource = status == STATUS_CANCEL ? "str.ae.sync.canceled"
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

            if (newSync) {
                newSync = false;
            } else {
                // Progress is the increment since the last event: counts 3 then 7 give worked(3)
                // then worked(4).
                progress = count - _lastCount;
            }
            _lastCount = count;

            _totalNumberOfReplayCommands = Integer.valueOf(total).floatValue();
            _currentCountOfCompletedReplayCommands = Integer.valueOf(count).floatValue();

            // Percent of the total, for example 7 of 28 gives 25.0, shown as 25; completion is
            // count equal to total.
            _percentOfReplayComplete = _currentCountOfCompletedReplayCommands
                    / _totalNumberOfReplayCommands * 100;

            final int percent = Float.valueOf(_percentOfReplayComplete).intValue();
            final boolean complete = _percentOfReplayComplete == 100;
            if (complete) {
                newSync = true;
            }

            final double fdWorked = Integer.valueOf(progress).doubleValue();

            Display theUIThread = Display.getCurrent();

            if (theUIThread == null) {
                theUIThread = Display.getDefault();
            }

            Runnable runnable = new Runnable() {
                public void run() {

                    // The indicator may already be gone if the panel was disposed; the update is
                    // then dropped.
                    if (null == _syncProgressIndicator || _syncProgressIndicator.isDisposed()) {
                        return;
                    }

                    // Update the progress bar...
                    if (!_indicatorStarted) {
                        // The first event of a run restarts the task with the real total,
                        // replacing the 10-unit placeholder.
                        _syncProgressIndicator.beginTask(total);
                        _indicatorStarted = true;

                        _cancelProgressIndicatorLink.setEnabled(true);
                        setForegroundForLink(_cancelProgressIndicatorLink, _blue);

                    }

                    _syncProgressIndicator.worked(fdWorked);

                    _progIndicatorLabel.setText(percent + ActivityshelfPlugin.getResourceString("str.ae.sync.percent") + " " + //$NON-NLS-1$
                            ActivityshelfPlugin.getResourceString("str.ae.sync.percent.completed")); //$NON-NLS-1$
                    _progIndicatorLabel.getParent().layout();

                    // The exact float comparison that sets complete works because count equal to
                    // total gives exactly 1.0 times 100. Resetting _indicatorStarted here and
                    // newSync when the event arrives makes the next sync begin a fresh task.
                    if (complete) {
                        _syncProgressIndicator.sendRemainingWork();
                        _indicatorStarted = false;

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
            // Network calls are resumed before retrying, then the bootstrap flag is marked as
            // succeeded; any failure below sets it back.
            AccountsHelper.resumeNetworkCalls();
            try {
                // reset the bootstrap call flag
                if (!LCDelegate.get_bootStrapCallSucceded()) {
                    LCDelegate.getInstance().set_bootStrapCallSucceded(true);
                }

                if (preferences.getOffline()) {
                    OAServiceManager.initializeOfflineService(preferences.getServerName(),
                            preferences.getUserName(), preferences.getUserPassword());
                    OAServiceManager.setMode(OAServiceManager.MODE_OFFLINE);
                } else {

                    // With an activity account only the service URLs are reloaded; otherwise a
                    // full relogin runs.
                    if (isActivityAccountCreated()) {
                        LCDelegate.getInstance().reloadServiceUrls();
                    } else {
                        LCDelegate.getInstance().reloginActivities();
                    }
                    OAServiceManager.initializeService(
                            preferences.getServerWithContextRootUrl(), preferences.getUserName(),
                            preferences.getUserPassword());
                    if (_eventManager != null) OAServiceManager.getOAService().addUIListener(_eventManager);
                    OAServiceManager.setMode(OAServiceManager.MODE_ONLINE);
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
                isServiceAvailable = (OAServiceManager.getOAService().hasService() == OAService.HAS_SERVICE);
            }

            // Success also notifies preference listeners of the status change; failure shows the
            // same warnings as the no-server-configured retry link.
            if (isServiceAvailable) {
                updateConnectionChanged(false);
                preferences.notifyStatusChange();
            } else {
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

            return Status.OK_STATUS;
        }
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
        // Falls back to the default preferences when none are set yet.
        if (preferences == null) {
            preferences = ActivitiesPreferences.getDefault();
        }

        try {
            if (!OAServiceManager.isOfflineServiceInitialized(serverName, userName)) {
                // The local store is opened for the given server and user without a password; if
                // it cannot be opened the replay is skipped.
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

        // The online connection and replay run in a background Job; a missing or unreachable
        // online service cancels quietly, and success refreshes the panel on the UI thread.
        Job bgJob = new Job("ActivityPanel:doReplayLocalCommands") { //$NON-NLS-1$

            OAService onLineService = null;

            @Override
            protected IStatus run(IProgressMonitor monitor) {

                // If the user is online, initialize the online service
                try {

                    onLineService = OAServiceManager.initializeService(preferences.getServerName(),
                            preferences.getUserName(), preferences.getUserPassword(), false);
                } catch (Exception e) {
                    return Status.CANCEL_STATUS;
                }

                if (null == onLineService) {
                    return Status.CANCEL_STATUS;
                }

                // Can't replay commands if the user is offline
                if (onLineService.hasService() != OAService.HAS_SERVICE) {
                    return Status.CANCEL_STATUS;
                }

                // replayCommands gets no listener, so this replay shows no progress and does not
                // count conflicts.
                onLineService.replayCommands(null);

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

    private void setCompositeUIEnabled(final Composite composite, final boolean enabled) {
        // The null and disposed check runs on the calling thread; the enable change itself is
        // queued as a UIJob.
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
        if (mystring == null) {
            return true;
        } else if (mystring.length() == 0) {
            return true;
        }
        return false;
    }

    private boolean noServerDefined(String serverName) {
        // Null, empty and a name equal, ignoring case, to the preference field's hint text all
        // count as no server.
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

        // Service accounts are deleted on the calling thread; a background Job then reloads the
        // service map, notifies preference listeners and resets the service without a prompt.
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
