package com.ibm.openactivities.internal.service.client;

import com.ibm.openactivities.client.OpenActivitiesClient;
import com.ibm.openactivities.client.OpenActivitiesServer;
import com.ibm.openactivities.constant.Permission;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.Activity;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.data.EventCollection;
import com.ibm.openactivities.data.EventLogEntry;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.MemberStamp;
import com.ibm.openactivities.data.Node;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.data.RetrievalOptions;
import com.ibm.openactivities.data.Statement;
import com.ibm.openactivities.data.Tag;
import com.ibm.openactivities.data.TagRetrievalOptions;
import com.ibm.openactivities.data.helper.DateHelper;
import com.ibm.openactivities.exception.NotFoundException;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.internal.service.client.resources.ClientResourceHelper;
import com.ibm.openactivities.util.GuidGenerator;
import com.ibm.openactivities.util.LogUtil;
import com.ibm.openactivities.util.ResourceBundleHelper;
import com.ibm.openactivities.util.ServiceUtilities;

import java.util.Date;
import java.util.List;

/**
 * Defines the programming interface for client services that establish a connection
 * to an Activities server. The connection properties (such as server URL and
 * credentials) are set by calling one of this object's setConnector factory
 * method overloads.
 */
public abstract class OpenActivitiesClientImpl implements OpenActivitiesClient 
{

	protected static final String VERSION_2 = "2.0";
	
	/**
	 * Set by the subclass's setConnector. getServerVersion copes with it being null.
	 */
	protected OpenActivitiesServer _serverDetails;

	/**
	 * Nearly every call in this class is delegated to this connector. Subclasses set it in
	 * setConnector.
	 */
	protected IOapConnector _oap;
	
	/**
	 * The current user's profile. Used for created and modified stamps, and may be null.
	 */
	protected MemberProfile _profile;
	
	// *****************************************************************************************************************
	// Service Status
	// *****************************************************************************************************************

	ResourceBundleHelper _resources = ClientResourceHelper.getResourceHelper();

	/**
	 * The message is built only when tracing is enabled. It reads the server version from
	 * _serverDetails and handles a missing profile.
	 */
	protected void traceConnector(String api)
	{
		if (LogUtil.isTraceEnabled()) 
		{
			String msg = "Using " + api + " standard Activities Connector against server version " + _serverDetails.getServerVersion();
			
    		if (_profile != null) 
    			msg += "\nUser " + _profile.getDisplayName() + ", " + _profile.getEmail();
    		else
    			msg += "\nNo User Profile available";
    		    		
    		LogUtil.traceMessage("OpenActivitiesClientImpl", "traceConnector", msg);
		}		
	}
	
	/**
	 * reset the authentication context so the next call requiring authentication will cause
	 * authentication to be performed again.
	 */
	public void clearService() 
	{
		// no-op, derived classes can override this to refresh context
	}
	
	/**
	 * get the authenticated member profile for the current invoking user.  This value is 
	 * mainly used to return the membership details of the current user, in case this information
	 * is required by the client.
	 * @return {@link MemberProfile} - defines the current user's identity to the service.
	 */
	public MemberProfile getMemberProfile() 
	{
		return _profile;
	}
	
	protected IOapConnector getConnector()
	{
		return _oap;
	}

	// *****************************************************************************************************************
	// Activities
	// *****************************************************************************************************************
	
	/*
	 * Creates an activity in LC
	 */
	public String createActivity(Activity activity) throws OpenActivitiesException 
	{
		//ensure that a new guid is set if not already done so
		if (activity.getName() == null || activity.getName() .equals("")) {
			// An empty name is replaced before the call. Visible activities get the localized
			// untitled label; hidden ones get a single space, as the existing comment says.
			if (activity.isHidden() != true) {
				activity.setName(_resources.getString("label.untitled"));
			} else {
				activity.setName(" "); // hidden activities should have a space as name
			}
		}
		String activityUuid = activity.getUuid();
		
		// A uuid that is null or starts with "$$" gets a fresh GUID, and it is set on the passed
		// object, so the caller sees the uuid that was sent.
		if ((activityUuid == null) || activityUuid.startsWith("$$"))
			activity.setUuid(GuidGenerator.next());
		
		// Returns whatever uuid the connector reports, which may differ from the one set on the
		// activity above.
		return _oap.createActivity(activity);
	}

	public String duplicateActivity(String activityUuid, int flags) throws OpenActivitiesException 
	{
		return _oap.duplicateActivity(activityUuid, flags);
	}

