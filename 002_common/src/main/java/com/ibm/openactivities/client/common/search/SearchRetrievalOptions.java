package com.ibm.openactivities.client.common.search;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.components.ActivityPanel;
import com.ibm.openactivities.client.common.service.OAService;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.DateHelper;
import com.ibm.openactivities.data.Activity;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.data.Tag;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * Wrapper class to maintain all search/filter options.
 * These can be set from the UI and read by SearchAdapter classes in order to
 * customize the appearance/behavior of search results.
 * By round-trip through SearchRetrievalOptions, search adapters do not have to
 * communicate directly with the UI, but can follow an intermediate contract.
 */
public class SearchRetrievalOptions
{
	// publish session-level property type ids
	public static String PROPERTY_EXPANDEDID = "expanded_activityid"; //$NON-NLS-1$
	public static String PROPERTY_VIEW_CHANGED = "view_changed"; //$NON-NLS-1$

	// global number of typeahead dropdown entries
	public static int TYPEAHEAD_DROPDWN_MAX = 8 ;
		
	private String _activityId = null ;	    
	private boolean _isCommunityActivity = false ;	    
	private String _searchScope = null ;	
	private String _resultType = null ;
	private List _listeners = null ;	
	private NodeCollection _nodeCollection = null ;
	private boolean _searchDirectory = false ;
	private ActivityPanel.DisplayMode _viewMode = null ;
	
	/**
	 * Runs 3 seconds after each setSearchScope call and refreshes the node collection for the
	 * current scope, so getUpdatedNodes reflects the last completed run.
	 */
	private final Job searchOptionsJob = new Job("SearchRetrievalOptions.setSearchScope") {
		protected IStatus run(IProgressMonitor monitor) {	
			// With no scope set yet, the job falls back to My Activities.
			if(_searchScope == null){
				_searchScope = ActivityPanel.DisplayType.MY_ACTIVITIES.getDisplayName();
			}
			// Reset on every run so the flag is true only when the activity loaded in this run is
			// a community activity.
			_isCommunityActivity = false;
			// nothing to retrieve while the view has no usable service
			if(_searchScope.equals(ActivityPanel.DisplayType.OFF_LINE.getDisplayName())) {
				// In these placeholder views and before the service is initialized, the job
				// returns early and keeps the node collection from the previous run.
				return Status.OK_STATUS ;
			}else if(_searchScope.equals(ActivityPanel.DisplayType.NO_SERVICE.getDisplayName())) {
				return Status.OK_STATUS ;
			}else if(_searchScope.equals(ActivityPanel.DisplayType.NO_SERVER_CONFIGURED.getDisplayName())) {
				return Status.OK_STATUS ;
			}else if(_searchScope.equals(ActivityPanel.DisplayType.SERVICE_DISABLED.getDisplayName())) {
				return Status.OK_STATUS ;
			}else if(_searchScope.equals(ActivityPanel.DisplayType.UNSUPPORTED_SERVICE.getDisplayName())) {
				return Status.OK_STATUS ;
			}else if(_searchScope.equals(ActivityPanel.DisplayType.INITIALIZE.getDisplayName())) {
				return Status.OK_STATUS ;
			}else if( !OAServiceManager.isServiceInitialized() ){
				return Status.OK_STATUS ;
			}
			// populate node collection based on the current view
			if(_searchScope == ActivityPanel.DisplayType.ALL.getDisplayName() ) {
				_nodeCollection = null ;
			}else if(_searchScope == ActivityPanel.DisplayType.TRASH.getDisplayName() ) {
				_nodeCollection = null ;
			}else if(_searchScope == ActivityPanel.DisplayType.COMPLETED.getDisplayName() ) {
				_nodeCollection = null ;
			}else if(_searchScope == ActivityPanel.DisplayType.TUNEDOUT.getDisplayName() ) {
				// Integer.MAX_VALUE as the count asks for every tuned-out activity in one call.
				_nodeCollection = OAServiceManager.getOAService().getTunedoutActivities(0, Integer.MAX_VALUE);
			}else if(_searchScope == ActivityPanel.DisplayType.PUBLIC_ACTIVITIES.getDisplayName() ) {
				_nodeCollection = null ;
			}else if(_searchScope == ActivityPanel.DisplayType.ACTIVITY_CONTENT.getDisplayName() || _searchScope == ActivityPanel.DisplayMode.TODO_VIEW.toString()) {
				// With no expanded activity, the collection from the previous run is kept.
				if(_activityId != null) {
					_nodeCollection = OAServiceManager.getOAService().getNodesInActivity(_activityId) ;
					// If the activity lookup fails, the node list is already set and the community
					// flag stays false.
					try {
						Activity activity = OAServiceManager.getOAService().getActivity(_activityId) ;
						if (activity != null && activity.isCommunityActivity()) {
							_isCommunityActivity = true;
						}
					} catch (Exception e){}
					
				}
			}else if(_searchScope == ActivityPanel.DisplayType.MY_ACTIVITIES.getDisplayName() || _searchScope == ActivityPanel.DisplayType.ACTIVITIES_BY_PRIORITY.getDisplayName()){
				_nodeCollection = OAServiceManager.getOAService().getActivities(0, Integer.MAX_VALUE);
			}
			else if(_searchScope == ActivityPanel.DisplayType.ACTIVITIES_HOME.getDisplayName()) {
				_nodeCollection = null ;
			}
			// unknown view
			else {
				// Unknown scopes are logged and leave no collection, so tag browsing then returns
				// nothing.
				ActivityshelfPlugin.getLogger().info("SearchRetrievalOptions: " + _searchScope); //$NON-NLS-1$
				_nodeCollection = null ;
			}
			
			return Status.OK_STATUS;
		}
	};
	
