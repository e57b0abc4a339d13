/*
 * Shared dialog constants: string keys for node fields and settings, role names, view-mode names,
 * and bit flags that choose which parts of an entry are shown. Only ACTIVITYPICKK is final; the
 * others are plain static fields, so assigning one at runtime changes it for every reader.
 */
package com.ibm.openactivities.client.common.dialog;

public class DlgConst
{


	/* Keys for activity node fields */
	public static final String ACTIVITYPICKK = "ACTIVITYPICK";
	public static String ACTIVITYK = "ACTIVITY";
	public static String ACTTAGSK	= "ACTTAGSK";
	public static String ACTIVITYIDK = "ACTIVITYID";
	public static String PARENTIDK = "PARENTID";
	public static String SHAREWITHK = "SHAREWITH";
	public static String READERSK = "READERS";
	public static String OWNERSK = "OWNERS";	
	public static String TAGSK = "TAGS";	
	public static String NAMEK = "NAME";
	public static String NEWACTIVITYK = "NEWACTIVITY";
	/**
	 * Holds "NAME", the same value as NAMEK, so both keys address the same entry in any map keyed
	 * by these strings.
	 */
	public static String TASKK = "NAME";
	public static String DESCRIPTIONK = "DESCRIPTION";
	public static String MESSAGEK = "MESSAGE";
	public static String DUEDATEK = "DUEDATE";
	public static String PRIVATEK = "PRIVATE";
	public static String FILEPATHK = "FILEPATH";
	public static String LINKK = "LINK";
	public static String NOTIFY = "NOTIFY";
	public static String TITLE = "TITLE";
	public static String TEXT = "TEXT";
	/**
	 * Role values are lower-case words, unlike the upper-case field keys above.
	 */
	public static String MEMBERROLE 	= "member";
	public static String OWNERROLE 		= "owner";
	public static String READERROLE 	= "reader";
	public static String AUTHORROLE		= "author";	
	public static String PUBLIC = "PUBLIC";
	public static String ASSIGNEDTO = "ASSIGNEDTO";
	public static String SECTIONFIELDCONSTANT = "SECTIONFIELDCONSTANT";
	public static String NEWACTNODEK = "NEWACTNODE";
	
	public static String CREATEDBYLABELK = "CREATEDBYLABEL";
	public static String CREATIONDATELABELK = "CREATIONDATELABEL";
	public static String TAGSLABELK = "TAGSLABEL";
	public static String UPDATEDBYNAME = "UPDATEDBYNAME";
	public static String UPDATEDBYDATE = "UPDATEDBYDATE";
	
	public static String ACTIVITYTITLE = "ACTIVITYTITLE";
	public static String HASBEENUPDATED = "HASBEENUPDATED";
	public static String DUEDATEANDTIME = "DUEDATEANDTIME";
	public static String MEMBERLIST = "MEMBERLIST";
	
	public static String ACTIVITYNAME = "ACTIVITYNAME";
	
	/* bit flags */
	public static int SHOW_TITLE = 0x01;  //  0001
	/**
	 * Each flag is a distinct power of two, so flags combine with |. For example SHOW_TITLE |
	 * SHOW_TAGS is 0x09, and (0x09 & SHOW_TAGS) != 0 tests for tags.
	 */
	public static int SHOW_UPDATED = 0x02;  //  0010
	public static int SHOW_POSTED = 0x04;  //	0100
	public static int SHOW_TAGS = 0x08;  //    1000
	/**
	 * The doubling continues through 0x200, so each of the ten flags occupies one bit of the low
	 * ten.
	 */
	public static int SHOW_ASSIGNED_TO = 0x10;
	public static int SHOW_DUE_DATE = 0x20;
	public static int SHOW_SEPARATOR = 0x40;
	public static int SHOW_ENTY_TITLE = 0x80;
	public static int SHOW_SECTION = 0x100;
	public static int SHOW_ACTIVITY_NAME = 0x200;
	
	/**
	 * Keys for access, assignment and priority settings; each value is its name with the
	 * underscores removed.
	 */
	public static String ASSIGN_TO_ANYONE = "ASSIGNTOANYONE";
	public static String PUBLIC_ACCESS_SETTING = "PUBLICACCESSSETTING";
	public static String PUBLIC_DEFAULT_SETTING = "PUBLICDEFAULTSETTING";
	public static String PUBLIC_AUTHOR_SETTING = "PUBLICAUTHORSETTING";
	public static String PUBLIC_READER_SETTING = "PUBLICREADERSETTING";
	public static String PRIORITY_SETTING = "PRIORITYSETTING";
	public static String PRIORITY_NORMAL_SETTING = "PRIORITYNORMALSETTING";
	public static String PRIORITY_MEDIUM_SETTING = "PRIORITYMEDIUMSETTING";
	public static String PRIORITY_HIGH_SETTING = "PRIORITYHIGHSETTING";
	
	/* view modes */
	public static String TAB_VIEW = "TABVIEW";
	/**
	 * View-mode names, which are compared as plain strings.
	 */
	public static String FLOATING_VIEW = "FLOATINGVIEW";
	public static String GROUPED_VIEW = "GROUPEDVIEW";
	
    /**
     * Keys for template selection and for whether template tags and members are reused.
     */
    public static String AVAILABLE_TMPLTS = "AVAILABLETEMPLATES"; 
    public static String TEMPLATE_SELECTION_UUID = "TEMPLATESELECTIONUUID";
    public static String USE_TMPLT_TAGS = "USETEMPLATETAGS";
    public static String USE_TMPLT_MEMBERS = "USETEMPLATEMEMBERS";
    public static String ISEDITOFACTIVITY = "ISEDITOFACTIVITY";
    public static String ENTRYFIELDID = "ENTRYFIELDID";
    
    /**
     * Keys for a file name and for the section that receives a new entry.
     */
    public static String FILENAMECONSTANT = "FILENAMECONSTANT";
    public static String SECTIONNAMEFORNEWENTRY = "SECTIONNAMEFORNEWENTRY";
}
