/*
 * Wraps another OAService and times each call as a performance transaction when collection is on.
 * Every override follows the same three steps: startLogging creates a Tran under a fixed name only
 * if Tran.isCollecting() is true, the call is passed unchanged to the wrapped service, and
 * endLogging finishes the Tran. Arguments and results pass through as they are, and only the
 * transaction name goes to Tran. The transaction names are chosen per method, and several methods
 * share one name.
 */
package com.ibm.openactivities.client.common.service;

import com.ibm.openactivities.client.perftran.Tran;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.Activity;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.exception.OpenActivitiesException;

import java.util.List;
import java.util.Vector;

/**
 * The decision to record is made once, at the start of each call. If collection switches on
 * mid-call, that call goes unrecorded. If it switches off mid-call, the Tran already created is
 * still finished.
 */
public class OAServiceLogger extends OAServiceDecorator {

	/**
	 * The wrapped service goes to the superclass, and every override below calls it through the
	 * inherited service field.
	 */
	public OAServiceLogger(OAService service) {
		super(service);
	}
	
	/**
	 * Returns null when Tran.isCollecting() is false, so no Tran object is built when collection
	 * is off; callers must hand the result, null or not, to endLogging.
	 */
	private Tran startLogging(String tranName) {
		Tran tran = null;
		if (Tran.isCollecting())
			tran = new Tran(tranName);
		return tran;
	}
	/**
	 * The null check pairs with startLogging, so calls made while collection was off finish
	 * nothing. Every recorded call is finished with the same status "Done", whatever the delegate
	 * returned.
	 */
	private void endLogging(Tran tran) {
		if (tran != null)
			tran.finish("Done");
	}
	
	@Override
	public void addTagsToNode(String nodeId, String[] tags) {
		// Transaction names do not all match the method names, and their casing varies, for
		// example "addTagsToNode" here against "CreateActivity" below.
		Tran tran = startLogging("addTagsToNode");
		service.addTagsToNode(nodeId, tags);
		endLogging(tran);
	}

	@Override
	public String createActivity(Activity activity) throws Exception {
		// Both createActivity overloads record under "CreateActivity", so their timings cannot be
		// told apart. There is no try/finally, so if the delegate throws, endLogging is not
		// reached and that Tran is not finished; the same holds in every override.
		Tran tran = startLogging("CreateActivity");
		String ret =  service.createActivity(activity);
		endLogging(tran);
		return ret;
	}

	@Override
	public String createActivity(String activityTitle,
			List members, String description, String[] tagNames,
			boolean notify) throws Exception {
		
		Tran tran = startLogging("CreateActivity");
		String ret =  service.createActivity(activityTitle, members, description, tagNames, notify);
		endLogging(tran);
		return ret;
	}

	@Override
	public String createActivityNode(String activityUuid,
			ActivityNode node, List<Content> contents,
			boolean notify) {
		Tran tran = startLogging("CreateActivityNode");
		String ret =  service.createActivityNode(activityUuid, node, contents, notify);
		endLogging(tran);
		return ret;
	}

	@Override
	public String createActivityNode(String name, String description,
			String type, String parentUuid, String activityUuid, boolean notify) {
		
		// This six-argument overload records as "CreateNode", while the other two
		// createActivityNode overloads both use "CreateActivityNode".
		Tran tran = startLogging("CreateNode");
		String ret =  service.createActivityNode(name, description, type, parentUuid, activityUuid, notify);
		endLogging(tran);
		return ret;
	}

	@Override
	public String createActivityNode(String name, String description,
			String type, String parentUuid, String activityUuid, List<Content> contents,
			boolean notify, boolean isPrivate) {

		Tran tran = startLogging("CreateActivityNode");
		String ret =  service.createActivityNode(name, description, type, parentUuid, activityUuid, contents, notify, isPrivate);
		endLogging(tran);
		return ret;
	}

	@Override
	public String[] findActivityByName(String name, NodeRetrievalOptions options) {
		Tran tran = startLogging("FindActivityByName");
		String[] ret =  service.findActivityByName(name, options);
		endLogging(tran);
		return ret;
	}

