/*
 * Adds the URLs of the selected documents to an activity the user picks. selectionChanged collects
 * document URLs into _urls and enables the action only when the activities 2.0 service is
 * available and at least one usable URL was found. run reads that list, so selectionChanged must
 * have run first. After the user chooses a target in ActivityPicker, run checks the server
 * version. If it is unknown or sorts below "2.0", each URL is dropped as a weblink on the calling
 * thread; otherwise a background Job creates one bookmark per URL.
 */
package com.ibm.openactivities.client.notes.actions;

import com.ibm.csi.types.DocumentSummary;
import com.ibm.lconn.client.service.helper.ServiceFeedUtil;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.dialog.DisplayData;
import com.ibm.openactivities.client.common.dialog.DlgConst;
import com.ibm.openactivities.client.common.dnd.URLDropHandler;
import com.ibm.openactivities.client.common.picker.ActivityPicker;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.views.ActivityShelfDelegate;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.exception.OpenActivitiesException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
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
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * 
 * Creates a bookmark in an activity.
 * 
 */
public class AddToActivityHandler implements IObjectActionDelegate
{
    /**
     * Part supplied by the workbench; selectionChanged uses its site's selection provider when no
     * selection is passed in.
     */
    private IWorkbenchPart _part;
    /**
     * URL strings rebuilt by every selectionChanged that passes the service check; read by run and
     * by the background job.
     */
    private List   _urls;
    /**
     * True only while the last URL is handled and the view is visible, so the shelf refreshes once
     * per batch instead of once per URL.
     */
    private boolean _refreshView = false;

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
        final Logger logger = ActivityshelfPlugin.getLogger();
        logger.log(Level.FINEST, "Trace.AddToActivities");

        // The action is normally disabled for an empty list, but this guard also returns before
        // the picker opens.
        if (_urls.isEmpty())
        {
            logger.log(Level.FINEST, "Trace.EmptyListOfUrls");
            return;
        }

        ActivityPicker dialog = new ActivityPicker(Display.getCurrent().getActiveShell());

        // If the picker is cancelled, nothing is added.
        if (dialog.open() == Window.OK)
        {
            NodeSummary selection = dialog.getSelectedObject();
            String uuid = null;
            String activityUuid = null;
            // With no picked node, uuid and activityUuid stay null and are still passed on as the
            // target.
            if (selection != null)
            {
                logger.log(Level.FINEST, "Trace.AddToNode", selection.getName());
                uuid = selection.getUuid();
                activityUuid = selection.getActivityUuid();
            }

            // Read once on the UI thread before either loop; the job reuses this value instead of
            // querying from its worker thread.
            boolean viewVisible = ActivityShelfDelegate.isViewVisible();

            // Numbers the URLs from 1 in trace output only.
            int idx = 1;
            logger.log(Level.FINEST, "Trace.NumberOfUrlsReceived", "" + _urls.size());
            if (_urls.size() > 0)
            {
                logger.log(Level.FINEST, "Trace.UrlsReceived");
            }

            String version = null;
            try
            {
                // If this call fails, version stays null and the weblink path below is taken.
                version = OAServiceManager.getOAService().getServerVersion();
            }
            catch (OpenActivitiesException e)
            {
                logger.log(Level.SEVERE, "err.generic", e);
            }
            // Copies the target ids into locals that the anonymous Job can capture.
            final String fParent = uuid;
            final String fActivityId = activityUuid;
            // if the server version is unknown or older than 2.0, fall back to the 1.0 weblink drop
            if (null == version || version.compareTo("2.0") < 0)
            {
                for (Iterator iter = _urls.iterator(); iter.hasNext();)
                {
                    Object curItem = iter.next();
                    // Example: with three URLs and the view visible, this yields false, false,
                    // true.
                    _refreshView = viewVisible && !iter.hasNext();
                    // A new DisplayData for each URL keeps the previous link's value from being
                    // carried over.
                    DisplayData addWebLinkData = new DisplayData(false);
                    logger.log(Level.FINEST, "Trace.UrlDropped", new String[]{"" + idx++, curItem == null ? "NULL" : curItem.toString()});

                    addWebLinkData.setDefaultValue(DlgConst.LINKK, curItem);
                    ObjectHandlerDelegate.dropObject("activities/weblink", addWebLinkData, uuid, activityUuid, _refreshView);
                }
            }

            // else we have the proper 2.0 service, use it
            else
            {

                // Running in a Job keeps the bookmark requests off the UI thread.
                new Job("")
                {

                    @Override
                    protected IStatus run(IProgressMonitor monitor)
                    {

                        for (Iterator iter = _urls.iterator(); iter.hasNext();)
                        {
                            Object curItem = iter.next();
                            _refreshView = viewVisible && !iter.hasNext();
                            try
                            {
                                // The cast holds because selectionChanged adds only Strings; an
                                // unparseable URL is logged and skipped, and the remaining URLs
                                // are still processed.
                                URI uri = new URI((String)curItem);
                                URLDropHandler.createBookmark(fParent, fActivityId, URLDropHandler.getDisplayName(uri), uri, _refreshView);
                            }
                            catch (URISyntaxException e)
                            {
                                logger.log(Level.SEVERE, "err.generic", e);
                            }

                        }
                        return Status.OK_STATUS;
                    }

                }.schedule();
            }
        }
    }

    /**
     * @see IActionDelegate#selectionChanged(IAction, ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection)
    {
        // If the service is missing, the action is disabled and _urls is left untouched.
        if (!ServiceFeedUtil.isActivitiesService2Available())
        {
            action.setEnabled(false);
            return;
        }

        // A fresh list ensures URLs from an earlier selection are not added again.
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
            // Assumes a structured selection; items that are not DocumentSummary are skipped.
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

        // The action is enabled exactly when at least one usable URL was collected.
        if (this._urls.isEmpty())
        {
            action.setEnabled(false);
        }
        else
        {
            action.setEnabled(true);
        }
    }
}
