package com.ibm.openactivities.client.common.components;

import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.lconn.client.base.common.platform.PreferenceHelper;
import com.ibm.lconn.client.service.helper.ActivitiesAccountsHelper;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.eventmanagers.AMObjectUIEventManager;
import com.ibm.openactivities.client.common.history.HistoryHandler;
import com.ibm.openactivities.client.common.history.HistoryItem;
import com.ibm.openactivities.client.common.history.OpenActivityHistoryItem;
import com.ibm.openactivities.client.common.history.ShowViewHistoryItem;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.openactivities.client.common.search.SearchRetrievalOptions;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.ui.AEShelfTableViewer;
import com.ibm.openactivities.client.common.ui.ActivityShelfContentProvider;
import com.ibm.openactivities.client.common.ui.ITableItemWrapper;
import com.ibm.openactivities.client.common.util.PolicyDelegate;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.rcp.jface.viewers.TableViewer;
import com.ibm.rcp.swt.swidgets.table.STable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.progress.UIJob;

public class ActivityPanel implements IPropertyChangeListener,
		ActivityShelfContentProvider.IPageContentUpdateListener {

    /**
     * Constants are compared by identity, and toString returns the label.
     */
    public static final class DisplayMode {
        public static final DisplayMode LIST = new DisplayMode("List Mode");

        public static final DisplayMode OUTLINE = new DisplayMode("Outline Mode");

        public static final DisplayMode TODO_VIEW = new DisplayMode("ToDo View");

        public static final DisplayMode MEMBERSHIP_VIEW = new DisplayMode("Membership View");
        
        public static final DisplayMode SECTIONS = new DisplayMode("Sections");
        
        private String _id;

        @Override
        public String toString() {
            return _id;
        }

        private DisplayMode(String id) {
            _id = id;
        }
    }

	private class DisplayTypeRecord {
		public DisplayType type;
		public AEShelfTableViewer activityViewer;

		public Viewer viewer;
		public Control display;
	}

	/**
	 * setDisplayTypeImp compares by identity, so this exact instance must be used.
	 */
	static final DisplayType EmptyRelated = new DisplayType(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.text.norelated"),
			null, true);

	/** the current view type displayed on the panel */
	private DisplayType _currentViewType = null;
	/** the current display mode for the view */
	DisplayMode _contentDisplayMode = DisplayMode.LIST;
	
	private PanelTitleArea _titleArea = null;

	private AEShelfTableViewer _listViewer;

	private AEShelfTableViewer _outlineViewer;
	
	private AEShelfTableViewer _sectionsViewer;

	private StackLayout _stackWithTitleArea;

	/** the parent composite for the stack layout */
	private Composite _viewerRoot;

	private SearchRetrievalOptions _searchOptions = null;
	private NodeSummary _soForThreadView;
	private NodeSummary _currentActivity;

    private HistoryHandler _historyHandler = null;
    private MainToolBar mainToolBar = null;
    private ActivitiesPreferences preferences = null;
    private ActivityPanelConfig _viewConfig = null;
    
	private Hashtable<DisplayType,DisplayTypeRecord> _displayList = new Hashtable<DisplayType,DisplayTypeRecord>();
	private AMObjectUIEventManager _eventManager;

    /** the last major view that was shown */
    private DisplayType _currentMajorView;

    /** the composite for the Home view */
    private Composite _myActivitiesHomeComposite;

	/**
	 * This switches the panel to the given type. For major views and activity content, a type with
	 * no record throws from the refresh path rather than creating a view.
	 */
	private void setDisplayTypeImp(DisplayType type, Object input, Object[] inputs, String title, boolean addHistory) {
        try {
            // This first update reads _currentActivity before it is replaced from input, so it
            // still reflects the previous activity. Any failure is swallowed so it cannot block
            // the view switch. The block at the end repeats the update with the new state.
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

        if (_viewerRoot.isDisposed())
        {
            return; // do nothing
        }
        
        // Deal with MyActivitiesHomeComposite.
        if( type == DisplayType.ACTIVITIES_HOME )
        {
            // The Home view bypasses the record table, the service check and the selection reset.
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
			// Service-state views are disposed and recreated on every request. Setting the record
			// to null forces the creation branch below.
			record.display.dispose();
			record = null;
		}

		// Only the types listed here are created on demand. Any other type must already be
		// registered in _displayList, or an IllegalArgumentException is thrown. The type may be
		// substituted below, and all later checks use the substituted type.
		if (record == null) {
			if (type == DisplayType.NO_SERVICE) {
				createNoServiceView(false);
				record = _displayList.get(type);
			}
			else if (type == DisplayType.NO_SERVER_CONFIGURED) {
				if(isActivityAccountCreated()){
					// an account exists, so show the "no service" view instead
					type = DisplayType.NO_SERVICE;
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
					type = DisplayType.NO_SERVICE;
					createNoServiceView(false);
					record = _displayList.get(type);					
				}
				else{
					type = DisplayType.NO_SERVER_CONFIGURED;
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
				createEmptyRelatedView();
				record = _displayList.get(EmptyRelated);
			}
			else {
				throw new IllegalArgumentException("Unregistered display type is accessed, No such display type: " + type.toString());
			}
		}

		if (_titleArea != null) {
			_titleArea.clearTitleCount();
		}
		
		final DisplayTypeRecord activeRecord = record;

		// ACTIVITY_CONTENT shares one record whose controls are swapped to match the current mode.
		// MEMBERSHIP_VIEW leaves whatever controls the record last held.
		if (type == DisplayType.ACTIVITY_CONTENT) {
			if (_contentDisplayMode == DisplayMode.OUTLINE) {
				activeRecord.display = _outlineViewer.getViewer().getTable();
				activeRecord.viewer = _outlineViewer.getViewer();
				activeRecord.activityViewer = _outlineViewer;
			}
			else if (_contentDisplayMode == DisplayMode.TODO_VIEW || _contentDisplayMode == DisplayMode.LIST) {
				activeRecord.display = _listViewer.getViewer().getTable();
				activeRecord.viewer = _listViewer.getViewer();
				activeRecord.activityViewer = _listViewer;
			}
			else if (_contentDisplayMode == DisplayMode.SECTIONS) {
				activeRecord.display = _sectionsViewer.getViewer().getTable();
				activeRecord.viewer = _sectionsViewer.getViewer();
				activeRecord.activityViewer = _sectionsViewer;
			}
		}
		
		// the controller may change if we change mode, so need set top control,even though it's the same type
		_stackWithTitleArea.topControl = activeRecord.display;
		_viewerRoot.layout();

        // check if we are connected to the service
        // don't perform check if we are displaying one of the "connection" related panels
        if(   type != DisplayType.INITIALIZE
           && type != DisplayType.NO_SERVICE
           && type != DisplayType.NO_SERVER_CONFIGURED
           && type != DisplayType.SWITCHING
           && type != DisplayType.SERVICE_DISABLED){
            // The check is skipped for NO_SERVICE and the other connection panels, so this
            // recursive call cannot loop. UNSUPPORTED_SERVICE never reaches here unchanged,
            // because it was already replaced by NO_SERVICE or NO_SERVER_CONFIGURED. The recursive
            // call sets _currentViewType itself, so the rest of this call must be skipped.
            if( !OAServiceManager.getSafeOAService().hasService( ) ){
                setDisplayType( DisplayType.NO_SERVICE, false );
                return;
            }
        }
        
        // This records the type being left, and only when it is a major view. It must run before
        // _currentViewType is overwritten.
        if (isOneOfMajorView(_currentViewType))
        {
            _currentMajorView = _currentViewType;
        }

        // This is computed before the assignment so that the type-change event (0) fires only on a
        // real change.
        boolean viewChanged = (_currentViewType != type);
		_currentViewType = type;
		
		if (type == DisplayType.ACTIVITY_CONTENT) {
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
				// For activity content, the caller's title is replaced by the activity name.
				title = _currentActivity.getName();
			} else {
				_listViewer.refreshViewer(inputs);
			}
		} else if (type == DisplayType.GENERAL_LIST) {
			if (input != null && input instanceof NodeSummary) {
				_currentActivity = (NodeSummary) input;
				_soForThreadView = _currentActivity;
				_listViewer.refreshViewer((NodeSummary) input);
			} else if (inputs != null) {
				_listViewer.refreshViewer(inputs);
			}
		}
        else if (isOneOfMajorView(type)) {
            // This relies on every major view having a registered record with an activityViewer.
            _displayList.get(type).activityViewer.refreshViewer(type.getViewInputName());
        }
		else if (type == DisplayType.VIEW_CENTER) {
			_outlineViewer.refreshViewer("centerview");
		}
		else if (activeRecord.viewer != null) {
			// refresh if requested
			if (input == null && inputs == null) {
				activeRecord.viewer.refresh();
			}
			else {
				// if input and input names are provided
				// set as input to view
				if (input != null) {
					activeRecord.viewer.setInput(input);
				}
				else if (inputs != null){
					activeRecord.viewer.setInput(inputs);
				}
			}

		}

        // update the UI to show if we are at the Home display type or not
        if (mainToolBar != null) mainToolBar.updateHomeMenuItem();
        
		// now set the active status for the network status panel
		setPanelActive(type.allowActivePanel());
        
		// The history item is built after _currentViewType is set, so it describes the new view.
		if(addHistory){
			constructHistoryItem(_currentViewType);
		}
		// only set non null title		
		if(title!=null && _titleArea!=null )
			_titleArea.setTitle(title);

		if (viewChanged) {
	        firePanelChangeEvent(0);  // notify listeners of display type change
		}
		// After every switch the selection is cleared and listeners are told, even when the type
		// is unchanged.
		if(getViewer()!=null)
		{
			getViewer().setSelection(null);
	        notifySelectionChangedListeners();
		}
		// also specify the change in search options
		if(_searchOptions!=null){
			// Unlike the first update, this one is not limited to types that allow the active
			// panel, is not wrapped in a try, and uses the activity just taken from input.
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
        // viewChanged is read before this assignment, so the change event fires only when leaving
        // another type.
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

        // The Home composite is rebuilt on every call, and the old one is disposed first so
        // children do not pile up under _viewerRoot.
        if (_myActivitiesHomeComposite != null && !_myActivitiesHomeComposite.isDisposed()) {
            _myActivitiesHomeComposite.dispose();
        }
        _myActivitiesHomeComposite = new MyActivitiesHomeComposite(_viewerRoot, SWT.NONE, this, _stackWithTitleArea);
        _myActivitiesHomeComposite.setBackground(_viewerRoot.getBackground());

        
        _myActivitiesHomeComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

        // now fire the panel change event
        if (viewChanged) {
            firePanelChangeEvent(0);
        }
    }

	/**
	 * This returns null for every type other than major views, VIEW_CENTER and ACTIVITY_CONTENT.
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
	 * Valid only while activity content is shown; otherwise it throws. Here only OUTLINE picks
	 * different controls, and every other mode maps to the list viewer until setDisplayTypeImp
	 * reassigns them.
	 */
	public void setDisplayMode(DisplayMode mode, boolean refreshView) {
		if (_currentViewType != DisplayType.ACTIVITY_CONTENT) {
			throw new IllegalArgumentException("Only content display can have different display mode.");
		}
		
		boolean modeChanged = _contentDisplayMode != mode;
		
		_contentDisplayMode = mode;

		DisplayTypeRecord activeRecord;
		
		STable display = _listViewer.getViewer().getTable();
		TableViewer viewer = _listViewer.getViewer();
		AEShelfTableViewer activityViewer = _listViewer;

		// Non-null here because ACTIVITY_CONTENT is the current type and its record is registered.
		activeRecord = _displayList.get(_currentViewType);
		
		if (_contentDisplayMode == DisplayMode.OUTLINE) {
			display = _outlineViewer.getViewer().getTable();
			viewer = _outlineViewer.getViewer();
			activityViewer = _outlineViewer;
		}

		activeRecord.display = display;
		activeRecord.viewer = viewer;
		activeRecord.activityViewer = activityViewer;

		// A refresh re-shows the last opened activity without adding a history entry.
		if( refreshView )
			setDisplayType(_currentViewType, _soForThreadView, null, false);

		// Event code 1 marks a mode change, while 0 is used for a display type change.
		if (modeChanged) {		
	        firePanelChangeEvent(1);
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
	 * This returns null when there is no structured selection or it is empty. Elements that are
	 * neither NodeSummary nor wrap one are dropped, so the array can be empty even when the
	 * selection is not.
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
        // An unreachable service takes priority over every other refresh path and also clears the
        // network activity indicator.
        if (!OAServiceManager.getOAService().checkServiceNow()) {
            setDisplayType( DisplayType.NO_SERVICE, false );
            if (_titleArea != null) _titleArea.networkActivityChange( false );
        }
        else if( isEmptyActivityView() ){
			// the activity view is still empty, so open the expanded activity
			_currentActivity = getActivityExpanded();
			openActivity(_currentActivity,false);			
        } else if ( isEmptyMyActivitiesView() ) {
        	// Same as above, but for My Activities.
        	setDisplayType(_currentViewType, false);
        } else {
			DisplayTypeRecord record = _displayList.get(_currentViewType);
			if (record != null && record.activityViewer != null) {
				record.activityViewer.refresh();
			}
			else {
	        	Viewer viewer = getViewer();
	        	// The TableViewer fallback also refreshes labels, since refresh(true) updates
	        	// existing items.
	        	if (viewer != null && viewer instanceof TableViewer) {
	        		((TableViewer)viewer).refresh(true);
	        	}
			}
        }
	}

	/**
	 * Setup order matters here. Accounts are reset first, then the policy is applied by the first
	 * source that succeeds: Domino policy when server managed, then the accounts policy, then a
	 * Connections reset. Each later step runs only while no policy is set.
	 */
	private void initPanel(Composite parent) {
        boolean accountsChecked = false;
        boolean policySet = false;
        boolean accountsReset = false;

        preferences = ActivitiesPreferences.getDefault();
        String previousServer = preferences.getServerName();
        String previousUser = preferences.getUserName();

		boolean currentEnabled = isCurrentConfigurationEnabled();
		if (currentEnabled) {
            // reset the accounts if a reset is needed
            if (AccountsHelper.isAccountsResetNeeded()) {
                accountsReset = AccountsHelper.getDefault().resetAccounts();
            }

            // check the accounts for the Domino policy when server managed
			boolean serverManaged = ActivitiesAccountsHelper.isServerManaged();
			if ( serverManaged ) {
                policySet = PolicyDelegate.checkAccountsForDominoPolicy( this );
                accountsChecked = policySet;
            }

            // activate listening to accounts changes
            preferences.registerAccountsListener();
            // The accounts listener is registered before this check, so changes made by the policy
            // check are observed.
            if (!serverManaged && !policySet) {
                policySet = checkAccountsForPolicy();
                accountsChecked = policySet;
            }

            // if the accounts were reset and no policy is set yet, reset the Connections configuration
            if (accountsReset && !policySet) {
                policySet = PolicyDelegate.resetConnectionsConfiguration( this );
                accountsChecked = policySet;
            }

            // Local commands are replayed before the offline flag is cleared, and only once
            // accounts were checked.
            if (accountsChecked && Utilities.isOfflineEnabled() 
            	&& preferences.isCurrentServerConnections() 
            	&& preferences.getOffline()){

                // Replay any local commands before initializing connection.
            	doReplayLocalCommands(previousServer, previousUser);

                ActivitiesPreferences.getDefault().setOffline(false); // turn off the offline flag

            } 
            
            // Setting policySet here skips initManagedSettings below and also skips
            // initializeConnection later.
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
            if (notesIdSwitch.equals("yes")) {
            	registerNotesIdListener();
            }
		}


		// The listener is registered before the UI is built, and also when the configuration is
		// disabled.
		ActivityshelfPlugin.getDefault().getPreferenceStore()
				.addPropertyChangeListener(this);

		// +++ start creating UI elements +++
		buildPanelUI( parent );
        // +++ end creating UI elements +++

        // If the current configuration is not enabled, disable the account
        if (!currentEnabled) {
        	// remember the server of the previous connection
        	String lastServer = AccountsHelper.getDefault().getServerName();
        	// Only a non-empty server name is remembered.
        	if (lastServer != null && lastServer.length() > 0) {
            	PreferenceHelper.getPreferenceHelper()
                    .getPref()
            	        .setValue("previousConnectionsServer",
            	            lastServer
            	        );
        	}
            // This is read before the disabling job is scheduled, so it reflects the state before
            // the account is disabled.
            boolean noManagedAccounts = !ActivitiesAccountsHelper.managedAccountsPresent();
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

        if (_viewConfig.isShowNavigationBar()) {
            _historyHandler.firePrevNextStatusChange();
        }

        // When a policy was applied, the connection is not initialized here. Update listening
        // starts only if updates are enabled.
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

        preferences.notifyStatusChange();
        // The panel is registered with the preferences last, after its initial display type is
        // set.
        preferences.setActivityPanel(this);
	}
	
	/**
	 * This is always true when the current server is not Connections. Otherwise the result of
	 * loading the Connections configuration decides.
	 */
	private boolean isCurrentConfigurationEnabled(){
		if(!preferences.isCurrentServerConnections()){
			// always true when not using connections
			return true;
		}
		// load the Connections configuration
		return PreferenceHelper.getPreferenceHelper().loadConnections();
	}
}
