/*
 * Checks that the find-related action is enabled in a chat with one partner and disabled once a
 * second partner is present. It uses the SignedIn rule's users and a community login for alice.
 */
package com.ibm.openactivities.client.uim;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.openactivities.extension.chat.handler.SignedIn;

import org.junit.Rule;
import org.junit.Test;

public class FindRelatedActionTest {

	@Rule
	public SignedIn alice = new SignedIn("alice:pw:alice@example.com", "bob:pw:bob@example.com");

	/** Related activities are offered in a chat with one partner, not in a group chat. */
	@Test
	public void isEnabledInAChatWithOnePartnerOnly() throws Exception {
		// The community login comes before the action is asked whether it is enabled.
		CommunityUtil.login(new Community("alice@example.com"));
		FindRelatedAction action = new FindRelatedAction();

		action.setChatWindowHandler(new Chats.Window("", Chats.person("bob")));
		assertTrue(action.isEnabled());
		action.setChatWindowHandler(new Chats.Window("", Chats.person("bob"), Chats.person("carol")));
		assertFalse(action.isEnabled());
	}
}
