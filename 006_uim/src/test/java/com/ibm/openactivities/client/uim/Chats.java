package com.ibm.openactivities.client.uim;

import com.ibm.collaboration.realtime.chatwindow.ChatWindowPartner;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.collaboration.realtime.people.Person;

import java.util.Collections;

/** What the tests of the chat window actions share: a chat. */
final class Chats {

	private Chats() {
	}

	static Person person(String login) {
		return new Person(login, login, new DirectoryInfo(Collections.singletonMap("MailAddress", login + "@example.com")), 1);
	}

	/** A chat window of alice with the given partners and transcript. */
	static class Window implements ImChatWindowHandler {
		private final String transcript;
		private final Person[] partners;

		/**
		 * The transcript is returned as given for both rich and plain requests, and may be null or
		 * empty.
		 */
		Window(String transcript, Person... partners) {
			this.transcript = transcript;
			this.partners = partners;
		}

		public String getConversationId() { return "chat-1"; }
		public String getCommunityId() { return null; }
		public Person[] getParticipants() { return partners; }
		public ChatWindowPartner getLocalPartner() { return new ChatWindowPartner(person("alice")); }
		/**
		 * Reads the first given partner, so a Window needs at least one.
		 */
		public ChatWindowPartner getFirstPartner() { return new ChatWindowPartner(partners[0]); }
		public String getChatTranscriptContents(boolean rich) { return transcript; }
		public void sendText(String plainText, String richText) { }
		public void setStatusText(String text) { }
		public void updateChatAction(String actionId, String property) { }
		/**
		 * No meta properties; a test needing one, such as a broadcast topic, overrides this.
		 */
		public String getStringMetaProperty(String key) { return null; }
	}
}
