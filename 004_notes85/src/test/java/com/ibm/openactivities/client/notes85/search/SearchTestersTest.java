/*
 * Checks which of the five notes85 search testers answer true for two account setups. The answers
 * are recorded as one digit per tester, in array order.
 */
package com.ibm.openactivities.client.notes85.search;

import static org.junit.Assert.assertEquals;

import com.ibm.lconn.client.base.common.platform.AccountsHelper;

import org.eclipse.core.expressions.PropertyTester;
import org.junit.Test;

public class SearchTestersTest {

	/** Each Atom engine is offered while its service is available. */
	@Test
	public void followServiceAvailability() {
		PropertyTester[] testers = { new ActivitiesSearchTester(), new BlogsSearchTester(), new CommunitiesSearchTester(),
				new DogearSearchTester(), new ProfilesSearchTester() };
		AccountsHelper.getPref().setValue("dogear.url", "http://bookmarks.example.com/dogear");
		AccountsHelper.getDefault().setServerNameUsernameAndPassword("", "alice", "pw");
		String offered = "";
		for (PropertyTester t : testers) {
			offered += t.test(null, null, null, null) ? "1" : "0";
		}
		// With no server name but a dogear.url preference set, only the fourth tester, the Dogear
		// one, answers true.
		assertEquals("00010", offered);
		// With the preference cleared and a server set, all five answer true.
		AccountsHelper.getPref().setValue("dogear.url", "");
		AccountsHelper.getDefault().setServerNameUsernameAndPassword("http://connections.example.com", "alice", "pw");
		offered = "";
		for (PropertyTester t : testers) {
			offered += t.test(null, null, null, null) ? "1" : "0";
		}
		assertEquals("11111", offered);
	}
}