	public String duplicateActivity(Activity dupActivity, int flags) throws OpenActivitiesException 
	{
		return _oap.duplicateActivity(dupActivity, flags);
	}
	
	/* 
	 * Returns the activity with the given unique ID
  	 */
	public Activity getActivityByUuid(String activityUuid) throws OpenActivitiesException, NotFoundException 
	{
		return _oap.getActivityByUuid(activityUuid);
	}

	/* 
	 * Returns the activity with the given unique ID
  	 */
	public Activity getActivityByUuid(String activityUuid, NodeRetrievalOptions options) throws OpenActivitiesException, NotFoundException 
	{
		return _oap.getActivityByUuid(activityUuid, options);
	}

	/*
	 * @see com.ibm.openactivities.client.OpenActivitiesClient#getNodeSummaryByUuid(java.lang.String)
	 */
	public NodeSummary getNodeSummaryByUuid(String nodeUuid) throws OpenActivitiesException 
	{
		// The uuid is looked up as an activity, so a uuid that does not belong to an activity ends
		// in the activity lookup's outcome.
		return (getActivityByUuid(nodeUuid));
	}

	/* 
	 * Retrieves the current user's activities
  	 */
	public NodeCollection getActivities(NodeRetrievalOptions options) throws OpenActivitiesException 
	{
		return _oap.getActivities(options);
	}

	/* 
	 * Finds the activities with the given name for the current user
  	 */
	public NodeCollection getActivitiesByName(String activityName, NodeRetrievalOptions options) throws OpenActivitiesException 
	{
		return _oap.getActivitiesByName(activityName, options);
	}
	
	public NodeCollection getNodesInActivity(String activityUuid, NodeRetrievalOptions options) throws OpenActivitiesException 
	{
		return _oap.getNodesInActivity(activityUuid, options);
	}

	// *****************************************************************************************************************
	// Nodes
	// *****************************************************************************************************************

	public NodeCollection getAllNodes(NodeRetrievalOptions options) throws OpenActivitiesException 
	{
		return _oap.getAllNodes(options);
	}

	/* 
	 * Updates an activity in LC
	 */
	public void updateActivity(Activity activity) throws OpenActivitiesException, NotFoundException 
	{
		_oap.updateActivity(activity);
	}
	
	/**
	 * method to create an activity node for the given activityUuid.
	 * @see com.ibm.openactivities.client.OpenActivitiesClient#createActivityNode(java.lang.String, com.ibm.openactivities.data.ActivityNode)
	 */
	public String createActivityNode(String activityUuid, ActivityNode node) throws OpenActivitiesException 
	{
		return createActivityNode(activityUuid, node, null);
	}

	/**
	 * method to create an activity node and the given content as a child to the activity. If the child node
	 * specifies a parent uuid, it will be placed in the activity under that parent node. The content 
	 * associated with the activity node will be set and recorded as well.
	 * 
	 * @see com.ibm.openactivities.client.OpenActivitiesClient#createActivityNode(java.lang.String, com.ibm.openactivities.data.ActivityNode, java.util.List)
	 */
	public String createActivityNode(String activityUuid, ActivityNode node, List<Content> contents) throws OpenActivitiesException 
	{
		return createActivityNode(activityUuid,node, contents, true);
	}
		
	/**
	 * Sets defaults on the passed node before sending it, so the caller's object is changed even
	 * if the connector call fails.
	 */
	protected String createActivityNode(String activityUuid, ActivityNode node, List<Content> contents, boolean stampUser) throws OpenActivitiesException 
	{
		//ensure that a new guid is set if not already done so
		if (node.getName() == null || node.getName().equals("")) 
			node.setName(_resources.getString("label.untitled"));
		
		String newUuid = node.getUuid();
		
		// A uuid that is null or starts with "$$" is replaced with a fresh GUID. Any other uuid is
		// kept and sent as is.
		if ((newUuid == null) || newUuid.startsWith("$$"))
			node.setUuid(GuidGenerator.next());
		
		// The node is always tied to the given activity, overwriting any activity uuid it carried.
		node.setActivityUuid(activityUuid);
		
		// A null or empty parent makes the node a direct child of the activity itself.
		if (node.getParentUuid() == null || node.getParentUuid().length() == 0)
			node.setParentUuid(activityUuid);

		//stamp creation and modification with the current user
		if (stampUser) {
			// One timestamp is shared, so created and modified hold the same instant.
			Date now = DateHelper.getCurrentTimestamp();
			node.setCreated(new MemberStamp(now, _profile));
			node.setLastModified(new MemberStamp(now, _profile));
		}
		
		//Update content size (an approximate value)
		node.setContentSize((null == node.getDescription())?node.getName().length():node.getName().length()+node.getDescription().length());
		// The name is never null here because it was defaulted above. Only the description can be
		// null. Example: name "Plan" (4) and description "Draft notes" (11) give 15; with no
		// description it is 4.
		String resultUuid = null;

		// A null list selects the overload without contents. An empty list still goes to the
		// overload with contents.
		if (contents == null)
			resultUuid = _oap.createActivityNode(activityUuid, node);
		else
			resultUuid = _oap.createActivityNode(activityUuid, node, contents);
		
		return resultUuid;
	}
	
