/*
 * Entry start and end callbacks, plus the entry's ID and its updated and published dates. The ID
 * and updated signatures match IFeedHandler's, so one method can serve both.
 */
package com.ibm.openactivities.atom.parser.events;

import com.ibm.openactivities.atom.exception.FeedException;

import java.net.URL;
import java.util.Date;

import org.xml.sax.Attributes;

public interface IEntryHandler {
	public void startEntry(String lang, URL base, String type, Attributes attrs) throws FeedException;
	public void  endEntry() throws FeedException;
	
	public void setID(String id)  throws FeedException;
	public void setUpdated(Date date)  throws FeedException;
	public void setPublished(Date date) throws FeedException;
}
