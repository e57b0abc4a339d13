package com.ibm.openactivities.client.notes.actions;

import com.ibm.csi.types.DocumentSummary;
import com.ibm.lconn.client.service.helper.ServiceFeedUtil;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.client.common.views.ActivityShelfDelegate;
import com.ibm.openactivities.data.NodeSummary;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

/**
 * Displays the activities related to the page
 * 
 */
public class RelatedActivitiesHandler implements IObjectActionDelegate
{
    private IWorkbenchPart _part        = null;
    /**
     * Written by getRelatedActivities on the job thread, then handed to showInSidebar.
     */
    private NodeSummary[]  _relatedObjs = null;
    /**
     * Set in selectionChanged. It is cleared when the first element is neither a
     * DocumentSummary nor a URL.
     */
    private String         _url         = null;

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

        // Without a URL the action does nothing.
        if (_url != null && _url.length() > 0)
        {
            IWorkbenchWindow m_workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            IWorkbenchPage activePage = m_workbenchWindow.getActivePage();
            int schedTime = 0;
            _part = activePage.getActivePart();

            // determine if we have to create the view
            boolean viewVisible = ActivityShelfDelegate.isViewVisible();

            // Opens the shelf view first, then delays the job so the view can appear before
            // results are shown.
            if (!viewVisible)
            {
                Utilities.showViewInSideShelf("com.ibm.openactivities.client.common.views.AEShelfViewPart");
                schedTime = 3; // wait 3 msecs for the view to appear
            }

            //-- use job so this doesn't block the UI
            final String url = _url;
            new Job("RelatedActivitiesHandler.getRelated")
            {
                @Override
                protected IStatus run(IProgressMonitor monitor)
                {
                    // The service call runs on this worker thread. Only the view update is passed
                    // to the UI thread.
                    showInSidebar(getRelatedActivities(url), url);
                    return Status.OK_STATUS;
                }

            }.schedule(schedTime);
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

        // When the service is unavailable the method returns early, so _url keeps its previous
        // value.
        if (!ServiceFeedUtil.isActivitiesService2Available())
        {
            action.setEnabled(false);
            return;
        }

        if (selection == null && _part != null)
        {
            ISelectionProvider selectionProvider = _part.getSite().getSelectionProvider();
            if (selectionProvider != null)
            {
                selection = selectionProvider.getSelection();
            }
        }

        _url = null;
        if (selection != null)
        {
            StructuredSelection sel = (StructuredSelection)selection;
            if ((sel.getFirstElement()) instanceof DocumentSummary)
            {
                DocumentSummary doc = (DocumentSummary)sel.getFirstElement();
                _url = doc.getUrl(true);
                if (_url == null || _url.length() == 0)
                    _url = doc.getUrl();

                // The URL may arrive encoded; we use the decoded URL,
                // therefore we need to decode the non-decoded ones
                try
                {
                    // Decoding also turns "+" into a space, as URLDropHandler does when it stores
                    // a notes: link, so the lookup matches: "a+b%20c" becomes "a b c". If decoding
                    // fails, _url keeps its undecoded value.
                    _url = URLDecoder.decode(_url, "UTF-8");
                }
                catch (IllegalArgumentException e)
                {
                    // not an encoded URL; keep it as it is
                }
                catch (UnsupportedEncodingException e)
                {
                    Logger logger = ActivityshelfPlugin.getLogger();
                    if (logger.isLoggable(Level.SEVERE))
                    {
                        logger.log(Level.SEVERE, "err.generic", e);
                    }
                }
            }
            else if ((sel.getFirstElement()) instanceof URL)
            {
                URL url = (URL)sel.getFirstElement();
                if (url.getProtocol().equals("notes"))
                {
                    _url = url.toString();
                }
                else
                {
                    _url = ((URL)sel.getFirstElement()).toString();
                }
            }
        }

        // The enabled state follows _url, whichever branch set it.
        if (_url != null && _url.length() > 0)
        {
            action.setEnabled(true);
        }
        else
        {
            action.setEnabled(false);
        }
    }

    /**
     * With an empty url this returns null and leaves _relatedObjs as it was from the previous
     * call.
     */
    private NodeSummary[] getRelatedActivities(String url)
    {
        if (url != null && url.length() > 0)
        {
            _relatedObjs = OAServiceManager.getSafeOAService().getRelatedActivities(url);
            return _relatedObjs;
        }

        return null;
    }

    private void showInSidebar(final NodeSummary[] relatedObjs, final String url)
    {
        //-- we need to get access to the view on the UI thread
        UIJob job = new UIJob("RelatedActivitiesHandler.showInSidebar")
                {
                @Override
                public IStatus runInUIThread(IProgressMonitor monitor)
                {
                    ActivityShelfDelegate.showRelatedActivities(relatedObjs, url);
                    return Status.OK_STATUS;
                }
                };
                // schedule returns at once. The view is updated later, on the display thread.
                job.schedule();
    }

}
