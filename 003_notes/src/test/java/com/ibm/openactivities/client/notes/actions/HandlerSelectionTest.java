/*
 * Checks that the Notes action handlers enable their action from what is selected, and how the
 * bookmark handler turns a member list into addresses. The sidebar plug-in is loaded outside OSGi
 * and a Connections account is set once, before the tests, since the handlers are built in that
 * state.
 */
package com.ibm.openactivities.client.notes.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.csi.types.DocumentSummary;
import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.openactivities.client.common.SidebarPluginOutsideOsgi;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.BeforeClass;
import org.junit.Test;

public class HandlerSelectionTest {

	@BeforeClass
	public static void connectionsAccount() {
		SidebarPluginOutsideOsgi.load();
		AccountsHelper.getDefault().setServerNameUsernameAndPassword("http://connections.example.com", "alice", "pw");
	}

	private static DocumentSummary document(String url) {
		DocumentSummary d = new DocumentSummary();
		// No runtime address is needed here.
		d.setUrl(url, null);
		return d;
	}

	/** Add to Activity and Related Activities are offered for a selection that holds a document address. */
	@Test
	public void documentActionsFollowTheSelectedAddresses() {
		// A bare Action stands for the menu item whose enabled flag each handler sets.
		IAction action = new Action() {
		};
		AddToActivityHandler add = new AddToActivityHandler();
		add.selectionChanged(action, new StructuredSelection(new Object[] { "not a document", document(" ") }));
		assertFalse(action.isEnabled());
		add.selectionChanged(action, new StructuredSelection(new Object[] { "not a document", document("notes://s/db.nsf/1") }));
		assertTrue(action.isEnabled());

		RelatedActivitiesHandler related = new RelatedActivitiesHandler();
		// An empty address disables Related Activities; an address with a percent escape enables
		// it.
		related.selectionChanged(action, new StructuredSelection(document("")));
		assertFalse(action.isEnabled());
		related.selectionChanged(action, new StructuredSelection(document("notes://s/db.nsf/a%20b")));
		assertTrue(action.isEnabled());
	}

	/** The people to notify of a bookmark are the addresses of the member list; none turns notification off. */
	@Test
	public void bookmarkNotifiesTheListedAddresses() {
		BookmarkToDogearHandler bookmark = new BookmarkToDogearHandler();
		// Takes the address in angle brackets or a bare one, and drops the empty piece after the
		// trailing comma. The call also sets notificationService, so the flag reflects only the
		// latest call.
		assertArrayEquals(new String[] { "ann@x.com", "bob@y.com" }, bookmark.convertToArray("Ann Lee <ann@x.com>, bob@y.com, "));
		assertTrue(bookmark.notificationService);
		// A blank list gives null and turns notification off.
		assertNull(bookmark.convertToArray("  "));
		assertFalse(bookmark.notificationService);
	}
}
