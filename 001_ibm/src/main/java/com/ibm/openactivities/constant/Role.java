/*
 * Names fixed bundles of permissions as roles, each a Permission whose mask is the OR of its
 * listed rights. Roles are registered in role lookup maps separate from Permission's, so
 * Permission.getPermissionByName("owner") finds nothing. OWNER lists all nineteen non-zero rights,
 * giving mask 524287; MEMBER gives 483234 and READER 2 + 262144 = 262146.
 */
package com.ibm.openactivities.constant;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class Role extends Permission
{

	private static final HashMap NAME_TO_ROLE_MAP = new HashMap();
	private static final HashMap MASK_TO_ROLE_MAP = new HashMap();

	public static String OWNER_STRING = "owner";
	public static Role OWNER = new Role(OWNER_STRING, new Permission[]
		{	Permission.CREATE_ACTIVITY, 
			Permission.VIEW_ACTIVITY, 
			Permission.EDIT_ACTIVITY, 
			Permission.DELETE_ACTIVITY, 
			Permission.ACTIVITY_OWNER, 
			Permission.EDIT_ACTIVITY_TAGS, 
			Permission.DESIGN_ACTIVITY, 
			Permission.EDIT_STATEMENTS, 
			Permission.DELETE_STATEMENTS, 
			Permission.ADD_MEMBERS, 
			Permission.DELETE_MEMBERS, 
			Permission.CREATE_ENTRIES, 
			Permission.EDIT_PERSONAL_ENTRIES, 
			Permission.EDIT_ALL_ENTRIES, 
			Permission.DELETE_PERSONAL_ENTRIES, 
			Permission.DELETE_ALL_ENTRIES, 
			Permission.EDIT_PERSONAL_ENTRY_TAGS, 
			Permission.EDIT_ALL_ENTRY_TAGS,
			Permission.VIEW_MEMBERS
		});
			
	public static String MEMBER_STRING = "member";
	public static Role MEMBER = new Role(MEMBER_STRING, new Permission[]
	    { 	Permission.VIEW_ACTIVITY,
	 		Permission.EDIT_ACTIVITY_TAGS, 
	 		Permission.EDIT_STATEMENTS, 
	 		Permission.DELETE_STATEMENTS, 
	 		Permission.ADD_MEMBERS, 
	 		Permission.DELETE_MEMBERS, 
	 		Permission.CREATE_ENTRIES, 
	 		Permission.EDIT_PERSONAL_ENTRIES, 
	 		Permission.DELETE_PERSONAL_ENTRIES, 
	 		Permission.EDIT_PERSONAL_ENTRY_TAGS,
	 		Permission.VIEW_MEMBERS,
	 		Permission.EDIT_ALL_ENTRY_TAGS
	    });
			
	public static String READER_STRING = "reader";
	public static Role READER = new Role(READER_STRING, new Permission[] { Permission.VIEW_ACTIVITY, Permission.VIEW_MEMBERS });

	public static String NOROLE_STRING = "none";
	/**
	 * NOROLE has mask 0 but is not put in the role maps below, so getRoleByName("none") and
	 * getRoleByMask(0) both return null.
	 */
	public static Role NOROLE = new Role(NOROLE_STRING, new Permission[] {});
	
	public static final Permission getRoleByName(String name)
	{
		return (Permission)Role.NAME_TO_ROLE_MAP.get(name);
	}
	/**
	 * Matches only a whole role mask exactly; any other combination, even one contained in OWNER,
	 * returns null. The result is typed as Permission, so a cast is needed to use it as a Role.
	 */
	public static final Permission getRoleByMask(int mask)
	{
		return (Permission)Role.MASK_TO_ROLE_MAP.get(new Integer(mask));
	}
	
	protected Role (String name, Permission[] permissions)
	{
		super(name,permissions);
	}
	protected Role (String name, int mask)
	{
		super(name,mask);
	}
	
	static
	{
		// The maps are declared above the role constants, so they already exist when this block
		// runs after the constants are built.
		LinkedList roles = new LinkedList();
		roles.add(OWNER);
		roles.add(MEMBER);
		roles.add(READER);
		
		for (Iterator iter = roles.iterator(); iter.hasNext(); )
		{
			Role next = (Role)iter.next();
			Role.NAME_TO_ROLE_MAP.put(next.getName(),next);
			Role.MASK_TO_ROLE_MAP.put(new Integer(next.getMask()),next);
		}
	}
}
