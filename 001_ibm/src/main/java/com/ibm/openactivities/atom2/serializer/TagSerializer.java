/*
 * Writes tag names as one standalone category-list document; a null array writes nothing at all,
 * not even an empty list.
 */
package com.ibm.openactivities.atom2.serializer;

import java.io.OutputStream;

import org.xml.sax.SAXException;

public class TagSerializer implements CommonSerializerBase {
	private OaxWriter _oax;
	private String[] tagNames;
	
	public TagSerializer(String[] tagNames) {
		super();
		this.tagNames = tagNames;
	}

	public void writeTo(OutputStream os) throws SAXException {
		_oax = new OaxWriter(os);
		if (tagNames != null)
			_oax.tagList(tagNames);
	}
}
