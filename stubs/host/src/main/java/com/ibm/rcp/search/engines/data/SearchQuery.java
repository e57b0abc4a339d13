/*
 * Stand-in for the host platform's API (mail client platform): what the search box asks an engine:
 * the text, the location id (null for the engine's first) and which results.
 */
package com.ibm.rcp.search.engines.data;

public class SearchQuery {

	private final String text;

	private final String locationId;

	private final int firstRequestedResult;

	private final int numRequestedResults;

	public SearchQuery(String text, String locationId, int firstRequestedResult, int numRequestedResults) {
		this.text = text;
		this.locationId = locationId;
		this.firstRequestedResult = firstRequestedResult;
		this.numRequestedResults = numRequestedResults;
	}

	public String getText() {
		return text;
	}

	public String getLocationID() {
		return locationId;
	}

	public int getFirstRequestedResult() {
		return firstRequestedResult;
	}

	public int getNumRequestedResults() {
		return numRequestedResults;
	}
}
