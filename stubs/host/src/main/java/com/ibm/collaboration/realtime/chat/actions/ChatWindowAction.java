/*
 * Stand-in for the chat client's API: an action contributed to chat windows. The chat window that
 * shows it hands it its handler, and disposes it when the window closes.
 */
package com.ibm.collaboration.realtime.chat.actions;

import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;

import org.eclipse.jface.action.Action;

public class ChatWindowAction extends Action {

	private ChatWindowHandler chatWindowHandler;

	public void setChatWindowHandler(ChatWindowHandler chatWindowHandler) {
		this.chatWindowHandler = chatWindowHandler;
	}

	/** null until a chat window has handed itself in. */
	public ChatWindowHandler getChatWindowHandler() {
		return chatWindowHandler;
	}

	public void dispose() {
		chatWindowHandler = null;
	}
}
