/*
 * Feed start and end callbacks, plus the feed-level ID, icon, logo and updated date. Icon and logo
 * arrive as URL objects rather than strings.
 */
package com.ibm.openactivities.atom.parser.events;

import com.ibm.openactivities.atom.exception.FeedException;

import java.net.URL;
import java.util.Date;

import org.xml.sax.Attributes;

public interface IFeedHandler {
	public void startFeed(String lang, URL base, String type, Attributes attrs)  throws FeedException;
	public void endFeed() throws FeedException;
	
	public void setID(String id)  throws FeedException;
	public void setIcon(URL icon)  throws FeedException;
	public void setLogo(URL logo)  throws FeedException;
	public void setUpdated(Date date)  throws FeedException;
}
