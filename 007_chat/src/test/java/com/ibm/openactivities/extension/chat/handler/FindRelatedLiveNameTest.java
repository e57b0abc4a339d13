/*
 * Checks that the related-activities menu for a selected person lists only the activities the
 * signed-in user shares with that person. Before each test, the SignedIn rule starts a server and
 * signs in alice. The test creates two activities as alice: Budget, shared with bob, and Holidays,
 * which stays private. It then selects bob and runs the menu's steps by hand, checking the
 * action's enabled state, the activity list and the view title.
 */
package com.ibm.openactivities.extension.chat.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.livenames.PersonSelection;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.openactivities.client.common.service.OAService;
import com.ibm.openactivities.data.Activity;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.extension.chat.Messages;

import java.util.Collections;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.junit.Rule;
import org.junit.Test;

public class FindRelatedLiveNameTest {

	/**
	 * Only the first user, alice, is signed in; bob exists on the server so that he can be put on
	 * an ACL.
	 */
	@Rule
	public final SignedIn alice = new SignedIn("alice:pw:alice@example.com", "bob:pw:bob@example.com");

	/** The person's menu lists the activities the user shares with that person, and only those. */
	@Test
	public void listsTheActivitiesSharedWithTheSelectedPerson() throws Exception {
		OAService service = alice.service();
		CommunityUtil.login(new Community("alice@example.com"));
		Activity shared = new Activity();
		shared.setName("Budget");
		String sharedUuid = service.createActivity(shared);
		// Only Budget gets bob on its ACL, so Holidays must not appear in the list.
		service.addToACL(sharedUuid, new String[] { "bob@example.com" }, null, null);
		Activity own = new Activity();
		own.setName("Holidays");
		service.createActivity(own);

		FindRelatedLiveName related = new FindRelatedLiveName();
		Action action = new Action() {
		};
		// Bob's directory info carries the same mail address that was added to the ACL; status 1
		// is online, since 0 is offline.
		Person bob = new Person("bob", "bob", new DirectoryInfo(Collections.singletonMap("MailAddress", "bob@example.com")), 1);
		related.selectionChanged(action, new StructuredSelection(new PersonSelection(bob)));
		assertTrue(action.isEnabled());

		// what the menu's load job does
		String[][] ids = related.getLiveNameIds();
		// The ids and names must be in these fields before getActivityList runs.
		related._ids = ids[0];
		related._names = ids[1];
		NodeCollection list = related.getActivityList();

		assertEquals(1, list.getTotal());
		assertEquals("Budget", list.getNodes()[0].getName());
		assertEquals(NLS.bind(Messages.str_ae_client_related_view_title, "bob"), related.getViewTitle());
	}
}
