/*
 * Records one event in an activity's log: a numeric event type, the uuid and title of the affected
 * object, the acting member and a creation stamp. It also holds free-form data, up to two messages
 * and a privacy flag. The nested Type class maps each numeric code to a lowercase label and back,
 * using an array indexed directly by the code; getTypeLabel on an entry routes through that
 * mapping. Constructors fill only the type, object uuid, data, messages and privacy flag, leaving
 * the uuid, title, member and stamp null until their setters run.
 */
package com.ibm.openactivities.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Holds activities eventlog data
 * 
 * Data Object. Provides setters/getters for member fields. 
 * 
 * Nested class EventLogEntry.Type specifies list of event types.
 */
public class EventLogEntry implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	//------------------------------------------------------------------------------------------
	//  Event Log Entry Types
	//------------------------------------------------------------------------------------------
	public static class Type
	{
	    /**
	     * Indexed by the event code itself, so its length must exceed the largest code. A new code
	     * of 34 or more needs a larger array, or the static block fails with an index out of range
	     * while the class initializes.
	     */
	    private static String[] displayLabel = new String[34]; // 0 - 33
	    /**
	     * Returned by getLabel for any code outside 0..33; it is not in the label list, so getType
	     * on it gives -1.
	     */
	    private static String unknownDisplayLabel = "unknownevent";

		/**
		 * Declaration order is not numeric order: ADDGROUP is 23 while DUPLICATEACTIVITY is 11.
		 * Every value from 0 to 33 is used exactly once, so no slot in the label array stays null.
		 */
		public static final int CREATEACTIVITY 			= 0;
		public static final int UPDATEACTIVITY 			= 1;
		public static final int DELETEACTIVITY 			= 2;
		public static final int UNDELETEACTIVITY 		= 3;
		public static final int CREATENODE 				= 4;
		public static final int UPDATENODE 				= 5;
		public static final int DELETENODE 				= 6;
		public static final int UNDELETENODE 			= 7;
		public static final int ADDMEMBER 				= 8;
		public static final int CHANGEMEMBER 			= 9;
		public static final int REMOVEMEMBER 			= 10;
		public static final int ADDGROUP 				= 23;
		public static final int CHANGEGROUP 			= 24;
		public static final int REMOVEGROUP 			= 25;
		public static final int ADDCOMMUNITY 			= 31;
		public static final int CHANGECOMMUNITY 		= 32;
		public static final int REMOVECOMMUNITY 		= 33;
		/**
		 * DUPLICATEACTIVITY, DUPLICATENODE and DUPLICATEDFROM take 11, 26 and 27, so related
		 * events are not contiguous, and a range check over the codes cannot assume grouping.
		 */
		public static final int DUPLICATEACTIVITY 		= 11;
		public static final int DUPLICATENODE 			= 26;
		public static final int DUPLICATEDFROM 			= 27;
		public static final int CREATEACTVITIYTAG 		= 12;
		public static final int DELETEACTVITIYTAG 		= 13;
		public static final int CREATENODETAG 			= 14;
		public static final int DELETENODETAG 			= 15;
		public static final int COMPLETEACTIVITY 		= 16;
		public static final int UNCOMPLETEACTIVITY 		= 17;
		public static final int COMPLETENODE 			= 18;
		public static final int UNCOMPLETENODE 			= 19;
		public static final int MOVETOACTIVITY 			= 20;
		public static final int MOVEFROMACTIVITY 		= 21;
		public static final int MOVETOENTRY 			= 22;
		public static final int TUNEIN 					= 28;
		public static final int TUNEOUT 				= 29;
		public static final int PRIORITIZE 				= 30;
		
		/**
		 * A fixed-size list view over the displayLabel array from Arrays.asList, giving size() and
		 * indexOf for the lookups below.
		 */
		private final static List<String> displayLabelList;
		
		/**
		 * The array and the unknown label are initialized by their declarations before this block
		 * runs, and the list is assigned only at its end, after every slot is filled.
		 */
		static
		{
			// Build list of display labels for looking up a searchable one for a number code
			
		    displayLabel[EventLogEntry.Type.CREATEACTIVITY] 	= "createactvitiy";
		    displayLabel[EventLogEntry.Type.UPDATEACTIVITY] 	= "updateactivity";
		    displayLabel[EventLogEntry.Type.DELETEACTIVITY] 	= "deleteactivity";
		    displayLabel[EventLogEntry.Type.UNDELETEACTIVITY] 	= "undeleteactivity";
		    displayLabel[EventLogEntry.Type.CREATENODE] 		= "createnode";
		    displayLabel[EventLogEntry.Type.UPDATENODE] 		= "updatenode";
		    displayLabel[EventLogEntry.Type.DELETENODE] 		= "deletenode";
		    displayLabel[EventLogEntry.Type.UNDELETENODE] 		= "undeletenode";
		    displayLabel[EventLogEntry.Type.ADDMEMBER] 			= "addmember";
		    displayLabel[EventLogEntry.Type.CHANGEMEMBER] 		= "changemember";
		    displayLabel[EventLogEntry.Type.REMOVEMEMBER] 		= "removemember";
		    displayLabel[EventLogEntry.Type.ADDGROUP] 			= "addgroup";
		    displayLabel[EventLogEntry.Type.CHANGEGROUP] 		= "changegroup";
		    displayLabel[EventLogEntry.Type.REMOVEGROUP] 		= "removegroup";
		    displayLabel[EventLogEntry.Type.ADDCOMMUNITY] 		= "addcommunity";
		    displayLabel[EventLogEntry.Type.CHANGECOMMUNITY] 	= "changecommunity";
		    displayLabel[EventLogEntry.Type.REMOVECOMMUNITY] 	= "removecommunity";
		    displayLabel[EventLogEntry.Type.DUPLICATEACTIVITY] 	= "duplicateactivity";
		    displayLabel[EventLogEntry.Type.DUPLICATENODE] 		= "duplicatenode";
		    displayLabel[EventLogEntry.Type.DUPLICATEDFROM] 	= "duplicatedfrom";
		    displayLabel[EventLogEntry.Type.CREATEACTVITIYTAG] 	= "createactivitytag";
		    displayLabel[EventLogEntry.Type.DELETEACTVITIYTAG] 	= "deleteactivitytag";
		    displayLabel[EventLogEntry.Type.CREATENODETAG] 		= "createnodetag";
		    displayLabel[EventLogEntry.Type.DELETENODETAG] 		= "deletenodetag";
		    displayLabel[EventLogEntry.Type.COMPLETEACTIVITY] 	= "completeactivity";
		    displayLabel[EventLogEntry.Type.UNCOMPLETEACTIVITY] = "uncompleteactivity";
		    displayLabel[EventLogEntry.Type.COMPLETENODE] 		= "completenode";
		    displayLabel[EventLogEntry.Type.UNCOMPLETENODE] 	= "uncompletenode";
		    displayLabel[EventLogEntry.Type.MOVETOACTIVITY] 	= "movetoactivity";
		    displayLabel[EventLogEntry.Type.MOVEFROMACTIVITY] 	= "movefromactivity";
		    displayLabel[EventLogEntry.Type.MOVETOENTRY] 		= "movetoentry";
		    displayLabel[EventLogEntry.Type.TUNEIN] 			= "tunein";
		    displayLabel[EventLogEntry.Type.TUNEOUT] 			= "tuneout";
		    displayLabel[EventLogEntry.Type.PRIORITIZE] 		= "prioritize";
		    
		    // Every label is distinct, so for each code t from 0 to 33, getType(getLabel(t)) gives
		    // back t. For example, 23 maps to "addgroup" and "addgroup" maps back to 23.
		    displayLabelList = Arrays.asList(displayLabel);
		}
		
		/**
		 * getTypeLabel calls this for every entry; the result is never null because all in-range
		 * slots are filled.
		 */
		public static String getLabel(int eventType)
		{
			// The size check bounds the code to 0..33; -1 or 34 both fall through to the unknown
			// label instead of throwing.
			if ((0 <= eventType) && (eventType < Type.displayLabelList.size()) )
			{
				return displayLabelList.get(eventType);
			}
			else
			{
				// Returning a constant rather than null lets the label be printed without a null
				// check.
				return Type.unknownDisplayLabel;
			}
		}
		
		/**
		 * The inverse of getLabel: it returns the code whose label equals the given string.
		 */
		public static int getType(String eventLabel)
		{
			// Null and empty labels short-circuit to -1 without searching.
			if (eventLabel != null && eventLabel.length() > 0)
			{
				// indexOf compares with equals, so matching is case-sensitive and linear over the
				// 34 labels; an unlisted label gives -1.
				return Type.displayLabelList.indexOf(eventLabel); // return -1 for not found
			}
			return -1;
		}
	}
	
	//------------------------------------------------------------------------------------------
	//  member variables
	//------------------------------------------------------------------------------------------
	private String _uuid;	
	/**
	 * The no-argument constructor leaves this at 0, which is the CREATEACTIVITY code, not an
	 * unknown marker.
	 */
	private int _type;	
	/**
	 * Set by the argument constructors, while the object title has no constructor parameter and
	 * must be set separately.
	 */
	private String _objectUuid;
	private String _objectTitle;
	private String _memberId;
	private MemberStamp _created;
	private String _objectData;
	private String _objectMessage1;
	private String _objectMessage2;
	
	private boolean _private;
		
	//-------------------------------------------------------------------------
	//  constructor
	//-------------------------------------------------------------------------		
	public EventLogEntry()
	{
		// Assigning false repeats the field's Java default; entries made this way are non-private
		// until setPrivate(true).
		_private = false;
	}
	
	//-------------------------------------------------------------------------
	//  constructor
	//-------------------------------------------------------------------------		
	public EventLogEntry(int type, String objectUuid, String objectData, String objectMessage1, boolean isPrivate)
	{
		// Delegates with a null second message, so entries built this way report null from
		// getObjectMessage2.
		this(type, objectUuid, objectData, objectMessage1, null, isPrivate);
	}

	//-------------------------------------------------------------------------
	//  constructor
	//-------------------------------------------------------------------------		
	public EventLogEntry(int type, String objectUuid, String objectData, String objectMessage1, String objectMessage2, boolean isPrivate)
	{
		// Values are stored as passed, with no check on the type code; an out-of-range code is
		// kept, and getTypeLabel later labels it "unknownevent".
		_type = type;
		_objectUuid = objectUuid;
		_objectData = objectData;
		_objectMessage1 = objectMessage1;
		_objectMessage2 = objectMessage2;
		_private = isPrivate;
	}
	
	//-------------------------------------------------------------------------
	//  getMemberId 
	//-------------------------------------------------------------------------	
	public String getMemberId()
	{
		return _memberId;
	}
	
	//-------------------------------------------------------------------------
	//  setMemberId 
	//-------------------------------------------------------------------------	
	public void setMemberId(String memberId)
	{
		_memberId = memberId;
	}

	//-------------------------------------------------------------------------
	//  getCreated 
	//-------------------------------------------------------------------------	
	public MemberStamp getCreated()
	{
		return _created;
	}

	//-------------------------------------------------------------------------
	//  setCreated 
	//-------------------------------------------------------------------------	
	public void setCreated(MemberStamp created)
	{
		_created = created;
	}

	//-------------------------------------------------------------------------
	//  getObjectData 
	//-------------------------------------------------------------------------	
	public String getObjectData()
	{
		return _objectData;
	}
	
	//-------------------------------------------------------------------------
	//  setObjectData 
	//-------------------------------------------------------------------------	
	public void setObjectData(String objectData)
	{
		_objectData = objectData;
	}

	//-------------------------------------------------------------------------
	//  getObjectUuid 
	//-------------------------------------------------------------------------	
	public String getObjectUuid()
	{
		return _objectUuid;
	}
	
	//-------------------------------------------------------------------------
	//  setObjectUuid 
	//-------------------------------------------------------------------------	
	public void setObjectUuid(String objectUuid)
	{
		_objectUuid = objectUuid;
	}
	
	//-------------------------------------------------------------------------
	//  getObjectTitle 
	//-------------------------------------------------------------------------	
	public String getObjectTitle()
	{
		return _objectTitle;
	}
	
	//-------------------------------------------------------------------------
	//  setObjectTitle 
	//-------------------------------------------------------------------------	
	public void setObjectTitle(String objectTitle)
	{
		_objectTitle = objectTitle;
	}

	//-------------------------------------------------------------------------
	//  getType 
	//-------------------------------------------------------------------------	
	public int getType()
	{
		// Returns the raw code; EventLogEntry.Type.getType(String) is the separate static lookup
		// from a label to a code.
		return _type;
	}	
	
	//-------------------------------------------------------------------------
	//  setType 
	//-------------------------------------------------------------------------	
	public void setType(int type)
	{
		_type = type;
	}	

	//-------------------------------------------------------------------------
	//  getTypeLabel 
	//-------------------------------------------------------------------------	
	public String getTypeLabel()
	{
		// Looks the code up on each call instead of storing a label, so a later setType changes
		// the label returned.
		return EventLogEntry.Type.getLabel(_type);
	}	

	//-------------------------------------------------------------------------
	//  getUuid 
	//-------------------------------------------------------------------------	
	public String getUuid()
	{
		return _uuid;
	}

	//-------------------------------------------------------------------------
	//  setUuid 
	//-------------------------------------------------------------------------	
	public void setUuid(String uuid)
	{
		_uuid = uuid;
	}	

	//-------------------------------------------------------------------------
	//  getObjectMessage1 
	//-------------------------------------------------------------------------	
	public String getObjectMessage1()
	{
		return _objectMessage1;
	}
	
	//-------------------------------------------------------------------------
	//  setObjectMessage1 
	//-------------------------------------------------------------------------	
	public void setObjectMessage1(String objectMessage1)
	{
		_objectMessage1 = objectMessage1;
	}

	//-------------------------------------------------------------------------
	//  getObjectMessage2 
	//-------------------------------------------------------------------------	
	public String getObjectMessage2()
	{
		return _objectMessage2;
	}
	
	//-------------------------------------------------------------------------
	//  setObjectMessage2 
	//-------------------------------------------------------------------------	
	public void setObjectMessage2(String objectMessage2)
	{
		_objectMessage2 = objectMessage2;
	}	

	//-------------------------------------------------------------------------
	//  isPrivate 
	//-------------------------------------------------------------------------	
	public boolean isPrivate()
	{
		return _private;
	}
	
	//-------------------------------------------------------------------------
	//  setPrivate 
	//-------------------------------------------------------------------------	
	public void setPrivate(boolean private1)
	{
		_private = private1;
	}	
}