	@Override
	public String[] findEntriesInActivityByName(String searchString, String activityUuid,
			NodeRetrievalOptions options) {
		Tran tran = startLogging("FindEntriesByName");
		String[] ret =  service.findEntriesInActivityByName(searchString, activityUuid, options);
		endLogging(tran);
		return ret;
	}

	@Override
	public String[] findMemberDisplayNames(String prefix, boolean useDirectory) {
		Tran tran = startLogging("FindDisplayNames");
		String[] ret =  service.findMemberDisplayNames(prefix, useDirectory);
		endLogging(tran);
		return ret;
	}

	@Override
	public String[] findTags(String prefix) {
		Tran tran = startLogging("FindTags");
		String[] ret =  service.findTags(prefix);
		endLogging(tran);
		return ret;
	}

	@Override
	public AclEntry[] getACLEntries(String activityId) {

		Tran tran = startLogging("GetAcls");
		AclEntry[] ret =  service.getACLEntries(activityId);
		endLogging(tran);
		return ret;
}

	@Override
	public NodeCollection getActivities(NodeRetrievalOptions options) {
		// The options-based getActivities records as "GetActivities", and the paged overload below
		// records as "GetActivityPage".
		Tran tran = startLogging("GetActivities");
		NodeCollection ret =  service.getActivities(options);
		endLogging(tran);
		return ret;
	}

	@Override
	public NodeCollection getActivities(int skip, int max) {
		Tran tran = startLogging("GetActivityPage");
		NodeCollection ret =  service.getActivities(skip, max);
		endLogging(tran);
		return ret;
	}

	@Override
	public NodeCollection getActivitiesRelatedToUri(String uri, int skip,
			int max) {

		Tran tran = startLogging("GetRelatedPage");
		NodeCollection ret =  service.getActivitiesRelatedToUri(uri, skip, max);
		endLogging(tran);
		return ret;
	}

	@Override
	public Activity getActivity(String nodeID) throws Exception {
		Tran tran = startLogging("GetActivity");
		Activity ret =  service.getActivity(nodeID);
		endLogging(tran);
		return ret;
	}

	@Override
	public ActivityNode getActivityNode(String activityNodeId) throws Exception {
		Tran tran = startLogging("GetActivityNode");
		ActivityNode ret =  service.getActivityNode(activityNodeId);
		endLogging(tran);
		return ret;
	}

	@Override
	public NodeCollection getAllNodes(int skip, int max) {
		// "GetNodePage" is shared by six methods: getAllNodes, the paged getNodesInActivity,
		// getNodesInActivityThread, getCompletedActivities, getTunedoutActivities and
		// getPublicActivities. Transactions under that name mix all six.
		Tran tran = startLogging("GetNodePage");
		NodeCollection ret =  service.getAllNodes(skip, max);
		endLogging(tran);
		return ret;
	}

	@Override
	public NodeCollection getAncestors(String nodeId) {
		Tran tran = startLogging("GetAncestors");
		NodeCollection ret =  service.getAncestors(nodeId);
		endLogging(tran);
		return ret;
	}

	@Override
	public Content getContent(String id) {
		Tran tran = startLogging("GetContent");
		Content ret =  service.getContent(id);
		endLogging(tran);
		return ret;
	}

	@Override
	public Content getContentByUuid(String uuid) {
		Tran tran = startLogging("GetContentByUuid");
		Content ret =  service.getContentByUuid(uuid);
		endLogging(tran);
		return ret;
	}

	@Override
	public NodeCollection getDescendents(String nodeId, int skipResults,
			int maxResults) {
		Tran tran = startLogging("GetDecendents");
		NodeCollection ret =  service.getDescendents(nodeId, skipResults, maxResults);
		endLogging(tran);
		return ret;
	}

	@Override
	public Vector getMembers(String activityID) {
		Tran tran = startLogging("GetMembers");
		Vector ret =  service.getMembers(activityID);
		endLogging(tran);
		return ret;
	}

	@Override
	public NodeCollection getMyTasks(int skip, int max) {
		Tran tran = startLogging("GetTaskPage");
		NodeCollection ret =  service.getMyTasks(skip, max);
		endLogging(tran);
		return ret;
	}