	public void removeNode(String nodeUuid) throws OpenActivitiesException 
	{
		_oap.removeNode(nodeUuid);
	}
	
	public void undeleteNode(String nodeUuid) throws OpenActivitiesException 
	{
		_oap.undeleteNode(nodeUuid);
	}
	
	public void purgeNode(String nodeUuid) throws OpenActivitiesException 
	{
		_oap.purgeNode(nodeUuid);
	}

	/**
	 * Returns the ActivityNode with the given unique Id.
	 * If it is not found, the uuid mapped between the online and offline stores is tried.
	 */
	public ActivityNode getActivityNodeByUuid(String nodeUuid) throws OpenActivitiesException, NotFoundException 
	{
		ActivityNode node = null;
		
		try 
		{ 
			node = _oap.getActivityNodeByUuid(nodeUuid);
		}
		
		catch (NotFoundException ne) 
		{
			String otherSideUuid = nodeUuid;
			
			// The fallback only runs after NotFoundException. A POJO connector maps the uuid from
			// online to offline, and any other connector maps it from offline to online.
			if (_oap instanceof OapConnectorPOJO) 
				otherSideUuid = SynchDriver.getCommandProcessor().mapOnLineToOffLineUuid(nodeUuid);
			else 
				otherSideUuid = SynchDriver.getCommandProcessor().mapOffLineToOnLineUuid(nodeUuid);

			// If the mapping gives back the same uuid, ignoring case, the original
			// NotFoundException is rethrown. A NotFoundException from the second lookup is not
			// caught.
			if (nodeUuid.equalsIgnoreCase(otherSideUuid)) 
				throw ne;
			else 
				node = _oap.getActivityNodeByUuid(otherSideUuid);
		}

		return (node);
	}
	
	/**
	 * Returns the Node with the given unique Id
	 * @see com.ibm.openactivities.client.OpenActivitiesClient#getNodeByUuid(java.lang.String)
	 */
	public Node getNodeByUuid(String uuid) throws OpenActivitiesException, NotFoundException
	{
		throw new UnsupportedOperationException(_resources.getString("err.getnodebyuuid.notimplemented"));		
	}

	@Override
	public ActivityNode getActivityNodeByUuid(String nodeUuid, NodeRetrievalOptions options) throws OpenActivitiesException,
			NotFoundException {
		// not supported by this client
		return null;
	}

	public void updateActivityNode(ActivityNode actNode) throws OpenActivitiesException 
	{
		//don't stamp updater member stamp
		_oap.updateActivityNode(actNode);
	}
	
	public void updateNode(Node actNode) throws OpenActivitiesException
	{
		updateNode(actNode,true);
	}

	/**
	 * Updates the node information. Applies to both nodes and activity nodes as well
	 * @param actNode
	 * @throws OpenActivitiesException
	 */
	public void updateNode(Node actNode, boolean stampMember) throws OpenActivitiesException
	{
		throw new UnsupportedOperationException(_resources.getString("err.updatenode.notimplemented"));
	}

	public void updateActivityNode(ActivityNode actNode, List<Content> contents) throws OpenActivitiesException 
	{
		_oap.updateActivityNode(actNode, contents);
	}

	public Content getContent(String nodeUuid) throws OpenActivitiesException 
	{
		Content content = null;

		// Unlike getActivityNodeByUuid, there is no online/offline uuid fallback here. A
		// NotFoundException from the lookup propagates.
		ActivityNode node = _oap.getActivityNodeByUuid(nodeUuid);

		// A null node gives null content, and no content request is made.
		if (node != null) 
			content = _oap.getContent(node.getContentUri());

		return (content);
	}
	
