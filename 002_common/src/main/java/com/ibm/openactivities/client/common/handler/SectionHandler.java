/*
 * Creates and renames section nodes inside an activity. Both addObject and editObject gather a
 * name through SectionDialog on the UI thread, then hand the service call to a background Job;
 * addObject goes through createSection, editObject through updateSection. Failures reach the user
 * as an error dialog posted by a UIJob, because the jobs run off the UI thread. A section node
 * carries only name, type, parent and activity, with no description or other fields.
 */
package com.ibm.openactivities.client.common.handler;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectHandlerBase;
import com.ibm.openactivities.client.common.dialog.DisplayData;
import com.ibm.openactivities.client.common.dialog.DlgConst;
import com.ibm.openactivities.client.common.dialog.SectionDialog;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.NodeSummary;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

/**
 * This class handles the default-level operations on Section objects
 * 
 */
public class SectionHandler extends ObjectHandlerBase {

	@Override
	protected boolean addObject(final String type, final String parentUuid, final String activityUuid)
	{
	    // First use a dialog to fill in the section name
		DisplayData defaultData = new DisplayData();
		// The name starts empty; the activity and parent ids ride along as defaults for the
		// dialog.
		defaultData.setDefaultValue(DlgConst.NAMEK, ""); //$NON-NLS-1$
		defaultData.setDefaultValue(DlgConst.ACTIVITYIDK, activityUuid);
		defaultData.setDefaultValue(DlgConst.PARENTIDK, parentUuid);
		SectionDialog dlg = new SectionDialog(
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
			ActivityshelfPlugin.getResourceString("str.ae.client.create.section.dialog.title"),
			defaultData);
		dlg.setIcon(ActivityshelfPlugin.getImage("image.activity"));
		
		DisplayData data = dlg.start();
		// return code 1 means the dialog was cancelled
		if (data != null && data.getReturnCode() != Window.CANCEL) 
		{
			// Only the name is read back from the dialog; the ids come from the method arguments
			// captured by the job.
			final String name = (String)data.getResult(DlgConst.NAMEK);
			
			Job createActivityNodeJob = new Job(ActivityshelfPlugin.getResourceString("str.ae.client.create.section.job.name")) {
				@Override
				protected IStatus run(IProgressMonitor monitor) { 	
					// Now create the new object
					String newNodeUuid = createSection(name,parentUuid,activityUuid); //$NON-NLS-1$
					// A null or empty uuid from the service is treated as a failed create.
					if (newNodeUuid == null || newNodeUuid.equals("")) //$NON-NLS-1$
					{
						// The job runs off the UI thread, so the error dialog is posted through a
						// UIJob.
						UIJob uiJob = new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title")) { //$NON-NLS-1$
							@Override
							public IStatus runInUIThread(IProgressMonitor monitor) {
								
								String errMessage =  ActivityshelfPlugin.getResourceString("str.ae.section.create.entry.error.message"); //$NON-NLS-1$

					            MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
					            		ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title"),errMessage);
 						             
								return Status.OK_STATUS;
							}
						};
						uiJob.schedule();			
					}
					return Status.OK_STATUS;
				}
			};
			createActivityNodeJob.schedule();
		}	
		// Returns true whether or not the dialog was cancelled, and before the background create
		// finishes.
		return true;
	}

	/*
	 * This does the actual work
	 */
	private String createSection(String name2, String parentUuid,
			String activityUuid) {
	    
		// Ok, we're going to create an ActivityNode that will be passed to the service
		// and that will represent the node we want to create
		final ActivityNode node = new ActivityNode();
		node.setName(name2);
	    // getType() comes from the base handler, so the section's type is whatever this handler
	    // was set up with.
	    node.setType(getType());
		node.setParentUuid(parentUuid);
		node.setActivityUuid(activityUuid);
		// That's it -- we don't have de description, content, bookmark, or comment fields on
		// the sections

    	return OAServiceManager.getOAService().createActivityNode(activityUuid, node, true);
	}

	/**
	 * A null summary does nothing and still returns true.
	 */
	@Override
	protected boolean editObject(final NodeSummary nodeSummary) {
		if (nodeSummary != null)
		{

			// get editable node info
			DisplayData defaultData = new DisplayData();
			// The dialog opens with the section's current name.
			defaultData.setDefaultValue(DlgConst.NAMEK, nodeSummary.getName());
			SectionDialog dlg = new SectionDialog(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				ActivityshelfPlugin.getResourceString("str.ae.client.rename.section.dialog.title"),
				defaultData);
			dlg.setIcon(ActivityshelfPlugin.getImage("image.activity"));
			
			final DisplayData data = dlg.start();
			if (data != null && data.getReturnCode() != Window.CANCEL) {
				
				Job selectNodeJob = new Job(ActivityshelfPlugin.getResourceString("str.ae.client.rename.section.job.name")) {
					@Override
					protected IStatus run(IProgressMonitor monitor) { 	
						// data is final so the job can read the dialog result after this method
						// returns.
						updateSection(data, nodeSummary.getUuid());
						return Status.OK_STATUS;
					}
				};
				selectNodeJob.schedule();
			}
		}
		return true;
	}
	
	private void updateSection(DisplayData data, String nodeUuid) {
		
		if (data != null && nodeUuid!= null)
		{
			try{
				// The full node is fetched so only its name changes and its other values go back
				// with the update; a null node would fail on setName and land in the catch below.
				ActivityNode node = OAServiceManager.getOAService().getActivityNode(nodeUuid);

				// Update title
				node.setName((String) data.getResult(DlgConst.NAMEK));
				
				OAServiceManager.getOAService().updateActivityNode(node);
				
			} catch (Throwable tTotal) {
				UIJob uiJob = new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title")) { //$NON-NLS-1$
					@Override
					public IStatus runInUIThread(IProgressMonitor monitor) {

						String errMessage =  ActivityshelfPlugin.getResourceString("str.ae.section.update.entry.error.message"); //$NON-NLS-1$
			            MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
			            		ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title"),errMessage);
							             
						return Status.OK_STATUS;
					}

				};
				uiJob.schedule();
			}
		}
	}
}
