package com.ibm.openactivities.client.common.ui;

import com.ibm.lconn.client.base.logger.EventsLogger;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.service.OAService;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.DateHelper;
import com.ibm.openactivities.data.EventLogEntry;
import com.ibm.openactivities.data.MemberStamp;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.rcp.jface.viewers.CpException;
import com.ibm.rcp.jface.viewers.FindOptions;
import com.ibm.rcp.jface.viewers.FindPagedContent;
import com.ibm.rcp.jface.viewers.ITreePagedContentProvider;
import com.ibm.rcp.jface.viewers.PagedContent;

import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.progress.UIJob;

public class ActivityShelfContentProvider implements
		ITreePagedContentProvider{

	private ActivityShelfCollectionModel _inputModel;

	/**
	 * Set by inputChanged and read only by getPage, so a new input takes effect on the next page
	 * request.
	 */
	private Object _newInput;

	/**
	 * Maps uuid to NodeSummary for every node loaded in centerview; cleared only when a new model
	 * is set.
	 */
	private Hashtable  _nodeMap = new Hashtable();

	/**
	 * Maps uuid to an Integer child count, filled by RetriveChildCountJob on worker threads.
	 */
	private Hashtable _childCount = new Hashtable();
	
	public interface IPageContentUpdateListener
	{
		void networkActivityChange(boolean start);
		void contentCountChanged(int count);
	}
	
	private IPageContentUpdateListener _listener = null;
	
	/** Stores the node that belongs to the current activity */
	private Hashtable _nodesInActivity = new Hashtable();

	/** Stores every parent node and its children node */
	private Hashtable _childNodes = new Hashtable();

	/** Stores categories */
	private Hashtable _categoryMap = new Hashtable();

	/** Indicating whether this operation is caused by refresh or not */
	private boolean isRefreshOperation = false;

	/** Holding page size when try to refresh the view */
	private int refreshPageSize = 0;
	
	/**
	 * Total last reported by getPage. What it counts depends on the view: the whole thread, all
	 * loaded nodes, or the sum of the categories.
	 */
	private int totalObjects = 0;
	
	private boolean refreshDueToMouseClickOrKeyPress = true;

	private int totalCountActivitiesOverview = 0;

	/**
	 * These tags are stored as category data and passed to TableItemWrapper, and the category
	 * search loops compare against them.
	 */
	private static final int OVERDUE_ITEMS = 1;

	private static final int DUE_THISWEEK = 2;

	private static final int RECENT_UPDATE = 3;

	/**
	 * Resolved once, when the class loads.
	 */
	private static String OVERDUE_ITEMS_NAME = ActivityshelfPlugin.getResourceString("str.ae.client.overdueitems");

	private static String DUE_THISWEEK_NAME = ActivityshelfPlugin.getResourceString("str.ae.client.duethisweek");

	private static String RECENT_UPDATE_NAME = ActivityshelfPlugin.getResourceString("str.ae.client.recentupdates");

	/**
	 * Sets a page content update listener
	 */
	public void setPageContentUpdateListener(IPageContentUpdateListener listener)
	{
		_listener = listener;
	}
	
	/**
	 * get the parent for the element
	 * @param element
	 * @return Object parent
	 */
	public Object getParent(Object element)
	{
		if(_inputModel == null)
		{
			return null;
		}

		String view = _inputModel.getInput().getView();

		if (view == null || view.equals("flat") || view.equals("blank"))
		{
			return null;
		}
		else if (view.equals("centerview"))
		{
			if (element instanceof NodeSummary)
			{
				NodeSummary node = (NodeSummary) element;
				if (node.getParentUuid() != null)
				{
					// Only nodes loaded by centerview pages are in _nodeMap. The parent of a root
					// activity is absent, so null is returned.
					return _nodeMap.get(node.getParentUuid());
				}
			}
		}
		else if (view.equals("outline") || view.equals("sectionview"))
		{
			if (element instanceof NodeSummary)
			{
				NodeSummary node = (NodeSummary) element;
				return getParentNode(node);
			}
		}
		else if (view.equals("ActivitiesByPriority"))
		{
			if(element instanceof NodeSummary)
			{
				NodeSummary node = (NodeSummary) element;
				// Same key format as getCategories uses, e.g. priority 2000 becomes "2000".
				String key = new Integer(node.getPriority()).toString();
				return _categoryMap.get(key);
			}
		}
		else if (view.equals("ActivitiesHomeDueThisWeek"))
		{
			if(element instanceof NodeSummary)
			{
				String uuid = ((NodeSummary) element).getUuid(); 
				// getActivitiesOverviewCategories stores each task, activity and history entry
				// under its uuid.
				return _categoryMap.get(uuid);
			}
			else if (element instanceof EventLogEntry)
			{
				String uuid = ((EventLogEntry)element).getUuid(); 
				return _categoryMap.get(uuid);
			}
			else if (element instanceof ILabelItem)
			{
				// Date labels are keys themselves, mapped to the recent updates category.
				return _categoryMap.get(element);
			}
		}
		return null;
	}

	/**
	 * Return if the given element has children.
	 * 
	 * @param element
	 *            The input element
	 * @return child status
	 */
	public boolean hasChildren(Object element)
	{
		if(_inputModel == null)
		{
			return false;
		}

		String view = _inputModel.getInput().getView();

		if (view == null || view.equals("flat") || view.equals("blank"))
		{
			return false;
		}
		else if (view.equals("centerview"))
		{
			if (element instanceof NodeSummary)
			{
				NodeSummary node = (NodeSummary) element;
				// A node whose count job has not stored a value reports no children.
				Object count = _childCount.get(node.getUuid());
				if(count instanceof Integer)
				{
					if(((Integer)count).intValue() > 0)
					{
						return true;
					}
					else
					{
						return false;
					}
				}
			}
		}
		else if (view.equals("outline") || view.equals("sectionview"))
		{
			if (element instanceof NodeSummary)
			{
				NodeSummary node = (NodeSummary) element;
				if(getNumberOfChildren(node) > 0)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		else if (view.equals("ActivitiesByPriority"))
		{
			if(element instanceof ICategory)
			{
				if(((ICategory)element).getChildrenCount()>0)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		else if (view.equals("ActivitiesHomeDueThisWeek"))
		{
			if(element instanceof ICategory)
			{
				if(((ICategory)element).getChildrenCount()>0)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		return false;
	}

	public int getChildrenCount(Object element)
	{
		if(_inputModel == null)
		{
			return 0;
		}

		String view = _inputModel.getInput().getView();
		
		if (view == null || view.equals("flat") || view.equals("blank"))
		{
			return 0;
		}
		if (view.equals("centerview"))
		{
			if (element instanceof NodeSummary)
			{
				NodeSummary node = (NodeSummary) element;
				Object count = _childCount.get(node.getUuid());
				if(count instanceof Integer)
				{
					return ((Integer)count).intValue();
				}
			}
		}
		else if (view.equals("outline") || view.equals("sectionview"))
		{
			if (element instanceof NodeSummary)
			{
				NodeSummary node = (NodeSummary) element;
				return getNumberOfChildren(node);
			}
		}
		else if (view.equals("ActivitiesByPriority"))
		{
			if(element instanceof ICategory)
			{
				return ((ICategory)element).getChildrenCount(); 
			}
		}
		else if (view.equals("ActivitiesHomeDueThisWeek"))
		{
			if(element instanceof ICategory)
			{
				return ((ICategory)element).getChildrenCount(); 
			}
		}
		return 0;
	}

	/**
	 * Return a page for the initial position the view is opened to or cleared
	 * to. Items must be retrieved when this is called.
	 * 
	 * @param pageSize
	 *            The amount of items to return.
	 * @return PagedContent The page to display.
	 * @throws CpException
	 *             Exception that can be thrown if an error occurs.
	 */
	public PagedContent getInitialPage(int pageSize) throws CpException
	{
		return getPage(0, pageSize);
	}

	/**
	 * Return a page for the next page request.
	 * 
	 * @param startIndex
	 *            The index to start retrieving items from.
	 * @param pageSize
	 *            The amount of items to return.
	 * @return PagedContent The page to display.
	 * @throws CpException
	 *             Exception that can be thrown if an error occurs.
	 */
	public PagedContent getNextPage(int startIndex, int pageSize)
			throws CpException
	{
		return getPage(startIndex, pageSize);
	}

	/**
	 * Return a page for the previous page request. The start index is moved
	 * back by the page size and clamped to the beginning of the sequence.
	 * Items must be retrieved.
	 * 
	 * @param startIndex
	 *            The index to start retrieving items from.
	 * @param pageSize
	 *            The amount of items to return.
	 * @return PagedContent The page to display.
	 * @throws CpException
	 *             Exception that can be thrown if an error occurs.
	 */
	public PagedContent getPreviousPage(int startIndex, int pageSize)
			throws CpException
	{
		// Moves back so the page ends on startIndex itself. For example, startIndex 49 with page
		// size 20 gives 30, covering 30 to 49. With startIndex 5 the start would be -14, so it
		// becomes 0 and the size becomes 6, covering 0 to 5.
		int endIndex = (startIndex - pageSize) + 1;
		if (endIndex < 0)
		{
			endIndex = 0;
			pageSize = startIndex + 1;
		}
		return getPage(endIndex, pageSize);
	}

	/**
	 * Return a page for a position within the collection. Get the page buy
	 * retrieving items from the total collection and return what we have. Store
	 * the proper offset.
	 * 
	 * @param startIndex
	 *            The index to start retrieving items from.
	 * @param pageSize
	 *            The amount of items to return.
	 * @return PagedContent The page to display.
	 * @throws CpException
	 *             Exception that can be thrown if an error occurs.
	 */
	public PagedContent getPage(int startIndex, int pageSize)
			throws CpException
	{
		EventsLogger.startEvent("ContentProvider", "getAPageToView");
			
		// The maps are reset only when a whole new model is set. When the input is a node or
		// category being expanded they are kept, because the expansion reads what the model page
		// stored.
		if (_newInput instanceof ActivityShelfCollectionModel)
		{
			_inputModel = (ActivityShelfCollectionModel) _newInput;

			// reset the hahstables for new input
			_nodesInActivity.clear();
			_childNodes.clear();
			_nodeMap.clear();
			_categoryMap.clear();
		}

		if (_listener != null)
		{
			// The busy-state call goes through a UIJob so the listener runs on the UI thread,
			// whatever thread calls getPage. contentCountChanged below is called directly on the
			// calling thread.
			Job job = new UIJob("") {
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					_listener.networkActivityChange(true);
					return Status.OK_STATUS;
				}
			};
			job.schedule();
		}
				
		// Determine if the current operation is refresing or not
		if (isRefreshOperation) 
		{
			// To refresh the view, will need to modify the pageSize that going 
			// to be retrieved.
			pageSize = pageSize + refreshPageSize; 
			// End refreshing
			isRefreshOperation = false; 
			// Both refresh fields are cleared here, so only the first page request after
			// setRefreshOperation(true) is enlarged. For example, a page size of 20 with a refresh
			// size of 40 fetches 60 items once.
			refreshPageSize = 0;
		}
		
		Object[] itemsToReturn = null;

		// Captured before the index shift below, so the viewer gets back the index it asked for
		// while the service is queried one further on. For example, a request at 50 queries the
		// service from 51 but reports offset 50. A request at 0 is not shifted.
		int startingOffset = startIndex;
		int totalObjectCount = 0;
		// This local shadows the field and is copied to it after the view branches. Views that
		// never set it, such as a null view, blank, or no service, report 0.
		int totalObjects = 0;

		String view = null;

		if(_inputModel != null)
		{
			view = _inputModel.getInput().getView(); 
		}

		OAService oas = OAServiceManager.getOAService();

		// past the first page the service is queried from the following index
		if (startIndex > 0)
		{
			startIndex++;
		}
		
		// With no view, no service, or the blank view, an empty page at offset 0 is returned.
		if (view == null || oas == null || view.equals("blank"))
		{
			itemsToReturn = new Object[0];
			startingOffset = 0;
		}
		else if (view.equals("flat"))
		{
			Object inputObject = _inputModel.getInput().getInputObject();

			if (inputObject != null && inputObject.equals("myactivities"))
			{
				NodeCollection collection = oas.getActivities(startIndex, pageSize);
				itemsToReturn = (collection != null) ? collection.getNodes() : null;
				totalObjectCount = (collection != null) ? collection.getTotal() : 0;
			}
			else if (inputObject != null && inputObject.equals("trash"))
			{
				NodeCollection collection = oas.getNodesInTrash(startIndex, pageSize);
				itemsToReturn = (collection != null) ? collection.getNodes() : null;
				totalObjectCount = (collection != null) ? collection.getTotal() : 0;
			}
			else if (inputObject != null && inputObject.equals("all"))
			{
				NodeCollection collection = oas.getAllNodes(startIndex, pageSize);
				itemsToReturn = (collection != null) ? collection.getNodes() : null;
				totalObjectCount = (collection != null) ? collection.getTotal() : 0;
			}
			else if (inputObject != null && inputObject.equals("template"))
			{
				NodeCollection collection = oas.getTemplateActivities(startIndex, pageSize);
				itemsToReturn = (collection != null) ? collection.getNodes() : null;
				totalObjectCount = (collection != null) ? collection.getTotal() : 0;
			}
			else if (inputObject != null && inputObject.equals("mytasks"))
			{
				NodeCollection collection = oas.getMyTasks(startIndex, pageSize);
				itemsToReturn = (collection != null) ? collection.getNodes() : null;
				totalObjectCount = (collection != null) ? collection.getTotal() : 0;
			}
			else if (inputObject != null && inputObject.equals("completed"))
			{
				NodeCollection collection =	oas.getCompletedActivities(startIndex, pageSize);
	             if (collection != null)
	             {
	            	 itemsToReturn = collection.getNodes();
		             totalObjectCount = (collection != null) ? collection.getTotal() : 0;
	             }
	       }
			else if (inputObject != null && inputObject.equals("tunedout"))
			{
				NodeCollection collection =	oas.getTunedoutActivities(startIndex, pageSize);
	             if(collection != null)
	             {
		            	 itemsToReturn = collection.getNodes();
			             totalObjectCount = (collection != null) ? collection.getTotal() : 0;
	             }
	       }
			else if (inputObject != null && inputObject.equals("publicactivities"))
			{
				NodeCollection collection =	oas.getPublicActivities(startIndex, pageSize);
				itemsToReturn = (collection != null) ? collection.getNodes() : null;
				totalObjectCount = (collection != null) ? collection.getTotal() : 0;
			}
			else if (inputObject != null && inputObject instanceof NodeSummary)
			{
				// get nodes in activity
				NodeCollection collection = oas.getNodesInActivity(((NodeSummary) inputObject).getUuid(), startIndex, pageSize);
				itemsToReturn = (collection != null) ? collection.getNodes() : null;
				totalObjectCount = (collection != null) ? collection.getTotal() : 0;
			}
			else if (inputObject != null && inputObject instanceof List)
			{
				// For selected activities view when streamed view opened from collection view
				List inputList = (List) inputObject;
				itemsToReturn = inputList.toArray();
				totalObjectCount = itemsToReturn.length;
				// The whole list is returned from offset 0 on every call, whatever page is asked
				// for.
				startingOffset = 0;
			}
			else if (inputObject != null && inputObject instanceof URI)
			{
				// get activities related to the URI
				NodeCollection collection = oas.getActivitiesRelatedToUri(((URI) inputObject).toString(), startIndex, pageSize);
				itemsToReturn = (collection != null) ? collection.getNodes() : null;
				totalObjectCount = (collection != null) ? collection.getTotal() : 0;
			}
			totalObjects = totalObjectCount; // there is no recursion in flat
		}
		else if (view.equals("outline")
				|| view.equals("sectionview"))
		{
			// get nodes for the activities thread
			if (_newInput instanceof ActivityShelfCollectionModel)
			{
				Object inputObject = _inputModel.getInput().getInputObject();

				if (inputObject instanceof NodeSummary)
				{	
					// reset the hahstables for new node expansion
					_nodesInActivity.clear();
					_childNodes.clear();
					
					NodeSummary parentNode = (NodeSummary) inputObject;
					// The whole thread of the input's activity is fetched in one call, ignoring
					// startIndex and pageSize. The tree is then built locally from parent links.
					NodeCollection collection = oas.getNodesInActivityThread(parentNode.getActivityUuid(), 0, Integer.MAX_VALUE);
					NodeSummary[] summaries = (collection != null) ? collection.getNodes() : null;
					if (summaries != null && summaries.length > 0)
					{
						Vector parentNodes = new Vector();
						for (int i = 0; i < summaries.length; i++)
						{
							NodeSummary node = summaries[i];
							String uuid = node.getUuid();
							String parentUuid = node.getParentUuid();

							// save the node in hashtable
							_nodesInActivity.put(uuid, node);

							// store the node as a children to the parent
							Vector childUuidArray = (Vector) _childNodes.get(parentUuid);
							if (childUuidArray == null)
							{
								childUuidArray = new Vector();
							}
							childUuidArray.add(uuid);
							// _childNodes maps a parent uuid to its children's uuids in array
							// order. The nodes themselves are looked up in _nodesInActivity.
							_childNodes.put(parentUuid, childUuidArray);

							// if the parent node is equal to current node or if
							// the parent is not in the activity, then it is a
							// top most parent node
							if (parentUuid.equals(parentNode.getUuid())
									|| !_nodesInActivity.containsKey(parentUuid))
							{
								// A node is top level when its parent is the input node or has not
								// been stored yet. The second test depends on array order, so a
								// parent must come before its children in the array for them to
								// nest under it.
								parentNodes.add(summaries[i]);
							}
						}
						itemsToReturn = parentNodes.toArray();
					}
					totalObjectCount = (itemsToReturn == null) ? 0
							: itemsToReturn.length;
				}
			}
			else if (_newInput instanceof NodeSummary) 
			{
				// Expanding a node in outline reads the tree built when the model page was loaded,
				// with no service call. A node with no entry yields null and a count of 0.
				itemsToReturn = getChildren((NodeSummary) _newInput);
				totalObjectCount = (itemsToReturn != null) ? itemsToReturn.length : 0;
			}
			// Counts the whole thread, not only the top-level items returned.
			totalObjects = _nodesInActivity.size();
		}
		else if (view.equals("todoview"))
		{
			if (_newInput instanceof ActivityShelfCollectionModel)
			{
				Object inputObject = _inputModel.getInput().getInputObject();

				if (inputObject instanceof NodeSummary)
				{
					NodeSummary parentNode = (NodeSummary) inputObject;
					// All of the user's tasks in the input's activity are fetched at once,
					// ignoring startIndex and pageSize.
					NodeCollection collection = oas.getMyTasksInActivity(parentNode.getActivityUuid(), 0,  Integer.MAX_VALUE);
					itemsToReturn = (collection != null) ? collection.getNodes() : null;
					totalObjectCount = (collection != null) ? collection.getTotal() : 0;
				}
			} 
			totalObjects = totalObjectCount; 
		} 
		else if (view.equals("centerview"))
		{
			// get nodes for the activities
			if (_newInput instanceof ActivityShelfCollectionModel)
			{
				NodeCollection collection = oas .getActivities(startIndex, pageSize);
				itemsToReturn = (collection != null) ? collection.getNodes() : null;
				totalObjectCount = (collection != null) ? collection.getTotal() : 0;
				
				/*
				 * pull child count for all nodes on this level
				 */
				String family = this+"<Retrieving child count for root>";
				// Each node gets its own job in one family. The family string holds this
				// provider's identity, plus the parent uuid for child pages, so the join below
				// waits only for this page's jobs.
				for(int i=0; itemsToReturn != null && i < itemsToReturn.length; i++)
				{
					// save the node in hashtable for future use
					NodeSummary node = (NodeSummary)itemsToReturn[i];
					// _nodeMap keeps every node loaded in centerview until a new model is set, so
					// getParent can find the parent of an expanded child.
					_nodeMap.put(node.getUuid(), node);
					new RetriveChildCountJob(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.retrievingpage"), family, node).schedule();
				}
				// Wait until all child count job completed
				try
				{
					// Blocks until every count is in, so hasChildren and getChildrenCount see the
					// counts when the viewer renders this page. If the wait is cancelled or
					// interrupted, it is logged and the page is returned anyway; nodes without a
					// count then show no children.
					Job.getJobManager().join(family, null);
				} 
				catch (OperationCanceledException e)
				{
					Logger logger = ActivityshelfPlugin.getLogger();
					if(logger.isLoggable(Level.SEVERE))
					{
						logger.log(Level.SEVERE, "error.contentprovider.childcount", e); //$NON-NLS-1$
					}
				} 
				catch (InterruptedException e)
				{
					Logger logger = ActivityshelfPlugin.getLogger();
					if(logger.isLoggable(Level.SEVERE))
					{
						logger.log(Level.SEVERE, "error.contentprovider.childcount", e); //$NON-NLS-1$
					}
				}
			}
			else if (_newInput instanceof NodeSummary) // go into node
			{
				NodeCollection collection = oas.getChildren(((NodeSummary) _newInput).getUuid(), startIndex, pageSize);
				itemsToReturn = (collection != null) ? collection.getNodes() : null;
				totalObjectCount = (collection != null) ? collection.getTotal() : 0;

				/*
				 * pull child count for all children nodes
				 */
				String family = this+"<Retrieving child count for "+((NodeSummary) _newInput).getUuid()+">";
				for(int i=0; itemsToReturn != null && i < itemsToReturn.length; i++)
				{
					// save the node in hashtable for future use
					NodeSummary node = (NodeSummary)itemsToReturn[i];
					_nodeMap.put(node.getUuid(), node);
					new RetriveChildCountJob(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.retrievingpage"), family, node).schedule();
				}
				// Wait until all child count job completed
				try
				{
					Job.getJobManager().join(family, null);
				} 
				catch (OperationCanceledException e)
				{
					Logger logger = ActivityshelfPlugin.getLogger();
					if(logger.isLoggable(Level.SEVERE))
					{
						logger.log(Level.SEVERE, "error.contentprovider.childcount", e); //$NON-NLS-1$
					}
				} 
				catch (InterruptedException e)
				{
					Logger logger = ActivityshelfPlugin.getLogger();
					if(logger.isLoggable(Level.SEVERE))
					{
						logger.log(Level.SEVERE, "error.contentprovider.childcount", e); //$NON-NLS-1$
					}
				}
			}
			// _nodeMap grows with each page and expansion, so this counts every node loaded since
			// the last model change, not just this page.
			totalObjects = (_nodeMap != null) ? _nodeMap.size() : 0;
		}
		else if (view.equals("ActivitiesByPriority"))
		{
			if (_newInput instanceof ActivityShelfCollectionModel)
			{
				itemsToReturn = getCategories();
				totalObjectCount = itemsToReturn.length;
			}
			else if (_newInput instanceof ICategory)
			{
				ICategory category = (ICategory) _newInput;
				// The category data is the priority number set by getCategories. All activities
				// with that priority are fetched at once, ignoring startIndex and pageSize.
				int priority = ((Integer)category.getData()).intValue();

				NodeCollection collection = OAServiceManager.getOAService()
											.getActivitiesByPriority(0, Integer.MAX_VALUE, priority);
				itemsToReturn = (collection != null) ? collection.getNodes() : null;
				totalObjectCount = (collection != null) ? collection.getTotal() : 0;
			}
			totalObjects = getTotalActivitiesInAllCategories();
		}
		else if (view.equals("ActivitiesHomeDueThisWeek"))
		{
			if (_newInput instanceof ActivityShelfCollectionModel)
			{
				// Rebuilt on every model page. Expanding a category later reads the lists stored
				// here without fetching again.
				_childNodes.clear();
					
				itemsToReturn = getActivitiesOverviewCategories();
				totalObjectCount = itemsToReturn.length;
			}
			else if (_newInput instanceof ICategory)
			{
				ICategory category = (ICategory) _newInput;
				
				// This is the list stored for this category by the last overview build. A category
				// object from an earlier build has no entry here.
				List nodes = (List)_childNodes.get(_newInput);
				// got to the recent update category expand
				if (category.getName().startsWith(RECENT_UPDATE_NAME))
				{
					// Recent updates are matched by name prefix because the name also carries the
					// running count; this relies on the columnText format putting the name first.
					// Nodes and history entries are wrapped with the RECENT_UPDATE tag, while date
					// labels pass through unchanged.
					itemsToReturn= new Object[nodes.size()];
					for (int i=0;i<nodes.size();i++)
					{
						Object obj = nodes.get(i);
						if (obj instanceof NodeSummary)
						{
							itemsToReturn[i] = new TableItemWrapper(RECENT_UPDATE,obj);
						}
						else if (obj instanceof EventLogEntry)
						{
							EventLogEntry event = (EventLogEntry)obj;
							itemsToReturn[i] = new TableItemWrapper(RECENT_UPDATE,obj);
						}
						else
						{
							itemsToReturn[i] = obj;
						}
					}
				}
				else
				{
					itemsToReturn = nodes.toArray();
				}
				totalObjectCount = (itemsToReturn != null) ? itemsToReturn.length : 0;
			}
			// Uses the total from the last overview build, so expanding a category reports the
			// same total as the root.
			totalObjects = totalCountActivitiesOverview;
		}

		// Try to set totalObjects here in case if the upper part has not been
		// touched.
		this.totalObjects = totalObjects;

		// notify if the list of items changed
		if (_listener != null)
		{
			_listener.contentCountChanged(totalObjects);
		}
		
		// Views that found nothing leave this null. An empty array keeps PagedContent and the
		// offset calculation working with a length of 0.
		if (itemsToReturn == null)
		{
			itemsToReturn = new Object[0];
		}

		PagedContent pagedContent = new PagedContent();
		pagedContent.setObjects(itemsToReturn);
		pagedContent.setTotalObjectCount(totalObjectCount);
		pagedContent.setSourceLastModified(new Date());
		pagedContent.setStartingOffset(getAdjustedOffset(itemsToReturn.length, startingOffset, pageSize, totalObjectCount));
		
		if (_listener != null)
		{
			Job job = new UIJob("") {
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					_listener.networkActivityChange(false);
					return Status.OK_STATUS;
				}
			};
			job.schedule();
		}

		EventsLogger.stopEvent("ContentProvider");
		
		return pagedContent;
	}

	private int getAdjustedOffset(int arrayLength, int startingOffset, int pageSize, int totalObjectCount)
	{
		int adjustedOffset = startingOffset;
		// The offset is pinned to the end only when the request ended exactly at the total, so a
		// short last page still ends on the last item. For example, total 100, page size 20,
		// offset 80 and 15 items returned gives offset 85. A first page at offset 0 is never
		// moved. pageSize here is the size after any refresh enlargement.
		if(startingOffset > 0 && startingOffset == (totalObjectCount - pageSize))
		{
			adjustedOffset = totalObjectCount - arrayLength;
		}
		return adjustedOffset;
	}

	/**
	 * Get the categories for ActivityOverview view
	 *  
	 * @return Object[] categoried activities
	 */
	private Object[] getActivitiesOverviewCategories()
	{
		// Reset first so that, when no service is available, the view reports 0 rather than the
		// previous total.
		totalCountActivitiesOverview = 0;
		
		ICategory tmpCat = null;

		List allCategory = new ArrayList();
		List allOverDueItems = new ArrayList();
		List allDueThisWeek = new ArrayList();
		List allLastUpdateActivities = new ArrayList();

		int timedIndex = 0;
		
		Date entryDate = null;
        Date entryDate2 = null;
		
		/**
		 * Getting all task entries.
		 */
		OAService oas = OAServiceManager.getOAService();
		if (oas == null)
		{
			return allCategory.toArray();
		}
		
		NodeRetrievalOptions options = new NodeRetrievalOptions();
		options.setSkipResults(0);
		options.setMaxResults(Integer.MAX_VALUE);
		options.setIncludeDeleted(NodeRetrievalOptions.IncludeFlag.NO);
		options.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.NO);
		options.setIncludeCompletedEntries(NodeRetrievalOptions.IncludeFlag.NO);
		options.setIncludeCompletedActivities(NodeRetrievalOptions.IncludeFlag.NO);
		options.setIncludeActivities(NodeRetrievalOptions.IncludeFlag.NO);
		options.setIncludePublicActivities(NodeRetrievalOptions.IncludeFlag.NO);
		options.setIncludeTunedOut(NodeRetrievalOptions.IncludeFlag.NO);

		// Specify the type to be returned to only tasks type, so
		// no Template Types will be retrieved here.
		options.setIncludePattern(NodeRetrievalOptions.IncludeFlag.NO);
		// Only task entries are fetched here; activities come from the second query below.
		options.setType("activities/task");

		NodeCollection nodeCollection = oas.getAllNodes(options);

		if (nodeCollection != null)
		{
			NodeSummary[] nodes = nodeCollection.getNodes();
			if (nodes != null)
			{
				for (int i = 0; i < nodes.length; i++)
				{
					Date endDate = nodes[i].getDueDate();

					int completed = nodes[i].getCompletedState();
					if (endDate != null && completed == 0) 
					{
						
						// Overdue is tested first, so an item lands in at most one of the two
						// categories. Items without a due date, or with a completed state other
						// than 0, are skipped.
						if (DateHelper.isOverdue(endDate))
						{
							allOverDueItems.add(nodes[i]);

							// A list with more than one item already has its category, created
							// with its first item, so the loop always stops on it. In the second
							// pass the category from the task pass is reused, so tasks and
							// activities share one overdue and one due-this-week category.
							if (allOverDueItems.size() != 1)
							{
								for (int ii = 0; ii < allCategory.size(); ii++)
								{
									tmpCat = (ICategory) allCategory.get(ii);
									if (((Integer) (tmpCat).getData())
											.intValue() == OVERDUE_ITEMS)
									{
										break;
									}
								}
							}
							else
							{
								tmpCat = new PriorityCategory(ActivityshelfPlugin.getResourceString(
										"str.ae.client.columnText", OVERDUE_ITEMS_NAME,
										(new Integer(allOverDueItems.size())).toString()),
										allOverDueItems.size());
								tmpCat.setData(new Integer(OVERDUE_ITEMS));
								allCategory.add(tmpCat);
							}

							_categoryMap.remove(nodes[i].getUuid());
							// Rewritten for every item, so after the last one the name and
							// children count reflect the full list.
							tmpCat.setName(ActivityshelfPlugin.getResourceString(
									"str.ae.client.columnText", OVERDUE_ITEMS_NAME,
									(new Integer(allOverDueItems.size())).toString()));
							tmpCat.setChildernCount(allOverDueItems.size());
							tmpCat.setData(new Integer(OVERDUE_ITEMS));
							_categoryMap.put(nodes[i].getUuid(),tmpCat);
							
							_childNodes.remove(tmpCat);
							// The map holds the live list, not a copy, so items added later, and
							// the sort further down, show up when the category is expanded.
							_childNodes.put(tmpCat, allOverDueItems);
						}
						else if (DateHelper.isDueThisWeek(endDate))
						{
							allDueThisWeek.add(nodes[i]);

							if (allDueThisWeek.size() != 1)
							{
								for (int ii = 0; ii < allCategory.size(); ii++)
								{
									tmpCat = (ICategory) allCategory.get(ii);
									if (((Integer)(tmpCat).getData()).intValue() == DUE_THISWEEK)
									{
										break;
									}
								}
							}
							else
							{
								tmpCat = new PriorityCategory(ActivityshelfPlugin.getResourceString(
										"str.ae.client.columnText", DUE_THISWEEK_NAME,
										(new Integer(allDueThisWeek.size())).toString()),
										allDueThisWeek.size());
								tmpCat.setData(new Integer(DUE_THISWEEK));
								allCategory.add(tmpCat);
							}

							_categoryMap.remove(nodes[i].getUuid());
							tmpCat.setName(ActivityshelfPlugin.getResourceString(
									"str.ae.client.columnText", DUE_THISWEEK_NAME,
									(new Integer(allDueThisWeek.size())).toString()));
							tmpCat.setChildernCount(allDueThisWeek.size());
							tmpCat.setData(new Integer(DUE_THISWEEK));
							_categoryMap.put(nodes[i].getUuid(),tmpCat);
							
							_childNodes.remove(tmpCat);
							_childNodes.put(tmpCat, allDueThisWeek);
						}
					}
				}
			}
		}

		/**
		 * Repeat the previous part again for the activities themselves
		 */
		options = new NodeRetrievalOptions();
		options.setSkipResults(0);
		options.setMaxResults(Integer.MAX_VALUE);
		options.setIncludeDeleted(NodeRetrievalOptions.IncludeFlag.NO);
		options.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.NO);
		options.setIncludeCompletedEntries(NodeRetrievalOptions.IncludeFlag.NO);
		options.setIncludeCompletedActivities(NodeRetrievalOptions.IncludeFlag.NO);
		options.setIncludePublicActivities(NodeRetrievalOptions.IncludeFlag.NO);
		options.setIncludeTunedOut(NodeRetrievalOptions.IncludeFlag.NO);
		options.setIncludePattern(NodeRetrievalOptions.IncludeFlag.NO);

		nodeCollection = oas.getActivities(options);

		if (nodeCollection != null)
		{
			NodeSummary[] nodes = nodeCollection.getNodes();
			if (nodes != null)
			{
				for (int i = 0; i < nodes.length; i++)
				{
					Date endDate = nodes[i].getDueDate();

					int completed = nodes[i].getCompletedState();
					if(endDate != null && completed == 0) 
					{
						if (DateHelper.isOverdue(endDate))
						{
							allOverDueItems.add(nodes[i]);

							if (allOverDueItems.size() != 1)
							{
								for (int ii = 0; ii < allCategory.size(); ii++)
								{
									tmpCat = (ICategory) allCategory.get(ii);
									if (((Integer) (tmpCat).getData())
											.intValue() == OVERDUE_ITEMS)
									{
										break;
									}
								}
							}
							else
							{
								tmpCat = new PriorityCategory(ActivityshelfPlugin.getResourceString(
										"str.ae.client.columnText", OVERDUE_ITEMS_NAME,
										(new Integer(allOverDueItems.size())).toString()),
										allOverDueItems.size());
								tmpCat.setData(new Integer(OVERDUE_ITEMS));
								allCategory.add(tmpCat);
							}

							_categoryMap.remove(nodes[i].getUuid());
							tmpCat.setName(ActivityshelfPlugin.getResourceString(
									"str.ae.client.columnText", OVERDUE_ITEMS_NAME,
									(new Integer(allOverDueItems.size())).toString()));
							tmpCat.setChildernCount(allOverDueItems.size());
							tmpCat.setData(new Integer(OVERDUE_ITEMS));
							_categoryMap.put(nodes[i].getUuid(),tmpCat);
							
							_childNodes.remove(tmpCat);
							_childNodes.put(tmpCat, allOverDueItems);
						}
						else if (DateHelper.isDueThisWeek(endDate))
						{
							allDueThisWeek.add(nodes[i]);

							if (allDueThisWeek.size() != 1)
							{
								for (int ii = 0; ii < allCategory.size(); ii++)
								{
									tmpCat = (ICategory) allCategory.get(ii);
									if (((Integer)(tmpCat).getData()).intValue() == DUE_THISWEEK)
									{
										break;
									}
								}
							}
							else
							{
								tmpCat = new PriorityCategory(ActivityshelfPlugin.getResourceString(
										"str.ae.client.columnText", DUE_THISWEEK_NAME,
										(new Integer(allDueThisWeek.size())).toString()),
										allDueThisWeek.size());
								tmpCat.setData(new Integer(DUE_THISWEEK));
								allCategory.add(tmpCat);
							}

							_categoryMap.remove(nodes[i].getUuid());
							tmpCat.setName(ActivityshelfPlugin.getResourceString(
									"str.ae.client.columnText", DUE_THISWEEK_NAME,
									(new Integer(allDueThisWeek.size())).toString()));
							tmpCat.setChildernCount(allDueThisWeek.size());
							tmpCat.setData(new Integer(DUE_THISWEEK));
							_categoryMap.put(nodes[i].getUuid(),tmpCat);
							
							_childNodes.remove(tmpCat);
							_childNodes.put(tmpCat, allDueThisWeek);
						}
					}
				}
			}
		}
		
		/**
		 * Sort the 'overdue items' and 'due this week items'. 
		 */
		if (allDueThisWeek.size() > 1)
		{
			// Ascending by due date, earliest first. Every item here has a due date, since items
			// without one are never added.
			Collections.sort(allDueThisWeek, new DueDateComparator(
															DueDateComparator.SORT_ORDER_MOST_OVER_DUE_TOP));
		}

		if (allOverDueItems.size() > 1)
		{
			Collections.sort(allOverDueItems, new DueDateComparator(
															DueDateComparator.SORT_ORDER_MOST_OVER_DUE_TOP));
		}

		/**
		 * Getting latest History Records from EventLog
		 */
		int MAX_ENTRIES_TO_RETRIEVE = 20;

		options = new NodeRetrievalOptions();
		options.setSkipResults(0);
		// Caps the history at 20 entries.
		options.setMaxResults(MAX_ENTRIES_TO_RETRIEVE);
		
		options.setIncludePattern(NodeRetrievalOptions.IncludeFlag.NO);
		options.setIncludePublicActivities(NodeRetrievalOptions.IncludeFlag.NO);
		options.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.NO);
		options.setIncludeCompletedEntries(NodeRetrievalOptions.IncludeFlag.NO);
		options.setIncludeCompletedActivities(NodeRetrievalOptions.IncludeFlag.NO);
		options.setIncludeDeleted(NodeRetrievalOptions.IncludeFlag.NO);
		
        List eventLogEntries;
        Date lastEntryDate = null;
        
		try
		{
			eventLogEntries = oas.getHistory(options);
		
	        /**
	         * Get new update items for Recently Updated category.
	         */
	        if (eventLogEntries != null)  
	        {
	            for (EventLogEntry entry : (List<EventLogEntry>) eventLogEntries) 
	            {
	            	MemberStamp stamp = entry.getCreated();
	            	// If an entry has no created stamp, entryDate2 keeps the previous entry's
	            	// value, so the entry joins the preceding group.
	            	if(stamp != null)
	            	{
						entryDate = stamp.getDate();	            		
					   	try
					   	{
					   		// The round trip through dateFormatMed keeps only what that format
					   		// prints, so entries that print the same compare equal and fall under
					   		// one date label.
					   		entryDate2 = DateHelper.dateFormatMed.parse(DateHelper.dateFormatMed.format(entryDate)); 
					    }
	            		catch (ParseException e) 
	            		{
	            		    Logger logger = ActivityshelfPlugin.getLogger();
	            			if (logger.isLoggable(Level.SEVERE)) 
	            			{
	            				logger.log(Level.SEVERE, "err.generic", e);
	            			}
	            		}
	            	}
	            	// The list also holds date labels, so it is empty only before the first entry;
	            	// that entry creates the category.
	            	if (allLastUpdateActivities.size()!= 0)
	                {
	                    for (int ii = 0; ii < allCategory.size(); ii++) 
	                    {
	                        tmpCat = (ICategory) allCategory.get(ii);
	                        if(((Integer)(tmpCat).getData()).intValue() == RECENT_UPDATE)
	                        {
	                            break;
	                        }
	                    }
	                }
	                else
	                {
	                    tmpCat = new PriorityCategory(ActivityshelfPlugin.getResourceString(
						"str.ae.client.columnText", RECENT_UPDATE_NAME,
						(new Integer(allLastUpdateActivities.size())).toString()),
						allLastUpdateActivities.size());
	                    tmpCat.setData(new Integer(RECENT_UPDATE));
	                    allCategory.add(tmpCat);
	                }

	                // a date label precedes each group of entries from the same day
	                if (lastEntryDate == null)
	                {
					    LabelItem item = new LabelItem(DateHelper.formatToRelativeTime(entryDate2, false));
	                    allLastUpdateActivities.add(item); 
	                    _categoryMap.remove(item);
	                    _categoryMap.put(item, tmpCat);
	                }
	                else if (!lastEntryDate.equals(entryDate2))
	                {
					    LabelItem item = new LabelItem(DateHelper.formatToRelativeTime(entryDate2, false));
	                    allLastUpdateActivities.add(item); 
	                    _categoryMap.remove(item);
	                    _categoryMap.put(item, tmpCat);
	                }
	                lastEntryDate = entryDate2; 
	                allLastUpdateActivities.add(entry); 
	                ++timedIndex;
	                _categoryMap.remove(entry.getUuid());
	                
	                // The name counts history entries only (timedIndex), while the children count
	                // below also includes the date labels.
	                tmpCat.setName
	                (ActivityshelfPlugin.getResourceString(
	    			"str.ae.client.columnText", RECENT_UPDATE_NAME,
	    			(new Integer(timedIndex)).toString())); 
	                
	                tmpCat.setChildernCount(allLastUpdateActivities.size()); 
	                tmpCat.setData(new Integer(RECENT_UPDATE));
					_categoryMap.put(entry.getUuid(),tmpCat); 

					_childNodes.remove(tmpCat);
					_childNodes.put(tmpCat, allLastUpdateActivities);
	            }
            }
	    }   
        catch (OpenActivitiesException e) 
	    {
    	    // A failed history call is logged, and the categories built so far are still returned.
    	    Logger logger = ActivityshelfPlugin.getLogger();
			if (logger.isLoggable(Level.SEVERE)) 
			{
				logger.log(Level.SEVERE, "err.generic", e);
			}
	    }
		// Date labels are excluded: the total is overdue items plus due-this-week items plus
		// history entries.
		totalCountActivitiesOverview = allOverDueItems.size() + allDueThisWeek.size() + timedIndex;
		return allCategory.toArray();
	}

	/**
	 * Get categeries for my activities by priority
	 */
	private Object[] getCategories() {
		NodeCollection nodeCollection;

		List allCategory = new ArrayList();
		ICategory newCat = null;

		// A page of one item is fetched only to read the total, and categories with no activities
		// are left out. The values 3000, 2000, 1, 0 and -1 pair with the high, medium, normal,
		// tuned-out and unassigned labels and become the category data.
		nodeCollection = OAServiceManager.getOAService().getActivitiesByPriority(0,1,NodeRetrievalOptions.Priority.HIGH);
		if(nodeCollection != null && nodeCollection.getTotal() > 0)
		{
			newCat = new PriorityCategory(ActivityshelfPlugin.getResourceString(
								"str.ae.client.shelf.activities.priority.category.high",
								(new Integer(nodeCollection.getTotal())).toString()), 
								nodeCollection.getTotal());
			newCat.setData(new Integer(NodeRetrievalOptions.Priority.HIGH));
			// Stored under the priority as a string, which is the key getParent builds from a
			// node's priority.
			_categoryMap.put(new Integer(NodeRetrievalOptions.Priority.HIGH).toString(),newCat);
			allCategory.add(newCat);
		}
		
		nodeCollection = OAServiceManager.getOAService().getActivitiesByPriority(0,1,NodeRetrievalOptions.Priority.MEDIUM);
		if(nodeCollection != null && nodeCollection.getTotal() > 0)
		{
			newCat = new PriorityCategory(ActivityshelfPlugin.getResourceString(
								"str.ae.client.shelf.activities.priority.category.medium",
								(new Integer(nodeCollection.getTotal())).toString()), 	
								nodeCollection.getTotal());
			newCat.setData(new Integer(NodeRetrievalOptions.Priority.MEDIUM));
			_categoryMap.put(new Integer(NodeRetrievalOptions.Priority.MEDIUM).toString(),newCat);
			allCategory.add(newCat);
		}
			
		nodeCollection = OAServiceManager.getOAService().getActivitiesByPriority(0,1,NodeRetrievalOptions.Priority.NORMAL);
		if(nodeCollection != null && nodeCollection.getTotal() > 0)
		{
			newCat = new PriorityCategory(ActivityshelfPlugin.getResourceString(
								"str.ae.client.shelf.activities.priority.category.normal",
								(new Integer(nodeCollection.getTotal())).toString()),
								nodeCollection.getTotal());
			newCat.setData(new Integer(NodeRetrievalOptions.Priority.NORMAL));
			_categoryMap.put(new Integer(NodeRetrievalOptions.Priority.NORMAL).toString(),newCat);
			allCategory.add(newCat);
		}
			
		nodeCollection = OAServiceManager.getOAService().getActivitiesByPriority(0,1,NodeRetrievalOptions.Priority.TUNED_OUT);
		if(nodeCollection != null && nodeCollection.getTotal() > 0)
		{
			newCat = new PriorityCategory(ActivityshelfPlugin.getResourceString(
								"str.ae.client.shelf.activities.priority.category.tunedout",
								(new Integer(nodeCollection.getTotal())).toString()), 
								nodeCollection.getTotal());
			newCat.setData(new Integer(NodeRetrievalOptions.Priority.TUNED_OUT));
			_categoryMap.put(new Integer(NodeRetrievalOptions.Priority.TUNED_OUT).toString(),newCat);						
			allCategory.add(newCat);
		}
			
		nodeCollection = OAServiceManager.getOAService().getActivitiesByPriority(0,1,NodeRetrievalOptions.Priority.UNASSIGNED);
		if(nodeCollection != null && nodeCollection.getTotal() > 0)
		{
			newCat = new PriorityCategory(ActivityshelfPlugin.getResourceString(
								"str.ae.client.shelf.activities.priority.category.unassigned",
								(new Integer(nodeCollection.getTotal())).toString()),
								nodeCollection.getTotal());
			newCat.setData(new Integer(NodeRetrievalOptions.Priority.UNASSIGNED));
			_categoryMap.put(new Integer(NodeRetrievalOptions.Priority.UNASSIGNED).toString(),newCat); 
			allCategory.add(newCat);
		}
		return allCategory.toArray();
	}

	private int getTotalActivitiesInAllCategories()
	{
		int count = 0;
		Enumeration keys = _categoryMap.keys();
		while(keys.hasMoreElements())
		{
			Object key = keys.nextElement();
			// Every value in _categoryMap is cast to ICategory; in the priority view it holds one
			// category per priority.
			count += ((ICategory)_categoryMap.get(key)).getChildrenCount(); 
		}
		return count;
	}
	/**
	 * Get children for a given node
	 * @param parent 
	 * @return nodesummary objects from _nodesInActivity hastable
	 */
	private Object[] getChildren(NodeSummary parent)
	{
		Vector childUuidArray = (Vector) _childNodes.get(parent.getUuid());
		if (childUuidArray != null)
		{	
			Vector children = new Vector();
			for (int i = 0; i < childUuidArray.size(); i++)
			{
				children.add(_nodesInActivity.get(childUuidArray.get(i)));
			}
			return children.toArray();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * get number of children for a given node
	 * @param parent
	 * @return 0 if no children, # otherwise
	 */
	private int getNumberOfChildren(NodeSummary parent)
	{
		Vector childUuidArray = (Vector) _childNodes.get(parent.getUuid());
		if (childUuidArray != null)
		{	
			return childUuidArray.size();
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * get the parent for the node
	 * @param parent
	 * @return Object parent
	 */
	private Object getParentNode(NodeSummary parent)
	{
		if(_nodesInActivity == null)
		{
			return null;
		}
		else
		{
			// Top-level nodes of the thread have a parent outside _nodesInActivity and get null.
			return _nodesInActivity.get(parent.getParentUuid());
		}
	}
	
	/**
	 * Return a page for the parent passed in. Not used in the tree paged
	 * viewer. Return null.
	 * 
	 * @param parent
	 *            Parent to consider.
	 * @param pageSize
	 *            The amount of items to return.
	 * @return PagedContent The paged content object used to display.
	 * @throws CpException
	 *             Exception that can be thrown if an error occurs.
	 */
	public PagedContent getPage(Object parent, int pageSize) throws CpException
	{		
		return null;
	}

	/**
	 * Find in column not used. Return null.
	 * 
	 * @param findString
	 *            The find string.
	 * @param columnId
	 *            The column to find within.
	 * @param startIndex
	 *            The index to start the find at.
	 * @return FindPagedContent The FP content to display.
	 * @throws CpException
	 *             Exception that can be thrown if an error occurs.
	 */
	public FindPagedContent findInColumn(String findString, String columnId,
			int startIndex) throws CpException
	{
		return null;
	}

	/**
	 * Find not used. Return null.
	 * 
	 * @param findString
	 *            The find string.
	 * @param previousFind
	 *            The previous item found.
	 * @param findOptions
	 *            The options to use in the search.
	 * @param startIndex
	 *            The item to start the find at.
	 * @return FindPagedContent Content to display.
	 * @throws CpException
	 *             Exception that can be thrown if an error occurs.
	 */
	public FindPagedContent find(String findString, Object previousFind,
			FindOptions findOptions, int startIndex) throws CpException
	{
		return null;
	}

	/**
	 * Find again not used. Return null.
	 * 
	 * @param findString
	 *            The find string.
	 * @param previousFind
	 *            The previous item found.
	 * @param findOptions
	 *            The options to use in the search.
	 * @param startIndex
	 *            The item to start the find at.
	 * @return FindPagedContent Content to display.
	 * @throws CpException
	 *             Exception that can be thrown if an error occurs.
	 */
	public FindPagedContent findAgain(String findString, Object previousFind,
			FindOptions findOptions, int startIndex) throws CpException
	{
		return null;
	}

	/**
	 * Set the range for the selection of data. Not used in the apps.
	 * 
	 * @param rangeStart
	 *            The item at the start of the range.
	 * @param rangeEnd
	 *            The item at the end of the range.
	 */
	public void setRange(Object rangeStart, Object rangeEnd)
	{
	}

	/**
	 * Called when the ContentProvider is disposed in the TableViewer. Nothing
	 * to clean up.
	 */
	public void dispose()
	{
	}

	/**
	 * Called when the input to the TableViewer is changed. The new input is
	 * kept for the next page request.
	 * 
	 * @param viewer
	 *            The attached TableViewer.
	 * @param oldInput
	 *            The old input.
	 * @param newInput
	 *            The new input.
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
		_newInput = newInput;
	}

	protected void setRefreshOperation(boolean isRefreshOperation) 
	{
		this.isRefreshOperation = isRefreshOperation;
	}
	
	protected void setRefreshPageSize(int refreshPageSize)
	{
		this.refreshPageSize = refreshPageSize;
	}
	
	protected int getTotalObjects()
	{
		return totalObjects;
	}
	
	protected boolean isRefreshDueToMouseClickOrKeyPress() {
		return refreshDueToMouseClickOrKeyPress;
	}

	protected void setRefreshDueToMouseClickOrKeyPress(
			boolean refreshDueToMouseClickOrKeyPress) {
		this.refreshDueToMouseClickOrKeyPress = refreshDueToMouseClickOrKeyPress;
	}


	private class RetriveChildCountJob extends Job
	{
		private String family;
		private NodeSummary node;
		
		public RetriveChildCountJob(String name, String family, NodeSummary node)
		{
			super(name);
			this.family = family;
			this.node = node;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor)
		{
			// Runs on a job worker thread. _childCount is a Hashtable, so puts from sibling jobs
			// are synchronized. Entries are never removed; a node counted again overwrites its
			// value.
			int count = OAServiceManager.getOAService().getChildrenCount(node.getUuid());
			_childCount.put(node.getUuid(), new Integer(count));
			return Status.OK_STATUS;
		}

		public boolean belongsTo(Object family)
		{
			// Matched by string equality, so join(family) picks up every job scheduled with an
			// equal family string.
			return family.equals(this.family);
		}
		
	}
	
	// supporting inner classes.
	class DueDateComparator implements Comparator<NodeSummary> {
		public static final int SORT_ORDER_MOST_OVER_DUE_TOP = 1;

		public static final int SORT_ORDER_MOST_OVER_DUE_BOTTOM = 2;

		private int sortOrder = DueDateComparator.SORT_ORDER_MOST_OVER_DUE_TOP;

		public DueDateComparator(int sortOrder) {
			this.sortOrder = sortOrder;
		}

		/**
		 * A missing due date on either node makes the two compare equal.
		 */
		public int compare(NodeSummary newNode, NodeSummary persistedNode) {
			Date newNodeDate = newNode.getDueDate();
			Date existingNodeDate = persistedNode.getDueDate();

			if (newNodeDate != null && existingNodeDate != null) {
				// MOST_OVER_DUE_TOP sorts ascending, earliest due date first; any other order
				// sorts descending.
				if (sortOrder == SORT_ORDER_MOST_OVER_DUE_TOP) {
					return newNodeDate.compareTo(existingNodeDate);
				} else {
					return existingNodeDate.compareTo(newNodeDate);
				}
			}
			return 0;
		}
	}
}
