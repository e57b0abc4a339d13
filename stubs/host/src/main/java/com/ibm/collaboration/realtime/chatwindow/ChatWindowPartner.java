/*
 * Stand-in for the chat client's API: a person taking part in a chat window.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.people.Person;

public class ChatWindowPartner {

	private final Person person;

	public ChatWindowPartner(Person person) {
		this.person = person;
	}

	public Person getPerson() {
		return person;
	}

	public String getContactId() {
		return person.getContactId();
	}
}
