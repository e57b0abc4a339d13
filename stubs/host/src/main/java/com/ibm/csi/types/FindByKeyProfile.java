/*
 * Stand-in for the host platform's API (mail client platform): a listing of the documents whose key
 * lies from a value until another (a calendar asks for a range of dates).
 */
package com.ibm.csi.types;

public class FindByKeyProfile extends BaseDocumentListingProfile {

	private final Object findValue;

	private final Object findUntilValue;

	public FindByKeyProfile(Object findValue, Object findUntilValue) {
		this.findValue = findValue;
		this.findUntilValue = findUntilValue;
	}

	public Object getFindValue() {
		return findValue;
	}

	public Object getFindUntilValue() {
		return findUntilValue;
	}
}