    public Content getThumbnail(String nodeUuid) throws OpenActivitiesException
    {
        // Content is requested by the thumbnail uri as returned, with no null check in between.
        String thumbUri = getThumbnailUri(nodeUuid);
        return _oap.getContent(thumbUri);
    } 

    public String getThumbnailUri(String nodeUuid) throws OpenActivitiesException
    {
        return _oap.getThumbnailUri(nodeUuid);
    } 
    
    public String getThumbnailUuid(String nodeUuid) throws OpenActivitiesException 
    {
        throw new UnsupportedOperationException("Get thumbnail uuid not implemented in the client library");
    } 

	public Content getContentByUuid(String nodeUuid) throws OpenActivitiesException 
	{
		// The uuid is passed where getContent above passes a content uri.
		return _oap.getContent(nodeUuid);
	}



	// *****************************************************************************************************************
	// Tags
	// *****************************************************************************************************************
	
	public Tag[] getTagsForNode(String nodeUuid, TagRetrievalOptions options) throws OpenActivitiesException 
	{
		return _oap.getTagsForNode(nodeUuid, options);
	}

	public void removeTagsFromNode(String itemId, String[] tags) throws OpenActivitiesException 
	{
		_oap.removeTagsFromNode(itemId, tags);
	}
	
	public Tag[] getTags(TagRetrievalOptions options) throws OpenActivitiesException 
	{
		return _oap.getTags(options);
	}

	public Tag[] findTags(String pattern, TagRetrievalOptions options) throws OpenActivitiesException 
	{
		return _oap.findTags(pattern, options);
	}

	public Tag[] findAllTags(String pattern, TagRetrievalOptions options) throws OpenActivitiesException 
	{
		throw new OpenActivitiesException(_resources.getString("err.methoed.notimplemented"));
	}

	public void updateTag(Tag tag, String newName) throws OpenActivitiesException 
	{
		throw new OpenActivitiesException(_resources.getString("err.methoed.notimplemented"));
	}
	
	public void addTagsToNode(String itemId, String[] tags) throws OpenActivitiesException 
	{
		_oap.addTagsToNode(itemId, tags);
	}
	
	public void setTagsForNode(String itemId, String[] tags) throws OpenActivitiesException 
	{
		_oap.setTagsForNode(itemId, tags);
	}
	
	// *****************************************************************************************************************
	// Status Updates
	// *****************************************************************************************************************
	
	public String createStatement(Statement status) throws OpenActivitiesException 
	{
		throw new UnsupportedOperationException(_resources.getString("err.notimplemented", "CreateStatement")); 
	}

	public Statement[] getStatements(String nodeUuid, String predicate) throws OpenActivitiesException 
	{
		throw new UnsupportedOperationException(_resources.getString("err.notimplemented", "GetStatements")); 
	}

	public void removeStatement(String statusUuid) throws OpenActivitiesException 
	{
		throw new UnsupportedOperationException(_resources.getString("err.notimplemented", "RemoveStatement")); 
	}

	// *****************************************************************************************************************
	// ACLs
	// *****************************************************************************************************************
	
	/*
	 * @see com.ibm.openactivities.client.OpenActivitiesClient#getAclEntries(java.lang.String)
	 */
	public AclEntry[] getAclEntries(String nodeUuid) throws OpenActivitiesException 
	{
		// Community-explicit ids are resolved to the community's uuid before asking the server.
		// Other ids go straight to the connector.
		if (ServiceUtilities.isCommunityExplicitUuid(nodeUuid)) 
		{
			AclEntry[] acls = _oap.getAclEntries(ServiceUtilities.getCommunityExplicitUuid(nodeUuid));
			
			// Filter out the entries whose member type is 2
			AclEntry[] new_acls = new AclEntry[acls.length];
			int cnt = 0;
			
			for (int i = 0; i < acls.length; i++) 
			{
				// Entries are dropped by member type alone. Their order is kept.
				if (acls[i].getMemberProfile().getMemberType() == MemberProfile.MemberType.COMMUNITY) 
					continue;
				
				new_acls[cnt] = acls[i];
				cnt++;
			}
			
			AclEntry[] result = new AclEntry[cnt];
			System.arraycopy(new_acls, 0, result, 0, cnt);
			return result;
		}
		
		// return the server's acls
		return (_oap.getAclEntries(nodeUuid));
	}

