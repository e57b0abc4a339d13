/*
 * Tests deleting, restoring from the trash, and moving nodes on a test server that is seeded once
 * for the whole class, with alice signed in. Both tests share that data, so the first test's moves
 * stay on the server for whichever test runs next. The second test reads Numbers' parent before
 * and after its own move, so it holds whichever test runs first. Each delegate call runs its work
 * as a job, so every check first joins all jobs and then looks nodes up afresh by title.
 */
package com.ibm.openactivities.client.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.openactivities.client.common.service.OAService;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.NodeSummary;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.ClassRule;
import org.junit.Test;

/** Delete, restore from the trash, move (to another activity or a section), cut and paste. */
public class DeleteRestoreMoveTest {

	/**
	 * Plan holds the section Budget (with the entry Numbers inside it) and the entries Kick-off,
	 * Ideas and Notes. Web is empty. Bobs belongs to bob and lists alice only as a reader.
	 */
	@ClassRule
	public static final SignedIn SERVER = SignedIn.seed("<seed><user login='alice' password='pw'/><user login='bob' password='pw'/>"
			+ "<activity owner='alice' title='Plan'><node type='section' title='Budget'><node type='entry' title='Numbers'/></node>"
			+ "<node type='entry' title='Kick-off'/><node type='entry' title='Ideas'/><node type='entry' title='Notes'/></activity>"
			+ "<activity owner='alice' title='Web'/>"
			+ "<activity owner='bob' title='Bobs' readers='alice'><node type='entry' title='Read only' author='bob'/></activity>"
			+ "</seed>");

	/**
	 * Searches only the first 50 activities the signed-in user sees. It returns null when no title
	 * matches, so a later getUuid on the result would throw.
	 */
	private static NodeSummary activity(String name) {
		return SignedIn.named(OAServiceManager.getOAService().getActivities(0, 50), name);
	}

	/**
	 * Lists the activity's nodes on each call, nested ones included (Numbers sits under Budget). A
	 * summary fetched after a move therefore shows its new parent.
	 */
	private static NodeSummary node(String activity, String name) {
		return SignedIn.named(OAServiceManager.getOAService().getNodesInActivity(activity(activity).getUuid()), name);
	}

	@Test
	public void deleteRestoreAndPasteIntoAnotherActivityAndASection() throws Exception {
		OAService oa = OAServiceManager.getOAService();
		NodeSummary kickoff = node("Plan", "Kick-off");
		// the delete job removes the nodes that may be deleted; restore brings them back
		assertTrue(Utilities.canDelete(kickoff));
		oa.remove(new NodeSummary[] { kickoff });
		// Restore is handed the summary read from the trash listing, not the one fetched from the
		// activity.
		NodeSummary trashed = SignedIn.named(oa.getNodesInTrash(0, 50), "Kick-off");
		ObjectHandlerDelegate.undeleteObjects(new NodeSummary[] { trashed });
		// A null family with no monitor waits for every job, including the restore that
		// undeleteObjects scheduled.
		Job.getJobManager().join(null, null);
		// The trash is empty again, which means Kick-off is back in Plan; the lookup of Kick-off
		// further down relies on this.
		assertEquals(0, oa.getNodesInTrash(0, 50).getNodes().length);

		// cut keeps the selected nodes whose parent is not selected too; paste moves them
		NodeSummary[] cut = Utilities.selectedParentNodes(new StructuredSelection(new Object[] {
				node("Plan", "Budget"), node("Plan", "Numbers"), node("Plan", "Ideas") }));
		// Numbers is dropped because its parent Budget is selected too. That leaves Budget and
		// Ideas, in selection order.
		assertEquals(2, cut.length);
		assertEquals("Budget", cut[0].getName());
		// cut[1] is Ideas. It and the restored Kick-off move to Web in one call.
		ObjectHandlerDelegate.moveObject(new NodeSummary[] { cut[1], node("Plan", "Kick-off") }, activity("Web"));
		Job.getJobManager().join(null, null);
		assertEquals(activity("Web").getUuid(), node("Web", "Ideas").getActivityUuid());
		// A node pasted onto an activity sits at its top level, so its parent is the activity
		// itself.
		assertEquals(activity("Web").getUuid(), node("Web", "Kick-off").getParentUuid());

		// Pasting onto a section nests Notes under it while Notes stays in Plan.
		ObjectHandlerDelegate.moveObject(new NodeSummary[] { node("Plan", "Notes") }, node("Plan", "Budget"));
		Job.getJobManager().join(null, null);
		assertEquals(node("Plan", "Budget").getUuid(), node("Plan", "Notes").getParentUuid());
	}

	@Test
	public void anEntryIsNotPastedOntoAnEntryAndAReaderMayNotDelete() throws Exception {
		// This summary is taken before the move so that its parent can be compared with the one
		// read afterwards.
		NodeSummary numbers = node("Plan", "Numbers");
		ObjectHandlerDelegate.moveObject(new NodeSummary[] { numbers }, node("Plan", "Notes"));
		Job.getJobManager().join(null, null);
		// Notes is an entry, so the move is expected to leave Numbers where it was.
		assertEquals(numbers.getParentUuid(), node("Plan", "Numbers").getParentUuid());

		// alice only reads Bobs, so she may not delete bob's entry.
		assertFalse(Utilities.canDelete(node("Bobs", "Read only")));
		// An empty selection gives an empty array, not null.
		assertArrayEquals(new NodeSummary[0], Utilities.selectedParentNodes(StructuredSelection.EMPTY));
	}
}
