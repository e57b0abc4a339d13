/*
 * Searches Activities through Atom feeds for the desktop search UI, and renders the results.
 * getUrl defaults the location, stores that location's icon in searchImage, and builds the paged
 * feed URL. getDisplayImage maps each result's nodeType to an icon and falls back to that stored
 * icon, so it depends on getUrl having run for the current query. getText and getHTMLText share
 * one builder that walks the label provider's display properties to produce a plain-text or
 * HTML-table copy of a result.
 */
package com.ibm.openactivities.client.notes85.search;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.rcp.search.engines.data.SearchLocation;
import com.ibm.rcp.search.engines.data.SearchQuery;
import com.ibm.rcp.search.engines.xml.IXMLAdvancedFetchDriver;
import com.ibm.rcp.search.engines.xml.IXMLFetchDriver;
import com.ibm.rcp.search.ui.SearchResultLabelProvider;
import com.ibm.siapi.search.Result;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.graphics.Image;

public class ActivitiesSearchEngineDelegate extends AtomSearchEngine2
		implements IXMLAdvancedFetchDriver {
	/**
	 * Node type values, compared case-insensitively with a result's nodeType property in
	 * getDisplayImage.
	 */
	private final static String TYPE_ACTIVITY = "activity";
	private final static String TYPE_ENTRY = "entry";
	private final static String TYPE_TODO = "todo";
	private final static String TYPE_REPLY = "reply";
	private final static String TYPE_SECTION = "section";
	private final static String TYPE_EMAIL = "email";
	private final static String TYPE_CHAT = "chat";
	private final static String FLAG_COMPLETED = "completed";
	/**
	 * Icon for the current search location, set by getUrl and returned when a result's type maps
	 * to no icon; it stays null until getUrl runs.
	 */
	private Image searchImage;

	protected IXMLFetchDriver getFetchDriver() {
		return this;
	}

	public int getPageSize() {
		return 30;
	}

	public int getType() {
		return 3;
	}

	public URL getUrl(SearchQuery query, int page) {
		String s = query.getLocationID();
		String url = "";
		// A query with no location id uses the "allactivities" filter, and that filter also
		// selects the fallback icon.
		if (s == null) {
			s = "allactivities";
		}

		setSearchImage(SearchUtils.getSearchImages(s));

		url = SearchUrlBuilder.getSearchUrlForFilter(s, query, page);

		return SearchUtils.getURL(url);

	}

	public SearchLocation[] getLocations() {

		return SearchUtils.getActivitiesSearchLocations();

	}

	@Override
	public Image getDisplayImage(Result image_result) {
		String nodeType = image_result
				.getProperty("nodeType");
		Image i = null;
		if (nodeType != null) {
			if (nodeType.equalsIgnoreCase(TYPE_ACTIVITY)) {
				i = ActivityshelfPlugin.getImage("image.activity");
			} else if (nodeType.equalsIgnoreCase(TYPE_CHAT)) {
				i = ActivityshelfPlugin.getImage("icon.Chat");
			} else if (nodeType.equalsIgnoreCase(TYPE_EMAIL)) {
				i = ActivityshelfPlugin.getImage("image.email");
			} else if (nodeType.equalsIgnoreCase(TYPE_ENTRY)) {
				i = ActivityshelfPlugin.getImage("image.comment");
			} else if (nodeType.equalsIgnoreCase(TYPE_REPLY)) {
				i = ActivityshelfPlugin.getImage("image.comments");
			} else if (nodeType.equalsIgnoreCase(TYPE_SECTION)) {
				i = ActivityshelfPlugin.getImage("image.comment");
			} else if (nodeType.equalsIgnoreCase(TYPE_TODO)) {
				String completedVal = image_result
						.getProperty("completed");
				if (completedVal != null
						&& completedVal.equalsIgnoreCase(FLAG_COMPLETED)) {
					i = ActivityshelfPlugin
							.getImage("com.ibm.openactivities.client.to.do.icon-task");
				}

				if (i == null) {
					i = ActivityshelfPlugin
							.getImage("com.ibm.openactivities.client.to.do.icon-task-incomplete");
				}
			}
		}

		// Missing or unknown node types, and icons that failed to load, fall back to the location
		// icon.
		if (i != null) {
			return i;
		} else {
			return getSearchImage();
		}
	}

	public void setSearchImage(Image searchImage) {
		this.searchImage = searchImage;
	}

	public Image getSearchImage() {
		return searchImage;
	}

	public String getText(Result result) {
		return getCopyString(result, false);
	}

	public String getHTMLText(Result result) {
		return getCopyString(result, true);
	}

	/**
	 * Builds the copy text from the provider's ordered display properties. In HTML each non-empty
	 * value becomes a cell and each break starts a new row. In text, values are joined with
	 * newlines and spaces. newLine collapses runs of breaks and suppresses separators right after
	 * a break, e.g. [TITLE, LINE_BREAK, LINE_BREAK, SEPARATOR, DATE] in text gives "title\ndate".
	 */
	private String getCopyString(Result result, boolean html) {
		String copyString = "";
		if (html)
			copyString = "<table><tr>";
		int[] dProps = provider.getDisplayProperties();
		boolean newLine = false;

		// loop through and grab the selected properties
		for (int i = 0; i < dProps.length; i++) {
			switch (dProps[i]) {
			case SearchResultLabelProvider.LINE_BREAK:
				// line break, at most one in a row
				if (!newLine) {
					newLine = true;
					if (html)
						copyString += "</tr><tr>";
					else
						copyString += "\n";
				}
				break;
			case SearchResultLabelProvider.IMAGE:
				// not copied
				break;
			case SearchResultLabelProvider.SEPARATOR:
				// separator
				if (!newLine)
					copyString += " ";
				break;
			default:
				// get string and append to larger string
				String tempString = provider.getDisplayValue(result, dProps[i]);
				// Null or empty values add nothing and leave newLine as it was, so a break after
				// them is still collapsed.
				if (tempString != null && tempString.length() > 0) {
					// if the line has some text on it, we'll be breaking it...
					newLine = false;
					if (html) {
						// if we're html, wrap some tags around the value
						copyString += "<td>";
						String htmlString = escapeHtml(tempString);
						switch (dProps[i]) {
						case SearchResultLabelProvider.TITLE:
							copyString += "<b>" + htmlString + "</b>";
							break;
						case SearchResultLabelProvider.DATE:
							copyString += "<i>" + htmlString + "</i>";
							break;
						case SearchResultLabelProvider.AUTHOR:
							copyString += "<font color=blue>" + htmlString
									+ "</font>";
							break;
						case SearchResultLabelProvider.URL:
							// If the value does not parse as a URI, the error is logged and the
							// cell stays empty.
							URI uri = null;
							try {
								uri = new URI(tempString);
							} catch (URISyntaxException e) {
								Logger l = ActivityshelfPlugin.getLogger();
								if (l.isLoggable(Level.SEVERE)) {
									l.log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
								}
							}
							if (uri != null)
								copyString += "<a href=\"" + escapeHtml(uri.toString())
										+ "\"><font color=green>" + htmlString
										+ "</font></a>";
							break;
						case SearchResultLabelProvider.SUMMARY:
						default:
							copyString += htmlString;
							break;
						}
						copyString += "</td>";
					} else {
						// plain old text - only grab values without any sort
						// of tags around them
						copyString += tempString;
					}
				}
				break;
			}
		}

		// drop a trailing empty row
		if (html) {
			// An ending of "<tr>" means no cell followed the last row start, either because there
			// were no values or because of a trailing break. That "<tr>" is cut and the table is
			// closed, e.g. "<table><tr>" becomes "<table></table>".
			if (copyString.endsWith("<tr>"))
				copyString = copyString.substring(0, copyString.length()
						- "<tr>".length()) + "</table>";
			else
				copyString += "</tr></table>";
		}
		return copyString;
	}
}
