/*
 * Stand-in for the host platform's API (mail client platform): how the window switcher groups a
 * view with others. This host keeps every view in its window's page, so the style is not used.
 */
package com.ibm.rcp.jface.launcher;

public class SwitcherGroupInfo {

	public void setGroupStyle(int style) {
	}
}
