package com.ibm.openactivities.atom.parser.events;

import com.ibm.openactivities.atom.exception.FeedException;

import java.net.URL;

import org.xml.sax.Attributes;

/**
 * Start callback with the generator's URI, version, base URL and language, then its text, then an
 * end.
 */
public interface IGeneratorHandler {

	public void startGenerator(String uri, String version, URL base, String lang, Attributes attrs) throws FeedException;
	public void setGeneratorText(String text) throws FeedException;
	public void  endGenerator() throws FeedException;
}