	/*
	 * 
	 *  a role member should only return one acl entry per entity...the server would
	 *  be designed to prevent the creation of two entries for the same member and node
	 *  
	 *  just in case...let's take the highest role and that's it
	 */
	private String getRole(int permission) {
		String role = "reader";
		
		if (check(permission, Permission.EDIT_ALL_ENTRIES.getMask()))
			role = "owner";
		else if (check(permission, Permission.EDIT_PERSONAL_ENTRIES.getMask()))
			role = "member";
		
		return role;
	}
	
	private boolean check (int permission, int mask) {
		if ((permission & mask) == mask)
			return true;
		
		return false;
	}
	
	public EventCollection getEventLog(String nodeId)throws OpenActivitiesException
	{
		return null;
	}
	
	public EventCollection getEventLog(String nodeId, RetrievalOptions options)throws OpenActivitiesException
	{
		return null;
	}

    public AclEntry getAclEntry(String entityId, String memberId) throws OpenActivitiesException 
    {
		// Entries are read for entityId, and the one whose member id equals memberId, ignoring case, is returned.
		// The first match wins. Null is returned when there is no match or no entries.
		AclEntry[] entries = getAclEntries(entityId);
		AclEntry entry = null;
		
		for (int i = 0; entries != null && i < entries.length; i++) 
		{
			if (entries[i].getMemberId().equalsIgnoreCase(memberId)) 
			{
				entry = entries[i];
				break;
			}
		}
		
		return entry;
    }
    
    /*
     * @see com.ibm.openactivities.client.OpenActivitiesClient#setAclEntries(java.lang.String, com.ibm.openactivities.data.AclEntry[])
     */
	public void setAclEntries(String nodeId, AclEntry[] aclEntries) throws OpenActivitiesException 
	{
		_oap.setAclEntries(nodeId, aclEntries);
	}
	
	/*
	 * @see com.ibm.openactivities.client.OpenActivitiesClient#removeAclEntries(java.lang.String, java.lang.String[])
	 */
	public void removeAclEntries(String resourceId, String[] memberIds) throws OpenActivitiesException 
	{
		_oap.removeAclEntries(resourceId, memberIds);
	}
	
	// *****************************************************************************************************************
	// Hierarchies
	// *****************************************************************************************************************

	public NodeCollection getAncestors(String nodeUuid, NodeRetrievalOptions options) throws OpenActivitiesException 
	{
		throw new UnsupportedOperationException(_resources.getString("err.notimplemented", "GetAncestors")); 
	}


	public NodeCollection getChildren(String nodeUuid, NodeRetrievalOptions options) throws OpenActivitiesException 
	{
		return _oap.getChildren(nodeUuid, options);
	}


	public NodeCollection getDescendents(String nodeUuid, NodeRetrievalOptions options) throws OpenActivitiesException 
	{
		return _oap.getDescendents(nodeUuid, options);
	}

    // *****************************************************************************************************************
    // Members
    // *****************************************************************************************************************
    
    public NodeCollection getActivitiesRelatedToUri(String targeturi, NodeRetrievalOptions options) throws OpenActivitiesException 
    {
    	return _oap.getActivitiesRelatedToUri(targeturi, options);
    }

    public MemberProfile getMemberProfileByLoginName(String loginName) throws OpenActivitiesException
	{
    	return _oap.getMemberProfileByLoginName(loginName);
	}
	
	public MemberProfile getMemberProfileByMemberId(String memberId) throws OpenActivitiesException
	{
		return _oap.getMemberProfileByMemberId(memberId);
	}
	
	public MemberProfile getMemberProfileByExId(String exId) throws OpenActivitiesException
	{
		return _oap.getMemberProfileByExId(exId);
	}
	
	public MemberProfile getMemberProfileByEmail(String email) throws OpenActivitiesException
	{
		return _oap.getMemberProfileByEmail(email);
	}

	/**
	 * Not supported by this client.
	 */
	public MemberProfile[] findRelatedMembers(String nameFragment) throws OpenActivitiesException 
	{
		return null;
	}
	/**
	 * Not supported by this client.
	 */
	public MemberProfile[] findMembers(String nameFragment) throws OpenActivitiesException 
	{
		return null;
	}

	public String[] findMemberDisplayNames(String searchPhrase) throws OpenActivitiesException
	{
		return _oap.findMemberDisplayNames(searchPhrase, false);
	}

