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
	 * The decorator keeps no state besides this reference, and every call is forwarded to it. The
	 * reference is never checked, so a null here only surfaces later, as a NullPointerException on
	 * the first delegated call.
	 */
	public OAServiceDecorator(OAService cs){
		this.service = cs;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public NodeCollection getNodesInActivity(String activity,int count,int offset){
		// Each method forwards to the matching overload on the wrapped service, not to a sibling
		// overload on this class. A subclass that overrides one overload, such as one
		// createActivityNode variant, leaves all the others reaching the core implementation
		// unchanged.
		return service.getNodesInActivity(activity, count, offset);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public NodeCollection getNodesInActivityThread(String entryId,int count,int offset){
		return service.getNodesInActivityThread(entryId, count, offset);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean resetService(String serverString,String userEmail,String password,boolean useCache){
		// Credentials and the cache flag pass straight to the wrapped service. Nothing is held
		// here, so a decorator never needs its own reset after the core is reset.
		return service.resetService(serverString, userEmail, password, useCache);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getChildrenCount(String nodeId) {
		return service.getChildrenCount(nodeId);
	}

	/**
	 * {@inheritDoc}
	 */
	public String createActivity(Activity info) throws Exception {
		// Checked exceptions from the wrapped service propagate unchanged. Overrides may narrow
		// the throws clause but cannot add new checked exceptions.
		return service.createActivity(info);
	}

	/**
	 * {@inheritDoc}
	 */
	public String createActivity(String title, List acl, String description, String[] tags,
			boolean isCommunityWide) throws Exception {
		return service.createActivity(title,acl,description,tags,isCommunityWide);
	}

	/**
	 * {@inheritDoc}
	 */	
	public String createActivity(String title, List acl, String description, String[] tags)  throws Exception {
		return service.createActivity(title,acl,description,tags);
	}

	/**
	 * {@inheritDoc}
	 */	
	public String createActivityNode(String failedActivityId, ActivityNode node, boolean isEphemeral) {
		return service.createActivityNode(failedActivityId, node, isEphemeral);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String createActivityNode(String activityId, ActivityNode node) {
		return service.createActivityNode(activityId,node);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String createActivityNode(String activityId, String title, String type,
			String parentId, String comment, boolean is_key_stone) {
		return service.createActivityNode(activityId,title,type,parentId,comment,is_key_stone);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String createActivityNode(String activityId, String title, String type, String parentId, String comment,
			List<Content> attachments, boolean is_key_stone) {
		return service.createActivityNode(activityId, title, type, parentId, comment,
				attachments, is_key_stone);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String createActivityNode(String activityId, String title, String type, String parentId, String comment,
			List<Content> attachments) {
		return service.createActivityNode(activityId, title, type, parentId, comment, attachments);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String createActivityNode(String failedActivityId, String title, String type, String parentId,
			String comment) {
		return service.createActivityNode(failedActivityId, title, type, parentId,
				comment);
	}

	/**
	 * {@inheritDoc}
	 */
	public void markActivityComplete(String id) {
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
	public void remove(NodeSummary[] node) {
		service.remove(node);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeACLEntries(String activityId, String[] principalIds) {
		service.removeACLEntries(activityId, principalIds);
	}

	/**
	 * {@inheritDoc}
	 */
	public Vector<String> addToACL(String activityId, String[] aclList, String[] principalType, String[] roleList) {
		return service.addToACL(activityId, aclList, principalType, roleList);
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
		service.updateActivity(activity);
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateActivityNode(ActivityNode activityNode,
			List<Content> attachments) throws Exception {
		service.updateActivityNode(activityNode, attachments);		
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
	public String createActivityNode(String failedActivityId, String title, String type, String parentId,
			String comment, List<Content> contents, boolean is_key_stone,
			boolean propagate_thumbnail) {
		return service.createActivityNode(failedActivityId, title, type, parentId,
				comment, contents, is_key_stone, propagate_thumbnail);
	}

	/**
	 * {@inheritDoc}
	 */
	public String createActivityNode(String failedActivityId,
			ActivityNode node, List<Content> attachments,
			boolean isEphemeral) {
		return service.createActivityNode(failedActivityId, node, attachments, isEphemeral);
	}

	/**
	 * {@inheritDoc}
	 */
	public void addUIListener(IAMObjectUIListener l) {
		// Listeners are registered on the wrapped service, which owns the listener set. An
		// override here must also be matched in removeUIListener and getUIListeners, or the three
		// would no longer refer to the same set.
		service.addUIListener(l);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean checkServiceNow() {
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
	public String[] findEntriesInActivityByName(String activityId,
			String partialName, NodeRetrievalOptions options) {
		return service.findEntriesInActivityByName(activityId, partialName, options);
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] findMemberDisplayNames(String partialName, boolean returnEmail) {
		return service.findMemberDisplayNames(partialName, returnEmail);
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
		// Unlike every other method here, this calls this class's own two-argument overload rather
		// than the wrapped service. An override of getActivities(int, int) in a subclass therefore
		// also changes this no-argument form.
		return getActivities(0,Integer.MAX_VALUE);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public NodeCollection getActivities(NodeRetrievalOptions optionalInfo) {
		return service.getActivities(optionalInfo);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public NodeCollection getActivitiesRelatedToUri(String uri, int pageSize,
			int page) {
		return service.getActivitiesRelatedToUri(uri, pageSize, page);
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
	public NodeCollection getAllNodes(int pageSize, int pageNum) {
		return service.getAllNodes(pageSize, pageNum);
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
	public NodeCollection getChildren(String uuid, int pageSize, int pageNum) {
		return service.getChildren(uuid, pageSize, pageNum);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public NodeCollection getSections(String activityId, int pageSize, int pageNum) {
		return service.getSections(activityId, pageSize, pageNum);
	}

	/**
	 * {@inheritDoc}
	 */
	public Content getContent(String contentId) {
		return service.getContent(contentId);
	}
	
	/**
	 * Plain pass-through, like getContent, but to the separate getContentByUuid operation on the
	 * wrapped service.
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
	public NodeCollection getDescendents(String nodeId, int maxNumberNodes,int maxLevel) {
		return service.getDescendents(nodeId,maxNumberNodes,maxLevel);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getMemberId() {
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
	public NodeCollection getMyTasks(int pageSize, int pageNum) {
		return service.getMyTasks(pageSize, pageNum);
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
	public NodeCollection getNodesInTrash(int pageSize, int pageNum) {
		return service.getNodesInTrash(pageSize, pageNum);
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
	public NodeSummary[] getRelatedActivities(String entryId) {
		return service.getRelatedActivities(entryId);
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
	public NodeCollection getTemplateActivities(int pageSize, int pageNum) {
		return service.getTemplateActivities(pageSize, pageNum);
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
		// Returns whatever set the wrapped service returns, with no copy made in this class.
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
		return service.hasService();
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeUIListener(IAMObjectUIListener l) {
		service.removeUIListener(l);
	}

	/**
	 * The methods from here on are plain pass-throughs like those above. Paging arguments are not
	 * checked or adjusted here, so their ranges are whatever the wrapped service accepts.
	 */
	public NodeCollection getCompletedActivities(int pageSize, int pageNum) {
		return service.getCompletedActivities(pageSize, pageNum);
	}

	public NodeCollection getTunedoutActivities(int pageSize, int pageNum) {
		return service.getTunedoutActivities(pageSize, pageNum);
	}

	public NodeCollection getPublicActivities(int pageSize, int pageNum) {
		return service.getPublicActivities(pageSize, pageNum);
	}

	public NodeCollection getActivitiesByPriority(int pageSize, int pageNum,
			int priority) {
		return service.getActivitiesByPriority(pageSize, pageNum, priority);
	}

	public void changeActivityPriority(NodeSummary nodeToChange, int priority) {
		service.changeActivityPriority(nodeToChange, priority);
	}

	public void setNodeCompletion(NodeSummary node, int percent) {
		service.setNodeCompletion(node,percent);
	}

	/**
	 * The no-argument getActivities() routes through this method, so overriding it affects both
	 * forms. The overload taking NodeRetrievalOptions goes straight to the wrapped service and is
	 * unaffected.
	 */
	public NodeCollection getActivities(int pageSize, int pageNum) {
		return service.getActivities(pageSize, pageNum);
	}

	public NodeCollection getMyTasksInActivity(String activityUuid, int count, int offset) {
		return service.getMyTasksInActivity(activityUuid, count, offset);
	}

	public NodeSummary getNodeSummaryByUuid(String uuid) {
		return service.getNodeSummaryByUuid(uuid);
	}

	public NodeCollection getActivitiesByName(String searchString,
			NodeRetrievalOptions localSearchOptions) {
		return service.getActivitiesByName(searchString, localSearchOptions);
	}

	public String createActivityFromTemplate(Activity activity, String comment,
			boolean makeOwner, boolean isThisTemplate) throws Exception {
		return service.createActivityFromTemplate(activity, comment, makeOwner, isThisTemplate);
	}

	public void moveNode(NodeSummary node, NodeSummary source,
			boolean importAllChildren) throws Exception{
		service.moveNode(node, source, importAllChildren);
	}
	
	public OpenActivitiesServer getServerDetails(){
		return service.getServerDetails();
	}
	
	/**
	 * OpenActivitiesException from the wrapped service reaches the caller untouched.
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
	 * Replay, cancel and recording form a group. Overriding one without the others leaves the rest
	 * acting on the core service, e.g. a cancel would not reach a replay started by an override.
	 */
	public void replayCommands(ISyncServiceListener listener){
		service.replayCommands(listener);
	}
	
	public void cancelReplayCommands(){
		service.cancelReplayCommands();
	}
	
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

	/**
	 * Both task queries pass the options object through as is. A null option set is handled, or
	 * not, by the wrapped service only.
	 */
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
			ActivityNode createdEntry, Content attachment, boolean isFinal) {
		return service.createActivityNodeWithEmail(activityUuid,createdEntry,attachment,isFinal);
	}

	public NodeCollection getEntryTemplates(String activityUuid) {
		return service.getEntryTemplates(activityUuid);
	}

	/**
	 * The return value comes solely from the wrapped service. A subclass wanting different logging
	 * behaviour must override this method.
	 */
	public boolean doLogError(boolean appendError){
		return service.doLogError(appendError);
	}
}
