/*
 * Declares every operation a client uses against an activities repository, with the behaviour left
 * to the classes that implement it. Reads that return sets of nodes take NodeRetrievalOptions and
 * give back a NodeCollection, while tag reads take TagRetrievalOptions and give back arrays. Nodes
 * are addressed by String uuid throughout, and several operations come as overloads that add
 * options, media or a lookup flag. Every method declares OpenActivitiesException, and only the
 * update methods also declare NotFoundException.
 */
package com.ibm.openactivities.internal.service.client;

import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.Activity;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.data.EventLogEntry;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.Statement;
import com.ibm.openactivities.data.Tag;
import com.ibm.openactivities.data.TagRetrievalOptions;
import com.ibm.openactivities.exception.NotFoundException;
import com.ibm.openactivities.exception.OpenActivitiesException;

import java.util.List;

/**
 * Connection to an Open Activities repository.<br>
 * This interface abstracts the connection provided to the repository, allowing multiple implementations
 * to be provided.
 */
public interface IOapConnector {

    /**
     * Returns a String rather than the stored Activity, so a caller that needs the saved object
     * must fetch it again by that value.
     */
    public String createActivity(Activity activity) throws OpenActivitiesException;

    /**
     * One of only three declarations that also list NotFoundException; the other two are the
     * updateActivityNode overloads.
     */
    public void updateActivity(Activity activity) throws OpenActivitiesException, NotFoundException;

    public Activity getActivityByUuid(String uuid) throws OpenActivitiesException;

    /**
     * Same lookup as the one-argument overload, with NodeRetrievalOptions added; neither form
     * lists NotFoundException.
     */
    public Activity getActivityByUuid(String uuid, NodeRetrievalOptions options) throws OpenActivitiesException;

    public NodeCollection getActivities(NodeRetrievalOptions options) throws OpenActivitiesException;

    public NodeCollection getActivitiesByName(String name, NodeRetrievalOptions options) throws OpenActivitiesException;

    /**
     * Scoped to one activity by activityUuid, whereas getAllNodes takes only options and names no
     * activity.
     */
    public NodeCollection getNodesInActivity(String activityUuid, NodeRetrievalOptions options) throws OpenActivitiesException;

    public NodeCollection getAllNodes(NodeRetrievalOptions options) throws OpenActivitiesException;

    public NodeCollection getActivitiesRelatedToUri(String uri, NodeRetrievalOptions options) throws OpenActivitiesException;

    // Relationship operations
    public NodeCollection getChildren(String uuid, NodeRetrievalOptions options) throws OpenActivitiesException;

    /**
     * Shares its shape with getChildren and getAncestors: a uuid plus options, giving a
     * NodeCollection.
     */
    public NodeCollection getDescendents(String uuid, NodeRetrievalOptions options) throws OpenActivitiesException;

    public NodeCollection getAncestors(String uuid, NodeRetrievalOptions options) throws OpenActivitiesException;

    /**
     * Five profile lookups each take a single String key and return one MemberProfile; the
     * interface gives no rule for a key that matches nothing.
     */
    public MemberProfile getMemberProfileByLoginName(String username) throws OpenActivitiesException;

    public MemberProfile getMemberProfileByMemberId(String memberId) throws OpenActivitiesException;

    public MemberProfile getMemberProfileByExId(String externalId) throws OpenActivitiesException;

    public MemberProfile getMemberProfileByEmail(String emailAddress) throws OpenActivitiesException;

    public MemberProfile getGroupMemberProfileByName(String memberName) throws OpenActivitiesException;

    // Activity Entry operations
    public String createActivityNode(String activityUuid, ActivityNode activityNode) throws OpenActivitiesException;

    /**
     * Adds a List of Content to the two-argument form; the interface does not say whether an empty
     * list differs from the two-argument call.
     */
    public String createActivityNode(String activityUuid, ActivityNode activityNode, List<Content> media) throws OpenActivitiesException;

    public ActivityNode getActivityNodeByUuid(String uuid) throws OpenActivitiesException;

    public void updateActivityNode(ActivityNode node) throws OpenActivitiesException, NotFoundException;

