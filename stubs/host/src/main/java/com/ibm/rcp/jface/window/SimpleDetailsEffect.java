/*
 * Stand-in for the host platform's API (mail client platform): the slide-out effect of a details
 * popup. This host shows the popup without animation, so the effect's direction and style are not
 * used.
 */
package com.ibm.rcp.jface.window;

public class SimpleDetailsEffect {

	public SimpleDetailsEffect(int direction, int style) {
	}
}
