/*
 * Principal for a person, compared by name only; the one-argument constructor leaves the member id
 * null.
 */
package com.ibm.openactivities.security.auth.principal;

public class PersonDnPrincipal extends OpenActivitiesPrincipal {

	private static final long serialVersionUID = 1L;

	public PersonDnPrincipal(String name) {
		super(name, null);
	}
	public PersonDnPrincipal(String name, String memberId) {
        super(name, memberId);
	}

}
