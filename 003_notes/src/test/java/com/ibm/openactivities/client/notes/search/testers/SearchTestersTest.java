/*
 * Checks the five search property testers against the account state. They must answer false while
 * the server name is empty, true once a server is set, and false again when the notes85 lookup
 * flag reads "true". Each test sets the account, reloads the service map and then asks every
 * tester with all-null arguments. The @After step resets the shared static flag, so test order
 * cannot change results.
 */
package com.ibm.openactivities.client.notes.search.testers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.lconn.client.service.helper.ServiceFeedUtil;

import org.eclipse.core.expressions.PropertyTester;
import org.junit.After;
import org.junit.Test;

public class SearchTestersTest {

	private final PropertyTester[] testers = { new ActivitiesSearchTester(), new BlogsSearchTester(), new CommunitiesSearchTester(),
			new DogearSearchTester(), new ProfilesSearchTester() };

	@After
	public void forgetNotes85Lookup() {
		// The flag is static and the second test sets it, so it is reset after every test.
		Search85PluginTester.b85PluginAvail = "";
	}

	/** Without the notes85 bundle (none outside OSGi), each engine shows while its service is available. */
	@Test
	public void followServiceAvailabilityWithoutNotes85() {
		AccountsHelper.getDefault().setServerNameUsernameAndPassword("", "alice", "pw");
		// Reloaded after each account change so the map matches the new server before the testers
		// are asked.
		ServiceFeedUtil.loadServiceMap();
		for (PropertyTester t : testers) {
			assertFalse(t.getClass().getSimpleName(), t.test(null, null, null, null));
		}
		AccountsHelper.getDefault().setServerNameUsernameAndPassword("http://connections.example.com", "alice", "pw");
		ServiceFeedUtil.loadServiceMap();
		for (PropertyTester t : testers) {
			assertTrue(t.getClass().getSimpleName(), t.test(null, null, null, null));
		}
	}

	/** The notes85 bundle's Atom engines replace these. */
	@Test
	public void stepAsideWhenNotes85IsInstalled() {
		AccountsHelper.getDefault().setServerNameUsernameAndPassword("http://connections.example.com", "alice", "pw");
		ServiceFeedUtil.loadServiceMap();
		Search85PluginTester.b85PluginAvail = "true";
		for (PropertyTester t : testers) {
			assertFalse(t.getClass().getSimpleName(), t.test(null, null, null, null));
		}
	}
}
