/*
 * Loads one node summary through a NodeSummaryDao and answers hierarchy queries about it: its
 * children, descendants, nodes in its activity, ancestors of a given node, activities related to a
 * URI, and its event log. An open call must come first, because nearly every query reads the uuid
 * of _data. Each collection query turns its retrieval options into a result BitSet (EVERYTHING
 * when the options are null) and then fetches nodes, totals and tags as separate DAO calls.
 * Fetched nodes are optionally reordered into threads, then given tags and permissions.
 * Permissions come from the containing activity when the object was opened with an Activity,
 * otherwise from the node itself.
 */
package com.ibm.openactivities.internal.service.core;

import com.ibm.openactivities.ExecutionContext;
import com.ibm.openactivities.data.Activity;
import com.ibm.openactivities.data.EventCollection;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeRetrievalOptions.ResultOptionSets;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.data.RetrievalOptions;
import com.ibm.openactivities.exception.NodeNotFoundException;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.internal.service.store.interfaces.NodeSummaryDao;

import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NodeSummaryBo extends BaseBo {
    /**
     * The logger takes the package name of ActivityNodeBo, which is this class's package; only
     * fixupUriForSearch writes to it, at FINEST.
     */
    private final Logger	 LOGGER	= Logger.getLogger(ActivityNodeBo.class.getPackage().getName());
    private NodeSummaryDao _dao = null;
    /**
     * Stays null until an open call succeeds, so queries made before then fail with a
     * NullPointerException when they dereference it.
     */
    protected NodeSummary  _data  = null;
    /**
     * Set only by open(Activity); when non-null it replaces _data as the permission source in
     * populateCollectionPermissions.
     */
    private Activity       _containingActivity = null;
    
    /**
     * Opens at construction time, so the new object is ready for queries as soon as it is built.
     */
    protected NodeSummaryBo(ExecutionContext context, NodeSummary data, BitSet flags) throws OpenActivitiesException {
        this(context);
        open(data, flags);
    }

    public NodeSummaryBo(ExecutionContext context) throws OpenActivitiesException {
        super(context);
        // The DAO is fetched once here and reused by every open call, while the query methods ask
        // the factory again on each call.
        _dao = getDaoFactory().getNodeSummaryDao();
    }

    public String getUuid() throws OpenActivitiesException {
    	return _data.getUuid();
    }

	public boolean isNodeDeleted() {
        return _data.isDeleted();
	}

	public boolean isNodeAnActivity() {
		return _data.isActivity();
	}

	public boolean isNodeAnActivityNode() {
		return _data.isNode();
	}

    /**
     * Not a purge open, so a missing node raises NodeNotFoundException instead of returning false.
     */
    public void open(String uuid) throws OpenActivitiesException {
    	open(uuid, false, null, null);
    }

    /**
     * Open the NodeSummary to purge it.
     * Use only for nodes to be purged, otherwise the result may be incorrect.
     * 
     * @param uuid the UUID of the node to open
     * @param structureRetrievalOptions The options to apply when retrieving the activity
     * @returns true if the node was opened, false otherwise
     * @throws OpenActivitiesException
     */
    public boolean openForPurge(String uuid, NodeRetrievalOptions structureRetrievalOptions) throws OpenActivitiesException {
    	return open(uuid, true, null, structureRetrievalOptions);
    }

    /**
     * Opens the given activity and keeps it as the containing activity
     * used for permission population.
     * 
     * @param activity
     * @throws OpenActivitiesException
     */
    protected void open(Activity activity) throws OpenActivitiesException {
    	_containingActivity = activity;
    	// The activity is stored before delegating so later permission population uses it, and it
    	// also becomes _data through the NodeSummary overload.
    	open(activity, (BitSet)null);
    }

    public void open(String uuid, BitSet flags) throws OpenActivitiesException {
    	open(uuid, false, flags, null);
    }

    /**
     * The uuid is trimmed before the lookup; the DAO overload that takes options is used only when
     * options are given. A found summary is opened and true is returned. When nothing is found,
     * purge callers get false and all other callers get NodeNotFoundException.
     */
    private boolean open(String uuid, boolean forPurge, BitSet flags, NodeRetrievalOptions structureRetrievalOptions) throws OpenActivitiesException {
        uuid = trimUuid(uuid);
        NodeSummary data = null;

        data = (structureRetrievalOptions == null) ? _dao.getNodeSummary(uuid) : _dao.getNodeSummary(uuid, structureRetrievalOptions);
        if (data != null) {
    		open(data, flags);
    		return true;
    	}

    	if (forPurge) {
    		// The caller (i.e. the purge thread) is aware that this node has been deleted
    		// by another thread, so this is not an exceptional case.
    		return false;
    	}

    	throw new NodeNotFoundException(uuid);    	
    }

    protected void open(NodeSummary data, BitSet flags) throws OpenActivitiesException {
    	// The base open runs with the flags (which may be null) before _data is set.
    	super.open(flags);
        _data = data;
    }

    /**
     * The page of entries and the total are two separate DAO queries; the total ignores the paging
     * options, so a caller can show how many pages exist.
     */
    public EventCollection getEventLog(RetrievalOptions pagingAndSortingInfo)
            throws OpenActivitiesException {
        EventCollection eventCollection = new EventCollection();
        eventCollection.setEvents(getDaoFactory().getEventLogEntryDao().getLogEntriesForActivity(_data.getUuid(), pagingAndSortingInfo));
        int totalsEntries = getDaoFactory().getEventLogEntryDao().getLogEntriesForActivityTotal(_data.getUuid());
        eventCollection.setTotal(totalsEntries);
        return eventCollection;
    }

    public NodeSummary toDataObject() throws OpenActivitiesException {
        return _data;
    }

    /**
     * Works from targetUuid, not from this node's uuid, but the permission step still reads the
     * opened node or activity. Unlike getNodesInActivity, it does not load entry fields.
     */
    public NodeCollection getAncestors(String targetUuid, NodeRetrievalOptions structureRetrievalOptions) throws OpenActivitiesException {
        NodeCollection nodeCollection = new NodeCollection();
        BitSet fetchOptions = null;

        if (structureRetrievalOptions == null) {
        	fetchOptions = NodeRetrievalOptions.ResultOptionSets.EVERYTHING;
        }
        else {
            fetchOptions = structureRetrievalOptions.getCollectionResult();
        	
        }
        
        // intersects is true when any bit of NODES is set in the requested result set.
        if (fetchOptions.intersects(ResultOptionSets.NODES)) {
            NodeSummary[] sourceResults = getDaoFactory().getNodeSummaryDao().getAncestors(targetUuid,structureRetrievalOptions);
            nodeCollection.setNodes(sourceResults);
            
            // The threaded reorder runs before tags and permissions are added, so those steps see
            // the final order.
            if (structureRetrievalOptions != null && structureRetrievalOptions.isThreaded()) {
            	resortNodesByThread(nodeCollection);
            }
            
            TagCatalogBo _tagCatalogBo = new TagCatalogBo(getExecutionContext());
            _tagCatalogBo.populateTagsInNodes(nodeCollection);
            populateCollectionPermissions(nodeCollection);
        }
        
        if (fetchOptions.intersects(ResultOptionSets.TOTALS)) {
        	nodeCollection.setTotal(getDaoFactory().getNodeSummaryDao().getAncestorsTotal(targetUuid,structureRetrievalOptions));
        }

        if (fetchOptions.intersects(ResultOptionSets.TAGS)) {
        	nodeCollection.setTags(getDaoFactory().getNodeSummaryDao().getAncestorsTags(targetUuid,structureRetrievalOptions));
        }

        return nodeCollection;
    }
    
    public NodeCollection getNodesInActivity(NodeRetrievalOptions structureRetrievalOptions) throws OpenActivitiesException {
        NodeCollection nodeCollection = new NodeCollection();
        BitSet fetchOptions = null;

        if (structureRetrievalOptions == null) {
        	fetchOptions = NodeRetrievalOptions.ResultOptionSets.EVERYTHING;
        }
        else {
            fetchOptions = structureRetrievalOptions.getCollectionResult();
        }
        // Runs before any DAO query, so member ids are checked even when only totals or tags are
        // requested.
        verifyMemberIds(structureRetrievalOptions);
        
        // Always true here, so whenever totals are requested getSelectedRowCount is asked first;
        // the DAO count query is used only when that returns a negative value.
        boolean mustGetRowCount = true;
        
        if (fetchOptions.intersects(ResultOptionSets.NODES)) {
            NodeSummary[] sourceResults = getDaoFactory().getNodeSummaryDao().getNodesInActivity(_data.getUuid(), structureRetrievalOptions);
            nodeCollection.setNodes(sourceResults);
            
            if (structureRetrievalOptions != null && structureRetrievalOptions.isThreaded()) {
            	resortNodesByThread(nodeCollection);
            }

            mustGetRowCount = true;
        	// Issues one getFieldsInEntry query per fetched node, so the cost grows with page
        	// size.
        	populateFieldsInNodes(nodeCollection);

            TagCatalogBo _tagCatalogBo = new TagCatalogBo(getExecutionContext());
            _tagCatalogBo.populateTagsInNodes(nodeCollection);
            populateCollectionPermissions(nodeCollection);
        }
        
        if (fetchOptions.intersects(ResultOptionSets.TOTALS)) {
            // -1 marks "no count yet"; any value of 0 or more is trusted as the total.
            int totalRows = -1;
            
            if (mustGetRowCount) {
            	totalRows = getSelectedRowCount(nodeCollection, structureRetrievalOptions);
            }      
            
            if (totalRows >= 0) {
        		nodeCollection.setTotal(totalRows);
        	}
        	else {
        		nodeCollection.setTotal(getDaoFactory().getNodeSummaryDao().getNodesInActivityTotal(_data.getUuid(), structureRetrievalOptions));
        	}
        }

        if (fetchOptions.intersects(ResultOptionSets.TAGS)) {
        	nodeCollection.setTags(getDaoFactory().getNodeSummaryDao().getNodesInActivityTags(_data.getUuid(), structureRetrievalOptions));
        }

        return nodeCollection;
    }
    
    private void populateFieldsInNodes(NodeCollection nodeCollection)
    		throws OpenActivitiesException {
    	
        // For each entry node, its field nodes are fetched by the entry's uuid and loaded into
        // that node in DAO order; an empty node array makes no queries.
        NodeSummary[] nodes = nodeCollection.getNodes();  
        
        if (nodes.length > 0) {
	        for (int ii = 0; ii < nodes.length; ii++) {
 
	        	NodeCollection fields = new NodeCollection();
	        	fields.setNodes(getDaoFactory().getNodeSummaryDao().getFieldsInEntry(nodes[ii].getUuid()));

	        	NodeSummary[] fieldAr = fields.getNodes();

	        	if (fieldAr.length > 0) {
		        	for (int jj = 0; jj < fieldAr.length; jj++) {
		        		nodes[ii].loadField(fieldAr[jj]);
		        	}
	        	}	        	

	        }

        }
    }

    /**
     * A single count query that skips node fetching, tags and permissions.
     */
    public int getTotalNodesInActivity(NodeRetrievalOptions structureRetrievalOptions) throws OpenActivitiesException {
        return getDaoFactory().getNodeSummaryDao().getNodesInActivityTotal(_data.getUuid(), structureRetrievalOptions);
    }
    
    /**
     * Return all (or some) descendents for a deleted activity. For purge, we
     * implicitly delete the entire activity, including any nodes by other users.
     * 
     * Only to be used for purging ALREADY DELETED NODES!
     * 
     * @param structureRetrievalOptions The options to apply for the request.
     * @return node collection.
     * @throws OpenActivitiesException
     */
    public NodeCollection getDescendentsForPurge(
    		NodeRetrievalOptions structureRetrievalOptions, 
    		boolean verifyActivityIsDeleted
    		) 
    	    throws OpenActivitiesException 
    {
        // Ignores the result set and always fetches nodes, with no tags and no totals.
        // verifyActivityIsDeleted is passed on to the DAO query.
        NodeCollection nodeCollection = new NodeCollection();

        NodeSummary[] summaryData = getDaoFactory().getNodeSummaryDao().getDescendents(_data.getUuid(), verifyActivityIsDeleted, structureRetrievalOptions);
        nodeCollection.setNodes(summaryData);

        if (structureRetrievalOptions != null && structureRetrievalOptions.isThreaded()) {
        	resortNodesByThread(nodeCollection);
        }	
        
        populateCollectionPermissions(nodeCollection);

        return nodeCollection;
    }


    public NodeCollection getDescendents(NodeRetrievalOptions structureRetrievalOptions) throws OpenActivitiesException {
        NodeCollection nodeCollection = new NodeCollection();
        BitSet fetchOptions = null;

        if (structureRetrievalOptions == null) {
        	fetchOptions = NodeRetrievalOptions.ResultOptionSets.EVERYTHING;
        }
        else {
            fetchOptions = structureRetrievalOptions.getCollectionResult();
        }
        
        // Starts false, unlike getNodesInActivity. When only totals are requested, no nodes are
        // fetched, so the DAO count query is used. When nodes are fetched too, getSelectedRowCount
        // is tried first.
        boolean mustGetRowCount = false;

        if (fetchOptions.intersects(ResultOptionSets.NODES)) {
            NodeSummary[] summaryData = getDaoFactory().getNodeSummaryDao().getDescendents(_data.getUuid(), structureRetrievalOptions);
            nodeCollection.setNodes(summaryData);
            
            if (structureRetrievalOptions != null && structureRetrievalOptions.isThreaded()) {
            	resortNodesByThread(nodeCollection);
            }
            mustGetRowCount = true;

            new TagCatalogBo(getExecutionContext()).populateTagsInNodes(nodeCollection);
            populateCollectionPermissions(nodeCollection);
        }
        
        if (fetchOptions.intersects(ResultOptionSets.TOTALS)) {
            int totalRows = -1;
            if (mustGetRowCount) {
            	totalRows = getSelectedRowCount(nodeCollection, structureRetrievalOptions);
            }
            if (totalRows >= 0) {
            	nodeCollection.setTotal(totalRows);
            }
            else {
            	nodeCollection.setTotal(getDaoFactory().getNodeSummaryDao().getDescendentsTotal(_data.getUuid(), structureRetrievalOptions));
            }
        }

        if (fetchOptions.intersects(ResultOptionSets.TAGS)) {
        	nodeCollection.setTags(getDaoFactory().getNodeSummaryDao().getDescendentsTags(_data.getUuid(), structureRetrievalOptions));
        }


        return nodeCollection;
    }
    
    /**
     * Same count as the fallback in getDescendents, without fetching any nodes.
     */
    public int getTotalDescendents(NodeRetrievalOptions structureRetrievalOptions) throws OpenActivitiesException {
        return getDaoFactory().getNodeSummaryDao().getDescendentsTotal(_data.getUuid(), structureRetrievalOptions);
    }


    public NodeCollection getChildrenForPurge(
    		NodeRetrievalOptions structureRetrievalOptions, 
    		boolean onlyDeletedActivities	    		
    		) throws OpenActivitiesException {
    	
        NodeCollection nodeCollection = new NodeCollection();
        // onlyDeletedActivities is passed straight to the DAO. Like getDescendentsForPurge, this
        // skips tags and totals and ignores the result set.
        NodeSummary[] summaryData = getDaoFactory().getNodeSummaryDao().getChildren(_data.getUuid(), onlyDeletedActivities, structureRetrievalOptions);
        nodeCollection.setNodes(summaryData);

        if (structureRetrievalOptions != null && structureRetrievalOptions.isThreaded()) {
        	resortNodesByThread(nodeCollection);
        	
        }

        populateCollectionPermissions(nodeCollection);

        return nodeCollection;
    }

    public NodeCollection getChildren(NodeRetrievalOptions structureRetrievalOptions) throws OpenActivitiesException {
        NodeCollection nodeCollection = new NodeCollection();
        BitSet fetchOptions = null;

        if (structureRetrievalOptions == null) {
        	fetchOptions = NodeRetrievalOptions.ResultOptionSets.EVERYTHING;
        }
        else {
            fetchOptions = structureRetrievalOptions.getCollectionResult();
        }
        
        if (fetchOptions.intersects(ResultOptionSets.NODES)) {
            NodeSummary[] summaryData = getDaoFactory().getNodeSummaryDao().getChildren(_data.getUuid(), structureRetrievalOptions);
            nodeCollection.setNodes(summaryData);

            if (structureRetrievalOptions != null && structureRetrievalOptions.isThreaded()) {
            	resortNodesByThread(nodeCollection);
            }
            
            new TagCatalogBo(getExecutionContext()).populateTagsInNodes(nodeCollection);
            populateCollectionPermissions(nodeCollection);
        }
        
        // Always a separate DAO count; unlike getDescendents, the fetched nodes are never used to
        // derive it.
        if (fetchOptions.intersects(ResultOptionSets.TOTALS)) {
          	nodeCollection.setTotal(getDaoFactory().getNodeSummaryDao().getChildrenTotal(_data.getUuid(), structureRetrievalOptions));
        }

        if (fetchOptions.intersects(ResultOptionSets.TAGS)) {
        	nodeCollection.setTags(getDaoFactory().getNodeSummaryDao().getChildrenTags(_data.getUuid(), structureRetrievalOptions));
        }


        return nodeCollection;
    }

    public NodeCollection getActivitiesRelatedToUri(String uri, NodeRetrievalOptions structureRetrievalOptions) throws OpenActivitiesException {
        NodeCollection nodeCollection = new NodeCollection();

        BitSet fetchOptions = null;

        if (structureRetrievalOptions == null) {
        	fetchOptions = NodeRetrievalOptions.ResultOptionSets.EVERYTHING;
        }
        else {
            fetchOptions = structureRetrievalOptions.getCollectionResult();
        }

        if (fetchOptions.intersects(ResultOptionSets.NODES)) {
            // The URI is normalized the same way for the node, total and tag queries, so all three
            // match the same rows; fixupUriForSearch runs once per requested section.
            NodeSummary[] summaryData = getDaoFactory().getNodeSummaryDao().getActivitiesRelatedToUri(fixupUriForSearch(uri), structureRetrievalOptions);
            nodeCollection.setNodes(summaryData);

            if (structureRetrievalOptions != null && structureRetrievalOptions.isThreaded()) {
            	resortNodesByThread(nodeCollection);
            }
            
            new TagCatalogBo(getExecutionContext()).populateTagsInNodes(nodeCollection);
            populateCollectionPermissions(nodeCollection);
        }

        if (fetchOptions.intersects(ResultOptionSets.TOTALS)) {
        	nodeCollection.setTotal(getDaoFactory().getNodeSummaryDao().getActivitiesRelatedToUriTotal(fixupUriForSearch(uri), structureRetrievalOptions));
        }
        if (fetchOptions.intersects(ResultOptionSets.TAGS)) {
        	nodeCollection.setTags(getDaoFactory().getNodeSummaryDao().getActivitiesRelatedToUriTags(fixupUriForSearch(uri), structureRetrievalOptions));
        }
        
        return nodeCollection;
    }
    
    public int getTotalActivitiesRelatedToUri(String uri, NodeRetrievalOptions structureRetrievalOptions) throws OpenActivitiesException {
        return getDaoFactory().getNodeSummaryDao().getActivitiesRelatedToUriTotal(fixupUriForSearch(uri), structureRetrievalOptions);
    }

	private String fixupUriForSearch(String uri) {
		String newUri = uri;
		if (uri != null) {
			// Ensure completely lower-case (parsing method may not ensure this)
			String lcUri = uri.toLowerCase();

			// If the uri contains a wildcard character, escape it so the query is not too broad.
			// '!' is the SQL escape char used here.
			newUri = sqlWildcardPatt.matcher(lcUri).replaceAll("!$0");
			
			// Now if the URI scheme is notes, we ignore the query clause and
			//	try to get all of the cross-dominos etc references
			if ( newUri.startsWith("notes://") ) {
				int qpos = newUri.indexOf('?');
				if ( qpos > 0 ) {
					newUri = newUri.substring(0, qpos) + "%";
				}
			}
			
			if (LOGGER.isLoggable(Level.FINEST)) {
				LOGGER.finest("RelatedURI: original value =" + uri);
				LOGGER.finest("RelatedURI: new value =" + newUri);
			}

			uri = newUri;
		}
		// uri now holds the rewritten value, or the original null.
		return uri;
	}
	
    /**
     * Always throws; no activities are returned through this object.
     */
    public NodeSummary[] getActivitiesByDate(int anyActivityPriority, Date startDate, Date endDate, String statusFilter) throws OpenActivitiesException {
    	throw new OpenActivitiesException("NodeSummaryBO::getActivitiesBydate() - Admin Function Only");
    }

    /**
     * One tree node used during the thread sort; children keep the order in which they were
     * attached.
     */
    private static class ThreadSortElement {
		public final NodeSummary node;
		public final LinkedList children;
		public ThreadSortElement(NodeSummary node) {
			this.children = new LinkedList();
			this.node = node;
		}
		
		public void addToList(List list) {
			addToList(list, 0);
		}
		/**
		 * A preorder walk: each node is added before its children, level grows by one per depth,
		 * and hasChildren is set on every node reached. Recursion depth equals thread depth.
		 */
		private void addToList(List list, int level) {
			list.add(node);
			node.setLevel(level);
			
			if (!children.isEmpty()) {
				node.setHasChildren(true);
				
				ThreadSortElement child = null;
			    for (Iterator iter = children.iterator(); iter.hasNext();) {
					child = (ThreadSortElement) iter.next();
					child.addToList(list, level+1);
				}
			}
			else {
				node.setHasChildren(false);
			}
		}
	}
    
    
    /** 
     * Sort all of the nodes by parent/child hierarchy, and assign level attributes.
     * The nodes keep their original relative order, hierarchically.  The top level 
     * item in a thread is first, followed by its reply, followed by that reply's
     * reply, etc.
     * 
     * This routine also sets node depth.
     * 
     * The sort order will Not be correct if the parent is missing or outside of this
     * batch because it was filtered out via other query parameters, such as based on type.
     * 
     * @param nodeCollection The collection of nodes to sort.
     */
    public void resortNodesByThread(NodeCollection nodeCollection) {
		// A single pass attaches each node to a parent already seen earlier in the array. A node
		// whose parent comes later, or is absent, becomes a thread root. Example: [A, B(parent A),
		// C, D(parent B)] becomes A(0), B(1), D(2), C(0); if D came before B, D would be a root at
		// level 0.
		LinkedList threads = new LinkedList();
		HashMap nodes = new HashMap();

		NodeSummary[] list = nodeCollection.getNodes();

		ThreadSortElement elt;
		
		for (int i = 0; i < list.length; i++) {
			elt = new ThreadSortElement(list[i]);
			// A repeated uuid overwrites the map entry, so later children attach to the last copy,
			// while both copies stay in the output.
			nodes.put(list[i].getUuid(), elt);
			
			ThreadSortElement parent = (ThreadSortElement) nodes.get(list[i].getParentUuid());
			
			if (parent == null) {
				// This is a root of a complete thread.
				threads.add(elt);
			}
			else {
				parent.children.add( elt );
			}
		}
		
		LinkedList orderedNodes = new LinkedList();
		
	    for (Iterator iter = threads.iterator(); iter.hasNext();) {
			elt = (ThreadSortElement) iter.next();
			elt.addToList(orderedNodes);
		}
	    
	    // Replaces the collection's array; the node count is unchanged because every input node is
	    // either a root or under one.
	    nodeCollection.setNodes((NodeSummary[])orderedNodes.toArray(new NodeSummary[orderedNodes.size()]));
	}
    
    @Override
    protected void populateCollectionPermissions(NodeCollection nodeCollection) throws OpenActivitiesException {
    	// An activity given through open(Activity) takes priority over _data as the permission
    	// source.
    	if (_containingActivity != null) {
    		populateCollectionPermissions(nodeCollection, _containingActivity);
    	}
    	else {
        	populateCollectionPermissions(nodeCollection, _data);
    	}
    }
    
}
