package com.ibm.openactivities.client.uim;

import com.ibm.collaboration.realtime.chatwindow.ChatWindowPartner;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.lconn.client.service.LCDelegate;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.service.OAService;
import com.ibm.openactivities.client.common.service.OAServiceManager;

import java.util.Collections;

import org.junit.rules.ExternalResource;

import stubs.server.ActivitiesServer;

/** What the tests of the chat window actions share: the platform's part, the login, a chat. */
final class Chats {

	private Chats() {
	}

	/**
	 * A test's session, as its @Rule: the sidebar plug-in as the platform would load it, its state
	 * (temp) folder in the JVM's; after the test, the server stand-in stopped if the test started it.
	 */
	static class Session extends ExternalResource {
		private ActivitiesServer server;

		@Override
		protected void before() {
			if (ActivityshelfPlugin.getDefault() != null) {
				return;
			}
			try {
				new ActivityshelfPlugin() {
					@Override
					public String getTempDirectory() {
						return System.getProperty("java.io.tmpdir");
					}
				};
			} catch (NullPointerException outsideOsgi) {
				// no bundle to read plugin.properties from; the instance is registered all the same
			}
		}

		/** Starts the server with alice and bob; alice logs in as the client does at start. */
		OAService login() throws Exception {
			server = ActivitiesServer.start(0, "alice:pw:alice@example.com", "bob:pw:bob@example.com");
			String url = server.getUrl();
			AccountsHelper.getDefault().setServerNameUsernameAndPassword(url.substring(0, url.lastIndexOf('/')), "alice", "pw");
			LCDelegate.getInstance().reloginActivities();
			return OAServiceManager.initializeService(url, "alice", "pw");
		}

		@Override
		protected void after() {
			OAServiceManager.dispose();
			if (server != null) {
				server.stop();
			}
		}
	}

	static Person person(String login) {
		return new Person(login, login, new DirectoryInfo(Collections.singletonMap("MailAddress", login + "@example.com")), 1);
	}

	/** A chat window of alice with the given partners and transcript. */
	static class Window implements ImChatWindowHandler {
		private final String transcript;
		private final Person[] partners;

		Window(String transcript, Person... partners) {
			this.transcript = transcript;
			this.partners = partners;
		}

		public String getConversationId() { return "chat-1"; }
		public String getCommunityId() { return null; }
		public Person[] getParticipants() { return partners; }
		public ChatWindowPartner getLocalPartner() { return new ChatWindowPartner(person("alice")); }
		public ChatWindowPartner getFirstPartner() { return new ChatWindowPartner(partners[0]); }
		public String getChatTranscriptContents(boolean rich) { return transcript; }
		public void sendText(String plainText, String richText) { }
		public void setStatusText(String text) { }
		public void updateChatAction(String actionId, String property) { }
		public String getStringMetaProperty(String key) { return null; }
	}
}
