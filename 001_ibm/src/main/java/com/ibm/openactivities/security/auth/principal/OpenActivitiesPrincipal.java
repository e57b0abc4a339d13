/*
 * Immutable, serializable Principal holding a name and an optional member id, with equality and
 * hashing on the name alone.
 */
package com.ibm.openactivities.security.auth.principal;

import java.io.Serializable;
import java.security.Principal;

public abstract class OpenActivitiesPrincipal implements Principal, Serializable {

	private static final long serialVersionUID = 1L;
	private final String _name;
	private final String _memberId;

	protected OpenActivitiesPrincipal(String name) {
		_name = name;
		_memberId = null;
	}
	protected OpenActivitiesPrincipal(String name, String memberId) {
        _name = name;
        _memberId = memberId;
	}

	public String getName() {
		return _name;
	}
	public String getMemberId() {
	    return _memberId;
	}

	/**
	 * Any two subclasses with the same name are equal, so a person and a group principal with one
	 * name count as equal; member ids are ignored, and a null name throws NullPointerException
	 * here and in hashCode.
	 */
	public boolean equals(Object obj) {
		boolean equals = false;

		if (obj instanceof OpenActivitiesPrincipal) {
			equals = ((OpenActivitiesPrincipal) obj)._name.equals(_name);
		}

		return equals;
	}

	public int hashCode() {
		return _name.hashCode();
	}
}
