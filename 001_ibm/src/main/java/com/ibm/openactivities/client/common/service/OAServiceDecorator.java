/*
 * Wraps another OAService and passes each call on to it, so a subclass can override only the
 * operations it wants to change while every other call still reaches the wrapped implementation.
 * Every method except getActivities() hands its arguments unchanged to the held service and
 * returns that service's result, letting exceptions propagate as thrown. getActivities() instead
 * calls getActivities(0, Integer.MAX_VALUE) on this object, so that paged overload is the one
 * place where an override also intercepts the no-argument call. The class is abstract, so it is
 * only used through a subclass.
 */
package com.ibm.openactivities.client.common.service;

import com.ibm.openactivities.client.ISyncServiceListener;
import com.ibm.openactivities.client.OpenActivitiesServer;
import com.ibm.openactivities.client.common.events.IAMObjectUIListener;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.Activity;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.data.EventLogEntry;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.exception.OpenActivitiesException;

import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * CoreService Decorator that allows subclasses to provide certain method overrides while allowing anything not
 * specified to run on the core implementation.
 */
public abstract class OAServiceDecorator implements OAService {

	//Mandatory
	protected final OAService service;
	/**
	 * Stores the wrapped service in the final protected field, so it cannot be replaced after
	 * construction and subclasses can reach it from their overrides. There is no null check: a
	 * null argument is stored as is, and the first forwarded call then throws
	 * NullPointerException.
	 */
	public OAServiceDecorator(OAService cs){
		this.service = cs;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public NodeCollection getNodesInActivity(String activity,int skip,int max){
		// Passes skip and max through untouched, so any bounds on them are enforced, if at all, by
		// the wrapped service.
		return service.getNodesInActivity(activity, skip, max);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public NodeCollection getNodesInActivityThread(String entryId,int skipResults,int maxResults){
		return service.getNodesInActivityThread(entryId, skipResults, maxResults);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean resetService(String server,String user,String password,boolean offline){
		// The decorator holds no state besides the wrapped reference, so the reset happens
		// entirely inside the wrapped service. A subclass that keeps its own cached data must
		// override this method to clear it as well.
		return service.resetService(server, user, password, offline);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getChildrenCount(String nodeUUID) {
		// Returns the wrapped service's count directly; the decorator does not compute or cache
		// it.
		return service.getChildrenCount(nodeUUID);
	}

	/**
	 * {@inheritDoc}
	 */
	public String createActivity(Activity info) throws Exception {
		// Checked exceptions from the wrapped service pass straight out because the signature
		// declares Exception.
		return service.createActivity(info);
	}

	/**
	 * {@inheritDoc}
	 */
	public String createActivity(String title, List members, String description, String[] tagNames,
			boolean notify) throws Exception {
		// Each overload forwards to the same overload on the wrapped service, not to another
		// overload here. Overriding only createActivity(Activity) therefore does not intercept
		// calls made through this signature.
		return service.createActivity(title,members,description,tagNames,notify);
	}

	/**
	 * {@inheritDoc}
	 */	
	public String createActivity(String title, List members, String description, String[] tagNames)  throws Exception {
		return service.createActivity(title,members,description,tagNames);
	}

	/**
	 * {@inheritDoc}
	 */	
	public String createActivityNode(String activityUuid, ActivityNode node, boolean notify) {
		// Like createActivity, every createActivityNode overload forwards independently. A
		// subclass that needs to see all node creation must override each overload, including the
		// content, private and email variants further down.
		return service.createActivityNode(activityUuid, node, notify);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String createActivityNode(String activityUuid, ActivityNode node) {
		return service.createActivityNode(activityUuid,node);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String createActivityNode(String name, String description, String type,
			String parentUuid, String activityUuid, boolean notify) {
		return service.createActivityNode(name,description,type,parentUuid,activityUuid,notify);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String createActivityNode(String name, String description, String type, String parentUuid, String activityUuid,
			List<Content> contents, boolean notify) {
		return service.createActivityNode(name, description, type, parentUuid, activityUuid,
				contents, notify);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String createActivityNode(String name, String description, String type, String parentUuid, String activityUuid,
			List<Content> contents) {
		return service.createActivityNode(name, description, type, parentUuid, activityUuid, contents);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String createActivityNode(String name, String description, String type, String parentUuid,
			String activityUuid) {
		return service.createActivityNode(name, description, type, parentUuid,
				activityUuid);
	}

	/**
	 * {@inheritDoc}
	 */
	public void markActivityComplete(String id) {
		// Completion state changes are forwarded with no local bookkeeping; markActivityIncomplete
		// below is the matching reverse call.
		service.markActivityComplete(id);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void markActivityIncomplete(String id) {
		service.markActivityIncomplete(id);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void remove(String uuid) {
		// All three remove overloads (by id, single summary, array) forward separately, so
		// overriding one leaves the other two going straight to the wrapped service.
		service.remove(uuid);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void remove(NodeSummary node) {
		service.remove(node);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void remove(NodeSummary[] nodes) {
		service.remove(nodes);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeACLEntries(String activityId, String[] memberUuids) {
		// The member id array is handed over as given; the decorator does not check it for null or
		// empty input.
		service.removeACLEntries(activityId, memberUuids);
	}

	/**
	 * {@inheritDoc}
	 */
	public Vector<String> addToACL(String activityId, String[] memberLst, String[] editorLst, String[] viewerLst) {
		// Returns the Vector produced by the wrapped service as it is; the decorator neither
		// builds nor filters it.
		return service.addToACL(activityId, memberLst, editorLst, viewerLst);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeTagsFromNode(String nodeId, String[] tagsList) {
		service.removeTagsFromNode(nodeId, tagsList);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void addTagsToNode(String nodeId, String[] tagsList) {
		service.addTagsToNode(nodeId, tagsList);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean tuneInActivity(NodeSummary node) {
		// The boolean result comes straight from the wrapped service, as it does for
		// tuneOutActivity.
		return service.tuneInActivity(node);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean tuneOutActivity(NodeSummary node) {
		return service.tuneOutActivity(node);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void undelete(NodeSummary[] nodes) {
		service.undelete(nodes);
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateActivity(Activity activity) throws Exception {
		// Like the other update methods, this declares Exception, so failures in the wrapped
		// service reach the caller unchanged.
		service.updateActivity(activity);
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateActivityNode(ActivityNode activityNode,
			List<Content> contents) throws Exception {
		service.updateActivityNode(activityNode, contents);		
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateActivityNode(ActivityNode activityNode)
			throws Exception {
		service.updateActivityNode(activityNode);		
	}

	/**
	 * {@inheritDoc}
	 */
	public String createActivityNode(String name, String description, String type, String parentUuid,
			String activityUuid, List<Content> contents, boolean notify,
			boolean isPrivate) {
		return service.createActivityNode(name, description, type, parentUuid,
				activityUuid, contents, notify, isPrivate);
	}

	/**
	 * {@inheritDoc}
	 */
	public String createActivityNode(String activityUuid,
			ActivityNode node, List<Content> contents,
			boolean notify) {
		return service.createActivityNode(activityUuid, node, contents, notify);
	}

	/**
	 * {@inheritDoc}
	 */
	public void addUIListener(IAMObjectUIListener l) {
		// Listeners are registered on the wrapped service, not here, so getUIListeners and
		// removeUIListener act on that same set.
		service.addUIListener(l);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean checkServiceNow() {
		// Forwards the check, so whatever the check does happens in the wrapped service, not in
		// the decorator.
		return service.checkServiceNow();
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] findActivityByName(String partialName) {
		return service.findActivityByName(partialName);
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] findActivityByName(String partialName, NodeRetrievalOptions options) {
		return service.findActivityByName(partialName, options);
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] findEntriesInActivityByName(String searchString,
			String activityUuid, NodeRetrievalOptions options) {
		return service.findEntriesInActivityByName(searchString, activityUuid, options);
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] findMemberDisplayNames(String partialName, boolean useDirectory) {
		return service.findMemberDisplayNames(partialName, useDirectory);
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] findTags(String substring) {
		return service.findTags(substring);
	}

	/**
	 * {@inheritDoc}
	 */
	public AclEntry[] getACLEntries(String activityId) {
		return service.getACLEntries(activityId);
	}

	/**
	 * {@inheritDoc}
	 */
	public NodeCollection getActivities() {
		// Calls this object's getActivities(skip, max) with skip 0 and max Integer.MAX_VALUE
		// (2147483647), not the wrapped service. A subclass that overrides the paged overload
		// therefore also changes this call; if it instead forwards to service, the result comes
		// from service.getActivities(0, 2147483647).
		return getActivities(0,Integer.MAX_VALUE);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public NodeCollection getActivities(NodeRetrievalOptions optionalInfo) {
		// The options overload bypasses the paged path above and goes straight to the wrapped
		// service.
		return service.getActivities(optionalInfo);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public NodeCollection getActivitiesRelatedToUri(String uri, int skip,
			int max) {
		return service.getActivitiesRelatedToUri(uri, skip, max);
	}

	/**
	 * {@inheritDoc}
	 */
	public Activity getActivity(String uuid) throws Exception {
		return service.getActivity(uuid);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ActivityNode getActivityNode(String nodeId) throws Exception {
		return service.getActivityNode(nodeId);
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public NodeCollection getAllNodes(int skip, int max) {
		return service.getAllNodes(skip, max);
	}
	

	/**
	 * {@inheritDoc}
	 */
	public NodeCollection getAncestors(String nodeId) {
		return service.getAncestors(nodeId);
	}

	/**
	 * {@inheritDoc}
	 */
	public NodeCollection getChildren(String uuid, int skip, int max) {
		return service.getChildren(uuid, skip, max);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public NodeCollection getSections(String activityId, int skip, int max) {
		return service.getSections(activityId, skip, max);
	}

	/**
	 * {@inheritDoc}
	 */
	public Content getContent(String contentId) {
		return service.getContent(contentId);
	}
	
	/**
	 * Forwards separately from getContent, so overriding one content lookup does not change the
	 * other.
	 */
	public Content getContentByUuid(String contentId) {
		return service.getContentByUuid(contentId);
	}

	/**
	 * {@inheritDoc}
	 */
	public NodeCollection getDescendents(String nodeId) {
		return service.getDescendents(nodeId);
	}

	/**
	 * {@inheritDoc}
	 */
	public NodeCollection getDescendents(String nodeId, int skipResults,int maxResults) {
		return service.getDescendents(nodeId,skipResults,maxResults);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getMemberId() {
		// Identity values such as this id and getUserIdentifier are read from the wrapped service
		// on each call, not cached.
		return service.getMemberId();
	}

	/**
	 * {@inheritDoc}
	 */
	public Vector getMembers(String activityId) {
		return service.getMembers(activityId);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public MemberProfile getMembershipProfile() {
		return service.getMembershipProfile();
	}

	/**
	 * {@inheritDoc}
	 */
	public NodeCollection getMyTasks(int skip, int max) {
		return service.getMyTasks(skip, max);
	}
	

	/**
	 * {@inheritDoc}
	 * @param activity UUID of the activity to retrieve nodes from.
	 */
	public NodeCollection getNodesInActivity(String activity) {
		return service.getNodesInActivity(activity);
	}

	/**
	 * {@inheritDoc}
	 */
	public NodeCollection getNodesInActivity(String activity,
			NodeRetrievalOptions optionalInfo) {
		return service.getNodesInActivity(activity,optionalInfo);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public NodeCollection getNodesInTrash(int skip, int max) {
		return service.getNodesInTrash(skip, max);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Vector getOwners(String activityId){
		return service.getOwners(activityId);
	}

	/**
	 * {@inheritDoc}
	 */
	public Vector getReaders(String activityId){
		return service.getReaders(activityId);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public NodeSummary[] getRelatedActivities(String relatedActivitiesUri) {
		return service.getRelatedActivities(relatedActivitiesUri);
	}

	/**
	 * {@inheritDoc}
	 */
	public NodeCollection getTemplateActivities() {
		return service.getTemplateActivities();
	}

	/**
	 * {@inheritDoc}
	 */
	public NodeCollection getTemplateActivities(int skip, int max) {
		return service.getTemplateActivities(skip, max);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Content getThumbnail(String attachmentUuid) {
		return service.getThumbnail(attachmentUuid);
	}

	/**
	 * {@inheritDoc}
	 */
	public Set<IAMObjectUIListener> getUIListeners() {
		// Returns the wrapped service's own listener set, the same one addUIListener and
		// removeUIListener change.
		return service.getUIListeners();
	}

	/**{@inheritDoc}*/
	public String getUserIdentifier() {
		return service.getUserIdentifier();
	}

	/**
	 * {@inheritDoc}
	 */
	public int hasService() {
		// Forwards the int status unchanged; the decorator gives its values no meaning of its own.
		return service.hasService();
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeUIListener(IAMObjectUIListener l) {
		service.removeUIListener(l);
	}

	/**
	 * These filtered, paged list methods (completed, tuned-out, public, by priority) all forward
	 * skip and max directly.
	 */
	public NodeCollection getCompletedActivities(int skip, int max) {
		return service.getCompletedActivities(skip, max);
	}

	public NodeCollection getTunedoutActivities(int skip, int max) {
		return service.getTunedoutActivities(skip, max);
	}

	public NodeCollection getPublicActivities(int skip, int max) {
		return service.getPublicActivities(skip, max);
	}

	public NodeCollection getActivitiesByPriority(int skip, int max,
			int priority) {
		return service.getActivitiesByPriority(skip, max, priority);
	}

	/**
	 * The priority value is passed on without a range check here.
	 */
	public void changeActivityPriority(NodeSummary nodeToChange, int priority) {
		service.changeActivityPriority(nodeToChange, priority);
	}

	/**
	 * percentComplete is forwarded as given, with no clamping in the decorator.
	 */
	public void setNodeCompletion(NodeSummary node, int percentComplete) {
		service.setNodeCompletion(node,percentComplete);
	}

	/**
	 * This is the overload the no-argument getActivities() routes through, so an override here
	 * affects both entry points.
	 */
	public NodeCollection getActivities(int skip, int max) {
		return service.getActivities(skip, max);
	}

	public NodeCollection getMyTasksInActivity(String activityUuid, int skip, int max) {
		return service.getMyTasksInActivity(activityUuid, skip, max);
	}

	public NodeSummary getNodeSummaryByUuid(String uuid) {
		return service.getNodeSummaryByUuid(uuid);
	}

	public NodeCollection getActivitiesByName(String searchString,
			NodeRetrievalOptions localSearchOptions) {
		return service.getActivitiesByName(searchString, localSearchOptions);
	}

	/**
	 * The mergeTags and copyMembers flags are passed on untouched; any copying happens in the
	 * wrapped service.
	 */
	public String createActivityFromTemplate(Activity activity, String templateUUID,
			boolean mergeTags, boolean copyMembers) throws Exception {
		return service.createActivityFromTemplate(activity, templateUUID, mergeTags, copyMembers);
	}

	public void moveNode(NodeSummary node, NodeSummary parent,
			boolean notify) throws Exception{
		// Declares Exception, so a failed move reaches the caller exactly as the wrapped service
		// threw it.
		service.moveNode(node, parent, notify);
	}
	
	public OpenActivitiesServer getServerDetails(){
		return service.getServerDetails();
	}
	
	/**
	 * Declares OpenActivitiesException, which the wrapped service may throw and which passes
	 * through unchanged.
	 */
	public String getServerVersion() throws OpenActivitiesException{
		return service.getServerVersion();
	}

	public boolean getServerDisplayEmail(){
		return service.getServerDisplayEmail();
	}

	public boolean getServerHidePublic(){
		return service.getServerHidePublic();
	}
	
	/**
	 * The listener goes to the wrapped service, which drives the replay; cancelReplayCommands
	 * below forwards the stop request to that same service.
	 */
	public void replayCommands(ISyncServiceListener listener){
		service.replayCommands(listener);
	}
	
	public void cancelReplayCommands(){
		service.cancelReplayCommands();
	}
	
	/**
	 * Recording is switched on the wrapped service; the decorator keeps no flag of its own.
	 */
	public void setRecordingActive(boolean active){
		service.setRecordingActive(active);
	}

	public NodeCollection getAllNodes(NodeRetrievalOptions optionalInfo) {
		return service.getAllNodes(optionalInfo);
	}
	
	public MemberProfile getGroupMemberProfileByName(String nameOrEmail){
		return service.getGroupMemberProfileByName(nameOrEmail);
	}

	public MemberProfile getMemberProfileByEmail(String email) {
		return service.getMemberProfileByEmail(email);
	}

	public MemberProfile getMemberProfileByExId(String exid) {
		return service.getMemberProfileByExId(exid);
	}

	public NodeCollection getTodosInActivity(String activityUuid, NodeRetrievalOptions opt) throws OpenActivitiesException {
		return service.getTodosInActivity(activityUuid, opt);
	}

	public NodeCollection getTodos(NodeRetrievalOptions opt) throws OpenActivitiesException {
		return service.getTodos(opt);
	}

	public List<EventLogEntry> getActivityHistory(String nodeId, NodeRetrievalOptions opt) throws OpenActivitiesException {
		return service.getActivityHistory(nodeId, opt);
	}

	public List<EventLogEntry> getHistory(NodeRetrievalOptions opt) throws OpenActivitiesException {
		return service.getHistory(opt);
	}

	public String createActivityNodeWithEmail(String activityUuid,
			ActivityNode node, Content content, boolean notify) {
		// Forwarded like the other node-creation overloads, so it must be overridden separately to
		// be intercepted.
		return service.createActivityNodeWithEmail(activityUuid,node,content,notify);
	}

	public NodeCollection getEntryTemplates(String activityUuid) {
		return service.getEntryTemplates(activityUuid);
	}

	public boolean doLogError(boolean logError){
		// Returns whatever boolean the wrapped service gives back for the requested logging
		// setting.
		return service.doLogError(logError);
	}
}
