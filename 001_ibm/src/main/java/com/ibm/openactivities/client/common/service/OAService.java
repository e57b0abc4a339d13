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
import com.ibm.openactivities.exception.NotFoundException;
import com.ibm.openactivities.exception.OpenActivitiesException;

import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Interface for connecting to Open Activities server.
 *
 * <p/>
 *
 */
public interface OAService {

  /**
   * These three values are what hasService() returns. It is tri-state, unlike checkServiceNow(),
   * which returns only a boolean.
   */
  public static final int HAS_SERVICE = 1;
  /**
   * Zero means no connection has been made yet, or the last check failed.
   */
  public static final int NO_SERVICE = 0;
  /**
   * Negative means a server was reached but is not supported, so a "> 0" test treats only
   * HAS_SERVICE as connected.
   */
  public static final int UNSUPPORTED_SERVER = -1;

  /**
   * Reset service using supplied details. Only resets things if they differ
   * from the current connection details. If reset, the new details are checked
   * but if no connection is made or if the server isn't supported an error
   * is set as the activity description.
   *
   * @param server Instance endpoint URL.
   * @param user account username.
   * @param password  account password.
   * @param offline  whether the service works offline.
   */
  public boolean resetService(String server, String user, String password,
                           boolean offline);

  /**
   * Asynchronously determine whether the service has connected to
   * Open Activities or not.
   *
   * @return HAS_SERVICE=1 or NO_SERVICE=0 or UNSUPPORTED_SERVER=-1
   */
  public int hasService();
  
  /**
   * Force a synchronous check to see whether the service has connected to
   * Open Activities or not.
   *
   * @return true if the service is connected
   */
  public boolean checkServiceNow();

  /**
   * Create a new activity in Activities.
   *
   * @param activity The activity.
   *
   * @return The activity identifier.
   */
  public String createActivity(Activity activity) throws Exception;
  
  /**
   * Create a new activity in Activities.
   * 
   * @param name The activity name.
   * @param members The activity owner.
   * @param description The activity description.
   * @param tagNames The activity tags.
   * @return The activity identifier.
   * @throws Exception
   */
  public String createActivity(String name, List members,
      String description, String[] tagNames) throws Exception;
  
  /**
   * Create a new activity in Activities.
   * 
   * @param name The activity name.
   * @param members The activity owner
   * @param description The activity description.
   * @param tagNames The activity tags.
   * @param notify Whether listeners are told about the new activity.
   * @return The activity identifier.
   * @throws Exception
   */
  public String createActivity(String name, List members,
      String description, String[] tagNames, boolean notify) throws Exception; 

  /**
   * Create an Activity node in Activities.
   *
   * @param activityUuid The parent activity identifier.
   * @param node The node to add.
   *
   * @return The activity node identifier.
   */
  public String createActivityNode(String activityUuid, ActivityNode node);

  /**
   * Create an Activity node in Activities.
   *
   * @param activityUuid The parent activity identifier.
   * @param node The node to add.
   * @param contents Any attachments to the entry.
   * @param notify Whether listeners are told about the new node.
   *
   * @return The activity node identifier.
   */
  public String createActivityNode(String activityUuid, ActivityNode node, List<Content> contents,
                                 boolean notify);
  
  /**
   * Create an Activity node in Activities.
   * 
   * @param activityUuid The parent activity identifier.
   * @param node The node to add.
   * @param notify Whether listeners are told about the new node.
   * @return The activity node identifier.
   */
  public String createActivityNode(String activityUuid, ActivityNode node, boolean notify);

  /**
   * Retrieve full Activity from Activities Service.
   * Throws OpenActivity Exception.
   *
   * @param uuid The activity identifier.
   *
   * @return The activity.
   */
  public Activity getActivity(String uuid) throws Exception;

  /**
   * Retrieve Activities from service.
   *
   * @return The rootnodes.
   */
  public NodeCollection getActivities();
  
