package com.ibm.openactivities.atom.parser.events;

import com.ibm.openactivities.atom.exception.FeedException;
import com.ibm.openactivities.atom.parser.IParseContext;

import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public interface ITextHandler 
{
	/**
	 * Takes type, mode and language in that order as Strings, then the base URL, the source and
	 * the attributes.
	 */
	public void startText(String type, String mode, String lang, URL base, String src, Attributes attrs) throws FeedException;
	public void setTextValue(String value) throws FeedException;
	public DefaultHandler getXHTMLHandler(IParseContext context) throws FeedException;
	public void endText() throws FeedException;

}
