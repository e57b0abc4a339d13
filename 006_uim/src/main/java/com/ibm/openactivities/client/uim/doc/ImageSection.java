/*
 * Parses one img tag once and rewrites it on output: a tag with a keybrd attribute is written as
 * that attribute's value alone and is neither uploaded nor listed, while any other tag is rebuilt
 * with the current file name and a fixed alt text.
 */
package com.ibm.openactivities.client.uim.doc;

import com.ibm.openactivities.client.uim.Activator;
import com.ibm.openactivities.client.uim.Messages;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ImageSection {

	private String _tag;
	private String _fileName;
	private boolean _hasKeyBd = false;
	private String _keyStr = "";
	private int _srcFrom = -1;
	private int _srcTo = -1;
	private int _altFrom = -1;
	private int _altTo = -1;
	
	/**
	 * Offsets assume double-quoted values: keybrd=" is 8 characters and src=" or alt=" is 5;
	 * _srcTo and _altTo end just past the closing quote.
	 */
	public ImageSection(String data, int start, int end) {
		_tag = data.substring(start, end);
		int next;
		int attrPos = _tag.indexOf("keybrd=");
		if (attrPos > 0) {
			_hasKeyBd = true;
			next = _tag.indexOf('"', attrPos + 8);
			_keyStr = _tag.substring(attrPos + 8, next);
		}
		attrPos = _tag.indexOf("src=");
		if (attrPos > 0) {
			_srcFrom = attrPos;
			attrPos += 5;
			_srcTo = _tag.indexOf('"', attrPos);
			_fileName = _tag.substring(attrPos, _srcTo);
			_srcTo += 1;
		}
		attrPos = _tag.indexOf("alt=");
		if (attrPos > 0) {
			_altFrom = attrPos;
			attrPos += 5;
			_altTo = _tag.indexOf('"', attrPos) + 1;
		}
	}
	
	public String getFileName() {
		return _fileName;
	}
	
	public void updateFile(String fileName) {
		_fileName = fileName;
	}

	public boolean uploadImage() {
		return _hasKeyBd == false;
	}
	
	public boolean isTag() {
		return _hasKeyBd == false;
	}
	
	@Override
	public String toString() {
		final String tag;
		if (_hasKeyBd) {
			tag = _keyStr;
		} else {
			// E.g. <img alt="x" src="a.gif"> loses the old alt before src and becomes <img
			// src="a.gif" alt=" followed by str_image_name and a closing quote.
			String first = _tag.substring(0, _srcFrom);
			String last = _tag.substring(_srcTo);
			// remove an existing alt attribute before or after src
			int len = _altTo - _altFrom;
			if (len > 0 && _altFrom > _srcTo) {
				int loc = _altFrom - _srcTo;
				String f1 = last.substring(0, loc);
				String f2 = last.substring(loc + len);
				last = f1 + f2;
			} else if (len > 0) {
				int loc = _altFrom;
				String f1 = first.substring(0, loc);
				String f2 = first.substring(loc + len);
				first = f1 + f2;
			}
			tag = first + "src=\"" + _fileName + "\"" 
        		+ " alt=\"" + Messages.str_image_name + "\" "  
        		+ last;
		}
		Logger logger = Activator.getLogger();
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Img Tag: " + tag);
		}
		return tag;
	}

}
