/*
 * Stand-in for the host platform's API (mail client platform): told of an event of the rich text
 * editor (here: text was pasted).
 */
package com.ibm.rcp.rte;

public interface RTEEventListener {

	void handleEvent(RTEEvent event);
}
