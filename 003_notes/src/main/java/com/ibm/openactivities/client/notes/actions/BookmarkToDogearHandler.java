/*
 * Bookmarks the first selected document's URL in Dogear using values the user enters in a dialog.
 * selectionChanged collects document URLs. When any exist, it creates a DocTitleRetriever for the
 * first one, so a page title can be offered as the dialog's default title. run shows
 * NewBookmarkDialog, cuts any "?server" suffix from the first URL and posts the bookmark in a
 * background Job. run and convertToArray share the notificationService flag: run resets it to
 * true, and convertToArray clears it when the member list is blank. A cleared flag selects the
 * addBookmark overload without members.
 */
package com.ibm.openactivities.client.notes.actions;

import com.ibm.content.operations.registry.api.COR;
import com.ibm.content.operations.registry.api.ContentIntrospector;
import com.ibm.csi.types.DocumentSummary;
import com.ibm.lconn.client.service.LCDelegate;
import com.ibm.lconn.client.service.helper.ServiceFeedUtil;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.dialog.DisplayData;
import com.ibm.openactivities.client.common.dialog.DlgConst;
import com.ibm.openactivities.client.common.dialog.NewBookmarkDialog;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.client.notes.Activator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Bookmarks the selected document in Dogear.
 * 
 */
public class BookmarkToDogearHandler implements IObjectActionDelegate
{
    /**
     * URL strings from the latest selection; run bookmarks only the first one.
     */
    private List               _urls;
    private IWorkbenchPart     _part;

    /**
     * The Job created by run reads this flag, so it reflects the member list from the most recent
     * dialog.
     */
    boolean                    notificationService = true;

    /**
     * Null until a selection with a URL arrives; run then uses it for the default title.
     */
    private DocTitleRetriever _titleRetriever;

    /**
     * Looks up the "title" metadata of one URI through the content introspector that COR returns.
     */
    private class DocTitleRetriever
    {
        private URI _uri;
        private String _title;
        private Job _titleRetrieval;

        public DocTitleRetriever(String urlStr)
        {
            try
            {
                // If parsing fails, _uri stays null; getIt still runs, and any exception it raises
                // is swallowed, leaving no title.
                _uri = new URI(urlStr);
            }
            catch (URISyntaxException e)
            {
                //-- invalid url
            }
            catch (Exception e)
            {
                //-- invalid url
            }
            //-- on OSX the title is retrieved on demand in getTitle() instead
            if (!Platform.getOS().equalsIgnoreCase("macosx"))
            {
                //-- retrieve the title in a background job so the UI isn't blocked
                try
                {
                    // The job is scheduled during selection change, so the title is usually ready
                    // before the user runs the action; getTitle does not wait for it.
                    _titleRetrieval = new Job("ContentIntrospector")
                    {
                        @Override
                        protected IStatus run(IProgressMonitor monitor)
                        {
                            getIt();
                            return Status.OK_STATUS;
                        }
                    };
                }
                catch (Exception e)
                {
                    Logger logger = ActivityshelfPlugin.getLogger();
                    if (logger.isLoggable(Level.SEVERE))
                    {
                        logger.log(Level.SEVERE, "error.content.from.url", e);
                    }
                }
                _titleRetrieval.schedule();
            }
        }

