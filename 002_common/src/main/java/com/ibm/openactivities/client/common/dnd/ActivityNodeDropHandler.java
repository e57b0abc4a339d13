/*
 * A drop handler that takes the nodes Utilities.selectedParentNodes finds in the drop object and
 * passes them with the target to ObjectHandlerDelegate.moveObject. When the first of those nodes
 * is an activity, it moves nothing and shows an error dialog on the UI thread instead.
 */
package com.ibm.openactivities.client.common.dnd;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.events.AMObjectUIEvent;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.NodeSummary;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.progress.UIJob;

/**
 * Generic implementation of the drop handler for Activity, Node ..
 * 
 *
 */
public class ActivityNodeDropHandler implements IObjectDropHandler {
	
	public boolean handleDrop(Object dropObject,final AMObjectUIEvent e, NodeSummary targetNode ){
		NodeSummary[] selectedNodes = Utilities.selectedParentNodes(dropObject);
        // instanceof is false for a null result, so a null selection skips all work. Only the
        // first node's type decides whether the whole array is refused.
        if (selectedNodes instanceof NodeSummary[]) {
        	
        	NodeSummary[] nodeArray = (NodeSummary[])((Object)selectedNodes);
        	
        	if ( nodeArray[0].getType().equals("application/activity")){
        		
        		String jobName = ActivityshelfPlugin.getResourceString("str.ae.client.job.name.dropobjects");
        		// The error dialog is opened from a UIJob, so it runs on the UI thread whichever
        		// thread called handleDrop.
        		UIJob job = new UIJob(jobName) {
				
		
 					@Override
 					public IStatus runInUIThread(IProgressMonitor monitor) {
 						String msg = ActivityshelfPlugin.getResourceString("str.ae.client.activitydrop.error.msg");
 						String title = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title");
 						MessageDialog.openError(Display.getDefault().getActiveShell(), title, msg); 	
 						return Status.OK_STATUS;
	                	}
 				};
				
 				job.schedule();
 	
        	 }else{
        	
       
        	ObjectHandlerDelegate.moveObject(nodeArray, targetNode);
        }
        }
		// Returns false on every path, whether nodes were moved, refused or absent.
		return false;
	}
	
	/**
	 * Accepts any drop object and any target without checks.
	 */
	public boolean isTarget(Object dropObject, NodeSummary targetNode)
	{
		return true;
	}
}
