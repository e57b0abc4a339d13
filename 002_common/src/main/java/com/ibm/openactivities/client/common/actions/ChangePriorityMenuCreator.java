/*
 * Offers four priority choices for one activity node and, when one is picked, changes that node's
 * priority on the server in a background job. The caller supplies the node through setNode.
 * fillMenu adds one item per priority tagged with an "id" data value, choosing mirrored icons for
 * right-to-left shells. widgetSelected maps the chosen id back to a NodeRetrievalOptions.Priority
 * value and schedules the change. No job is scheduled when no node is set or when the node already
 * has the chosen priority.
 */
package com.ibm.openactivities.client.common.actions;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Menu provider for changing the priority of an activity
 * 
 */
public class ChangePriorityMenuCreator extends MenuCreator implements
    SelectionListener
{

    /**
     * The node whose priority is changed; it is read by widgetSelected and read again by the job
     * when the job runs.
     */
    private NodeSummary _node;

    /**
     * Stored under each item's "id" data key and compared in widgetSelected; any id that matches
     * none of these falls back to normal priority.
     */
    private static String ID_PRIORITY_HIGH = "priority.high"; //$NON-NLS-1$
    private static String ID_PRIORITY_MEDIUM = "priority.medium"; //$NON-NLS-1$
    private static String ID_PRIORITY_NORMAL = "priority.normal"; //$NON-NLS-1$
    private static String ID_PRIORITY_TUNEOUT = "priority.tuneout"; //$NON-NLS-1$

    private boolean _menuFilled = false;

    /**
     * Main Constructor
     * 
     */
    public ChangePriorityMenuCreator ()
    {
        super ();
    }

    /**
     * The base constructor creates the menu on this control at once and disposes it when the
     * control is disposed.
     */
    public ChangePriorityMenuCreator (
        Control control)
    {
        super (control);
    }

    /**
     * This method sets the _node member to the node whose priority
     * is changed
     * 
     * @param node the node
     */
    public void setNode (
        NodeSummary node)
    {
        // May be null, in which case selections are ignored; it must be set before an item is
        // picked for anything to happen.
        _node = node;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.ibm.openactivities.client.common.actions.MenuCreator#fillMenu
     * (org.eclipse.swt.widgets.Menu)
     */
    protected void fillMenu (
        Menu menu)
    {

        if (_menuFilled)
        {
            return;
        }

        // Display.getCurrent() returns a display only on the UI thread, so this must run there;
        // the active shell's orientation decides which icons are used.
        boolean isRTL = Utilities.getOrientationStyle (Display.getCurrent ().getActiveShell ()) == SWT.RIGHT_TO_LEFT;

        // Only the high and medium icons have mirrored right-to-left variants; normal and
        // tuned-out use the same image in either orientation.
        String imageHigh = isRTL ? "image.activity.priority.high.rtl" : "image.activity.priority.high"; //$NON-NLS-1$ //$NON-NLS-2$
        String imageMedium = isRTL ? "image.activity.priority.medium.rtl" : "image.activity.priority.medium"; //$NON-NLS-1$ //$NON-NLS-2$
        
        MenuItem item;
        // addMenuItem registers this instance as each item's selection listener, so widgetSelected
        // receives every pick.
        item =
            addMenuItem (
                ActivityshelfPlugin.getResourceString ("str.ae.client.context.text.priority.high"), //$NON-NLS-1$                
                ActivityshelfPlugin.getImage (imageHigh),
                this,
                SWT.CASCADE);
        item.setData ("id", ID_PRIORITY_HIGH); //$NON-NLS-1$

        item =
            addMenuItem (
                ActivityshelfPlugin.getResourceString ("str.ae.client.context.text.priority.medium"), //$NON-NLS-1$                
                ActivityshelfPlugin.getImage (imageMedium),
                this,
                SWT.CASCADE);
        item.setData ("id", ID_PRIORITY_MEDIUM); //$NON-NLS-1$

        item =
            addMenuItem (
                ActivityshelfPlugin.getResourceString ("str.ae.client.context.text.priority.normal"), //$NON-NLS-1$
                ActivityshelfPlugin.getImage ("image.activity"), //$NON-NLS-1$
                this,
                SWT.CASCADE);
        item.setData ("id", ID_PRIORITY_NORMAL); //$NON-NLS-1$
        
        item =
            addMenuItem (
                ActivityshelfPlugin.getResourceString ("str.ae.client.context.text.priority.tuneout"), //$NON-NLS-1$
                ActivityshelfPlugin.getImage ("image.activity.priority.tuneout"), //$NON-NLS-1$
                this,
                SWT.CASCADE);
        item.setData ("id", ID_PRIORITY_TUNEOUT); //$NON-NLS-1$

    }


    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt
     * .events.SelectionEvent)
     */
    public void widgetSelected (
        SelectionEvent event)
    {
        if (_node == null)
        {
            return;
        }

        Object source = event.getSource ();
        if (source instanceof MenuItem)
        {
            MenuItem item = (MenuItem) source;
            String id = (String) item.getData ("id"); //$NON-NLS-1$
            
            // Starting at NORMAL means an item whose id matches none of the four constants is
            // treated as a request for normal priority.
            int priority = NodeRetrievalOptions.Priority.NORMAL;
            
            if (ID_PRIORITY_HIGH.equals(id))
            {
                priority = NodeRetrievalOptions.Priority.HIGH;
            } 
            else if (ID_PRIORITY_MEDIUM.equals(id))
            {
                priority = NodeRetrievalOptions.Priority.MEDIUM;
            } 
            else if (ID_PRIORITY_NORMAL.equals(id))
            {
                priority = NodeRetrievalOptions.Priority.NORMAL;
            }
            else if (ID_PRIORITY_TUNEOUT.equals(id))
            {
                priority = NodeRetrievalOptions.Priority.TUNED_OUT;
            }
            
            // If priority not changed do nothing
            if (_node.getPriority() == priority)
            {
                return;
            }
            
            // The anonymous Job can only capture a final local variable, so the computed priority
            // is copied into one.
            final int finalPriority = priority;

            Job job = new Job (ActivityshelfPlugin.getResourceString ("str.ae.client.job.name.changepriority")) //$NON-NLS-1$
            {
                @Override
                protected IStatus run (
                    IProgressMonitor monitor)
                {
                    // Runs on a job worker thread, which keeps the server call off the UI thread;
                    // it uses whatever _node holds when the job actually runs.
                    OAServiceManager.getOAService ().changeActivityPriority (_node, finalPriority);

                    // OK is returned whenever the call completes; no result from the service call
                    // is checked.
                    return Status.OK_STATUS;
                }
            };
            job.schedule ();

        }

    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.
     * eclipse.swt.events.SelectionEvent)
     */
    public void widgetDefaultSelected (
        SelectionEvent event)
    {

    }

}
