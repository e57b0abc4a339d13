/*
 * Stand-in for the chat client's API: a chat window as its actions see it: the conversation, its
 * community, the people in it, its transcript, and the text the actions send or show in it.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.people.Person;

public interface ChatWindowHandler {

	String getConversationId();

	/** null for the default community. */
	String getCommunityId();

	Person[] getParticipants();

	ChatWindowPartner getLocalPartner();

	ChatWindowPartner getFirstPartner();

	/** The transcript, as the chat client's XML (with the rich text when asked); null when there is none. */
	String getChatTranscriptContents(boolean rich);

	void sendText(String plainText, String richText);

	void setStatusText(String text);

	/** The window shows the action's new state of that property (such as "enabled"). */
	void updateChatAction(String actionId, String property);
}
