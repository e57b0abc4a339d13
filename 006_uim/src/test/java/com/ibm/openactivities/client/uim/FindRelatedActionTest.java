package com.ibm.openactivities.client.uim;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.openactivities.client.common.service.OAServiceManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.server.ActivitiesServer;

public class FindRelatedActionTest {

	private ActivitiesServer server;

	@BeforeClass
	public static void loadSidebarPlugin() {
		Chats.loadSidebarPlugin();
	}

	@After
	public void stopServer() {
		OAServiceManager.dispose();
		if (server != null) {
			server.stop();
		}
	}

	/** Related activities are offered in a chat with one partner, not in a group chat. */
	@Test
	public void isEnabledInAChatWithOnePartnerOnly() throws Exception {
		server = ActivitiesServer.start(0, "alice:pw:alice@example.com", "bob:pw:bob@example.com");
		Chats.login(server);
		CommunityUtil.login(new Community("alice@example.com"));
		FindRelatedAction action = new FindRelatedAction();

		action.setChatWindowHandler(new Chats.Window("", Chats.person("bob")));
		assertTrue(action.isEnabled());
		action.setChatWindowHandler(new Chats.Window("", Chats.person("bob"), Chats.person("carol")));
		assertFalse(action.isEnabled());
	}
}
