/*
 * Stand-in for the chat client's API: an instant-message chat window, which also keeps string
 * properties of its chat (such as BChatTopic, the topic of a broadcast chat).
 */
package com.ibm.collaboration.realtime.chatwindow;

public interface ImChatWindowHandler extends ChatWindowHandler {

	/** null when the chat has no such property. */
	String getStringMetaProperty(String key);
}
