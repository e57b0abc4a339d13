package com.ibm.openactivities.atom.parser.events;

import com.ibm.openactivities.atom.exception.FeedException;

import java.net.URL;

import org.xml.sax.Attributes;

/**
 * Start and end callbacks for a source element, each carrying only the base URL, language and
 * attributes.
 */
public interface ISourceHandler {
	public void startSource(URL base, String lang, Attributes attrs) throws FeedException;
	public void endSource() throws FeedException;

}
