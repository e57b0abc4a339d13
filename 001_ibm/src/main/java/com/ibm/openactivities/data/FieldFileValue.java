/*
 * Field subclass describing attached file content by mime type, size and content URI, with a
 * placeholder flag, reported as FieldType.FILE. getFileName derives a readable name from the URI,
 * and the isNotSet helpers test for unset strings and sizes.
 */
package com.ibm.openactivities.data;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class FieldFileValue  extends Field implements Cloneable  {
	private static final long serialVersionUID = 1L;

	private String _contentMimeType = "";
	private long _contentSize;
	private String _contentUri = "";
	private boolean _placeHolder = false;

	public FieldFileValue() {
		super();
	}

	public FieldFileValue(String fieldName) {
		super(fieldName);
	}



	public void setContentMimeType(String contentMimeType) {
		this._contentMimeType = contentMimeType;
	}

	public String getContentMimeType() {
		return this._contentMimeType;
	}

	public void setContentSize(long contentSize) {
		this._contentSize = contentSize;
	}

	public long getContentSize() {
		return this._contentSize;
	}

	public void setContentUri(String contentUri) {
		this._contentUri = contentUri;
	}

	public String getContentUri() {
		return this._contentUri;
	}

	public void setPlaceholder(boolean isPlaceholder){
		_placeHolder = isPlaceholder;
	}

	public boolean getPlaceholder(){
		return _placeHolder;
	}

	public String getFileName(){
	    // resetValue leaves the URI null, so after a reset this returns an empty name.
	    if(_contentUri == null)
	        return "";

	    // Takes the text after the last '/': "files/My%20Report.pdf" gives "My%20Report.pdf", and
	    // decoding then gives "My Report.pdf". With no '/' the index is -1 + 1 = 0, so the whole
	    // URI is used.
	    String fileName = _contentUri.substring(_contentUri.lastIndexOf('/') + 1);
	    try {
			// Every Java platform must support UTF-8, so this decode call does not hit the catch
			// for the charset name.
			fileName = URLDecoder.decode(fileName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	    return fileName;
	}

	@Override
	public int getType() {
		return FieldType.FILE;

	}

	@Override
	public void resetValue() {
		this._contentMimeType = "";
		this._contentSize = 0l;
		this._contentUri = null;
	}





	@Override
	public boolean equals(Object obj) {
		if (obj instanceof FieldFileValue) {
			// Only the base identity is compared; mime type, size and URI do not affect equality.
			return super.equals(obj);
		}
		return false;
	}


	public boolean isNotSet(String valueToCheck) {
		return valueToCheck == null || valueToCheck.equals("");
	}

	public boolean isNotSet(long valueToCheck) {
		// Zero and negative sizes both count as unset.
		return  valueToCheck <= 0; 
	}


	void cloneTo( FieldFileValue toField) {
		super.cloneTo(toField);
		toField.setContentMimeType(this.getContentMimeType());
		toField.setContentSize(this.getContentSize());
		toField.setContentUri(this.getContentUri());
	}
	@Override
	public Object clone() {
		FieldFileValue   clone = new FieldFileValue(getName());
		cloneTo(clone);
		return clone;
	}

}
