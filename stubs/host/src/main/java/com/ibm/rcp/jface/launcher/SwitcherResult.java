/*
 * Stand-in for the host platform's API (mail client platform): the window and view that the window
 * switcher showed.
 */
package com.ibm.rcp.jface.launcher;

import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchWindow;

public class SwitcherResult {

	private final IWorkbenchWindow window;

	private final IViewReference viewReference;

	SwitcherResult(IWorkbenchWindow window, IViewReference viewReference) {
		this.window = window;
		this.viewReference = viewReference;
	}

	public IWorkbenchWindow getWindow() {
		return window;
	}

	public IViewReference getViewReference() {
		return viewReference;
	}
}
