/*
 * Field subclass holding a MemberProfile, reported as FieldType.PERSON; equality treats a missing
 * profile or one without an external id as unset.
 */
package com.ibm.openactivities.data;

public class FieldPersonValue  extends Field implements Cloneable  {
	private static final long serialVersionUID = 1L;

	private MemberProfile _memberValue;

	public FieldPersonValue() {
		super();
	}

	public FieldPersonValue(String fieldName) {
		super(fieldName);
	}

	public FieldPersonValue(String fieldName, MemberProfile personValue) {
		super(fieldName);
		setPersonValue(personValue);
	}


	public void setPersonValue(MemberProfile personValue) {
		this._memberValue = personValue;
	}

	public MemberProfile getPersonValue() {
		return this._memberValue;
	}

	@Override
	public int getType() {
		return FieldType.PERSON;
	}

	@Override
	public void resetValue() {
		this._memberValue = null;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof FieldPersonValue) {
			MemberProfile value = ((FieldPersonValue)obj).getPersonValue();
			// A null profile and a profile whose external id is null or empty both count as unset,
			// so such pairs match here. Otherwise MemberProfile.equals compares external id, email
			// and display name.
			if (isNotSet(value) && isNotSet(_memberValue)) {
				return super.equals(obj);
			} else if (value != null && value.equals(_memberValue)) {
				return super.equals(obj);
			}
		}
		return false;
	}


	public boolean isNotSet(MemberProfile valueToCheck) {
		return  valueToCheck == null || valueToCheck.getExId() == null || valueToCheck.getExId().equals("");
	}


	void cloneTo( FieldPersonValue toField) {
		super.cloneTo(toField);
		// The same MemberProfile object is shared with the copy; it is not cloned.
		toField.setPersonValue(this.getPersonValue());
	}
	@Override
	public Object clone() {
		FieldPersonValue   clone = new FieldPersonValue(getName());
		cloneTo(clone);
		return clone;
	}


}