	/**
	 * Keep track of the expanded activity
	 * @param activityId
	 */
	public void setExpandedActivityId(String activityId)
	{
		_activityId = activityId;
		if((_listeners != null) && !_listeners.isEmpty())
		{
			// The event carries the view mode as its new value, not the activity id; listeners
			// read the id through getExpandedActivityId. It fires even when the id is unchanged.
			PropertyChangeEvent event = new PropertyChangeEvent(this, PROPERTY_EXPANDEDID, null, _viewMode);
			for(int i=0; i<_listeners.size(); i++)
			{
				((IPropertyChangeListener)_listeners.get(i)).propertyChange(event);
			}
		}
	}

	/**
	 * If there is an expanded activity, return its id here
	 * @return
	 */
	public String getExpandedActivityId()
	{
		return _activityId;
	}
	
	public boolean isCommunityActivity() {
		return _isCommunityActivity;
	}
	
	/**
	 * Set the last selected activityshelf view name
	 * @param displayName
	 */
	public void setSearchScope(String displayName)
	{
		String oldScope = _searchScope;
		_searchScope = displayName;
		// No view-change event fires on the first scope set or when the scope is cleared, but the
		// refresh job is scheduled either way.
		if(oldScope != null && _searchScope != null) {
			// fire listener on view change
			if(_listeners != null) {
				if (!_listeners.isEmpty()) {
					PropertyChangeEvent event = new PropertyChangeEvent(this, PROPERTY_VIEW_CHANGED, oldScope, displayName ) ;				
					for(int i=0; i<_listeners.size(); i++){					
						((IPropertyChangeListener)_listeners.get(i)).propertyChange(event);
					}
				}
			}
		}
		// Cancelling first restarts the 3 second delay, so rapid scope changes end in one
		// retrieval for the last scope.
		searchOptionsJob.cancel() ;
		searchOptionsJob.schedule(3000) ;
	}

	
	// get nodes updated based on actions 
	public NodeCollection getUpdatedNodes() {
		// May be null, and may belong to the previous scope until the scheduled job has run.
		return _nodeCollection ;
	}
	
	/**
	 * Get the last selected activityshelf view name
	 * @return
	 */
	public String getSearchScope()
	{
		return _searchScope;
	}

	/**
	 * Set the search result type
	 * @param displayName
	 */
	public void setSearchResultType(String displayName)
	{
		_resultType = displayName;
	}

	/**
	 * Get the search result type
	 * @return
	 */
	public String getSearchResultType()
	{
		return _resultType;
	}

	/**
	 * Listeners will receive the old and new name of view on change.
	 * @param listener
	 */
	public void addListener(IPropertyChangeListener listener)
	{
		// The list is created on first use; until then setters skip notification.
		if(_listeners == null)
			_listeners = new ArrayList();

		_listeners.add(listener);
	}
	
	/**
	 * Remove a PropertyChangeListener from these options.
	 * 
	 * @param listener
	 *            The PropertyChangeListener to be removed.
	 */
	public void removeListener(IPropertyChangeListener listener)
	{
		if(_listeners == null)
			_listeners = new ArrayList();
		
		_listeners.remove(listener);
	}
	
	/**
	 * Inform that the next search should search directory 
	 * @param isSearchDirectory
	 */
	public void setSearchDirectoy(boolean isSearchDirectory) {
		_searchDirectory = isSearchDirectory;
	}

