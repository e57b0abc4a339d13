/*
 * Checks that each sidebar list, fetched by its DisplayType's view input name, shows only the
 * seeded activities it should, and that the priority and home lists come as categories. A
 * category's rows are read by making that category the provider's input and asking for the next
 * page. The seed adds 33 completed bulk activities, so the completed list holds 34 with Launch and
 * spans more than one page of 30, which the paging test relies on.
 */
package com.ibm.openactivities.client.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.openactivities.client.common.SignedIn;
import com.ibm.openactivities.client.common.components.ActivityPanel.DisplayType;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.data.EventLogEntry;
import com.ibm.rcp.jface.viewers.PagedContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.ClassRule;
import org.junit.Test;

/** Switch the sidebar list (Home, by date, by priority, To Dos, All, Templates, Trash, ...). */
public class SwitchListTest {

	@ClassRule
	public static final SignedIn SERVER = Shelf.signedIn(33);

	/** The rows of a list as the sidebar's viewer asks for them when the list is switched to. */
	private static List<String> list(DisplayType type) throws Exception {
		// Reads only the first page of 30, which is enough for every list read this way.
		return Shelf.names(Shelf.page("flat", type.getViewInputName()));
	}

	private static List<String> sorted(List<String> names) {
		// Going through a TreeSet both sorts the names and drops duplicates.
		return Arrays.asList(new TreeSet<String>(names).toArray(new String[0]));
	}

	/**
	 * Finds a category by the Integer it carries, a priority value or a home-section number. It
	 * fails with an AssertionError if none matches.
	 */
	private static ICategory category(Object[] categories, int data) {
		for (Object c : categories) {
			if (((Integer) ((ICategory) c).getData()).intValue() == data) {
				return (ICategory) c;
			}
		}
		throw new AssertionError("no category " + data);
	}

	@Test
	public void eachListShowsItsOwnActivities() throws Exception {
		// Completed, template, trashed and priority-0 activities, and bob's public one, all stay
		// out of My Activities.
		assertEquals(Arrays.asList("Lunch", "Plan", "Web"), sorted(list(DisplayType.MY_ACTIVITIES)));
		assertEquals(Arrays.asList("Meeting"), list(DisplayType.TEMPLATES));
		assertEquals(Arrays.asList("Old"), list(DisplayType.TRASH));
		assertEquals(Arrays.asList("Noise"), list(DisplayType.TUNEDOUT));
		assertEquals(Arrays.asList("Open house"), list(DisplayType.PUBLIC_ACTIVITIES));
		// 33 bulk plus Launch makes 34; the total is checked because the first page holds only 30.
		assertEquals(34, Shelf.provider("flat", DisplayType.COMPLETED.getViewInputName()).getInitialPage(30).getTotalObjectCount());
		assertEquals(Arrays.asList("Booked", "Draft", "Later", "Minutes"), sorted(list(DisplayType.ALL_TASKS)));
		// every activity (templates too) and entry, nothing from the trash
		assertEquals(47, Shelf.provider("flat", DisplayType.ALL.getViewInputName()).getInitialPage(30).getTotalObjectCount());

		// Three bands: 3000 for Plan, 2000 for Web and 1 for Lunch, which was seeded without a
		// priority. Noise, at priority 0, is in none of them.
		Object[] byPriority = Shelf.page(DisplayType.ACTIVITIES_BY_PRIORITY.getViewInputName(), null);
		assertEquals(3, byPriority.length);
		// As the viewer does, the initial page is fetched before any category is set as input.
		ActivityShelfContentProvider provider = Shelf.provider("ActivitiesByPriority", null);
		provider.getInitialPage(30);
		for (Object[] expected : new Object[][] { { 3000, "Plan" }, { 2000, "Web" }, { 1, "Lunch" } }) {
			provider.inputChanged(null, null, category(byPriority, (Integer) expected[0]));
			assertEquals(Collections.singletonList(expected[1]), Shelf.names(provider.getNextPage(0, 30).getObjects()));
		}

		// Sets Plan's priority through the service before the home list is read.
		OAServiceManager.getOAService().changeActivityPriority(Shelf.named(Shelf.page("flat", "myactivities"), "Plan"), 3000);
		provider = Shelf.provider("ActivitiesHomeDueThisWeek", "ActivitiesHomeDueThisWeek");
		Object[] home = provider.getInitialPage(30).getObjects();
		// Home category 1 holds Minutes, due two days ago, and category 2 holds Draft, due now.
		// Later, due in eight days, and Booked, already done, are in neither.
		provider.inputChanged(null, null, category(home, 1));
		assertEquals(Arrays.asList("Minutes"), Shelf.names(provider.getNextPage(0, 30).getObjects()));
		provider.inputChanged(null, null, category(home, 2));
		assertEquals(Arrays.asList("Draft"), Shelf.names(provider.getNextPage(0, 30).getObjects()));
		provider.inputChanged(null, null, category(home, 3));
		Object[] recent = provider.getNextPage(0, 30).getObjects();
		// a date label, then the events of that day
		assertTrue(recent[0] instanceof LabelItem);
		assertTrue(((TableItemWrapper) recent[1]).getData() instanceof EventLogEntry);
	}

	@Test
	public void pagesFollowOnAndThePreviousPageEndsOnItsIndex() throws Exception {
		ActivityShelfContentProvider provider = Shelf.provider("flat", "completed");
		List<String> first = Shelf.names(provider.getInitialPage(30).getObjects());
		// The next page starts at the offset asked for, 30, and holds the remaining four rows.
		PagedContent next = provider.getNextPage(30, 30);
		assertEquals(30, next.getStartingOffset());
		List<String> all = new ArrayList<String>(first);
		all.addAll(Shelf.names(next.getObjects()));
		assertEquals(34, new TreeSet<String>(all).size());
		assertEquals("Launch", all.get(33));

		// A previous page ends on its index, inclusive: from 33 it returns the 30 rows at indexes
		// 4 to 33.
		List<String> previous = Shelf.names(provider.getPreviousPage(33, 30).getObjects());
		assertEquals(all.subList(4, 34), previous);
		// From index 5 it cannot reach back 30 rows, so it returns indexes 0 to 5, six rows.
		assertEquals(all.subList(0, 6), Shelf.names(provider.getPreviousPage(5, 30).getObjects()));
	}

	@Test
	public void anActivityStandsInTheCategoryOfItsPriorityBandOnly() throws Exception {
		ActivityShelfContentProvider provider = Shelf.provider("ActivitiesByPriority", null);
		Object[] categories = provider.getInitialPage(30).getObjects();
		ICategory high = category(categories, 3000);
		// Only Plan is in the 3000 band.
		assertEquals(1, provider.getChildrenCount(high));
		provider.inputChanged(null, null, high);
		Object plan = provider.getNextPage(0, 30).getObjects()[0];
		// A row read inside a category reports that category as its parent.
		assertEquals(high, provider.getParent(plan));
		// The total counts the three activities sorted into bands.
		assertEquals(3, provider.getTotalObjects());
	}
}
