package com.ibm.openactivities.client.notes85.search;

import static org.junit.Assert.assertEquals;

import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.openactivities.client.common.OutsideOsgi;
import com.ibm.rcp.search.engines.data.SearchQuery;
import com.ibm.rcp.search.engines.results.SearchResult;

import java.net.URL;
import java.util.List;
import java.util.TimeZone;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The host's search box runs an engine for a location and lists what the engine reads from the
 * server's answer. Each engine's getUrl is the builder's URL for the location plus an icon lookup
 * that needs the running workbench, so here getUrl is the builder's URL alone.
 */
public class AtomSearchTest {

	@ClassRule
	public static final OutsideOsgi SIGNED_IN = new OutsideOsgi();

	private static URL url(SearchQuery query, int page) {
		// Builds the search URL from the query's own location id and the page, then turns it into
		// a URL through SearchUtils.
		return SearchUtils.getURL(SearchUrlBuilder.getSearchUrlForFilter(query.getLocationID(), query, page));
	}

	private static String titles(List<SearchResult> results) {
		String titles = "";
		for (SearchResult r : results) {
			// Each result becomes "title (category) url;", so one assertEquals checks order, count
			// and fields; an empty list gives the empty string.
			titles += r.getTitle() + " (" + r.getProperty("category") + ") " + r.getUrl() + ";";
		}
		return titles;
	}

	@Test
	public void bookmarksSearchListsMatchingBookmarksWithTheirFlags() throws Exception {
		// Anonymous subclass so only getUrl changes; search itself runs unchanged.
		List<SearchResult> found = new DogearSearchEngineDelegate() {
			public URL getUrl(SearchQuery query, int page) {
				return url(query, page);
			}
		}.search(new SearchQuery("plan", SearchUtils.ALL_DOGEAR_BOOKMARKS, 0, 30), 0);
		assertEquals("Plan draft (bookmark) http://example.com/plan;", titles(found));
		assertEquals("Alice Allen", found.get(0).getAuthor());
		assertEquals("private", found.get(0).getProperty("private"));
	}

	@Test
	public void communitiesSearchListsMatchingCommunities() throws Exception {
		List<SearchResult> found = new CommunitiesSearchEngineDelegate() {
			public URL getUrl(SearchQuery query, int page) {
				return url(query, page);
			}
		}.search(new SearchQuery("plan", SearchUtils.ALL_COMMUNITIES, 0, 30), 0);
		assertEquals(1, found.size());
		assertEquals("Plan makers", found.get(0).getTitle());
	}

	/** A Notes name is searched by its common name. */
	@Test
	public void profilesSearchFindsPeopleByNotesName() throws Exception {
		// The query is a full Notes name; the one expected profile is titled with its common name,
		// Alice Allen.
		List<SearchResult> found = new ProfileSearchEngineDelegate() {
			public URL getUrl(SearchQuery query, int page) {
				return url(query, page);
			}
		}.search(new SearchQuery("CN=Alice Allen/O=Example", SearchUtils.PROFILES_BY_NAME, 0, 30), 0);
		assertEquals(1, found.size());
		assertEquals("Alice Allen", found.get(0).getTitle());
		assertEquals("profile", found.get(0).getProperty("category"));
	}

	@Test
	public void blogsSearchListsTheEntriesOfTheUsersBlog() throws Exception {
		// Points the blog home handle preference at bob before searching; the single expected
		// entry comes from the seed data.
		AccountsHelper.getPref().setValue("blogs.home.handle", "bob");
		List<SearchResult> found = new BlogsSearchEngineDelegate() {
			public URL getUrl(SearchQuery query, int page) {
				return url(query, page);
			}
		}.search(new SearchQuery("dates", SearchUtils.ALL_BLOGS, 0, 30), 0);
		assertEquals(1, found.size());
		assertEquals("Planning notes", found.get(0).getTitle());
	}

	@Test
	public void aDateEndingInZIsReadAsUtcWhateverTheLocalZone() throws Exception {
		TimeZone local = TimeZone.getDefault();
		// A default zone away from UTC shows that the trailing Z is honoured: 2010-02-17T02:47:15Z
		// is 1266374835000 ms in any zone.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			assertEquals(1266374835000L, new DogearSearchEngineDelegate().parseDate("2010-02-17T02:47:15Z").getTime());
		} finally {
			// Restores the JVM-wide default zone so later tests are unaffected.
			TimeZone.setDefault(local);
		}
	}
}
