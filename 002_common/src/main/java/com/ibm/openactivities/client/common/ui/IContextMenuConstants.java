/*
 * String identifiers for context menu entries: six numbered group ids, ids for individual actions
 * such as open, reply, edit, move, cut, paste, delete and copy link, and three insertion
 * positions. The position strings fit the String relative position that a contribution item
 * reports, pairing one of them with a group or item id.
 */
package com.ibm.openactivities.client.common.ui;

public interface IContextMenuConstants {
	
	/**
	 * Group ids are numbered one to six, so a new group needs a new constant rather than a
	 * renumbering.
	 */
	public static final String ID_GROUP1 = "context.group1";
	public static final String ID_GROUP2 = "context.group2";
	public static final String ID_GROUP3 = "context.group3";
	public static final String ID_GROUP4 = "context.group4";
	public static final String ID_GROUP5 = "context.group5";
	public static final String ID_GROUP6 = "context.group6";
	public static final String ID_OPEN = "context.open";
	public static final String ID_OPEN_BROWSER = "context.open.browser";
	public static final String ID_REPLY="context.reply";
	public static final String ID_EDIT="context.edit";
	public static final String ID_MOVE="context.move";
	public static final String ID_CUT="context.cut";
	public static final String ID_PASTE="context.paste";
	public static final String ID_DELETE_UNDELETE="context.deleteUndelete";
	public static final String ID_MEMBERSHIP="context.addmembers";
	public static final String ID_TAGS="context.editTags";
	public static final String ID_NOTIFY="context.notifyMembers";
	public static final String ID_COPY_LINK = "context.copyLink";
	public static final String ID_MAKELOCAL = "context.makeLocal";
	/**
	 * Insert before, after, or append to the end of a group.
	 */
	public static final String POSITION_BEFORE = "context.insert.before";
	public static final String POSITION_AFTER = "context.insert.after";
	public static final String POSITION_APPEND_TO_GROUP = "context.append.group";
}
