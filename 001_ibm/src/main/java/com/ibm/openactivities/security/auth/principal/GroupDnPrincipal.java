/*
 * Principal for a group, compared by name only; the one-argument constructor leaves the member id
 * null.
 */
package com.ibm.openactivities.security.auth.principal;

public class GroupDnPrincipal extends OpenActivitiesPrincipal {

	private static final long serialVersionUID = 1L;

	public GroupDnPrincipal(String name) {
		super(name, null);
	}
	public GroupDnPrincipal(String name, String memberId) {
	    super(name, memberId);
}

}