	/**
	 * Searches for member display names matching the search phrase, optionally in the directory.
	 * 
	 * @param searchPhrase
	 * @param useDirectory
	 * @throws OpenActivitiesException
	 */
	public String[] findMemberDisplayNames(String searchPhrase, boolean useDirectory) throws OpenActivitiesException
	{
		return _oap.findMemberDisplayNames(searchPhrase, useDirectory);
	}

	public String[] findActivityByName(String searchPhrase, NodeRetrievalOptions options) throws OpenActivitiesException
	{
		return _oap.findActivityByName(searchPhrase, options);
	}

	/*
	 * @see com.ibm.openactivities.client.OpenActivitiesClient#findEntriesInActivityByName(java.lang.String, java.lang.String, com.ibm.openactivities.data.NodeRetrievalOptions)
	 */
	public String[] findEntriesInActivityByName(String name, String activityUuid, NodeRetrievalOptions options) throws OpenActivitiesException
	{
		return _oap.findEntriesInActivityByName(name, activityUuid, options);
	}
	
    public com.ibm.openactivities.data.MemberProfile[] findPersonsInDirectory(String personName, long returnSizeLimit) throws OpenActivitiesException 
    {
   		return null;
    }
	
    /**
     * Not supported by this client.
     */
    public MemberProfile[] findGroupsInDirectory(String groupName, long returnSizeLimit) throws OpenActivitiesException 
    {
    	return null;
    }
    
	public MemberProfile[] getRelatedMembers() throws OpenActivitiesException 
	{
		return (_oap.getRelatedMembers());
	}
	
	// *****************************************************************************************************************
	// Misc
	// *****************************************************************************************************************

	public void setNodeCompletion(String nodeUuid, int completion) throws OpenActivitiesException 
	{
		_oap.changeNodeCompletion(nodeUuid, completion);
	}

	/**
	 * Tuning in and out only change activity priority: 1 for in, 0 for out.
	 */
	public void tuneInActivity(String activityUuid) throws OpenActivitiesException 
	{
		changeActivityPriority(activityUuid, NodeRetrievalOptions.Priority.NORMAL);
	}

	public void tuneOutActivity(String activityUuid) throws OpenActivitiesException 
	{
	    changeActivityPriority(activityUuid, NodeRetrievalOptions.Priority.TUNED_OUT);
	}

	/**
	 * Gets the value of a named string configuration setting as defined on the server.
	 */
	public String getStringConfig(String key, String defVal) throws OpenActivitiesException 
	{
		//not supported by this client
		return null;
	}

	/**
	 * Returns the server details for this connection to the server.
	 */
	public OpenActivitiesServer getServerDetails()
	{
		return (_serverDetails);
	}

	/**
	 * Returns the version of the LC server. The version is defined as a string value in the form <major>.<minor>.<maintenance>.
	 */
	public String getServerVersion() throws OpenActivitiesException 
	{
		// Gives null when no server details were obtained, instead of failing.
		if (_serverDetails == null)
			return null;
			
		return _serverDetails.getServerVersion();
	}

	public void loadProperties(Node node) throws OpenActivitiesException 
	{
		// no-op
	}
	
	public void saveProperties(Node node) throws OpenActivitiesException 
	{
		// no-op
	}
	
	@Override
	public MemberProfile getGroupMemberProfileByName(String communityName) throws OpenActivitiesException 
	{
		return _oap.getGroupMemberProfileByName(communityName);
	}

	public void notify(String email, String message) throws OpenActivitiesException
	{
		//no-op
	}
	
	public boolean checkIfNodeExists(String nodeUuid) throws OpenActivitiesException
	{
		throw new UnsupportedOperationException(_resources.getString("err.notimplemented", "CheckIfNodeExists")); 
	}

	public boolean checkIfContentUriExists(String contentUri) throws OpenActivitiesException
	{
		throw new UnsupportedOperationException(_resources.getString("err.notimplemented", "CheckIfContentUriExists")); 
	}

    public void changeActivityPriority(String activityuuid, int prio) throws OpenActivitiesException 
    {
        this._oap.changeActivityPriority(activityuuid, prio);
	}
	
	@Override
	public Date getContentLastModified(String contentUri) throws OpenActivitiesException 
	{
		throw new OpenActivitiesException("Service method not implemented yet"); 
	}
	
