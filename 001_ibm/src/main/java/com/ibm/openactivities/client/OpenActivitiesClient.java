/*
 * Declares the client-side operations on activities, nodes, content, tags, statements, access
 * control entries, event logs and member profiles, plus server details and the offline, recording
 * and sync switches. Many methods take a uuid string naming the node or activity they act on and
 * report failure through OpenActivitiesException. Retrieval methods take NodeRetrievalOptions,
 * TagRetrievalOptions or RetrievalOptions to shape results. Several single-object lookups, such as
 * getActivityByUuid and getNodeByUuid, also declare NotFoundException.
 */
package com.ibm.openactivities.client;

import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.Activity;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.data.EventCollection;
import com.ibm.openactivities.data.EventLogEntry;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.Node;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.data.RetrievalOptions;
import com.ibm.openactivities.data.Statement;
import com.ibm.openactivities.data.Tag;
import com.ibm.openactivities.data.TagRetrievalOptions;
import com.ibm.openactivities.exception.NotFoundException;
import com.ibm.openactivities.exception.OpenActivitiesException;

import java.util.Date;
import java.util.List;

public interface OpenActivitiesClient {

	/**
	 * Retrieves the server version using default service version.
	 * 
	 * @return A version id of the server.
	 */
	public String getServerVersion() throws OpenActivitiesException;

	/**
	 * Retrieves the server details.
	 * 
	 * @return A details of the server.
	 */
	public OpenActivitiesServer getServerDetails();

	/**
	 * Clears the server details.
	 */
	public void clearService();

	/**
	 * Takes no argument and declares no checked exception, unlike the lookups below by login name,
	 * member id, email, external id or group name.
	 */
	public MemberProfile getMemberProfile();

	/**
	 * Retrieves a string config setting from the server.
	 * 
	 * @param name
	 *            The config setting name.
	 * @param def
	 *            The default value.
	 */
	public String getStringConfig(String name, String def) throws OpenActivitiesException;

	public String createActivity(Activity activity) throws OpenActivitiesException;

	/**
	 * There are two overloads: one takes the uuid string and the other the Activity object; both
	 * take the same int flags and return a String.
	 */
	public String duplicateActivity(String uuid, int flags) throws OpenActivitiesException;

	public String duplicateActivity(Activity activity, int flags) throws OpenActivitiesException;

	public String insertIntoActivity(String sourceUuid, String targetActivityUuid, boolean includeSource) throws OpenActivitiesException;

	public Activity getActivityByUuid(String uuid, NodeRetrievalOptions options) throws OpenActivitiesException, NotFoundException;

	/**
	 * Has the same return type and exceptions as the overload with options, so callers that need
	 * no retrieval options can use it.
	 */
	public Activity getActivityByUuid(String uuid) throws OpenActivitiesException, NotFoundException;

	public Node getNodeByUuid(String uuid) throws OpenActivitiesException, NotFoundException;

	public NodeSummary getNodeSummaryByUuid(String uuid) throws OpenActivitiesException;

	public NodeCollection getActivities(NodeRetrievalOptions options) throws OpenActivitiesException;

	public NodeCollection getActivitiesByName(String name, NodeRetrievalOptions options) throws OpenActivitiesException;

	public NodeCollection getNodesInActivity(String uuid, NodeRetrievalOptions options) throws OpenActivitiesException;

	public NodeCollection getAllNodes(NodeRetrievalOptions options) throws OpenActivitiesException;

	public void updateActivity(Activity activity) throws OpenActivitiesException, NotFoundException;

	/**
	 * The two-argument overload below adds the stampMember flag; this one takes only the node.
	 */
	public void updateNode(Node node) throws OpenActivitiesException, NotFoundException;

	/**
	 * Overload of updateNode that adds a flag for stamping the current member as the modifier.
	 */
	public void updateNode(Node node, boolean stampMember) throws OpenActivitiesException, NotFoundException;

