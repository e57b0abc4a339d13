/*
 * Stand-in for the chat client's API: a saved chat transcript, in the chat client's XML.
 */
package com.ibm.collaboration.realtime.chat.logging;

public interface IChatTranscript {

	String getContents();
}
