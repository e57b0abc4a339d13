/*
 * Short-text field built on the file field. It carries inline text with its own mime type as well
 * as the inherited file content parts, and it reports FieldType.TEXT.
 */
package com.ibm.openactivities.data;

public class FieldTextValue  extends FieldFileValue implements Cloneable  {
    private static final long serialVersionUID = 1L;

    private String _shortText;
    private String _shortTextMimeType = "text";

    public FieldTextValue() {
        super();
    }

    public FieldTextValue(String fieldName) {
        super(fieldName);
    }

    public FieldTextValue(String fieldName, String shortText, String shortTextMimeType) {
        super(fieldName);
        setShortText(shortText);
        setShortTextMimeType(shortTextMimeType);
    }


    public String getShortText() {
        return this._shortText;
    }

    public void setShortText(String shortText) {
        this._shortText = shortText;
    }

    public String getShortTextMimeType() {
        return this._shortTextMimeType;
    }

    public void setShortTextMimeType(String shortTextMimeType) {
        this._shortTextMimeType = shortTextMimeType;
    }


    @Override
    public int getType() {
        return FieldType.TEXT;
    }

    @Override
    public void resetValue() {
        super.resetValue();
        this._shortText = null;
        // Restores the default "text" mime type rather than null, matching the field initializer.
        this._shortTextMimeType = "text";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FieldTextValue) {
            String shortText = ((FieldTextValue)obj).getShortText();
            String shortMimeType = ((FieldTextValue)obj).getShortTextMimeType();
            // Text and mime type each match when both are null or equal. The call then goes to the
            // file-field equals, which compares only the base identity, so file content parts are
            // ignored here.
            if ((shortText == null && _shortText == null) || (shortText != null && shortText.equals(_shortText))) {
                if ((shortMimeType == null && _shortTextMimeType == null) || (shortMimeType != null && shortMimeType.equals(_shortTextMimeType))) {
                    return super.equals(obj);
                }
            }
        }
        return false;
    }

    void cloneTo( FieldTextValue toField) {
        // Resolves to the FieldFileValue overload, which copies the base fields and then mime
        // type, size and URI.
        super.cloneTo(toField);
        toField.setShortText(this.getShortText());
        toField.setShortTextMimeType(this.getShortTextMimeType());
    }

    @Override
    public Object clone() {
        FieldTextValue   clone = new FieldTextValue(getName());
        cloneTo(clone);
        return clone;
    }

}
