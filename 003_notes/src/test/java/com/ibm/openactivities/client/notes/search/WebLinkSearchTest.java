package com.ibm.openactivities.client.notes.search;

import static org.junit.Assert.assertEquals;

import com.ibm.lconn.client.base.common.platform.AccountsHelper;

import org.junit.BeforeClass;
import org.junit.Test;

public class WebLinkSearchTest {

	private static final String SERVER = "http://connections.example.com";

	@BeforeClass
	public static void connectionsAccount() {
		AccountsHelper.getPref().setValue("blogs.home.handle", "");
		AccountsHelper.getDefault().setServerNameUsernameAndPassword(SERVER, "alice", "pw");
	}

	/**
	 * Each engine opens its service's search page for the words, encoded. (The activities engine reads
	 * the sidebar's preferences, which need the running platform.)
	 */
	@Test
	public void eachEngineLinksToItsServiceSearchPage() {
		assertEquals(SERVER + "/dogear/html?search=x+y&lang=en", new DogearSearchEngineDelegate().getLink("x y"));
		assertEquals(SERVER + "/communities/service/html/allcommunities?search=a%26b", new CommunitiesSearchEngineDelegate().getLink("a&b"));
		assertEquals(SERVER + "/blogs/search?q=plan", new BlogsSearchEngineDelegate().getLink("plan"));
		assertEquals(SERVER + "/profiles/html/simpleSearch.do?name=Jo+Ann", new ProfileSearchEngineDelegate().getLink("Jo Ann"));
	}

	/** An '@' makes the people search one by e-mail. */
	@Test
	public void profileSearchWithAnAtSearchesByEmail() {
		assertEquals(SERVER + "/profiles/html/simpleSearch.do?email=j%40x.com", new ProfileSearchEngineDelegate().getLink("j@x.com"));
	}
}
