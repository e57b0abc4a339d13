/*
 * Stand-in for the host platform's API (mail client platform): what a selection shows, as an address
 * and its title (a selection's adapter).
 */
package com.ibm.rcp.ui.launcher;

import java.net.URI;

public interface IURIProvider {

	URI getURI();

	String getTitle();
}
