/*
 * Stand-in for the host platform's API (mail client platform): what the window switcher is asked to
 * show: a view (id and secondary id) in a window, with its title, and the perspective to show it in.
 */
package com.ibm.rcp.jface.launcher;

import org.eclipse.ui.IWorkbenchWindow;

public class SwitcherParam {

	final IWorkbenchWindow window;

	String title;

	String viewId;

	String secondaryId;

	String perspectiveId;

	public SwitcherParam(IWorkbenchWindow window) {
		this.window = window;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** 1 tab, 2 grouped, 3 floating: this host shows each of them as a view of the window's page. */
	public void setMode(int mode) {
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	public void setSecondaryId(String secondaryId) {
		this.secondaryId = secondaryId;
	}

	public void setPerspectiveId(String perspectiveId) {
		this.perspectiveId = perspectiveId;
	}

	public void setGroupInfo(SwitcherGroupInfo groupInfo) {
	}
}