	public String insertIntoActivity(String sourceUuid, String targetActivityUuid, boolean includeSource) throws OpenActivitiesException
	{
		throw new UnsupportedOperationException(_resources.getString("err.notimplemented", "insertIntoActivity")); 
	}

	public void setOffline(boolean bool)
	{
		LogUtil.traceMessage("OpenActivitiesClientImpl", "setOffline", "" + bool);
	}
	
	public void setRecordingActive(boolean _active)
	{
		LogUtil.traceMessage("OpenActivitiesClientImpl", "setRecordingActive", "" + _active);
	}
	
	/**
	 * When true, createActivityNodeWithEmail keeps incoming created and modified stamps instead of
	 * stamping the current user.
	 */
	protected boolean _syncActive = false;
	public void setSyncActive(boolean bool)
	{
		// the requested value is only logged, _syncActive is left unchanged
		LogUtil.traceMessage("OpenActivitiesClientImpl", "setSyncActive", "" + bool + " (ignored!)");
	}

	public NodeCollection getTodos(String activityuuid, NodeRetrievalOptions options) throws OpenActivitiesException 
	{
		return _oap.getTodos(activityuuid, options);
	}
	
	/*
	 * @see com.ibm.openactivities.client.OpenActivitiesClient#getActivityHistory(java.lang.String, com.ibm.openactivities.data.NodeRetrievalOptions)
	 */
	public List<EventLogEntry> getActivityHistory(String activityUuid, NodeRetrievalOptions nro) throws OpenActivitiesException
	{
		return _oap.getActivityHistory(activityUuid, nro);
	}

	public List<EventLogEntry> getHistory(NodeRetrievalOptions nro) throws OpenActivitiesException
	{
		return _oap.getHistory(nro);
	}
	
	public String createActivityNodeWithEmail(String activityUuid, ActivityNode node, Content content) throws OpenActivitiesException
	{
		//ensure that a new guid is set if not already done so
		if (node.getName() == null || node.getName().equals("")) 
			node.setName(_resources.getString("label.untitled"));
		
		// Only a null uuid is replaced here. Any uuid already set is kept as is.
		if (node.getUuid() == null)
			node.setUuid(GuidGenerator.next());
		
		node.setActivityUuid(activityUuid);
		
		if (node.getParentUuid() == null || node.getParentUuid().length() == 0)
			node.setParentUuid(activityUuid);

		//stamp creation and modification, keeping existing stamps while syncing
		Date now = DateHelper.getCurrentTimestamp();
		
		// In the sync branch, each existing stamp has its profile looked up again through the
		// connector, which takes one request per stamp. A stamp that is missing is filled with the
		// current user and time.
		if (_syncActive)
		{
			if (node.getCreated() != null)
			{
				MemberProfile mp = node.getCreated().getMemberProfile();
				MemberProfile mpc = null;
				// The profile is looked up by external id when present, otherwise by email. The
				// profile returned by the lookup replaces the one on the stamp.
				if (mp.getExId() != null)
				{
					mpc = getMemberProfileByExId(mp.getExId());
				}
				else
				{
					mpc = getMemberProfileByEmail(mp.getEmail());
				}

				Date dt = null;
				// The stamp's own date is kept. The current time is used only when that date is
				// null.
				if (node.getCreated().getDate() != null)
					dt = node.getCreated().getDate();
				else
					dt = now;
				
				node.setCreated(new MemberStamp(dt, mpc));
			}
			else
			{
				node.setCreated(new MemberStamp(now, _profile));
			}
			
			if (node.getLastModified() != null)
			{
				MemberProfile mp = node.getLastModified().getMemberProfile();
				MemberProfile mpc = null;
				if (mp.getExId() != null)
					mpc = getMemberProfileByExId(mp.getExId());
				else
					mpc = getMemberProfileByEmail(mp.getEmail());

				Date dt = null;
				if (node.getLastModified().getDate() != null)
					dt = node.getLastModified().getDate();
				else
					dt = now;
				
				node.setLastModified(new MemberStamp(dt, mpc));
			}
			else
			{
				node.setLastModified(new MemberStamp(now, _profile));
			}
		}
		else
		{
			node.setCreated(new MemberStamp(now, _profile));
			node.setLastModified(new MemberStamp(now, _profile));
		}
		
		//Update content size (an approximate value)
		node.setContentSize((null == node.getDescription())?node.getName().length():node.getName().length()+node.getDescription().length());
		return _oap.createActivityNodeWithEmail(activityUuid, node, content);
	}
}
