/*
 * Turns a search location ID and a query into the Atom feed URL string for Activities, Dogear
 * bookmarks, Communities, Profiles or Blogs. getSearchUrlForFilter dispatches on the ID to one
 * builder per location and returns null for IDs it does not know. Most builders add one to the
 * page they receive, and each builder passes the query text through SearchUtils.encodeQueryText.
 * Server bases come from the LCDelegate services, or for Activities from ActivitiesPreferences,
 * where a null server gives a null URL.
 */
package com.ibm.openactivities.client.notes85.search;

import com.ibm.lconn.client.service.LCDelegate;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.rcp.search.engines.data.SearchQuery;

public class SearchUrlBuilder {

	public SearchUrlBuilder() {
		super();
	}

	public static String getProfilesSearchUri(SearchQuery query, int page) {
		page = page + 1;

		String searchText = query.getText();
		String key = "name";
		
		if (searchText.indexOf('@') != -1) {
			key = "email";
		}
		
		if (key.equals("name")) {
			// Only name searches go through Notes-name parsing; email text is sent as typed.
			searchText = parseNotesName(searchText);
		}
		
		String url = LCDelegate.getInstance().getProfileService().getBaseUrl();
		searchText = SearchUtils.encodeQueryText(searchText);

		// The page size is fixed at 30, whatever the query requests.
		url += "/atom/search.do?" + key + "=" + searchText + "&page=" + page + "&ps=" + 30;

		return url;
	}

	/**
	 * Format the search text if it is notes name e.g. CN=Abc/OU=Xyz/O=pqr
	 * 
	 * @param searchText
	 */
	private static String parseNotesName(String searchText) {
		// Null or empty input returns an empty string.
		if (searchText == null || searchText.equals("") || searchText.length() == 0) {
			return "";
		}

		String originalSearchText = searchText.trim();
		searchText = "";
		char ch = '/';
		boolean isNotesName = false;

		// is empty or not notes name
		if (originalSearchText.indexOf('/') != -1) {
			ch = '/';
			isNotesName = true;
		}

		// The comma is checked after the slash, so it wins when both appear. "CN=A,B/C" is cut at
		// ',' to give "CN=A" and then "A".
		if (originalSearchText.indexOf(',') != -1) {
			ch = ',';
			isNotesName = true;
		}

		if (!isNotesName)
			return originalSearchText;

		// Keeps only the first component, so "CN=Abc/OU=Xyz/O=pqr" gives "CN=Abc".
		searchText = originalSearchText.substring(0, originalSearchText.indexOf(ch));
		
		// is empty or not notes name
		if (searchText == null || searchText.equals("") || searchText.length() == 0) {
			return originalSearchText;
		}

		// Only "CN=" or "cn=" is stripped; a mixed case such as "Cn=" stays.
		if (searchText.startsWith("CN=") || searchText.startsWith("cn=")) {
			searchText = searchText.substring(3, searchText.length());
		}

		// nothing left after removing the prefix
		if (searchText == null || searchText.equals("") || searchText.length() == 0) {
			return originalSearchText;
		}

		return (searchText);
	}

	public static String getActivitiesSearchUri(SearchQuery query, int page) {
		page = page + 1;

		String server = ActivitiesPreferences.getDefault().getServerWithContextRootUrl();

		// Without a configured server there is no URL, and the caller receives null.
		if (server == null) {
			return null;
		}

		// Ensures exactly one slash before the service path.
		if (!server.endsWith("/"))
			server += "/";

		String url = server + "service/atom2/activities";
		// Unlike most builders, Activities uses the requested result count as ps.
		int ps = query.getNumRequestedResults();
		String queryText = SearchUtils.encodeQueryText(query.getText());
		url += "?completed=yes&templates=no&priority=all&ps=" + ps + "&page=" + page + "&search=" + queryText;
		return url;
	}

	public static String getDogearSearchUri(SearchQuery query, int page) {
		String url = LCDelegate.getInstance().getDogearService().getBaseUrl();
		int ps = query.getNumRequestedResults();
		String queryText = query.getText();
		page = page + 1;
		queryText = SearchUtils.encodeQueryText(queryText);

		// Page size is fixed at 30 in the URL.
		url = LCDelegate.getInstance().getDogearService().getBaseUrl()
				+ "/atom?ps=30&page=" + page + "&search="
				+ queryText;

		return url;
	}

	public static String getCommunitiesSearchUri(SearchQuery query, int page) {
		page = page + 1;
		String queryText = query.getText();
		queryText = SearchUtils.encodeQueryText(queryText);

		String url = LCDelegate.getInstance().getCommunitiesService().getBaseUrl();

		url += "/service/atom/communities/all?ps=30&page="
				+ page + "&search=" + queryText;

		return url;
	}