	@Override
	public NodeCollection getNodesInActivity(String activityNodeId,
			NodeRetrievalOptions options) {
		// The options overload gets its own name, "GetNodesWithOptions", unlike the paged overload
		// further down.
		Tran tran = startLogging("GetNodesWithOptions");
		NodeCollection ret =  service.getNodesInActivity(activityNodeId, options);
		endLogging(tran);
		return ret;
	}

	@Override
	public NodeCollection getNodesInActivity(String activityNodeId, int skip,
			int max) {
		Tran tran = startLogging("GetNodePage");
		NodeCollection ret =  service.getNodesInActivity(activityNodeId, skip, max);
		endLogging(tran);
		return ret;
	}

	@Override
	public NodeCollection getNodesInActivityThread(String activityNodeId, int skipResults,
			int maxResults) {
		Tran tran = startLogging("GetNodePage");
		NodeCollection ret =  service.getNodesInActivityThread(activityNodeId, skipResults, maxResults);
		endLogging(tran);
		return ret;
	}
	
	@Override
	public NodeCollection getNodesInTrash(int skip, int max) {
		Tran tran = startLogging("GetTrashNodes");
		NodeCollection ret =  service.getNodesInTrash(skip, max);
		endLogging(tran);
		return ret;
	}

	@Override
	public Vector getOwners(String activityID) {
		Tran tran = startLogging("GetOwners");
		Vector ret =  service.getOwners(activityID);
		endLogging(tran);
		return ret;
	}

	@Override
	public Vector getReaders(String activityID) {
		Tran tran = startLogging("GetReaders");
		Vector ret =  service.getReaders(activityID);
		endLogging(tran);
		return ret;
	}

	@Override
	public NodeSummary[] getRelatedActivities(String relatedActivitiesUri) {
		Tran tran = startLogging("GetRelated");
		NodeSummary[] ret =  service.getRelatedActivities(relatedActivitiesUri);
		endLogging(tran);
		return ret;
	}

	@Override
	public NodeCollection getTemplateActivities(int skip, int max) {
		Tran tran = startLogging("GetTemplates");
		NodeCollection ret =  service.getTemplateActivities(skip, max);
		endLogging(tran);
		return ret;
	}

	@Override
	public int hasService() {
		Tran tran = startLogging("TestService");
		// The int status from the delegate is returned unchanged; the wrapper adds no
		// interpretation of its value.
		int ret =  service.hasService();
		endLogging(tran);
		return ret;
	}

	@Override
	public void remove(String uuid) {
		// The single-uuid and single-NodeSummary remove overloads both record as "RemoveNode". The
		// array overload below records as "RemoveNodes".
		Tran tran = startLogging("RemoveNode");
		service.remove(uuid);
		endLogging(tran);
	}

	@Override
	public void remove(NodeSummary node) {
		Tran tran = startLogging("RemoveNode");
		service.remove(node);
		endLogging(tran);
	}

	@Override
	public void remove(NodeSummary[] nodes) {
		Tran tran = startLogging("RemoveNodes");
		service.remove(nodes);
		endLogging(tran);
	}

	@Override
	public void removeACLEntries(String activityID, String[] memberUuids) {
		Tran tran = startLogging("RemoveAclEntries");
		service.removeACLEntries(activityID, memberUuids);
		endLogging(tran);
	}

	@Override
	public void removeTagsFromNode(String nodeId, String[] tags) {
		Tran tran = startLogging("removeTagsFromNode");
		service.removeTagsFromNode(nodeId, tags);
		endLogging(tran);
	}

	@Override
	public boolean resetService(String server, String user,
			String password, boolean offline) {
		// Only the name "InitService" goes to Tran, so the server, user and password are not
		// handed to the transaction record.
		Tran tran = startLogging("InitService");
		boolean ret =  service.resetService(server, user, password, offline);
		endLogging(tran);
		return ret;
 	}

	@Override
	public boolean tuneInActivity(NodeSummary activity) {
		Tran tran = startLogging("TuneInActivity");
		boolean ret =  service.tuneInActivity(activity);
		endLogging(tran);
		return ret;
	}

	@Override
	public boolean tuneOutActivity(NodeSummary activity) {
		Tran tran = startLogging("TuneOutActivity");
		boolean ret =  service.tuneOutActivity(activity);
		endLogging(tran);
		return ret;
	}