	public String createActivityNode(String uuid, ActivityNode node) throws OpenActivitiesException;

	/**
	 * This overload takes a List of Content alongside the node; both overloads return a String.
	 */
	public String createActivityNode(String uuid, ActivityNode node, List<Content> contents) throws OpenActivitiesException;

	/**
	 * removeNode, undeleteNode and purgeNode each take only a uuid and return nothing, so their
	 * outcome shows only through exceptions or later reads.
	 */
	public void removeNode(String uuid) throws OpenActivitiesException;

	public void undeleteNode(String uuid) throws OpenActivitiesException;

	public void purgeNode(String uuid) throws OpenActivitiesException;

	/**
	 * completion is a plain int, and the interface sets no range on it.
	 */
	public void setNodeCompletion(String uuid, int completion) throws OpenActivitiesException;

	/**
	 * tuneInActivity and tuneOutActivity form a pair that take the same activity uuid.
	 */
	public void tuneInActivity(String uuid) throws OpenActivitiesException;

	public void tuneOutActivity(String uuid) throws OpenActivitiesException;

	public ActivityNode getActivityNodeByUuid(String uuid) throws OpenActivitiesException, NotFoundException;

	public ActivityNode getActivityNodeByUuid(String uuid, NodeRetrievalOptions options) throws OpenActivitiesException, NotFoundException;

	public void updateActivityNode(ActivityNode node) throws OpenActivitiesException;

	/**
	 * This contents overload mirrors the one on createActivityNode.
	 */
	public void updateActivityNode(ActivityNode node, List<Content> contents) throws OpenActivitiesException;

	/**
	 * getContent and getContentByUuid share a signature; thumbnails can be read as Content, as a
	 * uri string or as a uuid string.
	 */
	public Content getContent(String uuid) throws OpenActivitiesException;

	public Date getContentLastModified(String uuid) throws OpenActivitiesException;

	public Content getThumbnail(String uuid) throws OpenActivitiesException;

	public String getThumbnailUri(String uuid) throws OpenActivitiesException;

	public String getThumbnailUuid(String uuid) throws OpenActivitiesException;

	public Content getContentByUuid(String uuid) throws OpenActivitiesException;

	public Tag[] getTagsForNode(String uuid, TagRetrievalOptions options) throws OpenActivitiesException;

	public void removeTagsFromNode(String uuid, String[] tags) throws OpenActivitiesException;

	public Tag[] getTags(TagRetrievalOptions options) throws OpenActivitiesException;

	public String[] findActivityByName(String text, NodeRetrievalOptions options) throws OpenActivitiesException;

	public String[] findEntriesInActivityByName(String name, String activityUuid, NodeRetrievalOptions options) throws OpenActivitiesException;

	/**
	 * findTags and findAllTags share a signature; both search by text under TagRetrievalOptions.
	 */
	public Tag[] findTags(String text, TagRetrievalOptions options) throws OpenActivitiesException;

	public Tag[] findAllTags(String text, TagRetrievalOptions options) throws OpenActivitiesException;

	/*
	 * Updates a tag with a new value across all nodes where it has this value
	 */
	public void updateTag(Tag tag, String newtag) throws OpenActivitiesException;

	/**
	 * addTagsToNode and setTagsForNode take names as a String array, as removeTagsFromNode does,
	 * while the tag reads return Tag objects.
	 */
	public void addTagsToNode(String uuid, String[] tags) throws OpenActivitiesException;

	public void setTagsForNode(String uuid, String[] tags) throws OpenActivitiesException;

	/**
	 * Statements are created from a Statement object, read back by subject and predicate strings,
	 * and removed by a uuid string.
	 */
	public String createStatement(Statement st) throws OpenActivitiesException;

	public Statement[] getStatements(String subj, String predicate) throws OpenActivitiesException;

	public void removeStatement(String uuid) throws OpenActivitiesException;

	/**
	 * ACL entries are read for a uuid as a whole or for one memberId, replaced with an array, and
	 * removed by member ids.
	 */
	public AclEntry[] getAclEntries(String uuid) throws OpenActivitiesException;

