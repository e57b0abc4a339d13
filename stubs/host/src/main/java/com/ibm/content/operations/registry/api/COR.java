/*
 * Stand-in for the host platform's API (mail client platform): the content registry.
 */
package com.ibm.content.operations.registry.api;

public final class COR {

	private static final ContentIntrospector INTROSPECTOR = new ContentIntrospector();

	private COR() {
	}

	public static ContentIntrospector getContentIntrospector() {
		return INTROSPECTOR;
	}
}
