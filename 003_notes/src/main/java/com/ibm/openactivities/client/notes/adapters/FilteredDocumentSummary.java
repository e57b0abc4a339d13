/*
 * Wraps a DocumentSummary and forwards the three URL getters to it, so the wrapper reports the
 * wrapped summary's URLs; other inherited members are not forwarded.
 */
package com.ibm.openactivities.client.notes.adapters;

import com.ibm.csi.types.DocumentSummary;

public class FilteredDocumentSummary extends DocumentSummary {
	DocumentSummary _summary;
	
	public FilteredDocumentSummary(DocumentSummary summary){
		 this._summary = summary;
	}
	
	public String getUrl(){		
		return _summary.getUrl();
	}
	
	public String getRuntimeUrl(){
		return _summary.getRuntimeUrl();
	}
	
	public String getUrl(boolean forceCompleteURL){
		return _summary.getUrl(forceCompleteURL);
	}
	

}