	public EventCollection getEventLog(String uuid) throws OpenActivitiesException;

	/**
	 * The one-argument form above takes no RetrievalOptions.
	 */
	public EventCollection getEventLog(String uuid, RetrievalOptions options) throws OpenActivitiesException;

	public AclEntry getAclEntry(String uuid, String memberId) throws OpenActivitiesException;

	public void setAclEntries(String uuid, AclEntry[] entries) throws OpenActivitiesException;

	public void removeAclEntries(String uuid, String[] memberIds) throws OpenActivitiesException;

	/**
	 * Ancestors, children and descendents of a uuid all come back as a NodeCollection under
	 * NodeRetrievalOptions.
	 */
	public NodeCollection getAncestors(String uuid, NodeRetrievalOptions options) throws OpenActivitiesException;

	public NodeCollection getChildren(String uuid, NodeRetrievalOptions options) throws OpenActivitiesException;

	public NodeCollection getDescendents(String uuid, NodeRetrievalOptions options) throws OpenActivitiesException;

	public NodeCollection getActivitiesRelatedToUri(java.lang.String uri, NodeRetrievalOptions options) throws OpenActivitiesException;

	public MemberProfile getMemberProfileByLoginName(String loginName) throws OpenActivitiesException;

	public MemberProfile getMemberProfileByMemberId(String memberId) throws OpenActivitiesException;

	public MemberProfile getMemberProfileByEmail(String email) throws OpenActivitiesException;

	public MemberProfile getMemberProfileByExId(String exId) throws OpenActivitiesException;

	public MemberProfile getGroupMemberProfileByName(String name) throws OpenActivitiesException;

	public MemberProfile[] findRelatedMembers(String name) throws OpenActivitiesException;

	public MemberProfile[] findMembers(String name) throws OpenActivitiesException;

	/**
	 * Directory searches take a long limit on the number of results in addition to the name.
	 */
	public MemberProfile[] findPersonsInDirectory(String name, long returnSizeLimit) throws OpenActivitiesException;

	/**
	 * Takes the same long returnSizeLimit as findPersonsInDirectory.
	 */
	public MemberProfile[] findGroupsInDirectory(String name, long returnSizeLimit) throws OpenActivitiesException;

	public MemberProfile[] getRelatedMembers() throws OpenActivitiesException;

	public String[] findMemberDisplayNames(String name) throws OpenActivitiesException;

	/**
	 * Adds a useDirectory flag to the one-argument form.
	 */
	public String[] findMemberDisplayNames(String name, boolean useDirectory) throws OpenActivitiesException;

	public void saveProperties(Node node) throws OpenActivitiesException;

	public void notify(String members, String state) throws OpenActivitiesException;

	public boolean checkIfNodeExists(String uuid) throws OpenActivitiesException;

	public boolean checkIfContentUriExists(String uuid) throws OpenActivitiesException;

	public void changeActivityPriority(String uuid, int priority) throws OpenActivitiesException;

	/**
	 * These three switches each take a boolean and declare no checked exception.
	 */
	public void setOffline(boolean offline);
	
	public void setRecordingActive(boolean active);

	public void setSyncActive(boolean active);

	public NodeCollection getTodos(String uuid, NodeRetrievalOptions options) throws OpenActivitiesException;

	/**
	 * History comes back as a List of EventLogEntry, unlike getEventLog, which returns an
	 * EventCollection.
	 */
	public List<EventLogEntry> getActivityHistory(String uuid, NodeRetrievalOptions options) throws OpenActivitiesException;

	public List<EventLogEntry> getHistory(NodeRetrievalOptions options) throws OpenActivitiesException;

	/**
	 * Unlike createActivityNode, this takes a single Content rather than a List.
	 */
	public String createActivityNodeWithEmail(String uuid, ActivityNode node, Content content) throws OpenActivitiesException;
	
}
