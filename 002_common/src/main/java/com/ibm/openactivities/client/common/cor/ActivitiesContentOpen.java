package com.ibm.openactivities.client.common.cor;

import com.ibm.content.operations.eclipse.api.OpenAction;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.views.ActivityShelfDelegate;
import com.ibm.openactivities.data.NodeSummary;

import java.net.URI;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

public class ActivitiesContentOpen implements OpenAction {
    @Override
    public void open(final URI uri) {
        Job initializeJob = new Job(ActivityshelfPlugin.getResourceString("str.job.msg.retrieve.data"))
        {
            protected IStatus run(IProgressMonitor monitor)
            {
            	String nodeID = uri.toString().substring("activities://".length());
                
                try
                {                	
                	NodeSummary ns = OAServiceManager.getOAService().getActivityNode(nodeID);
                    if(ns != null)
                    {
	                    // Nodes whose type is "application/activity" open as activities without
	                    // the second flag set; any other type goes to ObjectHandlerDelegate.
	                    if("application/activity".equals(ns.getType()))
	                    	ActivityShelfDelegate.openActivity(ns, false);
		                else
		                    ObjectHandlerDelegate.openObject(ns);
                    }
                    else
                    {
                    	// A null summary means the node could not be fetched, so the error dialog
                    	// is scheduled on the UI thread instead of opening anything.
                    	UIJob uijob = new UIJob(ActivityshelfPlugin.getResourceString("str.error.activities.fetchdata.msg")) //$NON-NLS-1$
        				{
        					public IStatus runInUIThread(IProgressMonitor monitor) 
        					{
        						MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), ActivityshelfPlugin.getResourceString("str.error.activities.fetchdata.title"), ActivityshelfPlugin.getResourceString("str.error.activities.fetchdata.msg")); //$NON-NLS-1$ //$NON-NLS-2$
        						return Status.OK_STATUS;
        					}
        				};
        				uijob.schedule();
                    }
                }
                catch (Throwable t)
                {
                	ActivityshelfPlugin.getLogger().log(Level.SEVERE, "error.activities.fetchdata", t); //$NON-NLS-1$
                	UIJob uijob = new UIJob(ActivityshelfPlugin.getResourceString("str.error.activities.fetchdata.msg")) //$NON-NLS-1$
    				{
    					public IStatus runInUIThread(IProgressMonitor monitor) 
    					{
    						MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), ActivityshelfPlugin.getResourceString("str.error.activities.fetchdata.title"), ActivityshelfPlugin.getResourceString("str.error.activities.fetchdata.msg")); //$NON-NLS-1$ //$NON-NLS-2$
    						return Status.OK_STATUS;
    					}
    				};
    				uijob.schedule();
                }
	           // OK is returned even after a failure, because the failure has already been logged
	           // and reported through the dialog.
	           return Status.OK_STATUS;
        	}

        	};
        	initializeJob.schedule(); 
		
    } public void openWithContext(URI uri, Object context){
    	open(uri);
    }
}
