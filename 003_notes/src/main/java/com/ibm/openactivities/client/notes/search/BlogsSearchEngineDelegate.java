/*
 * Builds a blog search link for a word encoded as UTF-8, scoped to a view when the blog service
 * reports a home handle.
 */
package com.ibm.openactivities.client.notes.search;

import com.ibm.lconn.client.service.LCDelegate;
import com.ibm.rcp.search.ui.engines.WebLinkEngine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class BlogsSearchEngineDelegate extends WebLinkEngine {
  
	public String getLink(String word) {		
    	
        String query = null;
        try {
            query = URLEncoder.encode(word, "UTF-8"); //$NON-NLS-1$
            
        } catch (UnsupportedEncodingException ex) { /* ignore*/ }
		String viewId = "";
	    
		//  get home handle
		String home = LCDelegate.getInstance().getBlogService().getHomeHandle();
		
		String ret = "";
		
		// With no home handle the search runs against the base URL itself.
		if (home == null || home.equals("") || home.length() == 0) {
			ret = LCDelegate.getInstance().getBlogService().getBaseUrl() + "/search?q=" + query;//$NON-NLS-1$			
		} else {			
			String baseUrl = LCDelegate.getInstance().getBlogService().getBaseUrl();
			// The substring requires the home handle to begin with the base URL; for base "B" and
			// home "B/home/x" the rest is "/home/x", split gives "", "home", "x", so the view id
			// is "home" and the link is "B/home/search?q=word".
			home = home.substring(baseUrl.length(), home.length());
			viewId = home.split("/")[1];
			ret = baseUrl + "/" + viewId + "/search?q=" + query;
		}		
        
        return ret;
    }
}
