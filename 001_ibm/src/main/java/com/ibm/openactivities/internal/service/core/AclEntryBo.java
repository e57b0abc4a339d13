package com.ibm.openactivities.internal.service.core;

import com.ibm.openactivities.ExecutionContext;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.EventLogEntry;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.MemberStamp;
import com.ibm.openactivities.data.helper.DateHelper;
import com.ibm.openactivities.data.helper.PermissionMaskHelper;
import com.ibm.openactivities.exception.AuthorizationException;
import com.ibm.openactivities.exception.NotFoundException;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.internal.service.store.interfaces.AclEntryDao;

import java.util.BitSet;

/**
 * Core business object for an AclEntry resource, having custom methods for Acl support.
 *
 */
class AclEntryBo extends BaseBo {
	/**
	 * Obtained in the constructor, so every open, create and purge method can use it.
	 */
	private AclEntryDao _dao = null;
	/**
	 * Stays null until one of the open methods runs. getUuid, save, remove and purge dereference
	 * it, so they need an opened entry.
	 */
	private AclEntry _data = null;

	/**
	 * Constructor for an existing database entry using the DataObject and Bitset.
	 * @param context the execution context
	 * @param data the AclEntry data object
	 * @param fields the bitset of fields to open
	 * @throws OpenActivitiesException
	 */
	protected AclEntryBo(ExecutionContext context,  AclEntry data, BitSet fields) throws OpenActivitiesException {
		this(context);
		open(data, fields);
	}

	/**
	 * Constructor for an existing database entry.
	 * Established a data access object to run operations against the datastore.
	 * @param context the execution context
	 * @throws OpenActivitiesException
	 */
	public AclEntryBo(ExecutionContext context) throws OpenActivitiesException {
		super(context);

		_dao = getDaoFactory().getAclEntryDao();
	}

	/**
	 * Retrieves the UUID of the AclEntry.
	 * @return the AclEntry UUID
	 * @throws OpenActivitiesException
	 * @see BaseBo#getUuid()
	 */
	public String getUuid() throws OpenActivitiesException {
		return _data.getUuid();
	}

	/**
	 * Returns the AclEntry data object backing this business object.
	 * @return the AclEntry data object
	 */
	protected AclEntry getDataObject() {
		return _data;
	}

	/**
	 * {@inheritDoc}
	 * Method to be used by MemberBo, AclBo.
	 * @param uuid UUID of the AclEntry.
	 * @throws OpenActivitiesException
	 * @see #open(String, BitSet)
	 */
	public void open(String uuid) throws OpenActivitiesException {
		open(uuid, null);
	}

	/**
	 * {@inheritDoc}
	 * Method to be used by MemberBo, AclBo.
	 * @param uuid UUID of the AclEntry.
	 * @param bitSet the bitset of fields to open.
	 * @throws OpenActivitiesException
	 * @see #open(AclEntry, BitSet)
	 */
	public void open(String uuid, BitSet bitSet) throws OpenActivitiesException {
		AclEntry dataObject = _dao.getAclEntry(uuid);
		if (dataObject == null) {
			// A missing entry is reported as NotFoundException, never as a null data object.
			throw new NotFoundException("uuid:" + uuid);
		}

		open(dataObject, bitSet);
	}

	/**
	 * Open an existing database entry by activity UUID and member UUID.
	 * Method may be used by AclBo.
	 * @param objectUuid the UUID of the activity
	 * @param memberUuid the UUID of the member
	 * @throws OpenActivitiesException
	 * @see #openByMemberId(String, String, BitSet)
	 */
	public void openByMemberId(String objectUuid, String memberUuid) throws OpenActivitiesException {
		openByMemberId(objectUuid, memberUuid, null);
	}

