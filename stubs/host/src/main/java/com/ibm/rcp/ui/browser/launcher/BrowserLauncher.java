/*
 * Stand-in for the host platform's API (mail client platform): opens a web address. This host has
 * no browser of its own, so every way hands the address to the system's program for it
 * (Program.launch, on the UI thread).
 */
package com.ibm.rcp.ui.browser.launcher;

import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

public class BrowserLauncher {

	private static final BrowserLauncher LAUNCHER = new BrowserLauncher();

	public static BrowserLauncher getLauncher() {
		return LAUNCHER;
	}

	public void launchURLasDefault(String url) {
		launch(url);
	}

	public void launchURLasExternal(String url) {
		launch(url);
	}

	/** The embedded browser's id and title are not used by this host. */
	public void launchURLasEmbedded(String url, String browserId, String title) {
		launch(url);
	}

	private static void launch(String url) {
		if (Display.getCurrent() != null)
			Program.launch(url);
		else
			Display.getDefault().asyncExec(() -> Program.launch(url));
	}
}
