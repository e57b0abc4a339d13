/*
 * Builds a profile simple-search link, picking the query parameter name from the form of the word.
 */
package com.ibm.openactivities.client.notes.search;

import com.ibm.lconn.client.service.LCDelegate;
import com.ibm.rcp.search.ui.engines.WebLinkEngine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ProfileSearchEngineDelegate extends WebLinkEngine {
  
	public String getLink(String word) {
		int indexOfAt = word.indexOf('@');
  
		String query = null;
		String searchType;
  
		if (indexOfAt == -1) {
			searchType = "name"; //$NON-NLS-1$
		} else {
			searchType = "email"; //$NON-NLS-1$
		}
		try {
			query = URLEncoder.encode(word, "UTF-8"); //$NON-NLS-1$
			
		} catch (UnsupportedEncodingException ex) {
			/* ignore */
		}
  
		String location = LCDelegate.getInstance().getProfileService().getBaseUrl();
  
		location += "/html/simpleSearch.do?"; //$NON-NLS-1$
		location += searchType + "="; //$NON-NLS-1$
		location += query;
  
		return location;
	}
}