	/**
	 * Open an existing database entry by activity UUID and member UUID.
	 * 
	 * @param objectUuid the UUID of the activity
	 * @param memberUuid the UUID of the member
	 * @param fields the BitSet of fields to open
	 * @throws OpenActivitiesException
	 * @see #open(AclEntry, BitSet)
	 */
	public void openByMemberId(String objectUuid, String memberUuid, BitSet fields) throws OpenActivitiesException {
		// The DAO takes the member first and the object second, the reverse of this method's
		// parameters.
		AclEntry dataObject = _dao.getAclEntry(memberUuid, objectUuid);
		if (dataObject == null) {
			throw new NotFoundException("objectUuid:" + objectUuid + " memberUuid:" + memberUuid);
		}
		open(dataObject, fields);
	}

	/**
	 * Open a business object with the input AclEntry.
	 * @param data the AclEntry
	 * @param fields the BitSet of fields to open
	 * @throws OpenActivitiesException
	 */
	protected void open(AclEntry data, BitSet fields) throws OpenActivitiesException {
		// The base state is opened before _data is replaced. The log entries written after an open
		// read _data to pick the member-type event code.
		super.open(fields);
		_data = data;
	}

	/**
	 * {@inheritDoc}
	 * Used internally to save AclEntry fields after modification.
	 * @see BaseBo#save()
	 */
	public void save() throws OpenActivitiesException {
		_dao.update(_data);
		// The entry is logged only after the update succeeds. The "change" code depends on the
		// opened entry's member type.
		createLogEntry(new EventLogEntry(aclEventType("change"), 
				_data.getObjectUuid(), 
				_data.getMemberProfile().getMemberId(), 
				_data.getMemberProfile().getDisplayName(), 
				false));
	}

	/**
	 * Create an AclEntry.
	 * @param objectUuid the object associated with the Acl entry.
	 * @param acl the AclEntry data object.
	 * @param parentPerms the permission bitmask for the parent object
	 * @throws OpenActivitiesException
	 * @see #create(String, AclEntry, int, MemberProfile, BitSet)
	 */
	public void create(String objectUuid, AclEntry acl, int parentPerms) throws OpenActivitiesException {
		create(objectUuid, acl, parentPerms, null, null);
	}

	/**
	 * Create an AclEntry.
	 * @param objectUuid the object associated with the Acl entry.
	 * @param acl the AclEntry data object.
	 * @param parentPerms the permission bitmask for the parent object
	 * @param creator for the AclEntry
	 * @throws OpenActivitiesException
	 * @see #create(String, AclEntry, int, MemberProfile, BitSet)
	 */
	public void create(String objectUuid, AclEntry acl, int parentPerms, MemberProfile creator) throws OpenActivitiesException {
		create(objectUuid, acl, parentPerms, creator, null);
	}

	/**
	 * Create an AclEntry.
	 * @param objectUuid the object associated with the Acl entry.
	 * @param acl the AclEntry data object.
	 * @param maxPermissions the permission bitmask for the parent object
	 * @param creator the MemberProfile of the AclEntry creator
	 * @param fields the BitSet of fields to open
	 * @throws OpenActivitiesException
	 */
	public void create(String objectUuid, AclEntry acl, int maxPermissions, MemberProfile creator, BitSet fields) throws OpenActivitiesException {
		
		// This overwrites the caller's UUID, object UUID and created stamp on the passed object.
		// In the update branch below, these values are dropped, because only role and permissions
		// are copied.
		acl.setUuid(this.generateUuid()); 
		acl.setObjectUuid(objectUuid);
		if (creator == null) {
			// With no creator given, the created stamp names the member of this context.
			creator = this.getMemberProfile();
		}
	    acl.setCreated(new MemberStamp(DateHelper.getCurrentTimestamp(), creator));
		
		MemberProfileBo memberBo = null; 
		MemberProfile entryCreator = null;
		// The profile is looked up from the entry's member ID. Its member type replaces any type
		// the caller set on the entry.
		memberBo = new MemberProfileBo(this.getExecutionContext());
		memberBo.openByMemberId(acl.getMemberId(), this.getFlags());
		entryCreator = memberBo.getDataObject();
		acl.setMemberProfile(entryCreator);
		acl.setMemberType(entryCreator.getMemberType());
		
		PermissionMaskHelper maskHelper = new PermissionMaskHelper(maxPermissions);
		// The requested permissions must fit within maxPermissions, unless the check is skipped
		// for this context.
		if (!this.skipPermissionCheck() && !maskHelper.hasPermission(acl.getPermissions())) {
			String msg = logPerimissionFailure(objectUuid, maxPermissions, acl.getPermissions());
			throw new AuthorizationException(msg);
		}
		
		// There is at most one entry per member and object. A second create for the same member
		// becomes an update of the existing entry.
		AclEntry existingAclEntry = _dao.getAclEntry(acl.getMemberId(), objectUuid);
		if (existingAclEntry == null) {
			_dao.insert(acl);
			
			// The entry is opened before logging so that aclEventType sees its member type.
			// Otherwise _data could be null and the event would fall back to the person code.
			open(acl, fields);
			createLogEntry(new EventLogEntry(aclEventType("add"), objectUuid, entryCreator.getMemberId(), entryCreator.getDisplayName(), false));
		} else {
			
			// The existing entry must also fit within the ceiling. This stops a caller from
			// rewriting an entry that holds more rights than they could grant.
			if (!this.skipPermissionCheck() && !maskHelper.hasPermission(existingAclEntry.getPermissions())) {
				String msg = logPerimissionFailure(objectUuid, maxPermissions, existingAclEntry.getPermissions());
				throw new AuthorizationException(msg);
			}
			open(existingAclEntry, fields);
			
			this.fromDataObject(acl);
			this.save();
		}	
	}

