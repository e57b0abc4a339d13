/*
 * Checks the to-do delegate against the seeded server. One test covers the documents listed for
 * the signed-in user and their column values. The other covers how activity priorities map onto
 * the view's priority image column. STORE is the minimal runtime store both tests pass in.
 */
package com.ibm.openactivities.client.notes85.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.csi.types.BaseDocumentListingProfile;
import com.ibm.csi.types.DocumentSummary;
import com.ibm.openactivities.client.common.OutsideOsgi;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.rcp.csiviews.providers.IExternalRuntimeDocumentStore;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.ClassRule;
import org.junit.Test;

public class ActivitiesTodoExternalContentDelegateTest {

	@ClassRule
	public static final OutsideOsgi SIGNED_IN = new OutsideOsgi();

	/**
	 * Gives only the store id and the user's display name, shared by both tests.
	 */
	static final IExternalRuntimeDocumentStore STORE = new IExternalRuntimeDocumentStore() {
		public String getUniqueId() {
			return "activities";
		}

		public String getCurrentUserName() {
			return "Alice Allen";
		}
	};

	/** The to-do view lists the user's to-dos, open and completed, with their state columns, assignee and activity. */
	@Test
	public void listsTheUsersToDos() throws Exception {
		List<?> documents = new ActivitiesTodoExternalContentDelegate().listDocuments(STORE, new BaseDocumentListingProfile(), null);
		// A TreeMap sorts by subject, so the expected string is stable whatever order the delegate
		// returns.
		Map<String, String> states = new TreeMap<>();
		for (Object o : documents) {
			DocumentSummary d = (DocumentSummary) o;
			assertTrue(d.getUrl().startsWith("activities://"));
			// Joins due state, status, assignee and category into one value per subject, so one
			// assertion covers every column.
			states.put(d.getColumnValue("SUBJECT$"), d.getColumnValue("DUESTATE$") + " " + d.getColumnValue("STATUS$") + " " + d.getColumnValue("ASSIGNEDTO$") + " " + d.getColumnValue("CATEGORY$"));
		}
		// Here the two in-progress to-dos carry due state 1 and the completed one 9.
		assertEquals("{Book the hall=1 str.inprogress alice@example.com Launch plan, Print flyers=1 str.inprogress alice@example.com Launch plan, "
				+ "Send invitations=9 str.completed alice@example.com Launch plan}", states.toString());
	}

	/** Activities priorities 3000 (high), 1 (normal), 0 (tuned out) show as the view's high (0), normal (1) and low (2); medium as normal. */
	@Test
	public void mapsPrioritiesToTheViewsScale() throws Exception {
		ActivitiesTodoExternalContentDelegate delegate = new ActivitiesTodoExternalContentDelegate();
		// The listing runs first and its result is discarded; only the later mapping is checked.
		delegate.listDocuments(STORE, new BaseDocumentListingProfile(), null);
		ActivityNode[] todos = new ActivityNode[4];
		for (int i = 0; i < todos.length; i++) {
			todos[i] = new ActivityNode();
			todos[i].setUuid("t" + i);
			// Priorities 3000, 2000, 1 and 0 in that order, one per made-up node with ids t0 to
			// t3.
			todos[i].setPriority(new int[] { 3000, 2000, 1, 0 }[i]);
		}
		List<?> mapped = delegate.mapToDocumentSummaries(Arrays.asList(todos), null);
		String images = "";
		for (Object o : mapped) {
			images += ((DocumentSummary) o).getColumnValue("PRIORITYIMAGE$");
		}
		// Traced: 3000 gives 0, 2000 gives 1, 1 gives 1 and 0 gives 2.
		assertEquals("0112", images);
	}
}
