/*
 * Stand-in for the host platform's API (mail client platform): told when a link of the rich text
 * editor is followed.
 */
package com.ibm.rcp.rte;

public interface NavigationEventListener {

	void navigate(NavigationEvent event);
}
