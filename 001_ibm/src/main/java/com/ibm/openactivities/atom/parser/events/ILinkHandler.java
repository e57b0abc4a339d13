package com.ibm.openactivities.atom.parser.events;

import com.ibm.openactivities.atom.exception.FeedException;

import java.net.URL;

import org.xml.sax.Attributes;

public interface ILinkHandler {

	/**
	 * Length is a boxed Long, and the third parameter is an Object while the others are Strings.
	 */
	public void startLink(String rel, String type, Object hreflang, String title, String href, Long length, URL base, String lang, Attributes attrs) throws FeedException;
	public void endLink() throws FeedException;
}
