/*
 * Tests an activity's member list and its public access on a test server with alice, bob and
 * carol. Because the server is a per-test Rule, each test gets a fresh server, and createActivity
 * makes an empty Plan owned by alice. Members are added through addToACL with three address lists:
 * the role checks show that the first list gives members and the third gives readers. Roles are
 * read back either from getACLEntries or from the node that MembershipHelper fetches.
 */
package com.ibm.openactivities.client.common.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.openactivities.client.common.SignedIn;
import com.ibm.openactivities.client.common.service.OAService;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.NodeSummary;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** An activity's members: view, add, remove; its public access options. */
public class MembersTest {

	/**
	 * A Rule, not a ClassRule, so the members a test adds never carry over to the next test.
	 */
	@Rule
	public final SignedIn server = SignedIn.users("alice:pw", "bob:pw", "carol:pw");

	private OAService oa;

	private String activity;

	@Before
	public void createActivity() throws Exception {
		oa = OAServiceManager.getOAService();
		// The activity is created while alice is signed in, so she owns it.
		activity = oa.createActivity("Plan", Collections.emptyList(), "", new String[0]);
	}

	/** The members view: each member's name and role. */
	private Map<String, String> members() {
		// The TreeMap sorts by display name, which gives toString a fixed order for the
		// assertions.
		Map<String, String> roles = new TreeMap<String, String>();
		for (AclEntry entry : oa.getACLEntries(activity)) {
			roles.put(entry.getMemberProfile().getDisplayName(), entry.getRole());
		}
		return roles;
	}

	/**
	 * Finds a member's ACL entry by display name. An unknown name fails the test with that name as
	 * the message.
	 */
	private AclEntry member(String name) {
		for (AclEntry entry : oa.getACLEntries(activity)) {
			if (entry.getMemberProfile().getDisplayName().equals(name)) {
				return entry;
			}
		}
		throw new AssertionError(name);
	}

	@Test
	public void membersAreAddedAndRemovedAndPublicAccessIsSetAndCleared() throws Exception {
		// as the Add Members dialog hands them on: one picked from the type-ahead list, one typed
		assertEquals(Arrays.asList("nobody@example.com"), oa.addToACL(activity,
				Utilities.getMemberUserIds("bob <bob@example.com>, nobody@example.com"),
				Utilities.getMemberUserIds(""), Utilities.getMemberUserIds("carol@example.com")));
		assertEquals("{Alice=owner, Bob=member, Carol=reader}", members().toString());

		MembershipHelper helper = new MembershipHelper();
		NodeSummary node = helper.getNode(activity);
		// A new activity has no public access.
		assertEquals(DlgConst.PUBLIC_DEFAULT_SETTING, MembershipHelper.getPublicAccessSetting(node));
		// public in the third list grants readers' access; the next call puts it in the first
		// list, which grants authors' access.
		oa.addToACL(activity, Utilities.getMemberUserIds(""), Utilities.getMemberUserIds(""), Utilities.getMemberUserIds("public"));
		assertEquals(DlgConst.PUBLIC_READER_SETTING, MembershipHelper.getPublicAccessSetting(node));
		oa.addToACL(activity, Utilities.getMemberUserIds("public"), Utilities.getMemberUserIds(""), Utilities.getMemberUserIds(""));
		assertEquals(DlgConst.PUBLIC_AUTHOR_SETTING, MembershipHelper.getPublicAccessSetting(node));
		// Removing public access brings back the default setting.
		MembershipHelper.removePublicAccessSetting(node);
		assertEquals(DlgConst.PUBLIC_DEFAULT_SETTING, MembershipHelper.getPublicAccessSetting(node));

		helper.removeMembers(activity, new AclEntry[] { member("Carol") });
		assertEquals("{Alice=owner, Bob=member}", members().toString());
	}

	@Test
	public void eachMemberHasTheRoleTheirEntryGives() throws Exception {
		// Plain addresses are passed directly, without the dialog's parsing.
		oa.addToACL(activity, new String[] { "bob@example.com" }, new String[0], new String[] { "carol@example.com" });
		NodeSummary node = new MembershipHelper().getNode(activity);
		assertEquals(Utilities.OWNERROLE, Utilities.getRole(node));
		assertTrue(Utilities.isOwner(node));

		// Signing in as bob replaces alice's session. The node is fetched again so the role it
		// reports is bob's.
		server.signIn("bob:pw");
		node = new MembershipHelper().getNode(activity);
		// A member from the first list gets the author role, which may tag but is not owner.
		assertEquals(Utilities.AUTHORROLE, Utilities.getRole(node));
		assertFalse(Utilities.isOwner(node));
		assertTrue(Utilities.canTag(node));

		server.signIn("carol:pw");
		node = new MembershipHelper().getNode(activity);
		// A reader may not tag.
		assertEquals(Utilities.READERROLE, Utilities.getRole(node));
		assertFalse(Utilities.canTag(node));
	}
}