  /**
   * Get activities from service.
   * 
   * 
   * @param nro Options for the query
   * @return The activities
   */
  public NodeCollection getActivities(NodeRetrievalOptions nro);
  
  /**
   * Get activity by name.
   * 
   * @param name The name.
   * @param nro The retrieval options.
   * @return The activities.
   */
  public NodeCollection getActivitiesByName(String name, NodeRetrievalOptions nro);
  
  /**
   * Get a single activity node summary by its uuid from Activities service.
   * 
   * 
   * @param uuid
   * @return The NodeSummary.
   */
  public NodeSummary getNodeSummaryByUuid(String uuid);

  /**
   * Create an Activity node in Activities.
   *
   * @param name The activity node name.
   * @param description The activity node description.
   * @param type The activity node type.
   * @param parentUuid The parent node identifier.
   * @param activityUuid The activity identifier.
   *
   * @return The activity node identifier.
   */
  public String createActivityNode(String name, String description, String type,
                                 String parentUuid, String activityUuid);

  /**
   * Create an Activity node in Activities.
   *
   * @param name The activity node name.
   * @param description The activity node description.
   * @param type The activity node type.
   * @param parentUuid The parent node identifier.
   * @param activityUuid The activity identifier.
   * @param notify Whether listeners are told about the new node.
   *
   * @return The activity node identifier.
   */
  public String createActivityNode(String name, String description, String type,
                                 String parentUuid, String activityUuid, boolean notify);

  /**
   * Create an Activity node in Activities.
   *
   * @param name The activity node name.
   * @param description The activity node description.
   * @param type The activity node type.
   * @param parentUuid The parent node identifier.
   * @param activityUuid The activity identifier.
   * @param contents Any attachments to the entry.
   *
   * @return The activity node identifier.
   */
  public String createActivityNode(String name, String description, String type,
                                 String parentUuid, String activityUuid, List<Content> contents);

  /**
   * Create an Activity node in Activities.
   *
   * @param name The activity node name.
   * @param description The activity node description.
   * @param type The activity node type.
   * @param parentUuid The parent node identifier.
   * @param activityUuid The activity identifier.
   * @param contents Any attachments to the entry.
   * @param notify Whether listeners are told about the new node.
   *
   * @return The activity node identifier.
   */
  public String createActivityNode(String name, String description, String type,
                                 String parentUuid, String activityUuid, List<Content> contents,
                                 boolean notify);

  /**
   * Create an Activity node in Activities.
   *
   * @param name The activity node name.
   * @param description The activity node description.
   * @param type The activity node type.
   * @param parentUuid The parent node identifier.
   * @param activityUuid The activity identifier.
   * @param contents Any attachments to the entry.
   * @param notify Whether listeners are told about the new node.
   * @param isPrivate Whether the new node is private.
   *
   * @return The activity node identifier.
   */
  public String createActivityNode(String name, String description, String type,
                                 String parentUuid, String activityUuid, List<Content> contents,
                                 boolean notify, boolean isPrivate);

  /**
   * Retrieve specified Activity node.
   * Throws OpenActivity Exception.
   *
   * @param activityIdentifier The node identifier.
   */
  public ActivityNode getActivityNode(String activityIdentifier) throws Exception;

  /**
   * Update specified Activity.
   * Throws OpenActivity Exception.
   *
   * @param activity The activity to update.
   */
  public void updateActivity(Activity activity) throws Exception;

  /**
   * Update specified Activity node.
   * Throws OpenActivity Exception.
   *
   * @param node The node to update.
   */
  public void updateActivityNode(ActivityNode node) throws Exception;
  
  /**
   * Update specified Activity node and attach any attachments etc.
   * Throws OpenActivity Exception.
   * 
   * @param node The node to update
   * @param contents Any new attachments to include with this entry
   * @throws Exception
   */
  public void updateActivityNode(ActivityNode node, List<Content> contents) throws Exception;
  
