/*
 * Stand-in for the host platform's API (mail client platform): a link of the rich text editor was
 * followed. A listener that handles it clears doit.
 */
package com.ibm.rcp.rte;

public class NavigationEvent {

	public String url;

	public boolean doit = true;

	NavigationEvent(String url) {
		this.url = url;
	}
}
