package com.ibm.openactivities.internal.service.core;

import com.ibm.openactivities.ExecutionContext;
import com.ibm.openactivities.data.Acl;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.exception.OpenActivitiesException;

import java.util.Arrays;
import java.util.BitSet;

/**
 * Core business object for the access control list of one object (an activity): all its
 * entries, and the permissions that the member of the context holds on it, which are the
 * ceiling for the entries this member may grant. Each entry is handled by an AclEntryBo.
 */
public class AclBo extends BaseBo {
	private String _objectUuid = null;
	private AclEntry[] _entries = new AclEntry[0];
	private int _permissions = 0;

	public AclBo(ExecutionContext context) throws OpenActivitiesException {
		super(context);
	}

	public void open(String objectUuid) throws OpenActivitiesException {
		openGetEntries(objectUuid, null);
	}

	/**
	 * Opens the list of the object and returns the entries that apply to the member of the
	 * context, from which the permissions are computed.
	 */
	public AclEntry[] openGetEntries(String objectUuid, BitSet fields) throws OpenActivitiesException {
		super.open(fields);
		_objectUuid = trimUuid(objectUuid);
		_entries = getDaoFactory().getAclEntryDao().getAclEntriesForActivity(_objectUuid);
		AclEntry[] own = getEntries(_objectUuid);
		populatePermissions(this, own);
		return own;
	}

	public void setPermissions(int permissions) {
		_permissions = permissions;
	}

	public AclEntry[] getAclEntries() {
		return _entries;
	}

	/**
	 * Returns the entry of the member, or null when the member has none.
	 */
	public AclEntry getAclEntry(String memberId) {
		for (int i = 0; i < _entries.length; i++) {
			if (_entries[i].getMemberId().equals(memberId))
				return _entries[i];
		}
		return null;
	}

	/**
	 * Creates the entries of a new object, each within the permissions given.
	 */
	public void create(String objectUuid, AclEntry[] entries, int permissions, MemberProfile creator) throws OpenActivitiesException {
		for (int i = 0; i < entries.length; i++)
			new AclEntryBo(getExecutionContext()).create(objectUuid, entries[i], permissions, creator);
		open(objectUuid, permissions);
	}

	/**
	 * Stores the entries as given, without log entries (import path).
	 */
	public void rawInsert(String objectUuid, AclEntry[] entries, int permissions) throws OpenActivitiesException {
		for (int i = 0; i < entries.length; i++)
			new AclEntryBo(getExecutionContext()).rawInsert(objectUuid, entries[i], permissions);
		open(objectUuid, permissions);
	}

	/**
	 * Adds or changes the entries of the opened object; an entry may grant no more than the
	 * member of the context holds.
	 */
	public void setAclEntries(AclEntry[] entries) throws OpenActivitiesException {
		for (int i = 0; i < entries.length; i++)
			new AclEntryBo(getExecutionContext()).create(_objectUuid, entries[i], _permissions);
		open(_objectUuid);
	}

	/**
	 * Removes the entries of the members from the opened object.
	 */
	public void removeAclEntries(String[] memberIds) throws OpenActivitiesException {
		for (int i = 0; i < memberIds.length; i++) {
			AclEntryBo bo = new AclEntryBo(getExecutionContext());
			bo.openByMemberId(_objectUuid, memberIds[i]);
			bo.remove();
		}
		open(_objectUuid);
	}

	public Acl toDataObject() {
		return new Acl(_objectUuid, Arrays.asList(_entries));
	}

	private void open(String objectUuid, int permissions) throws OpenActivitiesException {
		super.open(null);
		_objectUuid = objectUuid;
		_entries = getDaoFactory().getAclEntryDao().getAclEntriesForActivity(objectUuid);
		_permissions = permissions;
	}
}