	/**
	 * Whether the next search should search directory
	 */
	public boolean isDirectorySearch() {
		return _searchDirectory;
	}
	
	/**
	 * Return a list of overdue and due this week nodes 
	 * @return NodeCollection with NodeSummaries as nodes
	 */
	private NodeCollection getActivitiesOverview( ) {
		// The result array is sized from the service totals, and only the first totalcount slots
		// are filled. For example, 3 tasks, 2 activities and 1 overdue task give an array of 5
		// with total 1 and four null slots.
		NodeCollection nc = new NodeCollection(); 
		List overdueNodes = null ;
		List dueNodes = null ;
		List tagList = null ;
		List nodeList = null ;
		int totalcount = 0 ;
		
		// get node collection from service
		OAService oaService = OAServiceManager.getOAService();
		
		NodeRetrievalOptions options = new NodeRetrievalOptions();
		options.setSkipResults(0);
		options.setMaxResults(Integer.MAX_VALUE);
		options.setIncludeDeleted(NodeRetrievalOptions.IncludeFlag.NO);
		options.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.NO);
		options.setIncludeActivities(NodeRetrievalOptions.IncludeFlag.NO);
		options.setIncludePublicActivities(NodeRetrievalOptions.IncludeFlag.NO);
		options.setIncludeTunedOut(NodeRetrievalOptions.IncludeFlag.NO);
		// Only task nodes are read here; activities come from the second query.
		options.setType("activities/task");
		NodeCollection tasks = null;
		tasks = oaService.getAllNodes(options);
		
		NodeRetrievalOptions writeoptions = new NodeRetrievalOptions();
		writeoptions.setSkipResults(0);
		writeoptions.setMaxResults(Integer.MAX_VALUE);
		writeoptions.setIncludeDeleted(NodeRetrievalOptions.IncludeFlag.NO);
		writeoptions.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.NO);
		NodeCollection activities = oaService.getActivities(writeoptions);
		
		int itemCount = 0 ;  int activityCount = 0 ; 
		if (tasks != null) {
			itemCount = tasks.getTotal() ;
		}
		if (activities != null) {
			activityCount = activities.getTotal() ;
		}
		
		int length = itemCount + activityCount ;
		NodeSummary[] nodes = new NodeSummary[length] ;
		tagList = new ArrayList();
		
		//
		// cycle through all nodes only (not activities), get overdue/title of each 
		//  
		if(tasks != null) {
			NodeSummary[] tasknodes = tasks.getNodes();
			if(tasknodes != null) {
				for(int i=0; i < tasknodes.length; i++) {
					// An exception on one node skips only that node.
					try {
						Date duedate = tasknodes[i].getDueDate();
						int completed = tasknodes[i].getCompletedState();
						if(( duedate != null ) && (completed == 0)) {
							if(DateHelper.isOverdue(duedate) ==  true) {
								nodes[totalcount++] = tasknodes[i] ;
							}
							//collect tags
							tagList.addAll(tasknodes[i].getTags());
						}
						if(DateHelper.isDueThisWeek(duedate) ==  true) {
							nodes[totalcount++] = tasknodes[i] ;
							//collect tags
							tagList.addAll(tasknodes[i].getTags());
						}
					} catch (Exception e) {
						
					}
				}
			}
				
		}
		if(activities != null) {
			NodeSummary[] activitynodes = activities.getNodes() ;
			if(activitynodes != null) {
				for(int i=0; i < activitynodes.length; i++) {
					try {
						Date duedate = activitynodes[i].getDueDate();
						int completed = activitynodes[i].getCompletedState();
						if(( duedate != null ) && (completed == 0)) {
							if(DateHelper.isOverdue(duedate) ==  true) {
								nodes[totalcount++] = activitynodes[i] ;
								tagList.addAll(activitynodes[i].getTags());
							}
						}
						if(DateHelper.isDueThisWeek(duedate) ==  true) {
							nodes[totalcount++] = activitynodes[i] ;
							//collect tags
							tagList.addAll(activitynodes[i].getTags());
						}
					} catch (Exception e) {
							
					}
				}
			}
				
		}
		nc.setNodes(nodes);
		// Tags are gathered in node order and can repeat when nodes share a tag.
		nc.setTags((Tag[]) tagList.toArray(new Tag[0]));
		nc.setTotal(totalcount);
			
		return nc;
	}
	
	public ActivityPanel.DisplayMode getViewMode() {
		return _viewMode;
	}

	public void setViewMode(ActivityPanel.DisplayMode mode) {
		_viewMode = mode;
	}
	

}