	/**
	 * Method for raw insert off AclEntry array, used in activity and forum import.
	 * @param objectUuid	the object associated with the Acl entry
	 * @param acl the AclEntry data object
	 * @param parentPerms the permission bitmask for the parent object
	 * @throws OpenActivitiesException
	 */
	public void rawInsert(String objectUuid, AclEntry acl, int parentPerms) throws OpenActivitiesException {
		
		// Unlike create, this sets no UUID, object UUID, created stamp or member profile, so the
		// caller must fill them in. An insert here writes no event log entry.
		PermissionMaskHelper maskHelper = new PermissionMaskHelper(parentPerms);
		if (!this.skipPermissionCheck() && !maskHelper.hasPermission(acl.getPermissions())) {
			String msg = logPerimissionFailure(objectUuid, parentPerms, acl.getPermissions());
			throw new AuthorizationException(msg);
		}
		
		AclEntry existingAclEntry = _dao.getAclEntry(acl.getMemberId(), objectUuid);
		if (existingAclEntry == null) {
			_dao.insert(acl);
			
			open(acl, null);
		} else {
			
			if (!this.skipPermissionCheck() && !maskHelper.hasPermission(existingAclEntry.getPermissions())) {
				String msg = logPerimissionFailure(objectUuid, parentPerms, existingAclEntry.getPermissions());
				throw new AuthorizationException(msg);
			}
			open(existingAclEntry, null);
			
			this.fromDataObject(acl);
			this.save();
		}	
	}

	/**
	 * Return Acl entry data object.
	 * @return data object of Acl entry
	 * @throws OpenActivitiesException
	 */
	public AclEntry toDataObject() throws OpenActivitiesException {
		return _data;
	}

	/** 
	 * Copies role and permissions from the given entry, unless a non-administrator is changing their own entry.
	 * @param obj the AclEntry
	 * @throws OpenActivitiesException
	 */
	public void fromDataObject(AclEntry obj) throws OpenActivitiesException {
		// A non-administrator changing their own entry gets no change. save() still runs
		// afterwards and logs a "change" event.
		if (this.getExecutionContext().isAdministrator() ||
				!this.getExecutionContext().getMemberId().equals(_data.getMemberId())) {
		
			_data.setRole(obj.getRole());
			_data.setPermissions(obj.getPermissions());
		}
	}

	/**
	 * Remove an AclEntry.
	 * @throws OpenActivitiesException
	 */
	public void remove() throws OpenActivitiesException {
		
		// Members cannot remove their own entry through this method. purge() has no such check.
		if (this.getExecutionContext().getMemberId().equals(_data.getMemberId())) {
			throw new AuthorizationException();
		}
		purge();
	}

