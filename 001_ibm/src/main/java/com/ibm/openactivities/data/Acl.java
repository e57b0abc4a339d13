package com.ibm.openactivities.data;

import java.io.Serializable;
import java.util.List;

/**
 * The access control list of one object: the uuid of the object and its entries.
 */
public class Acl implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	private String _objectUuid;
	private AclEntry[] _entries;

	public Acl()
	{
	}

	public Acl(String objectUuid, List<AclEntry> entries)
	{
		_objectUuid = objectUuid;
		_entries = entries.toArray(new AclEntry[entries.size()]);
	}

	public String getObjectUuid()
	{
		return _objectUuid;
	}

	public void setObjectUuid(String objectUuid)
	{
		_objectUuid = objectUuid;
	}

	public AclEntry[] getEntries()
	{
		return _entries;
	}

	public void setEntries(AclEntry[] entries)
	{
		_entries = entries;
	}

	/**
	 * The copy holds copies of the entries.
	 */
	public Object clone()
	{
		Acl acl = new Acl();
		acl._objectUuid = _objectUuid;
		if (_entries != null)
		{
			acl._entries = new AclEntry[_entries.length];
			for (int i = 0; i < _entries.length; i++)
				acl._entries[i] = _entries[i] == null ? null : (AclEntry) _entries[i].clone();
		}
		return acl;
	}
}
