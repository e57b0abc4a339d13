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
			// DisplayType does not override equals or hashCode. Lookups in _displayList and the ==
			// checks in this class match by instance only, so a new DisplayType built with the
			// same name never matches an existing constant.
			_name = name;
		}

		/**
		 * constructor to initiate a View Type object
		 * 
		 * @param name personString representing the type of View
		 * @param view_input idString representing the the same View type
		 */
		public DisplayType(String name, String view_input) {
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
			super();
			_name = name;
			_viewInputName = view_input;
			_activePanel = active_panel;
		}

		/**
		 * @return the View type
		 */
		public String getDisplayName() {
			return _name;
		}

		/**
		 * @return the view input type
		 */
		public String getViewInputName() {
			// Null for types built with the one-argument constructor and for the state types,
			// which pass null explicitly.
			return _viewInputName;
		}

		/**
		 * @return string representation of the current display type
		 */
		public String toString() {
			// Several state types share one resource string, so their toString values can be equal
			// even though they are distinct types.
			return this.getDisplayName();
		}

		/**
		 * False only for the state types built with the three-argument constructor and false:
		 * OFF_LINE, NO_SERVICE, NO_SERVER_CONFIGURED, SERVICE_DISABLED, UNSUPPORTED_SERVICE,
		 * INITIALIZE and SWITCHING. Every other type, EmptyRelated included, keeps the default of
		 * true.
		 */
		public boolean allowActivePanel() {
			return _activePanel;
		}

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
	 */
	public final static class DisplayMode {
		/**
		 * list mode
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
		 * 
		 * @param id representing the display mode
		 */
		private DisplayMode(String id) {
			// The constructor is private, so the five constants are the only modes and can be
			// compared by identity.
			_id = id;
		}

		/**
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

	private static final String LINK_COLOR_KEY = ".lc";

	/**
	 * localized labels of the display types
	 */
	private static final String _labelMyActivities = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.myactivities", ""); //$NON-NLS-1$
	/**
	 * DisplayType's constants read these labels, and constructing EmptyRelated starts
	 * DisplayType's static initialization while this class is still initializing. All labels must
	 * therefore stay declared above EmptyRelated, or DisplayType would read them while still null.
	 */
	private static final String _labelMyTasks = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.mytasks"); //$NON-NLS-1$
	private static final String _labelEverything = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.everything"); //$NON-NLS-1$
	private static final String _labelTrash = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.trash"); //$NON-NLS-1$
	private static final String _labelTemplates = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.templates"); //$NON-NLS-1$
	private static final String _labelCenterView = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.centerview"); //$NON-NLS-1$
	private static final String _labelCompleted = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.completed.activities"); //$NON-NLS-1$
	private static final String _labelTunedout = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.tunedout.activities"); //$NON-NLS-1$
	private static final String _labelPublicActivities = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.activities.public"); //$NON-NLS-1$
	private static final String _labelActivitiesByPriority = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.activities.by.priority", ""); //$NON-NLS-1$
	private static final String _labelActivitiesHome = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.activitieshome"); //$NON-NLS-1$

	private static final int DISPLAY_TYPE_CHANGED = 0;
	private static final int DISPLAY_MODE_CHANGED = 1;

	private PanelTitleArea _titleArea = null;
	private Composite _footerArea = null;

	private OfflineUIComponents _offlineUI;

	private int _conflictCounter;

	private int _aclIssueCounter;

	/**
	 * Static, so one value is shared by every ActivityPanel loaded by this class.
	 */
	private static Exception _ExceptionInit = null;

	/**
	 * class responsible to hold private info related to the viewing of a View
	 * Type using a specific ViewMode
	 */
	private class DisplayTypeRecord {
		/**
		 * the type of View .
		 */
		public DisplayType type;
		/**
		 * the viewer associated with that View
		 */
		public AEShelfTableViewer activityViewer;
		public Viewer viewer;
		public Control display;
	}

	/**
	 * Display type used when there is nothing related to show
	 */
	static final DisplayType EmptyRelated = new DisplayType(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.text.norelated"), null, true); //$NON-NLS-1$

	/**
	 * has the logon procedure been done
	 */
	private static boolean _accountsInitialised = false;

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

	/**
	 * The current view type.
	 * 
	 * This is the actual view type (tab) and not, the content mode.
	 */
	private DisplayType _currentViewType = null;

	/**
	 * representation of the display mode (list, outline, sections, thread)
	 */
	DisplayMode _contentDisplayMode = DisplayMode.LIST;

	private Composite _topStackComposite;

	private Composite _titleAndViewerComposite;

	/**
	 * listeners for AM object UI events
	 */
	private Set amObjectUIListeners = new HashSet();

	/**
	 * Well known colors.
	 */
	Color _white;
	Color _blue;
	Color _darkBlue;
	Color _actionBarColor;

	public TypeAheadSearchControl getSearchBar() {
		return _searchController;
	}

	public void updateSearchData() {
		// The display name, not the view input name, becomes the search scope.
		_searchOptions.setSearchScope(getDisplayType().getDisplayName());
	}

	public PanelTitleArea getTitleArea() {
		return _titleArea;
	}

	public Composite getFooterArea() {
		return _footerArea;
	}

	public Viewer getViewer() {
		
		// ACTIVITIES_HOME is never registered in _displayList, so its viewer comes from the home
		// composite instead of a record.
		if (_currentViewType == DisplayType.ACTIVITIES_HOME)
		{
			// The home composite is held as a plain Composite. Only a MyActivitiesHomeComposite
			// exposes a viewer, and a null composite also fails this test.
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
			// Reached when the home composite has no viewer, when the current type has no record,
			// or when its record was added with a Control only.
			return null;
			
	}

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

	private StackLayout _stackWithTitleArea;

	private Composite _viewerRoot;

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

	private StatusToolBar _statusToolBar = null;

	/**
	 * Main Toolbar
	 */
	private MainToolBar mainToolBar = null;

	private ActivitiesPreferences preferences = null;

	/**
	 * the panel configuration
	 */
	private ActivityPanelConfig _viewConfig = null;

	/**
	 * DisplayTypeRecord list, keyed by display type.
	 */
	private Hashtable<DisplayType, DisplayTypeRecord> _displayList = new Hashtable<DisplayType, DisplayTypeRecord>();

	private AMObjectUIEventManager _eventManager;

	private ArrayList _panelListeners = new ArrayList();

	private ArrayList _panelSelectListener = new ArrayList();

	/**
	 * Created as a field initializer, so it runs before the constructor body. SWT rejects a
	 * Clipboard created off the display's thread, so this panel must be constructed on the UI
	 * thread.
	 */
	private Clipboard _clipboard = new Clipboard(Display.getDefault());

	private String _relatedUrl = null;

	/**
	 * Composite for membership's viewer UI
	 */
	private ScrolledComposite _membershipCompositeParent;
    private DisplayType _currentMajorView;
	private NotesIdSwitchListener loginListener;
	private Composite _myActivitiesHomeComposite;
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
		// initPanel must run first: every record below reads _listViewer or _outlineViewer, and a
		// null viewer here fails the constructor. Every type except VIEW_CENTER and
		// ACTIVITIES_BY_PRIORITY shares _listViewer and its table. Anything set on the viewer
		// through one record is seen by all the others. ACTIVITIES_HOME, EMPTY_ACTIVITY,
		// EMPTY_MY_ACTIVITIES and the offline or service state types get no record here.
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
		view.type = DisplayType.ACTIVITIES_BY_PRIORITY;
		view.activityViewer = _outlineViewer;
		view.display = _outlineViewer.getViewer().getTable();
		view.viewer = _outlineViewer.getViewer();
		_displayList.put(view.type, view);
	}

	/**
	 * nodes to be removed from the list and outline viewers
	 */
	public void setExcludeNodes(NodeSummary[] summaries) {
		// A null array is ignored, so the previous exclusions on both viewers stay in place. The
		// same array goes to the outline and list viewers, so both hide the same nodes.
		if (summaries != null) {
			if (_outlineViewer != null) {
				_outlineViewer.setRemoveObject(summaries);
			}
			if (_listViewer != null) {
				_listViewer.setRemoveObject(summaries);
			}
		}
	}

	public void addPanelListener(IActivityPanelListener listener) {
		// The contains check keeps each listener at most once, so a single remove fully
		// unregisters it.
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
		// Same duplicate rule as the panel listeners. Matching uses the listener's equals.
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
	 * Hashtable.put replaces any record already held for this type, including those set up in the
	 * constructor. This record has no display control and no activityViewer.
	 */
	public void addDisplayType(DisplayType type, Viewer viewer) {
		DisplayTypeRecord record = new DisplayTypeRecord();
		record.type = type;
		record.viewer = viewer;
		_displayList.put(type, record);
	}

	/**
	 * The viewer is left null, so getViewer returns null while this type is current.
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
		// The mode is stored only for ACTIVITY_CONTENT. For any other type it is ignored and
		// _contentDisplayMode keeps its previous value, which applies again the next time
		// ACTIVITY_CONTENT is shown.
		if (type == DisplayType.ACTIVITY_CONTENT) {
			_contentDisplayMode = mode;
		}
		setDisplayTypeImp(type, input, null, title, force);
	}

	/**
	 * This and the public overloads below never change _contentDisplayMode.
	 */
	public void setDisplayType(DisplayType type, boolean force) {
		setDisplayTypeImp(type, null, null, null, force);
	}

	public void setDisplayType(DisplayType type, Object input, String title, boolean force) {
		setDisplayTypeImp(type, input, null, title, force);
	}

	/**
	 * The array goes in the separate inputs slot, and the single input is passed as null.
	 */
	public void setDisplayType(DisplayType type, Object[] inputs, String title, boolean force) {
		setDisplayTypeImp(type, null, inputs, title, force);
	}

}
