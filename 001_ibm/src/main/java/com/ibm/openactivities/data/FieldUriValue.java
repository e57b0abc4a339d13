/*
 * Field subclass holding a URI and an optional title, reported as FieldType.URI; equality requires
 * both parts to match, and cloning copies both.
 */
package com.ibm.openactivities.data;

public class FieldUriValue  extends Field implements Cloneable  {
    private static final long serialVersionUID = 1L;

    private String _uriValue;
    private String _uriTitle;

    public FieldUriValue() {
        super();
    }

    public FieldUriValue(String fieldName) {
        super(fieldName);
    }

    public FieldUriValue(String fieldName, String uriValue) {
        super(fieldName);
        setUriValue(uriValue);
    }

    /**
     * Title comes before the value in this constructor, unlike the two-argument form, where the
     * second argument is the URI.
     */
    public FieldUriValue(String fieldName, String uriTitle, String uriValue) {
        super(fieldName);
        setUriTitle(uriTitle);
        setUriValue(uriValue);
    }

    public void setUriTitle(String uriTitle) {
        this._uriTitle = uriTitle;
    }

    public String getUriTitle() {
        return this._uriTitle;
    }

    public void setUriValue(String uriValue) {
        this._uriValue = uriValue;
    }

    public String getUriValue() {
        return this._uriValue;
    }

    @Override
    public int getType() {
        return FieldType.URI;
    }

    @Override
    public void resetValue() {
        // Clears both parts to null, the same state as after the no-argument constructor.
        this._uriValue = null;
        this._uriTitle = null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FieldUriValue) {
            String uriValue = ((FieldUriValue)obj).getUriValue();
            String uriTitle = ((FieldUriValue)obj).getUriTitle();
            // Four branches cover each null combination. The URI values must both be null or be
            // equal, and so must the titles, before the base identity comparison decides. Example:
            // URI "a" with a null title against URI "a" with a null title reaches super.equals,
            // while URI "a" with title "x" against URI "a" with a null title returns false.
            if (uriValue != null && uriValue.equals(_uriValue)) {
                if (uriTitle != null && uriTitle.equals(_uriTitle)) {
                    return super.equals(obj);
                } else if (uriTitle == null && _uriTitle == null) {
                    return super.equals(obj);
                }
            } else if (uriValue == null && _uriValue == null){
                if (uriTitle != null && uriTitle.equals(_uriTitle)) {
                    return super.equals(obj);
                } else if (uriTitle == null && _uriTitle == null) {
                    return super.equals(obj);
                }
            }
        }
        return false;
    }

    /**
     * Both parts are Strings, so sharing the references leaves no mutable state in common.
     */
    void cloneTo( FieldUriValue toField) {
        super.cloneTo(toField);
        toField.setUriTitle(this.getUriTitle());
        toField.setUriValue(this.getUriValue());
    }

    @Override
    public Object clone() {
        FieldUriValue   clone = new FieldUriValue(getName());
        cloneTo(clone);
        return clone;
    }


}
