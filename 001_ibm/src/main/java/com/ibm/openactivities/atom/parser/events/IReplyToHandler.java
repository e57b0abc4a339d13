package com.ibm.openactivities.atom.parser.events;

import com.ibm.openactivities.atom.exception.FeedException;

/**
 * Stores a parent as a string and returns one looked up by an attribute string.
 */
public interface IReplyToHandler {
	public void setParent(String parent)  throws FeedException;
	
	public String getParent(String attribute) throws FeedException;
}