  /**
   * A node is related to another activity if that node is a task or a link
   * or node that references another activity.
   * 
   * 
   * @param relatedActivitiesUri
   * @return
   */
  public NodeSummary[] getRelatedActivities(String relatedActivitiesUri);

  /**
   * Get all nodes in Trash from Activities Service.
   *
   * @param skip
   * @param max
   *
   * @return results The nodes.
   */
  public NodeCollection getNodesInTrash(int skip, int max);

  /**
   *  Get all template activities from Activities service.
   *
   *  @return results The nodes.
   */
  public NodeCollection getTemplateActivities();
  
  /**
   * Get template activities from Activities service.
   * @param skip Pagination start
   * @param max Pagination limit
   * @return The activities templates
   */
  public NodeCollection getTemplateActivities(int skip, final int max);

  /**
   *  Get all nodes from Activities service.
   *
   *  @param skip
   *  @param max
   *
   *  @return results The nodes.
   */
  public NodeCollection getAllNodes(int skip, int max);

  /**
   *  Get my tasks from Activities service.
   *
   *  @param skip
   *  @param max
   *
   *  @return results The nodes.
   */
  public NodeCollection getMyTasks(int skip, int max);

  /**
   *  Get nodes in activity from Activities service.
   *
   *  @param uuid
   *
   *  @return results The nodes.
   */
  public NodeCollection getNodesInActivity(String uuid);
  
  /**
   * Get nodes in activity based on the NodeRetrievalOptions
   * For e.g. to get nodes thread or entries in activity
   * set this in the options
   * 
   * @param uuid Activity uuid
   * @param nro Options
   * @return Matching Nodes
   */
  public NodeCollection getNodesInActivity(String uuid, NodeRetrievalOptions nro);

  /**
   * Get nodes under specified thread.
   * 
   *
   * @param uuid The root uuid.
   * @param skipResults The number of results to skip.
   * @param maxResults The max number to return.
   *
   * @return results The nodes.
   */
  public NodeCollection getNodesInActivityThread(String uuid, int skipResults, int maxResults);

  /**
   * Remove the tune-in entry in Activities.
   *
   * @param node The activity node.
   * @return true if successful
   */
  public boolean tuneOutActivity(NodeSummary node);

  /**
   * Add the tune-in entry in Activities.
   *
   * @param node The activity node.
   * @return true if successful
   */
  public boolean tuneInActivity(NodeSummary node);

  /**
   * Return the associated attachment or file.
   * 
   * @param id The attachments identifier.
   * 
   * @return The content.
   */
  public Content getContent(String id);
  
  /**
   * Return the associated attachment or file.
   * 
   * @param uuid The attachments  nodes uuid.
   * @return The content.
   */
  public Content getContentByUuid(String uuid);

  /**
   * Remove the specified activity node by UUID.
   *
   * @param uuid The activity node identifier.
   */
  public void remove(String uuid);

  /**
   * Remove the specified activity node by summary object.
   *
   * @param node The activity node summary.
   */
  public void remove(NodeSummary node);

  /**
   * Remove the specified activity node by an array of summary objects.
   *
   * @param nodes The activity node array.
   */
  public void remove(NodeSummary[] nodes);

  /**
   * This takes the same array of node summaries as remove(NodeSummary[]).
   */
  public void undelete(NodeSummary[] nodes);

  /**
   * Get the user identifier.
   *
   * @return The id or null if not logged in.
   */
  public String getUserIdentifier();

  /**
   * Retrieve all descendants for the specified node id.
   *
   *
   * @param uuid The uuid.
   * 
   * @return collection
   */
  public NodeCollection getDescendents(String uuid);

  /**
   * Retrieve descendants for the specified node id.
   *
   * @param uuid The uuid.
   * @param skipResults The skip.
   * @param maxResults The max to return.
   * 
   * @return collection
   */
  public NodeCollection getDescendents(String uuid, int skipResults, int maxResults);

