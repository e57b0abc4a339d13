/*
 * Enables the related-activities menu item when the active window's selection yields a URL, which
 * is stored in the static _url field and passed to RelatedActivitiesToolsMenuHandler.setUrl. The
 * receiver and arguments are not read. Only the first element of a structured selection counts: a
 * DocumentSummary gives its URL, decoded as UTF-8, and a java.net.URL gives its string form, while
 * an adaptable selection yields nothing.
 */
package com.ibm.openactivities.client.notes.menus.testers;

import com.ibm.csi.types.DocumentSummary;
import com.ibm.lconn.client.service.helper.ServiceFeedUtil;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.notes.Activator;
import com.ibm.openactivities.client.notes.menus.RelatedActivitiesToolsMenuHandler;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.ISelectionService;

public class RelatedActivitiesTester extends PropertyTester {

    /**
     * Static, so it is shared by all instances; each call that passes the service check sets it to
     * null first, so it only holds the result of the latest call.
     */
    private static String _url = "";

    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {

        if (!ServiceFeedUtil.isActivitiesServiceAvailable()) {
            //  check for service availability
            return false;
        }
        
        ISelectionService service = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getSelectionService();
        ISelection selection = service.getSelection();
        
        // A null selection leaves _url unset, so the action is disabled.
        _url = null;
        if (selection != null) {
            // The adaptable check comes first and leaves _url null, so an adaptable selection
            // disables the item even if it is also structured.
            if (selection instanceof IAdaptable) {
            	_url = null;
            } else if ((selection instanceof StructuredSelection)) {
            	_url = null;
                StructuredSelection structuredSelection = (StructuredSelection) selection;
                // Only the first element is examined; the rest of a multi-selection is ignored.
                Object object = structuredSelection.getFirstElement();

                if (object instanceof DocumentSummary) {     
                    
                	DocumentSummary entry = (DocumentSummary) object;
                	_url = entry.getUrl(true);
                    if (_url == null || _url.length() == 0) {
                    	_url = entry.getUrl();
                    }
                    if (_url != null) {
                        try {
                            // Decoding turns escapes back into characters, so "a%20b+c" becomes "a
                            // b c"; a malformed escape such as a lone "%" throws
                            // IllegalArgumentException and the undecoded URL is kept.
                            _url = URLDecoder.decode(_url, "UTF-8");
                        } catch (IllegalArgumentException e) {
                            // not an encoded URL; keep it as it is
                        } catch (UnsupportedEncodingException e) {
                            // On this failure the undecoded URL is also kept, and the error is
                            // logged at SEVERE through the shared plugin logger.
                            Logger logger = ActivityshelfPlugin.getLogger();
                            if (logger.isLoggable(Level.SEVERE)) {
                                logger.log(Level.SEVERE, "err.generic",e);
                            }
                        }
                    }
                } else if (structuredSelection.getFirstElement() instanceof URL) {
                	URL url = (URL) structuredSelection.getFirstElement();

                	if(url.getProtocol().equals("notes")) {
							_url = url.toString();
					    }
					    else {
							_url = ((URL) structuredSelection.getFirstElement()).toString();
					    }
                }
            }
        }

        // An empty string counts as no URL, so a DocumentSummary whose two URL forms are both
        // empty still disables the item.
        if (_url != null && !_url.isEmpty()) {
            RelatedActivitiesToolsMenuHandler.setUrl(_url);
            return true;
        } else {
        	return false;
        }
        
        
    }

}
