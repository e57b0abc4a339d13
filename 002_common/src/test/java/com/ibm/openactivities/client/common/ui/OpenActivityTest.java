/*
 * Checks that opening the seeded Plan activity shows its entries as a flat list, as a tree of
 * sections (under both the "sectionview" and "outline" view names) and as to-dos, and that it has
 * two members. Shelf.signedIn(0) seeds no bulk activities. Plan is looked up once in open() and
 * shared by the test.
 */
package com.ibm.openactivities.client.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ibm.openactivities.client.common.SignedIn;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.data.NodeSummary;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/** Open an activity and show it as a list, in sections (outline), as to-dos and its members. */
public class OpenActivityTest {

	@ClassRule
	public static final SignedIn SERVER = Shelf.signedIn(0);

	/**
	 * Set by open() before any test runs, from the first page of the "myactivities" flat list.
	 */
	private static NodeSummary plan;

	@BeforeClass
	public static void open() throws Exception {
		plan = Shelf.named(Shelf.page("flat", "myactivities"), "Plan");
	}

	/**
	 * Sorted so the assertions hold whatever order the server returns rows in.
	 */
	private static List<String> sorted(Object[] rows) {
		List<String> names = Shelf.names(rows);
		Collections.sort(names);
		return names;
	}

	@Test
	public void anOpenedActivityShowsItsEntriesInEachDisplayMode() throws Exception {
		// The flat list holds all seven nodes, Numbers too, though it sits inside the Budget
		// section.
		assertEquals(Arrays.asList("Booked", "Budget", "Draft", "Kick-off", "Later", "Minutes", "Numbers"),
				sorted(Shelf.page("flat", plan)));

		for (String sections : new String[] { "sectionview", "outline" }) {
			ActivityShelfContentProvider provider = Shelf.provider(sections, plan);
			// The top level has six rows, because Numbers is shown only under Budget.
			Object[] top = provider.getInitialPage(30).getObjects();
			assertEquals(Arrays.asList("Booked", "Budget", "Draft", "Kick-off", "Later", "Minutes"), sorted(top));
			NodeSummary budget = Shelf.named(top, "Budget");
			assertEquals(1, provider.getChildrenCount(budget));
			// Making the section the provider's input points getNextPage at that section's
			// children, here just Numbers.
			provider.inputChanged(null, null, budget);
			Object[] inside = provider.getNextPage(0, 30).getObjects();
			assertEquals(Arrays.asList("Numbers"), Shelf.names(inside));
			assertEquals(budget, provider.getParent(inside[0]));
			assertFalse(provider.hasChildren(inside[0]));
			// The total stays at the activity's seven nodes after the input moved to the section.
			assertEquals(7, provider.getTotalObjects());
		}

		// the to-dos of the activity, done ones too
		assertEquals(Arrays.asList("Booked", "Draft", "Later", "Minutes"), sorted(Shelf.page("todoview", plan)));
		// The two entries are alice as owner and bob as the seeded member.
		assertEquals(2, OAServiceManager.getOAService().getACLEntries(plan.getActivityUuid()).length);
	}
}