	/**
	 * Purge an AclEntry.
	 * @throws OpenActivitiesException
	 */
	public void purge() throws OpenActivitiesException {
		// The event is logged before the delete, while _data still holds the member profile that
		// the log entry reads.
		createLogEntry(new EventLogEntry(aclEventType("remove"), 
				_data.getObjectUuid(), 
				_data.getMemberProfile().getMemberId(), 
				_data.getMemberProfile().getDisplayName(), 
				false));
		_dao.purge(_data.getUuid());
		this.close();
	}

	/**
	 * Purge all the Acl entries for an activity.
	 * @param objectUuid the activity object UUID
	 * @param justTombstones if true, requires an administrator and skips the event log entry;
	 * otherwise the removal is logged.
	 * @throws OpenActivitiesException
	 */
	public void purgeForActivity(String objectUuid, boolean justTombstones) throws OpenActivitiesException {
		
		// A tombstone purge needs an administrator and writes no event log entry.
		if (justTombstones) {
			// validate user is an administrator
			ExecutionContext actExec = new ExecutionContext();
			if (!actExec.isAdministrator()) {
				throw new AuthorizationException();
			}
		}
		else {
			// "all" fills the member ID and name fields for a bulk removal. The event code follows
			// whatever entry is currently opened, and falls back to the person code if none is.
			createLogEntry(new EventLogEntry(aclEventType("remove"), objectUuid, "all", "all", false));
		}
		_dao.purgeForActivity(objectUuid);
		this.close();
	}
	
	/**
	 * The AclDaoDefaultImpl may call this method as a convenience to retrieve an AclEntry
	 * @param memberId the member UUID associated with the AclEntry
	 * @param objectUuid the object UUID associated with the AclEntry
	 * @return the matching AclEntry, or null if none exists
	 * @throws OpenActivitiesException
	 */
	public AclEntry getAclEntry(String memberId, String objectUuid) throws OpenActivitiesException {
		return getDaoFactory().getAclEntryDao().getAclEntry(memberId, objectUuid);
	}
	
	// member type 1 is a group
	private boolean isGroup() {
		// With no opened entry this is false, so aclEventType falls back to the person codes.
		return (_data == null ? false: _data.getMemberType() == MemberProfile.MemberType.GROUP);
	}
	
	// member type 2 is a community
	private boolean isCommunity() {
		return (_data == null ? false: _data.getMemberType() == MemberProfile.MemberType.COMMUNITY);
	}
	
	/**
	 * Maps an event to its log code for a person, group or community: add is 8, 23 or 31; change
	 * is 9, 24 or 32; remove is 10, 25 or 33. Community is tested first. The match ignores case.
	 * Any other string throws OpenActivitiesException.
	 */
	private int aclEventType(String event) throws OpenActivitiesException {
		int returnInt = 0;
		if ("add".equals(event.toLowerCase())){
			if (isCommunity()) {
				returnInt = EventLogEntry.Type.ADDCOMMUNITY;
			}
			else if (isGroup()){
				returnInt = EventLogEntry.Type.ADDGROUP;
			}
			else {
				returnInt = EventLogEntry.Type.ADDMEMBER;
			}
		}
		else if ("remove".equals(event.toLowerCase())) {
			if (isCommunity()) {
				returnInt = EventLogEntry.Type.REMOVECOMMUNITY;
			}
			else if (isGroup()){
				returnInt = EventLogEntry.Type.REMOVEGROUP;
			}
			else {
				returnInt = EventLogEntry.Type.REMOVEMEMBER;
			}
		}
		else if ("change".equals(event.toLowerCase())) {
			if (isCommunity()) {
				returnInt = EventLogEntry.Type.CHANGECOMMUNITY;
			}
			else if (isGroup()){
				returnInt = EventLogEntry.Type.CHANGEGROUP;
			}
			else {
				returnInt = EventLogEntry.Type.CHANGEMEMBER;
			}
		} else {
			throw new OpenActivitiesException("Invalid event string passed to aclEventType");
		}
		return returnInt;
	}
}
