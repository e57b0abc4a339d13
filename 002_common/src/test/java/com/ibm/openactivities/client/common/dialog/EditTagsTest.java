/*
 * Checks that tag text typed into the tag dialog replaces, rather than adds to, the tags of an
 * activity and of an entry. It also checks the string helpers that split and join tag text. The
 * first test builds its own activity and entry through the service and wraps the text as the
 * dialog returns it. It then passes the text to updateTags and joins all jobs before reading the
 * tags back from the server.
 */
package com.ibm.openactivities.client.common.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.SignedIn;
import com.ibm.openactivities.client.common.service.OAService;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.NodeSummary;

import java.util.Collections;

import org.eclipse.core.runtime.jobs.Job;
import org.junit.ClassRule;
import org.junit.Test;

/** Edit the tags of an activity and of an entry, as the tag dialog hands them on. */
public class EditTagsTest {

	/**
	 * Only alice exists and is signed in. The test makes its own data, so no seed is needed.
	 */
	@ClassRule
	public static final SignedIn SERVER = SignedIn.users("alice:pw");

	/** What the tag dialog hands back for the text typed into it. */
	private static DisplayData typed(String tags) {
		DisplayData result = new DisplayData(true);
		// TAGSK serves as both the map key and the result object's key for the typed text.
		result.addToResultMap(DlgConst.TAGSK, new ResultObject(DlgConst.TAGSK, tags));
		return result;
	}

	@Test
	public void theTagsTypedReplaceThoseOfTheActivityAndOfTheEntry() throws Exception {
		OAService oa = OAServiceManager.getOAService();
		// The activity starts with planning and q3, so the later check shows that q3 is removed
		// rather than kept.
		String activity = oa.createActivity("Plan", Collections.emptyList(), "", new String[] { "planning", "q3" });
		ActivityNode entry = new ActivityNode();
		entry.setType("activities/entry");
		entry.setName("Draft");
		String entryUuid = oa.createActivityNode(activity, entry);
		NodeSummary[] activitySelected = { oa.getActivity(activity) };
		NodeSummary[] entrySelected = { oa.getActivityNode(entryUuid) };

		// Spaces around each tag are trimmed: " planning ,budget " gives planning then budget, in
		// typed order.
		ObjectHandlerDelegate.updateTags(typed(" planning ,budget "), activitySelected);
		ObjectHandlerDelegate.updateTags(typed("budget, money"), entrySelected);
		Job.getJobManager().join(null, null);
		assertArrayEquals(new String[] { "planning", "budget" }, oa.getActivity(activity).getTagNames());
		assertArrayEquals(new String[] { "budget", "money" }, oa.getActivityNode(entryUuid).getTagNames());

		// Text of spaces only clears every tag of the entry.
		ObjectHandlerDelegate.updateTags(typed("  "), entrySelected);
		Job.getJobManager().join(null, null);
		assertEquals(0, oa.getActivityNode(entryUuid).getTagNames().length);
	}

	@Test
	public void tagTextIsSplitAtCommasAndJoinedWithCommaAndSpace() {
		// Spaces inside a tag are kept ("b c"), and the empty piece after the trailing comma is
		// dropped.
		assertArrayEquals(new String[] { "a", "b c", "d" }, Utilities.parseString(" a , b c,d, "));
		// An empty piece between two commas is kept as "".
		assertArrayEquals(new String[] { "a", "", "b" }, Utilities.parseString("a,,b"));
		assertEquals("x, y", Utilities.tagArrayToString(new String[] { "x", "y" }));
		// Joining no tags gives null, not an empty string.
		assertNull(Utilities.tagArrayToString(new String[0]));
		// b,a and a,c merge into a, b, c: the shared a appears once and the result comes out
		// sorted.
		assertArrayEquals(new String[] { "a", "b", "c" }, Utilities.combineArraysNoDups(new String[] { "b", "a" }, new String[] { "a", "c" }));
	}
}
