/*
 * Stand-in for the host platform's API (mail client platform): the search box's standard way to show
 * a search result: the title (bold), a line break, the summary, a line break, the author (blue), a
 * separator, the date (italic), a line break and the link. LINE_BREAK, IMAGE and SEPARATOR are
 * layout marks, not properties. The result's style is its display category (property "category").
 */
package com.ibm.rcp.search.ui;

import com.ibm.rcp.search.engines.results.SearchResult;
import com.ibm.siapi.search.Result;

import java.text.DateFormat;

public class SearchResultLabelProvider {

	public static final int SUMMARY = -1;

	public static final int AUTHOR = -2;

	public static final int DATE = -9;

	public static final int URL = -11;

	public static final int TITLE = -19;

	public static final int LINE_BREAK = Integer.MIN_VALUE + 1;

	public static final int IMAGE = Integer.MIN_VALUE + 2;

	public static final int SEPARATOR = Integer.MIN_VALUE + 3;

	public int[] getDisplayProperties() {
		return new int[] { IMAGE, TITLE, LINE_BREAK, SUMMARY, LINE_BREAK, AUTHOR, SEPARATOR, DATE, LINE_BREAK, URL };
	}

	/** The property's text, null when the result has none. */
	public String getDisplayValue(Result result, int property) {
		if (!(result instanceof SearchResult))
			return null;
		SearchResult searchResult = (SearchResult) result;
		switch (property) {
		case TITLE:
			return searchResult.getTitle();
		case SUMMARY:
			return searchResult.getSummary();
		case AUTHOR:
			return searchResult.getAuthor();
		case DATE:
			return searchResult.getDate() == null ? null : DateFormat.getDateTimeInstance().format(searchResult.getDate());
		case URL:
			return searchResult.getUrl();
		default:
			return null;
		}
	}

	/** The property's name. */
	public String getDisplayName(Result result, int property) {
		switch (property) {
		case TITLE:
			return "title"; //$NON-NLS-1$
		case SUMMARY:
			return "summary"; //$NON-NLS-1$
		case AUTHOR:
			return "author"; //$NON-NLS-1$
		case DATE:
			return "date"; //$NON-NLS-1$
		case URL:
			return "url"; //$NON-NLS-1$
		default:
			return null;
		}
	}

	/** bold, italic, blue, link or plain. */
	public String getDisplayStyle(Result result, int property) {
		switch (property) {
		case TITLE:
			return "bold"; //$NON-NLS-1$
		case DATE:
			return "italic"; //$NON-NLS-1$
		case AUTHOR:
			return "blue"; //$NON-NLS-1$
		case URL:
			return "link"; //$NON-NLS-1$
		default:
			return "plain"; //$NON-NLS-1$
		}
	}

	public String getResultStyle(Result result) {
		return result.getProperty("category"); //$NON-NLS-1$
	}

	public String getResultStyleID(Result result) {
		return result.getProperty("category"); //$NON-NLS-1$
	}
}
