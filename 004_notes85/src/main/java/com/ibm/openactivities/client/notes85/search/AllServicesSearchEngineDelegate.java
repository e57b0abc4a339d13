/*
 * Searches several Connections services from the desktop search UI through Atom feeds. getUrl
 * dispatches on the query's location id to a per-service builder that encodes the query text into
 * that service's search URL, and it records the location in the static currentLocation.
 * getInputStream fetches the URL with Basic credentials taken from the Activities preferences.
 * getDisplayImage chooses one icon per location from currentLocation, so it reflects the latest
 * getUrl call by any instance. getText and getHTMLText turn a result into plain text or an HTML
 * table.
 */
package com.ibm.openactivities.client.notes85.search;

import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.lconn.client.service.LCDelegate;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.openactivities.client.notes85.Activator;
import com.ibm.rcp.search.engines.data.SearchLocation;
import com.ibm.rcp.search.engines.data.SearchQuery;
import com.ibm.rcp.search.engines.xml.IXMLAdvancedFetchDriver;
import com.ibm.rcp.search.engines.xml.IXMLFetchDriver;
import com.ibm.rcp.search.ui.SearchResultLabelProvider;
import com.ibm.siapi.search.Result;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.eclipse.swt.graphics.Image;

import java.util.Base64;

public class AllServicesSearchEngineDelegate extends AtomSearchEngine2
		implements IXMLAdvancedFetchDriver {

	/**
	 * Location ids matched against the query's location id in getUrl; getLocations offers six of
	 * them.
	 */
	private static final String LOC_ALL_CONNECTIONS = "allconnections";
	private static final String LOC_ALL_CONNECTIONS_BY_TAG = "allconnectionsbytag";
	private static final String LOC_ALL_CONNECTIONS_BY_PERSON = "allconnectionsbyperson";
	private static final String LOC_PROFILES = "profiles";
	private static final String LOC_DOGEAR = "dogear";
	private static final String LOC_BLOGS = "blogs";
	private static final String LOC_COMMUNITIES = "communities";
	private static final String LOC_ACTIVITIES = "activities";
	private static final String LOC_ACTIVITIES_TODO = "activitiestodo";
	/**
	 * Credentials and stream from the latest getInputStream call; each fetch overwrites them.
	 */
	private String user;
	private String password;
	private InputStream stream;
	/**
	 * Static, so it is shared by every instance: the location of the most recent getUrl call,
	 * which getDisplayImage reads to choose the icon.
	 */
	private static String currentLocation = "";

	protected IXMLFetchDriver getFetchDriver() {
		return this;
	}

	public int getPageSize() {
		return 30;

	}

	public int getType() {

		return 1;
	}

	public SearchLocation[] getLocations() {

		// The six selectable locations in display order, each labelled from the Activator's
		// resource bundle.
		SearchLocation[] searchLocation = new SearchLocation[6];
		searchLocation[0] = new SearchLocation(
				LOC_PROFILES,
				Activator
						.getResourceString("str.connections.profiles.searchengine.label"));
		searchLocation[1] = new SearchLocation(LOC_DOGEAR,
				Activator
						.getResourceString("str.connections.dogear.searchengine.label"));
		searchLocation[2] = new SearchLocation(LOC_BLOGS,
				Activator
						.getResourceString("str.connections.blogs.searchengine.label"));
		searchLocation[3] = new SearchLocation(LOC_COMMUNITIES,
				Activator
						.getResourceString("str.connections.communities.searchengine.label"));
		searchLocation[4] = new SearchLocation(LOC_ACTIVITIES,
				Activator
						.getResourceString("str.connections.activities.searchengine.label"));
		searchLocation[5] = new SearchLocation(
				LOC_ACTIVITIES_TODO,
				Activator
						.getResourceString("str.connections.search.location.activities.todo"));
		return searchLocation;
	}

	public URL getUrl(SearchQuery query, int page) {
		String s = query.getLocationID();
		String searchUri = "";
		URL url = null;
		if (s == null) {

			currentLocation = LOC_ALL_CONNECTIONS;

			searchUri = getActivitiesSearchUri(query, page);
			url = null;
			try {
				url = new URL(searchUri);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			return url;
		}

		// An unrecognised id leaves searchUri empty and currentLocation unchanged; new URL("")
		// then throws MalformedURLException, which is printed, and null is returned.
		if (s.equals(LOC_ACTIVITIES)) {

			currentLocation = LOC_ACTIVITIES;

			searchUri = getActivitiesSearchUri(query, page);
		} else if (s.equals(LOC_PROFILES)) {

			currentLocation = LOC_PROFILES;

			searchUri = getProfilesSearchUri(query, page);

		} else if (s.equals(LOC_DOGEAR)) {
			currentLocation = LOC_DOGEAR;

			searchUri = getDogearSearchUri(query, page);

		} else if (s.equals(LOC_COMMUNITIES)) {
			currentLocation = LOC_COMMUNITIES;
			searchUri = getCommunitiesSearchUri(query, page);

		} else if (s.equals(LOC_BLOGS)) {
			currentLocation = LOC_BLOGS;

			searchUri = getBlogsSearchUri(query, page);

		} else if (s.equals(LOC_ACTIVITIES_TODO)) {
			currentLocation = LOC_ACTIVITIES_TODO;
			searchUri = SearchUrlBuilder.getSearchUrlForFilter(s, query, page);
		}

		url = null;

		try {
			url = new URL(searchUri);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return url;
	}

	@Override
	public InputStream getInputStream(URL url) {
		// Reset first so that any failure caught by the broad catch returns null, not the stream
		// from an earlier call.
		stream = null;
		try {

			// Installs a fresh default SSL socket factory before the connection opens, so an HTTPS
			// URL opened here uses the configured protocol.
			createTrustManager();
			URLConnection con = null;

			con = url.openConnection();

			user = ActivitiesPreferences.getDefault().getUserName();
			password = ActivitiesPreferences.getDefault().getUserPassword();
			// Basic auth is sent only when both name and password are set; e.g. user u and
			// password p send "Basic " plus the Base64 of "u:p". getBytes uses the platform
			// default charset.
			if (user != null && password != null) {
				String authInfo = user + ":" + password;
				String encoding = Base64.getEncoder().encodeToString(authInfo
						.getBytes());
				// Set Basic Authorization
				con.setRequestProperty("Authorization", "Basic " + encoding);

			}
			stream = con.getInputStream();

		} catch (Exception e) {
			e.printStackTrace();

		}
		return stream;
	}

	/**
	 * Builds an SSLContext for the protocol from AccountsHelper, initialised with null key and
	 * trust managers so the JSSE defaults apply. Its factory becomes the JVM-wide default for
	 * HttpsURLConnection. Any failure leaves the previous default in place.
	 */
	private void createTrustManager() {
		// Install a socket factory for the configured protocol that uses the
		// platform's default trust managers
		SSLContext sc;
		try {

			sc = SSLContext.getInstance(AccountsHelper.getSslProtocol());

			sc.init(null, null, new SecureRandom());

			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {

		}

	}

	@Override
	public Image getDisplayImage(Result image_result) {

		image_result.getProperty("category");
		Object imageKey = "image.connections.allservices";

		if (currentLocation.equals(LOC_ACTIVITIES)) {
			imageKey = "image.activity";
		}

		if (currentLocation.equals(LOC_BLOGS)) {
			imageKey = "image.connections.blogs";
		}

		if (currentLocation.equals(LOC_COMMUNITIES)) {
			imageKey = "image.connections.communities";
		}

		if (currentLocation.equals(LOC_PROFILES)) {
			imageKey = "image.connections.profile";
		}

		if (currentLocation.equals(LOC_DOGEAR)) {
			imageKey = "image.connections.dogear";
		}
		return ActivityshelfPlugin.getImage((String) imageKey);
	}

	/**
	 * Builds the profile search URL; e.g. text "a b" on page index 0 gives
	 * .../profiles/atom/search.do?name=a+b&page=1&ps=30.
	 */
	private String getProfilesSearchUri(SearchQuery query, int pageNumber) {

		String search = query.getText();

		try {
			search = URLEncoder.encode(search, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
			Logger l = ActivityshelfPlugin.getLogger();
			if (l.isLoggable(Level.SEVERE)) {
				l.log(Level.SEVERE, "err.generic", uee); //$NON-NLS-1$
			}
		}

		// checked on the raw text, encoding turns '@' into %40
		String criteria = query.getText().indexOf('@') == -1 ? "name" : "email";

		String uri = LCDelegate.getInstance().getProfileService().getBaseUrl();

		// Appends the profiles context root only when the service base URL lacks it, so it is not
		// doubled.
		if (!uri.endsWith("/profiles"))
			uri += "/profiles";

		uri += "/atom/search.do?" + criteria + "=" + search + "&page="
				+ (pageNumber + 1) + "&ps=" + 30;

		return uri;
	}

	/**
	 * Builds the Activities "everything" feed URL from the configured server name; returns null
	 * when no server name is set.
	 */
	private String getActivitiesSearchUri(SearchQuery query, int pageNumber) {

		String baseUrl, uri;

		String serverName = ActivitiesPreferences.getDefault().getServerName();

		if (serverName == null) {

			return null;

		}

		// Adds the slash separator when the server name has no trailing one.
		if (!serverName.endsWith("/"))
			serverName += "/";

		baseUrl = serverName + "oa/service/atom/";

		int count = query.getNumRequestedResults();

		// The feed's start is 1-based while the query's first result is 0-based; e.g. first result
		// 0, count 30 and text "x" give .../oa/service/atom/everything?count=30&start=1&search=x.
		int start = query.getFirstRequestedResult() + 1;

		String search = query.getText();

		try {
			search = URLEncoder.encode(search, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
            // ignore
        }

		uri = baseUrl + "everything";
		uri += "?count=" + count;
		uri += "&start=" + start;
		uri += "&search=" + search;

		return uri;
	}

	/**
	 * The returned URL always asks for 30 results per page and converts the 0-based index to a
	 * 1-based page, e.g. index 2 and text "x" give base/atom?ps=30&page=3&search=x.
	 */
	private String getDogearSearchUri(SearchQuery query, int pageIndex) {

		String baseUrl, uri;

		baseUrl = LCDelegate.getInstance().getDogearService().getBaseUrl();

		int count = query.getNumRequestedResults();

		String search = query.getText();

		pageIndex++;
		try {
			search = URLEncoder.encode(search, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
            // ignore
        }
		uri = baseUrl + "/" + "atom" + "?ps=" + count + "&page="
				+ (pageIndex)+"&searchText=" + search;
		baseUrl = LCDelegate.getInstance().getDogearService().getBaseUrl();

		uri = baseUrl + "/atom" + "?ps=" + 30 + "&page="
				+  (pageIndex) +"&search=" +search ;
		return uri;
	}

	/**
	 * Searches all communities; only the encoded text is added, so the page number does not enter
	 * the URL.
	 */
	private String getCommunitiesSearchUri(SearchQuery query, int pageNumber) {

		String baseUrl, uri;

		

		String search = query.getText();

		try {
			search = URLEncoder.encode(search, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
			Logger l = ActivityshelfPlugin.getLogger();
			if (l.isLoggable(Level.SEVERE)) {
				l.log(Level.SEVERE, "err.generic", uee); //$NON-NLS-1$
			}
		}

		baseUrl = LCDelegate.getInstance().getCommunitiesService().getBaseUrl();

		uri = baseUrl + "/service/atom/communities/all" + "?search=" + search ;

		return uri;
	}

	/**
	 * Searches blog entries from the home feed; as with communities, only the encoded text is
	 * added.
	 */
	private String getBlogsSearchUri(SearchQuery query, int page) {
		String baseUrl, uri;

		String search = query.getText();

		try {
			search = URLEncoder.encode(search, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
			Logger l = ActivityshelfPlugin.getLogger();
			if (l.isLoggable(Level.SEVERE)) {
				l.log(Level.SEVERE, "err.generic", uee); //$NON-NLS-1$
			}
		}

		baseUrl = LCDelegate.getInstance().getBlogService().getBaseUrl();

		uri = baseUrl + "/home/feed/entries/atom" + "?search=" + search;

		return uri;
	}

	public String getText(Result result) {
		return getCopyString(result, false);
	}

	public String getHTMLText(Result result) {
		return getCopyString(result, true);
	}

	/**
	 * Same builder as in the Activities delegate except for how the HTML table is closed.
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
				// Null or empty values add nothing and leave newLine as it was, so a following
				// break is still collapsed.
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
							URI uri = null;
							try {
								// If the value does not parse as a URI, the error is logged and
								// the cell stays empty.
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
			// A trailing "</tr><tr>" from a final break is removed before the row and table are
			// closed; with no values at all the result is "<table><tr></tr></table>".
			if (copyString.endsWith("</tr><tr>"))
				copyString = copyString.substring(0, copyString.length()
						- "</tr><tr>".length());
			copyString += "</tr></table>";
		}
		return copyString;
	}

}