	@Override
	public void undelete(NodeSummary[] nodesToUnDelete) {
		Tran tran = startLogging("UndeleteNodes");
		service.undelete(nodesToUnDelete);
		endLogging(tran);
	}

	@Override
	public void updateActivity(Activity activity) throws Exception {
		Tran tran = startLogging("UpdateActivity");
		service.updateActivity(activity);
		endLogging(tran);
	}

	@Override
	public void updateActivityNode(ActivityNode activityNode) throws Exception {
		Tran tran = startLogging("UpdateActivityNode");
		service.updateActivityNode(activityNode);
		endLogging(tran);
	}

	@Override
	public void updateActivityNode(ActivityNode activityNode,
			List<Content> contents) throws Exception {
		// This overload shares "UpdateActivityNode" with the one-argument form above.
		Tran tran = startLogging("UpdateActivityNode");
		service.updateActivityNode(activityNode, contents);
		endLogging(tran);
	}

	@Override
	public NodeCollection getCompletedActivities(int skip, int max) {
		Tran tran = startLogging("GetNodePage");
		NodeCollection ret =  service.getCompletedActivities(skip, max);
		endLogging(tran);
		return ret;
	}

	@Override
	public NodeCollection getTunedoutActivities(int skip, int max) {
		Tran tran = startLogging("GetNodePage");
		NodeCollection ret =  service.getTunedoutActivities(skip, max);
		endLogging(tran);
		return ret;
	}

	@Override
	public NodeCollection getPublicActivities(int skip, int max) {
		Tran tran = startLogging("GetNodePage");
		NodeCollection ret =  service.getPublicActivities(skip, max);
		endLogging(tran);
		return ret;
	}

	@Override
	public NodeCollection getActivitiesByPriority(int skip, int max, int priority){
		// "GetActivitiesPage" differs from the "GetActivityPage" used by getActivities(skip, max),
		// so the two paths stay separate in the records.
		Tran tran = startLogging("GetActivitiesPage");
		NodeCollection ret =  service.getActivitiesByPriority(skip,max, priority);
		endLogging(tran);
		return ret;
	}
	
	@Override
	public void changeActivityPriority(NodeSummary activity, int newPriorityLevel) {
		Tran tran = startLogging("changeActivityPriority");
		service.changeActivityPriority(activity,newPriorityLevel);
		endLogging(tran);
	}
	
	@Override
	public void setNodeCompletion(NodeSummary node, int percentComplete){
		// The percentage is passed through as given; no range check happens here.
		Tran tran = startLogging("setNodeCompletion");
		service.setNodeCompletion(node,percentComplete);
		endLogging(tran);
	} // setNodeCompletion
	
	@Override
	public NodeCollection getMyTasksInActivity(String activityId, int skip, int max){
		Tran tran = startLogging("getMyTasksInActivity");
		NodeCollection ret = service.getMyTasksInActivity(activityId, skip, max);
		endLogging(tran);
		return ret;
	}
	
	@Override
	public NodeSummary getNodeSummaryByUuid(String uuid){
		Tran tran = startLogging("getNodeSummaryByUuid");
		NodeSummary ret = service.getNodeSummaryByUuid(uuid);
		endLogging(tran);
		return ret;
	}
	
	@Override
	public String createActivityFromTemplate(Activity activity, String templateUUID, boolean mergeTags,
			boolean copyMembers) throws Exception {
		Tran tran = startLogging("CreateActivityFromTemplate");
		String ret = service.createActivityFromTemplate(activity,templateUUID, mergeTags, copyMembers);
		endLogging(tran);
		return ret;
	}
	
	@Override
	public void moveNode(NodeSummary nodeSummary, NodeSummary parent, boolean notify) throws Exception{
		// The checked Exception from the delegate propagates unchanged, and as elsewhere the Tran
		// is then left unfinished.
		Tran tran = startLogging("moveNode");
		service.moveNode(nodeSummary,parent,notify);
		endLogging(tran);
	}
	
	@Override
	public String getServerVersion() throws OpenActivitiesException{
		Tran tran = startLogging("getServerVersion");
		// OpenActivitiesException from the delegate propagates directly, skipping endLogging.
		String serverVersion = service.getServerVersion();
		endLogging(tran);
		return serverVersion;
	}
}
