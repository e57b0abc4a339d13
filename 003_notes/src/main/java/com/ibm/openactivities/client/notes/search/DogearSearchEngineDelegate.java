/*
 * Builds a search link from the service returned by getDogearService(): its base URL,
 * "/html?search=" with the UTF-8 encoded word, then a fixed lang=en parameter, so "x y" gives
 * base/html?search=x+y&lang=en.
 */
package com.ibm.openactivities.client.notes.search;

import com.ibm.lconn.client.service.LCDelegate;
import com.ibm.rcp.search.ui.engines.WebLinkEngine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DogearSearchEngineDelegate extends WebLinkEngine {
  
	public String getLink(String word) {
  
		String query = null;
  
		try {
			query = URLEncoder.encode(word, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException ex) {
			/* ignore */
		}
  
		String location = LCDelegate.getInstance().getDogearService().getBaseUrl();
  
		location += "/html?search="; //$NON-NLS-1$
		location += query;
		location += "&lang=en"; //$NON-NLS-1$
  
		return location;
	}
}
