/*
 * Stand-in for the host platform's API (mail client platform): a place a search engine can search
 * in, by id and label, as the search box offers it; SEPARATOR divides groups of them.
 */
package com.ibm.rcp.search.engines.data;

public class SearchLocation {

	public static final SearchLocation SEPARATOR = new SearchLocation(null, null);

	private final String id;

	private final String label;

	public SearchLocation(String id, String label) {
		this.id = id;
		this.label = label;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}
}
