/*
 * Abstract base for typed field values. It holds the identity every subclass shares: name, uuid,
 * creation stamp, position, hidden flag and update state. Each subclass adds its own value,
 * reports its kind through getType and clears that value in resetValue. Subclass equals methods
 * check their own value and then call equals here for the identity fields. Subclass clone methods
 * build a new instance and call cloneTo, which copies these fields before the subclass copies its
 * value.
 */
package com.ibm.openactivities.data;

import java.io.Serializable;

public abstract class Field implements Serializable, Comparable<Field> {

    private static final long serialVersionUID = 1L;

    /**
     * Integer codes returned by getType, one fixed code per subclass.
     */
    public static class FieldType {
        public static final int NOT_SET = -1;
        public static final int STRING  = 0;
        public static final int INTEGER = 1;
        public static final int DATE    = 2;
        public static final int PERSON  = 3;
        public static final int URI     = 4;
        public static final int TEXT    = 5;
        public static final int FILE    = 6;
    }
    
    public static final String ATTACHMENTS_FIELD = "$attachments";
    public static final String LINKS_FIELD = "$links";
    public static final String ICON_FIELD = "$icon";
    public static final String NODETYPE_FIELD = "$nodeType";
    
    
    private String _name;
    private String _uuid;
    private MemberStamp _created;

    private boolean _hidden = false;
    
    
    /**
     * -1 means no position has been assigned yet; compareTo orders by this value ascending, so
     * unpositioned fields sort before positions 0, 1, 2.
     */
    private int _position = -1;

    public static final int NEW = 0;
    public static final int UPDATED = 1;
    public static final int DELETED = 2;
    public static final int REFRESHED = 3;


    /**
     * Holds NEW, UPDATED, DELETED or REFRESHED; it starts as NEW and setUpdateState stores any int
     * without checking it.
     */
    protected int _updateState = NEW;


    protected Field(String fieldName) {
        super();
        this._name = fieldName;
    }

    public Field() {
        super();
    }

    public void setUuid(String uUID) {
        this._uuid = uUID;
    }

    public String getUuid() {
        return this._uuid;
    }

    public int getPosition() {
        return _position;
    }

    public void setPosition(int position) {
        this._position = position;
    }

    public String getName() {
        return this._name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public void setCreated(MemberStamp created) {
        this._created = created;
    }

    public MemberStamp getCreated() {
        return this._created;
    }

    public void setHidden(boolean hidden) {
        _hidden = hidden;
    }

    public boolean isHidden() {
        return _hidden;
    }


    public abstract int getType();

    public abstract void resetValue();
    
    @Override
    public boolean equals(Object obj) {
    	boolean isEqual = true;
    	// Null and non-Field arguments throw here instead of returning false; subclass overrides
    	// test instanceof first, so through them these cases give false. This side's _uuid and
    	// _name must be non-null, since equals is called on them.
    	if (obj == null) {
    		throw new NullPointerException("Field for comparison was null");
    	} else if (!(obj instanceof Field)){
    		throw new IllegalArgumentException("Must compare a Field object");
    	}
    	
    	// all parts are evaluated, no short-circuit
    	isEqual = _uuid.equals(((Field)obj)._uuid)
    			& _name.equals(((Field)obj)._name)
    			& new Integer(this.getType()).equals(new Integer(((Field)obj).getType()))
    			& new Integer(_position).equals(new Integer(((Field)obj)._position));
    	
    	return isEqual;
    }


	public int compareTo(Field obj) {
    	if (obj == null) {
    		throw new NullPointerException("Field for comparison was null");
    	} else if (!(obj instanceof Field)){
    		throw new IllegalArgumentException("Must compare a Field object");
    	}
		// Ascending by position: positions 2 and 5 give a negative result, so 2 sorts first; equal
		// positions give 0.
		return (Integer.valueOf(getPosition())).compareTo((Integer.valueOf(obj.getPosition())));
	}


    public int getUpdateState() {
        return _updateState;
    }

    public void setUpdateState(int updateState) {
        this._updateState = updateState;
    }


	/**
	 * The MemberStamp reference is shared with toField, not copied.
	 */
	public void cloneTo( Field toField) { 
    	toField._name = this._name;
    	toField._created = this._created;
    	toField._position = this._position;
    	toField._updateState = this._updateState;
    	toField._uuid = this._uuid;
    }

}
