/*
 * Callback pair around one category, carrying its term, scheme and label together with the base
 * URL, language and raw attributes.
 */
package com.ibm.openactivities.atom.parser.events;

import com.ibm.openactivities.atom.exception.FeedException;

import java.net.URL;

import org.xml.sax.Attributes;

public interface ICategoryHandler {
	public void startCategory(String term, String scheme, String label, URL base, String lang, Attributes attrs) throws FeedException;
	public void endCategory() throws FeedException;
}
