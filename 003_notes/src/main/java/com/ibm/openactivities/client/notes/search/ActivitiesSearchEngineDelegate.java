/*
 * Builds the activities overview search URL for a word: the word is form-encoded as UTF-8 and
 * appended to the context-root server URL from the preferences, so "a b" gives
 * .../service/html/all/overview?search=a+b.
 */
package com.ibm.openactivities.client.notes.search;

import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.rcp.search.ui.engines.WebLinkEngine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ActivitiesSearchEngineDelegate extends WebLinkEngine {
  
    public String getLink(String word) {
        String query = null;
        try {
            query = URLEncoder.encode(word, "UTF-8"); //$NON-NLS-1$
            
        } catch (UnsupportedEncodingException ex) { /* ignore*/ }
        String location = ActivitiesPreferences.getDefault().getServerWithContextRootUrl();
        location += "/service/html/all/overview?search="; //$NON-NLS-1$
        return location + query;
    }

}
