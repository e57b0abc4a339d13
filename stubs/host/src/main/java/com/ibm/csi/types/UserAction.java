/*
 * Stand-in for the host platform's API (mail client platform): an action that the user took on a
 * listed document, by name, with its parameters (such as url, duedate, priority).
 */
package com.ibm.csi.types;

import java.util.HashMap;
import java.util.Map;

public class UserAction {

	private String name;

	private final Map<String, Object> parameters = new HashMap<>();

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setParameter(String key, Object value) {
		parameters.put(key, value);
	}

	public Object getParameter(String key) {
		return parameters.get(key);
	}
}
