/*
 * Callbacks for a content element: a start with its type, source object, base URL, language and
 * attributes, then text, then an end. The two getters return a SAX DefaultHandler for markup
 * inside the element; BaseHandler returns null for both.
 */
package com.ibm.openactivities.atom.parser.events;

import com.ibm.openactivities.atom.exception.FeedException;
import com.ibm.openactivities.atom.parser.IParseContext;

import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public interface IContentHandler {
	public void startContent(String type, Object src, URL base, String lang, Attributes attrs) throws FeedException;
	public void setContentValue(String value) throws FeedException;
	public DefaultHandler getXMLHandler(IParseContext context) throws FeedException;
	public DefaultHandler getXHTMLHandler(IParseContext context) throws FeedException;
	public void endContent() throws FeedException;
}
