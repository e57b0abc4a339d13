/*
 * Declares the iBATIS DAO queries that read NodeSummary records, their counts and their Tag
 * arrays, and every method here declares OpenActivitiesException. Most queries come in trios that
 * share one argument list: one returns NodeSummary[], a Total variant returns an int and a Tags
 * variant returns Tag[]. The leading arguments set the scope (none, an activity uuid, a node uuid,
 * a URI or a date range), and NodeRetrievalOptions carries the rest of the selection.
 */
package com.ibm.openactivities.internal.service.store.interfaces;

import com.ibatis.dao.client.Dao;
import com.ibm.openactivities.data.EventLogEntry;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.data.Tag;
import com.ibm.openactivities.exception.OpenActivitiesException;

import java.util.Date;

public interface NodeSummaryDao extends Dao {
	/**
	 * Two single-node lookups by uuid: the second also passes NodeRetrievalOptions, while the
	 * first has no options argument.
	 */
	public NodeSummary getNodeSummary(String uuid) throws OpenActivitiesException;
	public NodeSummary getNodeSummary(String uuid, NodeRetrievalOptions options) throws OpenActivitiesException;
	
	/**
	 * This query has no scope argument, so the NodeRetrievalOptions alone select the nodes, and
	 * the same options object can be passed to the count and tag variants.
	 */
	public NodeSummary[] getNodes(NodeRetrievalOptions options) throws OpenActivitiesException;
	public int getNodesTotal(NodeRetrievalOptions options) throws OpenActivitiesException;
	public Tag[] getNodesTags(NodeRetrievalOptions options) throws OpenActivitiesException;

	/**
	 * The same trio, limited by an activity uuid that comes before the options.
	 */
	public NodeSummary[] getNodesInActivity(String activityuuid, NodeRetrievalOptions options) throws OpenActivitiesException;
	public int getNodesInActivityTotal(String activityuuid, NodeRetrievalOptions options) throws OpenActivitiesException;
	public Tag[] getNodesInActivityTags(String activityuuid, NodeRetrievalOptions options) throws OpenActivitiesException;

	/**
	 * Takes only the entry uuid, with no options and no count or tag variant.
	 */
	public NodeSummary[] getFieldsInEntry(String entryUuid) throws OpenActivitiesException;
	
	/**
	 * getActivities has a Total variant, but its Tags variant comes after getCreatorWithGE3, which
	 * takes the same options and also returns an int.
	 */
	public NodeSummary[] getActivities(NodeRetrievalOptions options) throws OpenActivitiesException;
	public int getActivitiesTotal(NodeRetrievalOptions options) throws OpenActivitiesException;
        
        public int getCreatorWithGE3(NodeRetrievalOptions options) throws OpenActivitiesException;
        
	public Tag[] getActivitiesTags(NodeRetrievalOptions options) throws OpenActivitiesException;

	/**
	 * Log entries are selected by a from date and a to date plus options, and the Total variant
	 * takes the same three arguments.
	 */
	public EventLogEntry[] getActivitiesLogEntries(Date fromDate, Date toDate, NodeRetrievalOptions options) throws OpenActivitiesException;
	public int getActivitiesLogEntriesTotal(Date fromDate, Date toDate, NodeRetrievalOptions options) throws OpenActivitiesException;
	/**
	 * Unlike the other activity queries, this one takes a numeric priority, a date range and a
	 * status filter instead of NodeRetrievalOptions.
	 */
	public NodeSummary[] getActivitiesByDate(int anyActivityPriority, Date startDate, Date endDate, String statusFilter) throws OpenActivitiesException;

	public NodeSummary[] getAllNodes(NodeRetrievalOptions options) throws OpenActivitiesException;
	public int getAllNodesTotal(NodeRetrievalOptions options) throws OpenActivitiesException;
	public Tag[] getAllNodesTags(NodeRetrievalOptions options) throws OpenActivitiesException;

	/**
	 * The ancestor and descendent queries take the uuid of the node the search starts from.
	 */
	public NodeSummary[] getAncestors(String nodeUuid, NodeRetrievalOptions options) throws OpenActivitiesException;
	public int getAncestorsTotal(String nodeUuid, NodeRetrievalOptions options) throws OpenActivitiesException;
	public Tag[] getAncestorsTags(String nodeUuid, NodeRetrievalOptions options) throws OpenActivitiesException;

	public NodeSummary[] getDescendents(String nodeUuid, NodeRetrievalOptions options) throws OpenActivitiesException;
	public int getDescendentsTotal(String nodeUuid, NodeRetrievalOptions options) throws OpenActivitiesException;
	public Tag[] getDescendentsTags(String nodeUuid, NodeRetrievalOptions options) throws OpenActivitiesException;

    //Optionally includes nodes ready for purge, when the options also include deleted nodes.
    public NodeSummary[] getDescendents(String nodeUuid, boolean includeReadyForPurge, NodeRetrievalOptions options)  throws OpenActivitiesException;

	/**
	 * The children trio is keyed by the parent node uuid, and a separate overload adds a flag for
	 * including nodes ready for purge.
	 */
	public NodeSummary[] getChildren(String nodeUuid, NodeRetrievalOptions options) throws OpenActivitiesException;
	public int getChildrenTotal(String nodeUuid, NodeRetrievalOptions options) throws OpenActivitiesException;
	public Tag[] getChildrenTags(String nodeUuid, NodeRetrievalOptions options) throws OpenActivitiesException;

	/**
	 * Returns an int position for a parent node, the same kind of value that getChildrenAtPosition
	 * takes.
	 */
	public int getMaxChildPosition(String nodeUUid) throws OpenActivitiesException;
    /**
     * Same as getChildren with options, plus a flag for including nodes ready for purge.
     */
    public NodeSummary[] getChildren(String nodeUuid, boolean includeReadyForPurge, NodeRetrievalOptions options) throws OpenActivitiesException;

    /**
     * Returns an array, so the signature allows more than one child at a given position.
     */
    public NodeSummary[] getChildrenAtPosition(String nodeUuid, int position) throws OpenActivitiesException;
	
	/**
	 * Activities are matched against a URI string here, with the usual summary, count and tag
	 * trio.
	 */
	public NodeSummary[] getActivitiesRelatedToUri(String uri, NodeRetrievalOptions options) throws OpenActivitiesException;
	public int getActivitiesRelatedToUriTotal(String uri, NodeRetrievalOptions options) throws OpenActivitiesException;
	public Tag[] getActivitiesRelatedToUriTags(String uri, NodeRetrievalOptions options) throws OpenActivitiesException;

	//Returns a list of activities with the given name
	public NodeSummary[] getActivitiesByName(String name, NodeRetrievalOptions options) throws OpenActivitiesException;
	
	/**
	 * The community lookup has neither a Total nor a Tags variant.
	 */
	public NodeSummary[] getActivitiesByCommunityUuid(String communityUuid, NodeRetrievalOptions options) throws OpenActivitiesException;

	/**
	 * Find activity names that contain the text given
	 * @param text
	 * @param options
	 * @return
	 * @throws OpenActivitiesException
	 */
	public String[]findActivityNamesThatContain(String text, NodeRetrievalOptions options) throws OpenActivitiesException;
	/**
	 * Runs the same text search over entry names, but limited to the activity given by activityUuid.
	 */
	public String[] findEntryNamesInActivityThatContain(String partialName, String activityUuid, NodeRetrievalOptions options) throws OpenActivitiesException;
}
