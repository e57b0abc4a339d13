package com.ibm.openactivities.client.notes.menus.testers;

import com.ibm.csi.types.DocumentSummary;
import com.ibm.lconn.client.service.helper.ServiceFeedUtil;
import com.ibm.openactivities.client.notes.Activator;
import com.ibm.openactivities.client.notes.menus.BookmarkToDogearToolsMenuHandler;
import com.ibm.rcp.ui.launcher.IURIProvider;
import com.ibm.rcp.ui.launcher.URIProvider;

import java.net.URI;
import java.util.List;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.ISelectionService;

/**
 * Enables bookmarking of exactly one selected item and stores its URL, plus a title for URI
 * providers, in BookmarkToDogearToolsMenuHandler.
 */
public class AddToBookmarksTester extends PropertyTester {

    /**
     * Shared by all instances; holds the last URL handed to the handler so a repeated document URL
     * is not set again.
     */
    private static String _url = "";
    
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {

    	
    	// If there is no well-defined Dogear service, return false
      if (!ServiceFeedUtil.isDogearServiceAvailable()) {
         return false;
      }
      
      // If it's not a list of length one, return false.
      if (receiver instanceof List){
    	  List<?> receiverList = (List<?>) receiver;
    	  // Exactly one receiver element is required, so the size check below always holds.
    	  if (receiverList.size() != 1) {    		
    		  return false;
    	  }
    	  if(receiverList.size()>0){
    		  	// Get the current selection
    		  	ISelectionService service = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getSelectionService();
    		  	ISelection selection = service.getSelection();
    		  	
    		  	// Only a structured selection is handled.
			    if (selection instanceof StructuredSelection) {
			        // If the there is more than one selected object, return false
			        StructuredSelection structuredSelection = (StructuredSelection)selection;
			        List<?> theItemList = structuredSelection.toList();
			        // The selection must also hold exactly one element.
			        if (theItemList.size() != 1) {
			            return false;
			        }
			        
			        try {
				        // The selected item is a document: use its URL.
				        if ((receiverList.get(0) instanceof DocumentSummary)) {
				        	DocumentSummary entry = (DocumentSummary)structuredSelection.getFirstElement();
				            if (entry != null) {
				                String url = entry.getUrl(true);
				                if (url == null || url.length() == 0) {
				                    url = entry.getUrl();
				                }
				                if (null != url && url.trim().length() > 0 ) {				                
				                	// has URL to bookmark --> add to bookmarks				                
				            		if (!url.equals(_url)) {
				            			_url = url;
				                    	BookmarkToDogearToolsMenuHandler.setUrl(_url);
				            		}
				                    return true;
				        		
				                } else {
				                	// no URL --> do nothing
				        			return false;
				                }
				            }
				            else {
				                // Clearing the cache makes the next document URL always reach the
				                // handler.
				                _url = null;
				                return false;
				            }
				        } else if (selection instanceof IAdaptable) {
				        	 IAdaptable sel = (IAdaptable) selection;
				        	 Object obj = sel.getAdapter(IURIProvider.class);
				        	 if (obj instanceof URIProvider ){
				        		 URIProvider provider = (URIProvider)obj;
				        		 if (provider == null) {
				        			 return false;
				        		 }
				        		 URI uri = provider.getURI();
				        		 String uriString = null;
				        		 String title = null;
				        		 if (uri != null) {
				        			 uriString = uri.toString();
				        		 }
				        		 // When the URI is null or blank, _url keeps its earlier value and
				        		 // title stays null, so the handler gets that value with no title
				        		 // and the test returns false.
				        		 if(null != uriString && uriString.trim().length() > 0 ) {
				        			 _url = uriString; 
				        			 title = provider.getTitle();
				        		 }
				        		 // The handler is updated before the result is decided, so it
				        		 // changes even when the test returns false.
				        		 BookmarkToDogearToolsMenuHandler.setUrl(_url);
				        		 BookmarkToDogearToolsMenuHandler.setTitle(title);
				        		 if (_url != null && null != title && title.trim().length() > 0) {
				        			// has a valid URL to bookmark --> add to bookmarks
				                    return true; 
				        		 } else {
				        			// no valid URL --> do nothing
				        			return false;
				        		 } 
				        		 
				        	 } else {
			        			// Current selection is neither a DocumentSummary nor adaptable to a URIProvider
			        			// --> do nothing
				        		 return false;
				        	 }
				        }
			        } catch (ClassCastException cce) {
			        	// The selected element is not a DocumentSummary --> do nothing
			        	return false;
			        }		           
			    } else {
	        			// Current selection is not a structured selection
			    		// --> do nothing
			            return false;
	        	}
    	  }
      }
      
      return false;
    }
}