	public static String getBlogsSearchUri(SearchQuery query, int page) {
		String queryText = query.getText();
		queryText = SearchUtils.encodeQueryText(queryText);
		String authorHandler = LCDelegate.getInstance().getBlogService().getHomeHandle();

		// Without a home handle the bare blog base URL is returned, with no query or page.
		if (authorHandler == null || authorHandler.equals("") || authorHandler.length() == 0) {
			return LCDelegate.getInstance().getBlogService().getBaseUrl();
		}

		// The page is used as received, without adding one.
		return LCDelegate.getInstance().getBlogService().getBaseUrl()
				+ "/" + authorHandler + "/feed/entries/atom?search=" + queryText
				+ "&page=" + page + "&ps=" + 30;
	}

	private static String getProfilesSearchByKeyword(SearchQuery query, int page) {
		page = page + 1;
		String queryText = query.getText();
		queryText = SearchUtils.encodeQueryText(queryText);
		
		String url = LCDelegate.getInstance().getProfileService().getBaseUrl();
		
		// Keyword search uses the search= parameter instead of name= or email=.
		url += "/atom/search.do?search="
				+ queryText + "&page=" + page + "&ps=" + 30;
		
		return url;
	}

	private static String getDogearSearchPrivateUri(SearchQuery query, int page) {
		String url = LCDelegate.getInstance().getDogearService().getBaseUrl();
		String queryText = query.getText();
		page = page + 1;
		queryText = SearchUtils.encodeQueryText(queryText);

		// Same shape as getDogearSearchUri, but against the mybookmarks feed.
		url = LCDelegate.getInstance().getDogearService().getBaseUrl()
				+ "/atom/mybookmarks?ps=30&page=" + page
				+ "&search=" + queryText;

		return url;

	}

	private static String getCommunitiesSearchPrivateUri(SearchQuery query, int page) {
		page = page + 1;
		String queryText = query.getText();
		queryText = SearchUtils.encodeQueryText(queryText);

		String url = LCDelegate.getInstance().getCommunitiesService().getBaseUrl();

		// Uses the communities/my feed instead of communities/all.
		url += "/service/atom/communities/my?ps=30&page="
				+ page + "&search=" + queryText;
		return url;
	}
	
	private static String getActivitiesSearchToDoUri(SearchQuery query, int page) {
		page = page + 1;

		String server = ActivitiesPreferences.getDefault().getServerWithContextRootUrl();

		if (server == null) {
			return null;
		}

		if (!server.endsWith("/"))
			server += "/";

		String url = server + "service/atom2/everything";
		int ps = query.getNumRequestedResults();
		String queryText = SearchUtils.encodeQueryText(query.getText());
		// Searches the everything feed, filtered to to-do nodes.
		url += "?nodetype=todo&priority=all&completed=yes&templates=no&ps=" + ps + "&page=" + page + "&search=" + queryText;
		return url;
	}

	private static String getActivitiesSearchAttachmentUri(SearchQuery query, int page) {
		page = page + 1;

		String server = ActivitiesPreferences.getDefault().getServerWithContextRootUrl();

		if (server == null) {
			return null;
		}

		if (!server.endsWith("/"))
			server += "/";

		String url = server + "service/atom2/everything";
		int ps = query.getNumRequestedResults();
		String queryText = SearchUtils.encodeQueryText(query.getText());
		// Filters the everything feed to file fields, with a fixed page size of 30.
		url += "?completed=yes&fieldtypes=file&includeActivities=no&priority=all&ps=30&page=" + page + "&search=" + queryText;
		return url;
	}

	/**
	 * locId must be non-null, since equals is called on it; getUrl substitutes "profilesbyname"
	 * for a null ID. An unknown ID returns null.
	 */
	public static String getSearchUrlForFilter(String locId, SearchQuery q, int pageNumber){

		if (locId.equals("allactivities")){
			return SearchUrlBuilder.getActivitiesSearchUri(q, pageNumber);
		}
		else if (locId.equals("alldogearbookmarks")){
			return SearchUrlBuilder.getDogearSearchUri(q, pageNumber);
		}
		else if (locId.equals("allcommunities")){
			return SearchUrlBuilder.getCommunitiesSearchUri(q, pageNumber);
		}
		else if (locId.equals("profilesbyname")){
			return SearchUrlBuilder.getProfilesSearchUri(q, pageNumber);
		}
		
		else if (locId.equals("allblogs")){
			return SearchUrlBuilder.getBlogsSearchUri(q, pageNumber);
		}
		else if (locId.equals("profilesbykeyword")){
			return SearchUrlBuilder.getProfilesSearchByKeyword(q, pageNumber);
		} 
		else if (locId.equals("mydogearbookmarks")){
			return SearchUrlBuilder.getDogearSearchPrivateUri(q, pageNumber);
		}
		else if (locId.equals("mycommunities")){
			return SearchUrlBuilder.getCommunitiesSearchPrivateUri(q, pageNumber);
		}
		else if (locId.equals("activitiestodo")){
			return SearchUrlBuilder.getActivitiesSearchToDoUri(q, pageNumber);
		}
		else if (locId.equals("activitiesitemswithattachments")){
			return SearchUrlBuilder.getActivitiesSearchAttachmentUri(q, pageNumber);
		}
		else {
			return null;
		}
	}
	
	
}
