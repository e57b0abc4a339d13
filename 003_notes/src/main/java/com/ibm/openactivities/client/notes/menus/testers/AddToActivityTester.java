/*
 * Decides whether the add-to-activity menu item is enabled, and when it is, hands the URLs it
 * found to AddToActivityToolsMenuHandler.setUrls. The URLs come from the active workbench window's
 * current selection, not from the receiver, which only has to be a non-empty List. A URI provider
 * adapted from the selection supplies one URL, and a structured selection supplies one URL per
 * DocumentSummary entry.
 */
package com.ibm.openactivities.client.notes.menus.testers;

import com.ibm.csi.types.DocumentSummary;
import com.ibm.lconn.client.service.helper.ServiceFeedUtil;
import com.ibm.openactivities.client.notes.Activator;
import com.ibm.openactivities.client.notes.menus.AddToActivityToolsMenuHandler;
import com.ibm.rcp.ui.launcher.IURIProvider;
import com.ibm.rcp.ui.launcher.URIProvider;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.ISelectionService;

public class AddToActivityTester extends PropertyTester {

    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
      if (!ServiceFeedUtil.isActivitiesServiceAvailable()) {
        //  check for service availability
         return false;
      }
      // The receiver's elements are never read; a non-List receiver or an empty List disables the
      // item.
      if (receiver instanceof List ){
    	  if(((List<?>)receiver).size()>0){
    		  ISelectionService service = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getSelectionService();
    		  ISelection selection = service.getSelection();
    		  List<String> urls = new ArrayList<String>();
		      if (selection != null) {
		         // The adapter branch is tried first, so a selection that is both adaptable and
		         // structured never reaches the per-entry loop.
		         if (selection instanceof IAdaptable) {
		        	 IAdaptable sel = (IAdaptable) selection;
		        	 Object obj = sel.getAdapter(IURIProvider.class);
		        	 if (obj instanceof URIProvider ){
		        		 URIProvider provider = (URIProvider)obj;
				         if (provider != null) {
				        	 URI uri = provider.getURI();
				        	 if (uri != null) {
				        		 String uriString = uri.toString();
				        		 String title = provider.getTitle();
				        		 // A provider without a non-blank title sets the list to null, so
				        		 // the method returns false even when the URI is set.
				        		 if(null != title && title.trim().length() > 0 ) {
				        			 if(null != uriString && uriString.trim().length() > 0 ) {
				        				 urls.add(uriString);
				        			 }
				        		 } else {
				        			 urls = null;
				        		 }
				        	 }
				         }
		        	 }
		         } else if ((selection instanceof StructuredSelection)) {
		                Iterator<?> iter = ((StructuredSelection) selection).iterator();
		                while (iter.hasNext()) {
		                    Object object = iter.next();

		                    if (!(object instanceof DocumentSummary)) {
		                        continue;
		                    }

		                    DocumentSummary entry = (DocumentSummary) object;
		                    // The getUrl(true) form is preferred, and getUrl() is used only when
		                    // it gives null or empty; blank results are skipped, so three selected
		                    // summaries with one blank URL yield two URLs.
		                    String url = entry.getUrl(true);
		                    if (url == null || url.length() == 0) {
		                        url = entry.getUrl();
		                    }
		                    if (null != url && url.trim().length() > 0 ) {
		                    	urls.add(url);
	                    	 }
		                }
		            }
		      }
		      // setUrls is called only on the true path; a false result leaves the handler
		      // untouched by this method.
		      if(null != urls && !urls.isEmpty()) {
		    	  AddToActivityToolsMenuHandler.setUrls(urls);
		    	  return true;
		      } else {
		    	  return false;
		      }
    	  }
      }
      return false;
    }
}
