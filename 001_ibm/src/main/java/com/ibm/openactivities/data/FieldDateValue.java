/*
 * Field subclass holding one Date, reported as FieldType.DATE; equality adds the date to the base
 * identity check, and cloning copies the base fields plus the date.
 */
package com.ibm.openactivities.data;

import java.util.Date;

public class FieldDateValue  extends Field implements Cloneable  {
    private static final long serialVersionUID = 1L;
    private Date _dateValue;

    public FieldDateValue() {
        super();
    }

    public FieldDateValue(String fieldName) {
        super(fieldName);
    }

    public FieldDateValue(String fieldName, Date dateValue) {
        super(fieldName);
        setDateValue(dateValue);
    }

    public void setDateValue(Date dateValue) {
        this._dateValue = dateValue;
    }

    public Date getDateValue() {
        return this._dateValue;
    }

    @Override
    public int getType() {
        return FieldType.DATE;
    }

    @Override
    public void resetValue() {
        this._dateValue = null;
    }

    @Override
	public boolean equals(Object obj) {
    	// The two dates must both be null or be equal; only then does the base comparison of uuid,
    	// name, type and position decide.
    	if (obj instanceof FieldDateValue) {
    		Date value = ((FieldDateValue)obj).getDateValue();
    		if (value != null && value.equals(_dateValue)) {
    			return super.equals(obj);
    		} else if (value == null && _dateValue == null){
    			return super.equals(obj);
    		}
    	}
    	return false;
	}

	public void cloneTo( FieldDateValue toField) {
    	super.cloneTo(toField);
    	// The Date is stored by reference, so the original and the copy share one mutable Date.
    	toField.setDateValue(this.getDateValue());
    }
    @Override
    public Object clone() {
        FieldDateValue   clone = new FieldDateValue(getName());
        cloneTo(clone);
        return clone;
    }
}
