/*
 * Stand-in for the host platform's API (mail client platform): a result of a search, with its named
 * properties.
 */
package com.ibm.siapi.search;

public interface Result {

	String getProperty(String name);
}
