/*
 * Stand-in for the chat client's API: what the directory holds about a person, by key (such as
 * MailAddress, Name).
 */
package com.ibm.collaboration.realtime.contacts.search;

import java.util.HashMap;
import java.util.Map;

public class DirectoryInfo {

	private final Map<String, String> values;

	public DirectoryInfo(Map<String, String> values) {
		this.values = new HashMap<>(values);
	}

	public boolean hasKey(String key) {
		return values.containsKey(key);
	}

	public String get(String key) {
		return values.get(key);
	}
}
