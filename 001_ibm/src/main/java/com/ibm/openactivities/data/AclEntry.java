/*
 * Holds one access-control record linking a member to an object by uuid. It carries the member's
 * type, a permission mask, a role string, an optional profile and a creation stamp. Both shorter
 * constructors default to a person member with Role.MEMBER's mask, and clone copies every field
 * except the creation stamp.
 */
package com.ibm.openactivities.data;

import com.ibm.openactivities.constant.Role;

import java.io.Serializable;

/**
 * Holds ACL data for all elements.
 * 
 * Data Object. Provides setters/getters for member fields. 
 * 
 * toString Method allows printing all of the property values.
 */
public class AclEntry implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private String _uuid;
	private String _objectUuid;
	private String _memberId;
	private String _role = "todo";
	private MemberProfile _memberProfile;
	private int _memberType;
	private int _permissions;
	private MemberStamp _created;
	
	public String toString() 
	{
		// Each line is "name = value"; the output starts with a newline and leaves out the
		// creation stamp.
		String strRep = "";
		strRep += "\n" + "_uuid = " + _uuid + "\n";
		strRep += "_objectUuid = " + _objectUuid + "\n";
		strRep += "_memberId = " + _memberId + "\n";
		strRep += "_role = " + _role + "\n";
		strRep += "_memberProfile = " + _memberProfile + "\n";
		strRep += "_memberType = " + _memberType + "\n";
		strRep += "_permissions = " + _permissions + "\n";
		return strRep;
	} 

	
	public AclEntry()
	{
		_uuid = null;
		_objectUuid = null;
		_memberId = null;
		_memberType = MemberProfile.MemberType.PERSON;
		_permissions = Role.MEMBER.getMask();
	}
	public AclEntry(String uuid, String objectUuid, String memberId)
	{
		_uuid = uuid;
		_objectUuid = objectUuid;
		_memberId = memberId;
		_memberType = MemberProfile.MemberType.PERSON;
		_permissions = Role.MEMBER.getMask();
	}
	public AclEntry(String uuid, String objectUuid, String memberId, int memberType, int permissions)
	{
		_uuid = uuid;
		_objectUuid = objectUuid;
		_memberId = memberId;
		_memberType = memberType;
		_permissions = permissions;
	}
	public String getUuid()
	{
		return _uuid;
	}
	public int getMemberType()
	{
		return _memberType;
	}
	public int getPermissions()
	{
		return _permissions;
	}
	public String getObjectUuid()
	{
		return _objectUuid;
	}
	public void setMemberId(String memberId)
	{
		_memberId = memberId;
	}
	public Object clone()
	{
		// Every field the no-argument constructor sets is then overwritten, but _created is not
		// copied, so the copy's creation stamp is null.
		AclEntry clone = new AclEntry();
		clone.setUuid(this.getUuid());
		clone.setRole(this.getRole());
		clone.setPermissions(this.getPermissions());
		clone.setMemberId(this.getMemberId());
		clone.setMemberType(this.getMemberType());
		clone.setObjectUuid(this.getObjectUuid());
		// A null profile is left null; otherwise the copy gets the result of the profile's own
		// clone() instead of the same reference.
		if (this.getMemberProfile() != null)
		{
			clone.setMemberProfile((MemberProfile)this.getMemberProfile().clone());
		}
		return clone;
	}
	public String getMemberId()
	{
		return _memberId;
	}
	public void setPermissions(int permissions)
	{
		_permissions = permissions;
	}
	public void setMemberType(int memberType)
	{
		_memberType = memberType;
	}
	public void setObjectUuid(String objectUuid)
	{
		_objectUuid = objectUuid;
	}
	public void setUuid(String uuid)
	{
		_uuid = uuid;
	}
	public MemberStamp getCreated()
	{
		return _created;
	}
	public void setCreated(MemberStamp created)
	{
		_created = created;
	}
	public MemberProfile getMemberProfile()
	{
		return _memberProfile;
	}
	public void setMemberProfile(MemberProfile profile)
	{
		_memberProfile = profile;
	}
	public String getRole()
	{
		return _role;
	}
	public void setRole(String role)
	{
		_role = role;
	}
}
