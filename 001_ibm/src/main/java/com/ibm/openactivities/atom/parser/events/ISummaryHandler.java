package com.ibm.openactivities.atom.parser.events;

import com.ibm.openactivities.atom.exception.FeedException;
import com.ibm.openactivities.atom.parser.IParseContext;

import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Same shape as IContentHandler. Its two getters have identical signatures there, so a class
 * implementing both interfaces has one method serving each pair.
 */
public interface ISummaryHandler {

	public void startSummary(String type, Object src, URL base, String lang, Attributes attrs) throws FeedException;
	public void setSummaryValue(String value) throws FeedException;
	public DefaultHandler getXMLHandler(IParseContext context) throws FeedException;
	public DefaultHandler getXHTMLHandler(IParseContext context) throws FeedException;
	public void endSummary() throws FeedException;
}
