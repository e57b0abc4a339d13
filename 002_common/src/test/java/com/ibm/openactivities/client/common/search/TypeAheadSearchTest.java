/*
 * Calls the activity, tag and member search adapters directly, with options built as the sidebar's
 * search box sets them. Each lookup first asks for the drop-down's names for the typed text, then
 * for the nodes behind the name picked. The seed gives two activities with entries and tags and
 * one extra member, so each lookup has a single expected hit. A second test checks that matching
 * ignores case, that no match gives an empty array, and that the member adapter returns null for
 * short or malformed input.
 */
package com.ibm.openactivities.client.common.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.openactivities.client.common.SignedIn;
import com.ibm.openactivities.client.common.components.ActivityPanel.DisplayType;
import com.ibm.openactivities.data.NodeSummary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Type-ahead search for activities, entries, members and tags, as the sidebar's search box
 * asks its adapters: first the drop-down's names for the text typed, then the results of the one
 * picked, which the sidebar opens (one activity) or lists.
 */
public class TypeAheadSearchTest {

	@ClassRule
	public static final SignedIn SERVER = SignedIn.seed("<seed><user login='alice' password='pw' name='Alice Able'/>"
			+ "<user login='bob' password='pw' email='bob@example.com' name='Bob Baker'/>"
			+ "<activity owner='alice' title='Quarterly Planning' tags='planning q3' members='bob'>"
			+ "<node type='entry' title='Kick-off notes'/><node type='entry' title='Budget'/></activity>"
			+ "<activity owner='alice' title='Website' tags='web'><node type='entry' title='Kick-off site'/></activity>"
			+ "</seed>");

	/** The options of the sidebar's search box in My Activities, or inside an activity. */
	private static SearchRetrievalOptions options(String activity, String resultType) {
		// With no activity the scope is My Activities; with one it is that activity's content, and
		// its uuid goes in as the expanded activity.
		SearchRetrievalOptions options = new SearchRetrievalOptions();
		options.setSearchScope(activity == null ? DisplayType.MY_ACTIVITIES.getDisplayName() : DisplayType.ACTIVITY_CONTENT.getDisplayName());
		options.setExpandedActivityId(activity);
		options.setSearchResultType(resultType);
		return options;
	}

	/**
	 * Results arrive as Object[], and each is cast to NodeSummary, so any other kind of result
	 * would throw ClassCastException.
	 */
	private static List<String> names(Object[] nodes) {
		List<String> names = new ArrayList<String>();
		for (Object node : nodes) {
			names.add(((NodeSummary) node).getName());
		}
		return names;
	}

	@Test
	public void activitiesEntriesTagsAndMembersAreFoundAsTypedAndPicked() throws Exception {
		ISearchAdapter activities = ActivitySearchAdapter.getInstance();
		SearchRetrievalOptions list = options(null, null);
		// plan matches only the activity titled Quarterly Planning; the browse names are plain
		// strings.
		assertEquals(Arrays.asList("Quarterly Planning"), Arrays.asList(activities.getSearchBrowseData("plan", list)));
		Object[] found = activities.getSearchResults("Quarterly Planning", list);
		assertEquals(Arrays.asList("Quarterly Planning"), names(found));

		// Searching inside the found activity, kick matches its Kick-off notes and not Kick-off
		// site, which belongs to the other activity.
		SearchRetrievalOptions inside = options(((NodeSummary) found[0]).getUuid(), null);
		assertEquals(Arrays.asList("Kick-off notes"), Arrays.asList(activities.getSearchBrowseData("kick", inside)));
		assertEquals(Arrays.asList("Kick-off notes"), names(activities.getSearchResults("Kick-off notes", inside)));

		ISearchAdapter tags = TagSearchAdapter.getInstance();
		SearchRetrievalOptions tagList = options(null, TagSearchAdapter.TAGS);
		// Browsing tags for pl gives the tag planning, and that tag's results are the activity
		// carrying it.
		assertEquals(Arrays.asList("planning"), Arrays.asList(tags.getSearchBrowseData("pl", tagList)));
		assertEquals(Arrays.asList("Quarterly Planning"), names(tags.getSearchResults("planning", tagList)));

		ISearchAdapter members = MemberSearchAdapter.getInstance();
		Object[] people = members.getSearchBrowseData("bo", options(null, null));
		// A member's drop-down entry is the display name with the email in angle brackets; passed
		// back whole, it finds the activities that member belongs to.
		assertEquals("Bob Baker <bob@example.com>", people[0]);
		assertEquals(Arrays.asList("Quarterly Planning"), names(members.getSearchResults((String) people[0], options(null, null))));
	}

	@Test
	public void typedTextMatchesActivityAndEntryNamesInAnyCaseAndNothingFoundIsEmpty() throws Exception {
		ISearchAdapter activities = ActivitySearchAdapter.getInstance();
		SearchRetrievalOptions list = options(null, null);
		// The browse result is not checked here; it is called first, as the search box does,
		// before the results for the same text.
		activities.getSearchBrowseData("plan", list);
		String plan = ((NodeSummary) activities.getSearchResults("Quarterly Planning", list)[0]).getUuid();
		SearchRetrievalOptions inside = options(plan, null);
		activities.getSearchBrowseData("KICK", inside);
		// Upper-case KICK still finds the entry, and later PLAN finds the activity.
		assertEquals(Arrays.asList("Kick-off notes"), names(activities.getSearchResults("KICK", inside)));
		activities.getSearchBrowseData("PLAN", list);
		assertEquals(Arrays.asList("Quarterly Planning"), names(activities.getSearchResults("PLAN", list)));
		activities.getSearchBrowseData("zzq", list);
		// An unmatched text gives an empty array, not null.
		assertEquals(0, activities.getSearchResults("zzq", list).length);
		// The member adapter gives null, not an empty array, for the single letter b and for names
		// whose angle brackets are unclosed or reversed.
		assertNull(MemberSearchAdapter.getInstance().getSearchBrowseData("b", list));
		assertNull(MemberSearchAdapter.getInstance().getSearchResults("Nobody <x1", list));
		assertNull(MemberSearchAdapter.getInstance().getSearchResults("ab>c<d", list));
	}
}
