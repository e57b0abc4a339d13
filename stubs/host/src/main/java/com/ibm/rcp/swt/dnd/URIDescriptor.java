/*
 * Stand-in for the host platform's API (mail client platform): a dropped link, its address and its
 * label.
 */
package com.ibm.rcp.swt.dnd;

import java.net.URI;

public class URIDescriptor {

	public URI uri;

	public String label;

	URIDescriptor(URI uri, String label) {
		this.uri = uri;
		this.label = label;
	}
}