  /**
   * Retrieve all ancestors for the specified node id.
   *
   * @param uuid The uuid.
   * 
   * @return collection
   */
  public NodeCollection getAncestors(String uuid);

  /**
   * Add the specified listener.
   *
   * @param listener The listener.
   */
  public void addUIListener(IAMObjectUIListener listener);

  /**
   * Remove the specified listener.
   *
   * @param listener The listener.
   */
  public void removeUIListener(IAMObjectUIListener listener);

  /**
   * Return ACL entries for associated activity.
   *
   * @param activityUuid activity uuid.
   * 
   * @return collection
   */
  public AclEntry[] getACLEntries(String activityUuid);

  /**
   * Return people with access to view associated activity.
   *
   * @param activityUuid activity uuid.
   * 
   * @return collection
   */
  public Vector<AclEntry> getMembers(String activityUuid);

  /**
   * Return people with access to edit associated activity.
   *
   * @param activityUuid activity uuid.
   * 
   * @return collection
   */
  public Vector<AclEntry> getOwners(String activityUuid);
  
  /**
   * Return people with read access to associated activity.
   *
   * @param activityUuid activity uuid.
   * 
   * @return collection
   */
  public Vector<AclEntry> getReaders(String activityUuid);

  /**
   * Get the current list of ui listeners.
   *
   * @return The listeners.
   */
  public Set<IAMObjectUIListener> getUIListeners();

  /**
   * Add to the ACL of an Activity.
   *
   * @param activityUuid The Activity node to add ACL for.
   * @param memberLst Names or e-mail addresses to add as members.
   * @param editorLst Names or e-mail addresses to add as owners.
   * @param viewerLst Names or e-mail addresses to add as readers.
   * 
   * @return collection
   */
  public Vector<String> addToACL(String activityUuid, String[] memberLst, String[] editorLst, String[] viewerLst);

  /**
   * Remove entries from the ACL.  If entry is empty the array will 
   * be reset to filled with the activity author.
   *
   * @param activityUuid The activity uuid.
   * @param memberUuids The entries to remove.
   */
  public void removeACLEntries(String activityUuid, String[] memberUuids);

  /**
   * Add the specified tags to the node summary.
   *
   * @param uuid The activity node uuid.
   * @param newTags The tags to add.
   */
  public void addTagsToNode(String uuid, String[] newTags);

  /**
   * Remove the specified tags from the node summary.
   *
   * @param uuid The activity node uuid.
   * @param oldTags The tags to remove.
   */
  public void removeTagsFromNode(String uuid, String[] oldTags);

  /**
   * Retrieve Activities from service.
   *
   * @param skip Pagination start point
   * @param max Pagination result limit
   *
   * @return The rootnodes.
   */
  public NodeCollection getActivities(int skip, int max);

  /**
   * Get nodes under specified activity.
   *
   * @param uuid The activity.
   * @param skip Pagination start point, -1 if not used
   * @param max Pagination result limit, -1 if not used
   *
   * @return results The nodes.
   */
  public NodeCollection getNodesInActivity(String uuid, int skip, int max);

  /**
   * Retrieve Activities containing URI.
   *
   * @param skip The skip.
   * @param max The max.
   * @param uri The URI to search.
   *
   * @return The rootnodes.
   */
  public NodeCollection getActivitiesRelatedToUri(String uri, int skip, int max);

  /**
   * Find members matching display name.
   *
   * @param name  The display name to match.
   * @param useDirectory Whether the member directory is searched as well.
   *
   * @return The matching names.
   */
  public String[] findMemberDisplayNames(String name, boolean useDirectory);

  /**
   * Find activity matching given name.
   *
   * @param name The name.
   *
   * @return The matching names.
   */
  public String[] findActivityByName(String name);

