/*
 * Stand-in for the host platform's API (mail client platform): an address and its title.
 */
package com.ibm.rcp.ui.launcher;

import java.net.URI;

public class URIProvider implements IURIProvider {

	private final URI uri;

	private final String title;

	public URIProvider(URI uri, String title) {
		this.uri = uri;
		this.title = title;
	}

	public URI getURI() {
		return uri;
	}

	public String getTitle() {
		return title;
	}
}