        private void getIt()
        {
            // Without an introspector, _title stays null.
            ContentIntrospector prtcIntrospector = COR.getContentIntrospector();
            if (prtcIntrospector != null)
            {
                try
                {
                    // Any failure here leaves _title unchanged, so callers may receive null.
                    _title = prtcIntrospector.getMetaData(_uri, null).getProperty("title");
                }
                catch (Exception e)
                {
                    //-- ignore
                }
            }
        }
        /**
         * On platforms other than macosx, returns whatever the background job has stored so far,
         * which may still be null.
         */
        public String getTitle()
        {
            //-- on OSX the title is retrieved synchronously, at the last moment
            if (Platform.getOS().equalsIgnoreCase("macosx"))
            {
                getIt();
            }
            return _title;
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface
     * .action.IAction, org.eclipse.ui.IWorkbenchPart)
     */
    public void setActivePart(IAction action, IWorkbenchPart targetPart)
    {
        _part = targetPart;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(IAction action)
    {
        // Requires the plug-in to be active, since getDefault returns null after stop.
        Shell shell = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
        NewBookmarkDialog dialog = new NewBookmarkDialog(shell);
        dialog.suppressActivitiesServiceCheck();
        DisplayData data = new DisplayData();

        // populate title if we can find it
        if (_titleRetriever != null)
        {
            // The default title may be null if the lookup has not finished or has failed.
            data.setDefaultValue(DlgConst.TITLE, _titleRetriever.getTitle());
        }

        dialog.setData(data);
        dialog.start();
        DisplayData returnData = dialog.getDisplayData();

        // Reset before convertToArray below, so an empty member list from an earlier run does not
        // keep notification off.
        notificationService = true;
        
        // Any return code other than cancel goes ahead with the bookmark.
        if (returnData.getReturnCode() != IDialogConstants.CANCEL_ID)
        {
            final String title = (String)returnData.getResult(DlgConst.TITLE);
            final String tags = (String)returnData.getResult(DlgConst.TAGSK);
            final String description = (String)returnData.getResult(DlgConst.DESCRIPTIONK);
            final Boolean isprivate = (Boolean)returnData.getResult(DlgConst.PRIVATEK);
            final String[] membersForNotification = convertToArray((String)returnData.getResult(DlgConst.MEMBERLIST));
            String candidateUrl = "";
            
            try
            {
                // Only the first collected URL is bookmarked; any others are ignored.
                candidateUrl = (String) _urls.get(0);              	  
            	if(candidateUrl.indexOf("?server") > 0){
            	    candidateUrl = candidateUrl.substring(0, candidateUrl.indexOf("?server"));
            	}  
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
                // Leaves without bookmarking when the lookup of the first URL throws this
                // exception.
                return;
            }

            // Final copy so the anonymous Job can capture the trimmed URL.
            final String url = candidateUrl;
            // The service call runs in a Job so the UI thread is not blocked.
            new Job("BookmarkToDogearHandler")
            {

                @Override
                protected IStatus run(IProgressMonitor monitor)
                {
                    // Members are notified only for public bookmarks with a non-blank member list;
                    // private bookmarks use the overload without members.
                    if (isprivate.booleanValue() == false && notificationService)
                    {
                        LCDelegate.getInstance().getDogearService().addBookmark(title, tags, url, description, membersForNotification, isprivate);
                    }
                    else
                    {
                        LCDelegate.getInstance().getDogearService().addBookmark(title, tags, url, description, isprivate);
                    }

                    return Status.OK_STATUS;
                }

            }.schedule();
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action
     * .IAction, org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection)
    {
        // The action is disabled when Dogear is unavailable, and _urls and _titleRetriever are
        // left as they were.
        if (!ServiceFeedUtil.isDogearServiceAvailable())
        {
            action.setEnabled(false);
            return;
        }

        this._urls = new ArrayList();

        // With no selection passed in, the active part's current selection is used instead.
        if (selection == null && _part != null)
        {
            ISelectionProvider selectionProvider = _part.getSite().getSelectionProvider();
            if (selectionProvider != null)
            {
                selection = selectionProvider.getSelection();
            }
        }

        if (selection != null)
        {
            Iterator doclistiter = ((StructuredSelection)selection).iterator();
            while (doclistiter.hasNext())
            {
                Object curItem = doclistiter.next();
                if (curItem instanceof DocumentSummary)
                {
                    DocumentSummary doc = (DocumentSummary)curItem;
                    // Prefers the getUrl(true) form and falls back to getUrl() when that is null
                    // or empty.
                    String longURL = doc.getUrl(true);
                    if (longURL == null || longURL.length() == 0)
                    {
                        longURL = doc.getUrl();
                    }

                    // Whitespace-only URLs are dropped.
                    if (longURL != null && longURL.trim().length() > 0)
                    {
                        _urls.add(longURL);
                    }
                }
            }
        }

        if (this._urls.isEmpty())
        {
            action.setEnabled(false);
        }
        else
        {
        	// Title retrieval starts here on each selection that yields a URL, before the user
        	// runs the action.
        	_titleRetriever = new DocTitleRetriever(_urls.get(0).toString());
        	action.setEnabled(true);
    	}
    }

    /**
     * Splits a member list into e-mail addresses. If the list is empty,
     * notification is turned off and <code>null</code> is returned.
     * 
     * @param str
     *            the member list
     * @return the e-mail addresses, or <code>null</code>
     */
    protected String[] convertToArray(String str)
    {
        // Stays null for a blank list, and the caller then depends on the flag cleared below.
        String[] values = null;

        if (str != null && !str.trim().equals(""))
        {

            // Trimming removes all trailing whitespace, so "a, b,\t" becomes "a, b," for the comma
            // check below.
            if (str.endsWith("\t"))
            {
                str = str.trim();
            }
            // Drops a trailing separator: "a, b, " becomes "a, b", so no empty last entry is
            // passed to parseString.
            if (str.endsWith(", ") || str.endsWith(","))
            {
                str = str.substring(0, str.lastIndexOf(","));
            }
            // Each parsed entry is then reduced to the address inside angle brackets, if present.
            values = Utilities.parseString(str);
            for (int i = 0; i < values.length; i++)
            {
                values[i] = readEmail(values[i]);
            }
        }
        else
        {
            // A null or blank list switches notification off for the pending bookmark.
            notificationService = false;
        }
        return values;
    }

    /**
     * Returns the text between the first "<" and the first ">", so "Team <id>" gives "id"; if
     * either bracket is missing or ">" comes first, the input is returned unchanged.
     */
    public String readEmail(String delimited)
    {
        String email = null;
        if (delimited.indexOf("<") > -1 && delimited.indexOf(">") > delimited.indexOf("<"))
        {
            email = delimited.substring(delimited.indexOf("<") + 1, delimited.indexOf(">"));
        }
        else
        {
            email = delimited;
        }
        return email;
    }
}