  /**
   * Find activity matching given name and optionally scope.
   * 
   * @param name
   * @param nro The nodeRetrievalOptions
   * @return matching names
   */
  public String[] findActivityByName(String name,
      NodeRetrievalOptions nro);
  
  /**
   * Find entries under an activity matching given name and scope.
   *
   * @param searchString
   * @param activityUuid Activity uuid
   * @param nro NodeRetrievalOptions
   *
   * @return matching names
   */
  public String[] findEntriesInActivityByName(String searchString, String activityUuid,
      NodeRetrievalOptions nro);

  /**
   * Find entries on the current server based on the user's tag prefix.
   *
   * @param filter  The prefix.
   *
   * @return The tags matching the prefix.
   */
  public String[] findTags(String filter);

  /**
   * Returns the number of children of the given node. This may not be
   * exact.
   *
   * @param nodeUUID
   * @return
   */
  public int getChildrenCount(String nodeUUID);

  /**
   * Return children for the specified node id.
   *
   * @param uuid The uuid.
   * @param skip The skip.
   * @param max The max to return.
   * 
   * @return collection
   */
  public NodeCollection getChildren(String uuid, int skip, int max);

  /**
   * Return sections entries.
   *
   * @param uuid The uuid.
   * @param skip The skip.
   * @param max The max to return.
   * 
   * @return collection
   */
  public NodeCollection getSections(String uuid, int skip, int max);

  /**
   * Mark the Activity as being complete.
   *
   * @param activityUuid The activity.
   */
  public void markActivityComplete(String activityUuid);

  /**
   * Mark the Activity as being incomplete.
   *
   * @param activityUuid The activity.
   */
  public void markActivityIncomplete(String activityUuid);

  /**
   * Get the member's profile information.
   * @return The profile or null if not found.
   */
  public MemberProfile getMembershipProfile();

  /**
   * Get the member id for this instance.
   * @return The member id or null if not logged in.
   */
  public String getMemberId();

  /**
   * Get the member thumbnail.
   *
   * @param id The ObjectEntry identifier.
   * @return The thumbnail or null if none.
   */
  public Content getThumbnail(String id);

  /**
   * Get all completed nodes from Activities service.
   * 
   * @param skip The node retrieval skip.
   * @param max  The node retrieval max.
   * @return The collection of completed activities.
   */
  public NodeCollection getCompletedActivities(int skip, int max);

  /**
   * Get all tuned out nodes from Activities service.
   * @param skip Pagination start
   * @param max  Pagination limit
   * @return The collection of tuned out activities.
   */
  public NodeCollection getTunedoutActivities(int skip, int max);

  /**
   * Get public activities from Activities service.
   * 
   * @param skip Pagination start
   * @param max Pagination limit
   * @return The collection of activities.
   */
  public NodeCollection getPublicActivities(int skip, int max);

  /**
   * Get activities by priority from Activities service.
   * @param skip Pagination start
   * @param max Pagination limit
   * @param priority The priority of the activity
   * @return The collection of activities.
   */
  public NodeCollection getActivitiesByPriority(int skip, int max, int priority);

  /**
   * Re-Prioritize the Activity.
   * @param node Node to have the priority changed
   * @param priority The new Priority.
   */
  public void changeActivityPriority(NodeSummary node, int priority);
  
  /**
   * Change the completion status for the node.
   * 
   * @param node
   * @param percentComplete
   */
  public void setNodeCompletion(NodeSummary node, int percentComplete);

  
  /**
   * Just like getMyTasks, except it only returns tasks assigned to the current
   * user for the given activity
   * @param actUuid
   * @param skip
   * @param max
   * @return
   */
  public NodeCollection getMyTasksInActivity(String actUuid, int skip, int max);

  /**
   * Creates activities from an existing template
   * @param activity Data for the new activity
   * @param templateUUID The activity to use as template
   * @param mergeTags Whether the given tags are added to the template's tags instead of replacing them
   * @param copyMembers Whether the template's members are copied to the new activity
   * @return Uuid of the new Activity
   */
  public String createActivityFromTemplate(Activity activity, String templateUUID, boolean mergeTags, boolean copyMembers)
    throws OpenActivitiesException, NotFoundException, Exception;
  