    /**
     * Adds media in the same way as the three-argument createActivityNode.
     */
    public void updateActivityNode(ActivityNode node, List<Content> media) throws OpenActivitiesException, NotFoundException;

    public Content getContent(String uuid) throws OpenActivitiesException;

    public void removeNode(String uuid) throws OpenActivitiesException;

    public void undeleteNode(String uuid) throws OpenActivitiesException;

    public void purgeNode(String uuid) throws OpenActivitiesException;

    /**
     * Takes no uuid or options, unlike the other member reads.
     */
    public MemberProfile[] getRelatedMembers() throws OpenActivitiesException;

    // Entry-related operations
    public Tag[] getTagsForNode(String uuid, TagRetrievalOptions options) throws OpenActivitiesException;

    /**
     * Tags are passed as a String array; this method and addTagsToNode and setTagsForNode all
     * share that shape.
     */
    public void removeTagsFromNode(String uuid, String[] tags) throws OpenActivitiesException;

    public Tag[] getTags(TagRetrievalOptions options) throws OpenActivitiesException;

    public Tag[] findTags(String tag, TagRetrievalOptions options) throws OpenActivitiesException;

    public void addTagsToNode(String uuid, String[] tags) throws OpenActivitiesException;

    public void setTagsForNode(String uuid, String[] tags) throws OpenActivitiesException;

    public AclEntry[] getAclEntries(String uuid) throws OpenActivitiesException;

    /**
     * Takes a whole AclEntry array, whereas removeAclEntries picks entries by member id strings.
     */
    public void setAclEntries(String uuid, AclEntry[] entries) throws OpenActivitiesException;

    public void removeAclEntries(String uuid, String[] memberIds) throws OpenActivitiesException;


    /**
     * The interface sets no range on percentComplete, so any int reaches the implementation
     * unchecked here.
     */
    public void changeNodeCompletion(String uuid, int percentComplete) throws OpenActivitiesException;

    /**
     * As with changeNodeCompletion, no range is set on priority.
     */
    public void changeActivityPriority(String uuid, int priority) throws OpenActivitiesException;

    public void tuneOut(String uuid) throws OpenActivitiesException;

    public void tuneIn(String uuid) throws OpenActivitiesException;

    public Statement[] getStatements(String nodeUuid, String predicate) throws OpenActivitiesException;

    public void removeStatement(String statementUuid) throws OpenActivitiesException;

    public String createStatement(Statement statement) throws OpenActivitiesException;

    /**
     * Returns String arrays rather than a NodeCollection, unlike getActivitiesByName with the same
     * arguments.
     */
    public String[] findActivityByName(String name, NodeRetrievalOptions options) throws OpenActivitiesException;

    public String[] findEntriesInActivityByName(String name, String activityUuid, NodeRetrievalOptions options)
            throws OpenActivitiesException;

    public String[] findMemberDisplayNames(String startingName) throws OpenActivitiesException;

    /**
     * The boolean chooses between lookups within the implementation; the one-argument overload
     * gives no flag.
     */
    public String[] findMemberDisplayNames(String name, boolean useDirectory) throws OpenActivitiesException;

    /**
     * Here options is a plain int, not NodeRetrievalOptions, and the interface gives its values no
     * meaning.
     */
    public String duplicateActivity(String uuid, int options) throws OpenActivitiesException;

    /**
     * Same int options as the uuid form, but the source is passed as an Activity object.
     */
    public String duplicateActivity(Activity activity, int options) throws OpenActivitiesException;

    public String getThumbnailUri(String uuid) throws OpenActivitiesException;

    public NodeCollection getTodos(String uuid, NodeRetrievalOptions options) throws OpenActivitiesException;

    /**
     * History is returned as a List of EventLogEntry, not as a NodeCollection.
     */
    public List<EventLogEntry> getActivityHistory(String uuid, NodeRetrievalOptions options) throws OpenActivitiesException;

    public List<EventLogEntry> getHistory(NodeRetrievalOptions options) throws OpenActivitiesException;

    /**
     * Takes a single Content, where createActivityNode takes a List of them.
     */
    public String createActivityNodeWithEmail(String activityUuid, ActivityNode node,Content content) throws OpenActivitiesException;

}
