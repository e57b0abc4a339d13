/*
 * Stand-in for the chat client's API: a selected person.
 */
package com.ibm.collaboration.realtime.livenames;

import com.ibm.collaboration.realtime.people.Person;

public class PersonSelection {

	private final Person person;

	public PersonSelection(Person person) {
		this.person = person;
	}

	public Person getPerson() {
		return person;
	}
}