  /**
   * Move a node to another node
   * @param toMoveNode
   * @param parent
   */
  public void moveNode(NodeSummary toMoveNode, NodeSummary parent, boolean notify) throws OpenActivitiesException, Exception;
  
  
  /**
   * The server we currently have connected to in the OA Service
   */
  public OpenActivitiesServer getServerDetails();
  
  /**
   * Utility to retrieve activities server version
   */
  public String getServerVersion() throws OpenActivitiesException;
  
  /**
   * Utility to get the server setting as to whether email should be returned or not.
   * 
   * @return
   */
  public boolean getServerDisplayEmail();
  
  /**
   * Whether the server is hiding public activities
   * 
   * @return
   */
  public boolean getServerHidePublic();
  
  /**
   * Calling with {@code true} starts recording, calling with {@code false} stops recording
   * and calling replay will start sending all the commands executed since the call to
   * this method with {@code true}
   * @param activate
   */
  public void setRecordingActive(boolean activate);
  

  /**
   * Replay commands on the UI
   * @param listener
   */
  public void replayCommands(ISyncServiceListener listener);
  
  /**
   * Cancel replaying of commands
   */
  public void cancelReplayCommands();
  
  /**
   * Get all nodes based on the selected options.
   * @param nro
   * @return
   */
  public NodeCollection getAllNodes(NodeRetrievalOptions nro);
  
  /**
   * Get member profile information based on their email address
   * @param emailAddress
   * 
   * @return
   */
  public MemberProfile getMemberProfileByEmail(String emailAddress);
  
  /**
   * Get the profile by way of their external id
   * @param externalId
   * @return
   */
  public MemberProfile getMemberProfileByExId(String externalId);
  
  /**
   * Get the public profile of a group by way of the group name
   * @param groupName
   * 
   * @return
   */
  public MemberProfile getGroupMemberProfileByName(String groupName);

  /**
   * Get the todos for this activity
   * @param nro Additional filters for the todos
   * @return
   */
  public NodeCollection getTodosInActivity(String activityUuid, NodeRetrievalOptions nro) throws OpenActivitiesException;;

  
  /**
   * Get all todos in the server
   * @param nro Additional filters
   * @return
   * @throws OpenActivitiesException If the service doesn't support todo
   */
  public NodeCollection getTodos(NodeRetrievalOptions nro) throws OpenActivitiesException;
  
  /**
   * Returns the history of the given activity
   * based on the given {@link NodeRetrievalOptions}
   * (record {@code type == History} ) for
   * now.
   * @param activityUuid
   * @return
   * @throws OpenActivitiesException 
   */
  public List<EventLogEntry> getActivityHistory(String activityUuid, NodeRetrievalOptions options) throws OpenActivitiesException;
  
  
  /**
   * Returns all the history of all activities based on the given {@link NodeRetrievalOptions}
   * (record {@code type == History})
   * @return
   */
  public List<EventLogEntry> getHistory(NodeRetrievalOptions options) throws OpenActivitiesException;
  
  /**
   * Creates a new entry in the activity based on a email message
   * that has also the attachment given.
   * @param activityUuid
   * @param node
   * @param content
   * @param notify
   * @return
   */
  public abstract String createActivityNodeWithEmail(String activityUuid, ActivityNode node,
          Content content, boolean notify);
  
  
  /**
   * Get the templates used on the given activity, or all the ones
   * in the server if activityUuid is {@code null}
   * @param activityUuid
   * @return
   */
  public NodeCollection getEntryTemplates(String activityUuid);
  
  /**
   * Enables/Disables logging of errors for this service instance
   * @param logError
   * @return
   */
  public boolean doLogError(boolean logError);

}
