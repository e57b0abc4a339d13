/*
 * Stand-in for the chat client's API: a person of the chat community: contact id, display name,
 * directory information and online status (0 offline).
 */
package com.ibm.collaboration.realtime.people;

import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.rcp.realtime.livenames.LiveName;

public class Person implements LiveName {

	private final String contactId;

	private final String displayName;

	private final DirectoryInfo directoryInfo;

	private final int status;

	public Person(String contactId, String displayName, DirectoryInfo directoryInfo, int status) {
		this.contactId = contactId;
		this.displayName = displayName;
		this.directoryInfo = directoryInfo;
		this.status = status;
	}

	public String getContactId() {
		return contactId;
	}

	public String getDisplayName() {
		return displayName;
	}

	/** null when the directory knows nothing of the person. */
	public DirectoryInfo getDirectoryInfo() {
		return directoryInfo;
	}

	public int getStatus() {
		return status;
	}
}
