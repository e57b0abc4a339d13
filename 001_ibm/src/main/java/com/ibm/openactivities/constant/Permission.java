/*
 * Models named access rights as single-bit integer masks and keeps a registry of them built once
 * at class load. The static fields initialize in textual order: the two lookup maps first, then
 * the permission constants, then the static block. That block copies the constants into
 * PERMISSIONS and fills the name and mask maps. Combined rights are plain ints formed by OR-ing
 * masks, and toPermissionsString turns such an int back into a comma-separated list of names.
 * Subclasses reuse the constructors to give a name to a whole set of rights.
 */
package com.ibm.openactivities.constant;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class Permission
{
	private final String _name;
	private final int _mask;
	
	private static final HashMap NAME_TO_PERMISSION_MAP = new HashMap();
	private static final HashMap MASK_TO_PERMISSION_MAP = new HashMap();
	
	/**
	 * Holds the registered permissions in registration order, with NONE first; toPermissionsString
	 * prints names in this order.
	 */
	public static final Permission[] PERMISSIONS;

	public static final Permission getPermissionByName(String name)
	{
		return (Permission)Permission.NAME_TO_PERMISSION_MAP.get(name);
	}
	public static final Permission getPermissionByMask(int mask)
	{
		// Only masks registered in the static block match, so a single bit or 0 returns a
		// permission while a combination such as 6 returns null.
		return (Permission)Permission.MASK_TO_PERMISSION_MAP.get(new Integer(mask));
	}
		
	public static final int getMaskFromPermissions(Permission[] permissions)
	{
		// Duplicates do not change the result because OR is idempotent, and an empty array gives
		// 0, the same mask as NONE.
		int mask = 0;
		for (int i = 0; i < permissions.length; i++)
		{
			mask |= permissions[i].getMask();
		}
		return mask;
	}

	public static final String toPermissionsString(int mask)
	{
		boolean needsComma = false;
		StringBuffer sb = new StringBuffer();
		// Zero is special-cased to "none"; otherwise NONE itself is never printed because its mask
		// ANDs to 0. For example, mask 6 gives "view_activity,edit_activity", and bits matching no
		// registered permission are dropped silently.
		if (mask != Permission.NONE.getMask())
		{
			for (int i = 0 ; i < Permission.PERMISSIONS.length; i++)
			{
				if ((Permission.PERMISSIONS[i].getMask() & mask) > 0)
				{
					if (needsComma) {sb.append(",");}
					sb.append(Permission.PERMISSIONS[i].getName());
					needsComma = true;
				}
			}
		}
		else
		{
			sb.append(Permission.NONE.getName());
		}
		return sb.toString();
	}
	
	protected Permission (String name, int mask)
	{
		_mask = mask;
		_name = name;
	}
	protected Permission (String name, Permission[] permissions)
	{
		_mask = getMaskFromPermissions(permissions);
		_name = name;
	}
	public int getMask()
	{
		return _mask;
	}
	public String getName()
	{
		return _name;
	}
	public String toString()
	{
		// Prints the rights in the mask rather than the name, so a composite built from several
		// permissions shows each of them.
		return Permission.toPermissionsString(_mask);
	}

	// Declared before the static block so they are initialized when it runs
	public static final Permission NONE = new Permission("none",0);
	public static final Permission CREATE_ACTIVITY = new Permission("create_activity",1);
	public static final Permission VIEW_ACTIVITY = new Permission("view_activity",2);
	public static final Permission EDIT_ACTIVITY = new Permission("edit_activity",4);
	public static final Permission DELETE_ACTIVITY = new Permission("delete_activity",8);
	public static final Permission ACTIVITY_OWNER = new Permission("activity_owner",16);
	public static final Permission EDIT_ACTIVITY_TAGS = new Permission("edit_activity_tags",32);
	public static final Permission DESIGN_ACTIVITY = new Permission("design_activity",64);
	public static final Permission EDIT_STATEMENTS = new Permission("edit_statements",128);
	public static final Permission DELETE_STATEMENTS = new Permission("delete_statements",256);
	public static final Permission ADD_MEMBERS = new Permission("add_members",512);
	public static final Permission DELETE_MEMBERS = new Permission("delete_members",1024);
	public static final Permission CREATE_ENTRIES = new Permission("create_entries",2048);
	public static final Permission EDIT_PERSONAL_ENTRIES = new Permission("edit_personal_entries",4096);
	public static final Permission EDIT_ALL_ENTRIES = new Permission("edit_all_entries",8192);
	public static final Permission DELETE_PERSONAL_ENTRIES = new Permission("delete_personal_entries",16384);
	public static final Permission DELETE_ALL_ENTRIES = new Permission("delete_all_entries",32768);
	public static final Permission EDIT_PERSONAL_ENTRY_TAGS = new Permission("edit_personal_entry_tags",65536);
	public static final Permission EDIT_ALL_ENTRY_TAGS = new Permission("edit_all_entry_tags",131072);
	public static final Permission VIEW_MEMBERS = new Permission("view_members",262144);


	/**
	 * An array, not an int mask; passing it to getMaskFromPermissions gives 258048, and it is not
	 * added to the lookup maps or to PERMISSIONS.
	 */
	public static final Permission[] r2ContentPermissionsMask = { DELETE_PERSONAL_ENTRIES, DELETE_ALL_ENTRIES, EDIT_ALL_ENTRIES, EDIT_PERSONAL_ENTRIES, EDIT_ALL_ENTRY_TAGS, EDIT_PERSONAL_ENTRY_TAGS };
	
	static
	{
		LinkedList permissions = new LinkedList();
		permissions.add(NONE);
		permissions.add(CREATE_ACTIVITY);
		permissions.add(VIEW_ACTIVITY);
		permissions.add(EDIT_ACTIVITY);
		permissions.add(DELETE_ACTIVITY);
		permissions.add(ACTIVITY_OWNER);
		permissions.add(EDIT_ACTIVITY_TAGS);
		permissions.add(DESIGN_ACTIVITY);
		permissions.add(EDIT_STATEMENTS);
		permissions.add(DELETE_STATEMENTS);
		permissions.add(ADD_MEMBERS);
		permissions.add(DELETE_MEMBERS);
		permissions.add(CREATE_ENTRIES);
		permissions.add(EDIT_PERSONAL_ENTRIES);
		permissions.add(EDIT_ALL_ENTRIES);
		permissions.add(DELETE_PERSONAL_ENTRIES);
		permissions.add(DELETE_ALL_ENTRIES);
		permissions.add(EDIT_PERSONAL_ENTRY_TAGS);
		permissions.add(EDIT_ALL_ENTRY_TAGS);
		permissions.add(VIEW_MEMBERS);
		
		PERMISSIONS = (Permission[])permissions.toArray(new Permission[permissions.size()]);
		
		for (Iterator iter = permissions.iterator(); iter.hasNext(); )
		{
			Permission next = (Permission)iter.next();
			Permission.NAME_TO_PERMISSION_MAP.put(next.getName(),next);
			Permission.MASK_TO_PERMISSION_MAP.put(new Integer(next.getMask()),next);
		}
	}
}
