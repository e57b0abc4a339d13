package com.ibm.openactivities.security.acf;

import com.ibm.openactivities.exception.OpenActivitiesException;

/**
 * ActiveContentFilter creates implementations by class name through reflection, so they need a
 * public no-argument constructor.
 */
public interface FilterInterface {

	/**
	 * Scans an input string for active content and filters it.
	 * 
	 * @param mimeType
	 *            the mime type of the content
	 * @param acfinput
	 *            input string to scan
	 * @return the filtered input string.
	 * @throws OpenActivitiesException
	 */
	public String filterString(String mimeType, String acfinput) throws OpenActivitiesException;

}
