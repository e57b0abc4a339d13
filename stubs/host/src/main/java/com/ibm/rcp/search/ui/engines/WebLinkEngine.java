/*
 * Stand-in for the host platform's API (mail client platform): a search engine that searches by
 * opening the web page of its link for the searched words.
 */
package com.ibm.rcp.search.ui.engines;

import com.ibm.rcp.ui.browser.launcher.BrowserLauncher;

public abstract class WebLinkEngine {

	public abstract String getLink(String word);

	public void search(String word) {
		BrowserLauncher.getLauncher().launchURLasDefault(getLink(word));
	}
}
