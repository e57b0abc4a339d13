package com.ibm.openactivities.internal.service.core;

import com.ibm.openactivities.ExecutionContext;
import com.ibm.openactivities.constant.Role;
import com.ibm.openactivities.data.Acl;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.Activity;
import com.ibm.openactivities.data.EventLogEntry;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.MemberStamp;
import com.ibm.openactivities.data.Node;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.helper.DateHelper;
import com.ibm.openactivities.data.helper.PermissionHelper;
import com.ibm.openactivities.exception.AuthorizationException;
import com.ibm.openactivities.exception.NodeNotFoundException;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.internal.service.store.helper.ContentHelper;
import com.ibm.openactivities.resources.CSResourceBundle;
import com.ibm.openactivities.util.ResourceBundleHelper;

import java.util.BitSet;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Core business object for an Activity node object resource.
 * Provides special methods to support saving object as either an Activity, SubActivity or ActivityEntry object in the datastore.
 */
public class ActivityBo extends NodeBo {
	
	/**
	 * Loaded once for each business object. It supplies the localized untitled label and the
	 * not-open error text.
	 */
	private ResourceBundleHelper _csresource = CSResourceBundle.getResourceHelper();
	
	/**
	 * Constructor for an existing database entry with Bitset.
	 * @param context the execution context
	 * @param data the Activity data object
	 * @param fields the BitSet of fields to open
	 * @throws OpenActivitiesException
	 */
	protected ActivityBo(ExecutionContext context, Activity data,  BitSet fields) throws OpenActivitiesException {
		this(context);
		open(data, fields);
	}

	/**
	 * Constructor for an existing database entry.
	 * Established a data access object to run operations against the datastore.
	 * @param context the execution context
	 * @throws OpenActivitiesException
	 */
	public ActivityBo(ExecutionContext context) throws OpenActivitiesException {
		super(context);

		// Assigns the inherited _dao. The Activity-specific queries run through the node DAO.
		_dao = getDaoFactory().getNodeDao();
	}

	public String getUuid() throws OpenActivitiesException {
		return _data.getUuid();
	}

	/**
	 * Returns the core object which is the representation of this business object that may be exposed to the public API.
	 * @return the Activity data object
	 */
	protected Activity getDataObject() {
		return (Activity)_data;
	}

	public void open(String uuid) throws OpenActivitiesException {
		open(uuid, null);
	}

