/*
 * Stand-in for the host platform's API (mail client platform): a search result: title, summary,
 * link, date and author, and named properties.
 */
package com.ibm.rcp.search.engines.results;

import com.ibm.siapi.search.Result;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SearchResult implements Result {

	private final String title;

	private final String summary;

	private final String url;

	private final Date date;

	private final String author;

	private final Map<String, String> properties = new HashMap<>();

	/** The source (first argument) is not used by this host. */
	public SearchResult(Object source, String title, String summary, String url, Date date, String author) {
		this.title = title;
		this.summary = summary;
		this.url = url;
		this.date = date;
		this.author = author;
	}

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}

	public String getUrl() {
		return url;
	}

	public Date getDate() {
		return date;
	}

	public String getAuthor() {
		return author;
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	public String getProperty(String name) {
		return properties.get(name);
	}
}
