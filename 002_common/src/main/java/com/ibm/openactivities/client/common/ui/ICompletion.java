package com.ibm.openactivities.client.common.ui;

import java.util.List;

/**
 * Implement this interface to provide auto-completion to the text fields.
 * 
 */
public interface ICompletion
{
	/**
	 * Returns the entry matching partial.
	 * 
	 * @param partial
	 * @return the match for partial
	 */
	String complete(String partial);

	/**
	 * @param partial
	 * @return a list of entries that match partial.
	 */
	List completeMulti(String partial);
}