	/**
	 * {@inheritDoc}
	 */
	public void open(String uuid, BitSet fields) throws OpenActivitiesException{
		// The UUID is trimmed before the lookup, and the not-found error reports the trimmed
		// value.
		String activityUuid = trimUuid(uuid);
		Node node = _dao.getNode(activityUuid);
		if (node == null) {
			throw new NodeNotFoundException(activityUuid);
		}
		
		AclBo bo = new AclBo(getExecutionContext());
		// Node permissions are filled in from the activity's ACL entries before the node is
		// wrapped. The same ACL is then attached to the Activity.
		populatePermissions(node, bo.openGetEntries(activityUuid, null));
		
	    Activity activity = new Activity(node);
	    activity.setAcl(bo.toDataObject());
		
		open(activity, fields);
		
		// Opening by UUID also records an access. This read therefore writes to the store, which
		// opening from a data object does not.
		updateLastAccessed();
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * Save implementation.
	 * @param skipContentCreation set True for conditions where content object creation can be bypassed.
	 * @throws OpenActivitiesException
	 * @see BaseBo#save()
	 */
	@Override
	public void save(boolean skipContentCreation) throws OpenActivitiesException {
		if (!this.skipPermissionCheck()) {
			PermissionHelper permHelper = new PermissionHelper(this.getExecutionContext().getMemberId(), _data);
			if (!permHelper.canEdit()) {
				// The arguments are the node UUID, the permissions held, and the required edit
				// mask.
				String msg = logPerimissionFailure(_data.getUuid(), _data.getPermissions(), permHelper.getEditPermission().getMask());
				throw new AuthorizationException(msg);
			}
		}
		
	    super.save(skipContentCreation);
	    // Event code 1 is written only when the edit check and the save both succeed.
	    createLogEntry(new EventLogEntry(EventLogEntry.Type.UPDATEACTIVITY, _data.getUuid(), _data.getUuid(), _data.getName(), false));
	}
	
	/**
	 * Save the activity entry when a move to a target Activity.
	 * Inserts an entry in the eventloglevel table for the move operation.
	 * @param oldParentUuid the activity the entry is being moved from
	 * @param newParentUuid the target activity the entry is moved into
	 * @param rollback true if last operation failed and we are rolling back this operation
	 * @throws OpenActivitiesException
	 */
	public void saveMoveToEntry(String oldParentUuid, String newParentUuid, boolean rollback) throws OpenActivitiesException {
		if (!this.skipPermissionCheck()) {
			PermissionHelper permHelper = new PermissionHelper(this.getExecutionContext().getMemberId(), _data);
			if (!permHelper.canAddChild()) {
				String msg = logPerimissionFailure(_data.getUuid(), _data.getPermissions(), permHelper.getEditPermission().getMask());
				throw new AuthorizationException(msg);
			}
		}
	
		// During a rollback nothing is saved. The move event is still logged with its rollback
		// flag set. The codes are 22 for an entry move, 20 for a move to and 21 for a move from.
		if (!rollback) {
			super.save(true);
		}
		
	    createLogEntry(new EventLogEntry(EventLogEntry.Type.MOVETOENTRY, _data.getUuid(), _data.getUuid(), oldParentUuid, newParentUuid, rollback));
	}
	
	/**
	 * When moving the source Activity into the target Activity, save the move and log entry in the eventloglevel.
	 * @param oldParentUuid the old parent UUID that this activity was previously in
	 * @param newParentUuid the UUID of the new parent activity
	 * @param rollback true if last operation failed and we are rolling back this operation
	 * @throws OpenActivitiesException
	 */
	public void saveMoveTo(String oldParentUuid, String newParentUuid, boolean rollback) throws OpenActivitiesException {
		if (!this.skipPermissionCheck()) {
			PermissionHelper permHelper = new PermissionHelper(this.getExecutionContext().getMemberId(), _data);
			if (!permHelper.canAddChild()) {
				String msg = logPerimissionFailure(_data.getUuid(), _data.getPermissions(), permHelper.getEditPermission().getMask());
				throw new AuthorizationException(msg);
			}
		}
		
		if (!rollback) {
			super.save(true);
		}
	    createLogEntry(new EventLogEntry(EventLogEntry.Type.MOVETOACTIVITY, _data.getUuid(), _data.getUuid(), oldParentUuid, newParentUuid, rollback));
	}

	/**
	 * When moving the source target Activity into the source Activity, save the move and log entry in the eventloglevel.
	 * @param oldParentUuid old parent activity
	 * @param newParentUuid new parent activity
	 * @param rollback defines whether a failing task requires a rollback of the operations represented by the log entry
	 * @throws OpenActivitiesException
	 */
	public void saveMoveFrom(String oldParentUuid, String newParentUuid, boolean rollback) throws OpenActivitiesException {
		if (!this.skipPermissionCheck()) {
			PermissionHelper permHelper = new PermissionHelper(this.getExecutionContext().getMemberId(), _data);
			if (!permHelper.canAddChild()) {
				String msg = logPerimissionFailure(_data.getUuid(), _data.getPermissions(), permHelper.getEditPermission().getMask());
				throw new AuthorizationException(msg);
			}
		}
	
		if (!rollback) {
			super.save(true);
		}
		
	    createLogEntry(new EventLogEntry(EventLogEntry.Type.MOVEFROMACTIVITY, _data.getUuid(), _data.getUuid(), oldParentUuid, newParentUuid, rollback));
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Save implementation with skip parameter set default to true.
	 * @see BaseBo#save()
	 */
	@Override
	public void save() throws OpenActivitiesException {
		// By default, saving skips content creation.
		save(true);
	}
	
	protected void uploadLastModified(Date lastModifiedDate, MemberProfile lastModifiedUser) throws OpenActivitiesException {
		if(lastModifiedUser == null){
			lastModifiedUser = getMemberProfile();
		}
		// The in-memory stamp is updated first, and then only the last-modified value is written
		// for this activity.
		_data.setLastModified(new MemberStamp(lastModifiedDate, lastModifiedUser));
		
		_dao.updateLastModified(_data.getUuid(), _data.getLastModified());
	}
	
	protected void uploadLastModified(String activityUuid, Date lastModifiedDate, MemberProfile lastModifiedUser) throws OpenActivitiesException {
		// A null or empty UUID makes this a no-op. A null date means now, and a null user means
		// the current member.
		if (activityUuid == null || activityUuid.length()<=0){
			return;
		}
		
		if(lastModifiedUser == null){
			lastModifiedUser = getMemberProfile();
		}
		MemberStamp lm;
		if(lastModifiedDate == null){
			Date current = new Date(System.currentTimeMillis());
			lm = new MemberStamp(current, lastModifiedUser);
		} else
			lm = new MemberStamp(lastModifiedDate, lastModifiedUser);
		_dao.updateLastModified(activityUuid, lm);
	}
	
	/**
	 * Retrieve the last modified date of the latest change from the eventloglevel table.
	 * @param activityUuid the attribute of the activity we want the last modified date for
	 * @param lastAccess check if there was a more current last modified date than the provided value 
	 * @return the most recent last modified date in the eventloglevel
	 * @throws OpenActivitiesException
	 */
	public Date getCILastModified(String activityUuid, Date lastAccess) throws OpenActivitiesException {
		return new EventLogEntryBo(this.getExecutionContext()).getActivityCILastModified(activityUuid, lastAccess);
	}
	
	/**
	 * Retrieve the last modified date in the eventloglevel.
	 * @param descendantNodeUuid the node UUID we want to get the activity's last modified date
	 * @param lastAccess checks whether eventloglevel has a higher last modified date than the value provided
	 * @return the most recent last modified date of the activity containing the node
	 * @throws OpenActivitiesException
	 */
	public Date getActivityCILastModifiedByDescendantNodeUuid(String descendantNodeUuid, Date lastAccess) throws OpenActivitiesException {
		return new EventLogEntryBo(this.getExecutionContext()).getActivityCILastModifiedByDescendantNodeUuid(descendantNodeUuid, lastAccess);
	}

	/**
	 * {@inheritDoc}
	 * @see #create(Activity, BitSet)
	 */
	public void create(Activity data) throws OpenActivitiesException {
		create(data, null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void create(Activity data,  BitSet fields) throws OpenActivitiesException {
		// One timestamp is shared, so the created, last-modified and last-accessed values of a new
		// activity are equal.
		Date currentTime = DateHelper.getCurrentTimestamp();
		setupActivityDefaults(data, currentTime);
		
		// The description is prepared, and possibly truncated, before the node insert. Its content
		// is stored only after the node exists.
		ContentReference descRef = prepareDescriptionContent(ContentHelper.truncateLongDescription(data), data);
		
		_dao.insert(data);
		// This assigns _data directly instead of calling open(String), so no ACL load and no
		// last-accessed update happen on create.
		super.open(fields);
		_data = data;

		MemberProfile memberProfile = this.getMemberProfile();
		
		// This must follow the _data assignment, because createAcls reads the new activity's UUID
		// from _data.
		createAcls(memberProfile);
		
		createContentIfExists(descRef);
		
		updateTree();
		
		createLogEntry(new EventLogEntry(EventLogEntry.Type.CREATEACTIVITY, _data.getUuid(), _data.getUuid(), _data.getName(), false), memberProfile);
	
		createTags();
		
		saveFields();
	    
	    // re-org positions after insertion
	    reogranizePositions(_data.getPosition(), Integer.MIN_VALUE, data.getParentUuid(), data.getUuid());
	}

	/**
	 * Setup default Activity attributes.
	 * 
	 * @param data the Activity object to set the defaults
	 * @param currentTime the the date to use for setting activity field attributes, including created, last modified, and last accessed
	 * @throws OpenActivitiesException
	 */
	private void setupActivityDefaults(Activity data, Date currentTime) throws OpenActivitiesException {
		if (data.getName()==null || data.getName().equals("")){
			// Hidden activities keep an empty or null name. All others get the localized untitled
			// label.
			if (!data.isHidden())
				data.setName(_csresource.getString("label.untitled"));
		}
		if (data.getUuid() == null) {
			// A UUID is generated only when none is supplied. The external ID, node alias and
			// activity UUID below all equal it, because an activity is its own root.
			data.setUuid(this.generateUuid());
		}
		
		// init valid UUID extension ID
		data.setExid(data.getUuid());
		data.setNodeAlias(data.getUuid());

		// set the cialias
		data.setActivityUuid(data.getUuid());
		
		// Parent defaults are applied before the default position is calculated from the parent.
		setupDefaultsFromParentActivity(data);
		
		// Integer.MIN_VALUE marks an unset position
		if (data.getParentUuid() != null && data.getPosition() == Integer.MIN_VALUE){			
			calculateDefaultCreationPosition(data);
		}
		
		MemberProfile user = this.getMemberProfile();
		// Created and last-modified stamps that are already supplied are kept. Last accessed is
		// always reset.
		if(data.getCreated() == null){
			data.setCreated(new MemberStamp(currentTime, user));
		}
		if(data.getLastModified() == null){
			data.setLastModified(new MemberStamp(currentTime, user));
		}
		data.setLastAccessed(currentTime);
	}
	
	/**
	 * Creates ACLs from parameter.
	 * Generates default owner Acl if no Acl passed.
	 * 
	 * @param user the member profile to create the Acl record for
	 */
	private void createAcls(MemberProfile user) throws OpenActivitiesException{
		List<AclEntry> entriesToCreate = new LinkedList<AclEntry>();
		AclEntry userEntry = new AclEntry();
	
		Activity ciA = (Activity)_data;
		
		//user passed in
		boolean ownerIsSet = false;
		if (ciA.getAcl()!= null){
			AclEntry[] entries = ciA.getAcl().getEntries();
			if (entries!=null){
				ExecutionContext context = new ExecutionContext();
				MemberProfileBo memBo = new MemberProfileBo(context);
				for (int i=0; i<entries.length; i++) {
					//service can create multiple entries
					AclEntry cur = (AclEntry)entries[i].clone();
					cur.setObjectUuid(_data.getUuid());
					memBo.openByMemberId(cur.getMemberId(), null);
					entriesToCreate.add(cur);
					
					// If the current user is not among the passed entries, a default owner entry
					// for them is appended below.
					if (user.equals(cur.getMemberProfile(), true)){
						ownerIsSet = true;
					}
				}
			}
		}
		
		//did not pass in user for owner, set to current user
		if (!ownerIsSet){
			userEntry = new AclEntry();
			userEntry.setObjectUuid(_data.getUuid());
			userEntry.setMemberId(user.getMemberId());
			// member type 0 is a person
			userEntry.setMemberType(MemberProfile.MemberType.PERSON);
			userEntry.setPermissions(Role.OWNER.getMask());
			userEntry.setRole(Role.OWNER.getName());
			userEntry.setMemberProfile(user);
			entriesToCreate.add(userEntry);
		}
		
		AclEntry[] acls = entriesToCreate.toArray(new AclEntry[entriesToCreate.size()]);
		// The Acl stored on the activity includes any default owner entry that was added.
		Acl acl = new Acl(_data.getUuid(), entriesToCreate);
		
		((Activity)_data).setAcl(acl);
		
		//activity owner gave themselves permission to do everything
		_data.setPermissions(Role.OWNER.getMask());
		
		//create the acl
		AclBo bo = new AclBo(this.getExecutionContext());
		bo.create(_data.getUuid(), acls, _data.getPermissions(), user);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Node toDataObject() throws OpenActivitiesException {
		return toDataObject(null);
	}
	
	/**
	 * {@inheritDoc}
	 * Retrieve Activity definition along with its node entries.
	 * The toDataObject method constructs a data object by considering the opts parameter.
	 * The opts parameter sets the search and filtering criteria, and defines other responses like whether to include descendants.
	 * @param opts node retrieval options and filters
	 * @throws OpenActivitiesException
	 * 
	 * @return
	 * 		Activity definition well as a collection of all nodes belonging to the activity.
	 */
	public Activity toDataObject(NodeRetrievalOptions opts) throws OpenActivitiesException {
		
		ExecutionContext ec = getExecutionContext();
		NodeSummaryBo summaryBo = new NodeSummaryBo(ec);
		
		Activity activity = (Activity)_data;

		// The check runs before summaryBo reads the activity. Calling this on an unopened object
		// throws the localized not-open error.
		if (!isOpen()) {
			throw new OpenActivitiesException(_csresource.getString("errors.open.activities"));
		}
		
		summaryBo.open(activity);	
		
		// activities in a pattern always include pattern nodes
		if(_data.isInPattern() && opts != null && opts.getIncludePattern() == NodeRetrievalOptions.IncludeFlag.NO){
			// This changes the caller's options object in place.
			opts.setIncludePattern(NodeRetrievalOptions.IncludeFlag.YES);
		}
		
		// Null options always take the non-descendant branch, and null is passed through to
		// getNodesInActivity.
		if (opts!=null && (opts.getIncludeSubactivityDescendants() || opts.isThreaded())) {
			activity.setNodeCollection(summaryBo.getDescendents(opts));
		} else {
			activity.setNodeCollection(summaryBo.getNodesInActivity(opts));
		}

		return activity;
	}
	
	/**
	 * Tune in an Activity by setting the member's notification priority to 1.
	 * @throws OpenActivitiesException
	 */
	public void tuneIn() throws OpenActivitiesException {
		NodeMemberBo nodeMemberBo = new NodeMemberBo(this.getExecutionContext());
		nodeMemberBo.openByNodeAndMember(_data.getUuid(), this.getExecutionContext().getMemberId());
		// A priority of 1 means tuned in and 0 means tuned out.
		nodeMemberBo.getDataObject().setPriority(NodeRetrievalOptions.Priority.NORMAL);
		nodeMemberBo.save();
	}
	
	/**
	 * Tune out an Activity by setting the member's notification priority to 0.
	 * @throws OpenActivitiesException
	 */
	public void tuneOut() throws OpenActivitiesException {
		NodeMemberBo nodeMemberBo = new NodeMemberBo(this.getExecutionContext());
		nodeMemberBo.openByNodeAndMember(_data.getUuid(), this.getExecutionContext().getMemberId());
		nodeMemberBo.getDataObject().setPriority(NodeRetrievalOptions.Priority.TUNED_OUT);
		nodeMemberBo.save();
	}
	
	/**
	 * Update the member's NodeNotification database entry to the specified priority.
	 * @param priority defines the notification priority for the member
	 * @throws OpenActivitiesException
	 */
	public void setPriority(int priority) throws OpenActivitiesException {
		// A negative priority is ignored without error.
		if (priority >= 0) {
			NodeMemberBo nodeMemberBo = new NodeMemberBo(this.getExecutionContext());
			nodeMemberBo.openByNodeAndMember(_data.getUuid(), this.getExecutionContext().getMemberId());
			nodeMemberBo.getDataObject().setPriority(priority);
			nodeMemberBo.save();
		}
	}
	
	/**
	 * Method used for raw insert of new activity.
	 * Used in activity and forum import.
	 * @param activity the activity data object
	 * @throws OpenActivitiesException
	 */
	public void rawInsert(Activity activity) throws OpenActivitiesException {
		
		// Import path: no defaults, no edit check, no creation event and no position
		// reorganization. The activity is stored as given.
		ContentReference descRef = prepareDescriptionContent(ContentHelper.truncateLongDescription(activity), activity);
		
		_dao.insert(activity);
		open(activity, null);
		
		createContentIfExists(descRef);
		
		//insert Acls
		AclBo bo = new AclBo(this.getExecutionContext());
		// The activity must carry an Acl, whose entries are inserted against the activity's own
		// stored permissions as the ceiling.
		bo.rawInsert(_data.getUuid(), activity.getAcl().getEntries(), _data.getPermissions());
		
		createTags();
		
	    updateTree();
	}
	
	/**
	 * Returns the names of the activity entries that match the criteria provided in the parameters of the method.
	 * 
	 * @param partialName the words or phrase to search in the entries
	 * @param activityUuid the parent activity UUID
	 * @param opts the options and filters for performing the search
	 * @return the matching entry names
	 * @throws OpenActivitiesException 
	 */
	public String[] findEntryNamesInActivityThatContain(String partialName, String activityUuid, NodeRetrievalOptions opts) throws OpenActivitiesException {
		return getDaoFactory().getNodeSummaryDao().findEntryNamesInActivityThatContain(partialName, activityUuid, opts);
	}
}
