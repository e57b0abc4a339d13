/*
 * Returns the communities search URL for a word: the communities service's base URL, the
 * all-communities search path, and the word encoded as UTF-8, so "a&b" is sent as "a%26b".
 */
package com.ibm.openactivities.client.notes.search;

import com.ibm.lconn.client.service.LCDelegate;
import com.ibm.rcp.search.ui.engines.WebLinkEngine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CommunitiesSearchEngineDelegate extends WebLinkEngine {

    public String getLink(String word) {
        String query = null;
        try {
            query = URLEncoder.encode(word, "UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException ex) {

        }
        String location = LCDelegate.getInstance().getCommunitiesService().getBaseUrl();
        location += "/service/html/allcommunities?search="; //$NON-NLS-1$
        return location + query;
    }
}
