/*
 * Opens and creates links from one activity to another. openObject pulls a target uuid out of the
 * link's content URI or, failing that, its first field, then looks the activity up in a background
 * Job and opens it, posting an error box through displayUIError when none is found. addObject lets
 * the user pick a target with ActivityPicker and writes a Bookmark field in one of two URI shapes,
 * the same two shapes openObject knows how to cut the uuid from. Every icon overload resolves to
 * one image, mirrored for right-to-left layouts.
 */
package com.ibm.openactivities.client.common.handler;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectHandlerBase;
import com.ibm.openactivities.client.common.picker.ActivityPicker;
import com.ibm.openactivities.client.common.service.OAService;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.client.common.views.ActivityShelfDelegate;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.FieldUriValue;
import com.ibm.openactivities.data.NodeSummary;

import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

/**
 * This class handles the default-level operations on Related Activity objects
 * 
 */
public class RelatedActivityHandler extends ObjectHandlerBase {
	
	@Override
	public Image getIcon() {
		// Right-to-left layouts get a mirrored link image.
		boolean isRTL = Window.getDefaultOrientation() == SWT.RIGHT_TO_LEFT;
		if (isRTL)
			return ActivityshelfPlugin.getImage("image.activitylink.rtl");
		else
			return ActivityshelfPlugin.getImage("image.activitylink");
	}
	
	/**
	 * This and the type-based overload ignore their argument and return the orientation-based icon
	 * from getIcon().
	 */
	@Override
	public Image getIcon(NodeSummary summary) {
		return getIcon();
	}

	@Override
	public Image getIcon(String type) {
		return getIcon();
	}

	@Override
	public boolean openObject(NodeSummary summary)
	{
		String uri = summary.getContentUri();
		if (uri == null) {
			// the related activity link carries the target information in the
			// FIELDS array, so look it up there
			if (!summary.getFields().isEmpty()) {
				// The first field is read as the Bookmark URI field that addObject attaches; an
				// empty field list leaves uri null and nothing is opened.
				uri = ((FieldUriValue) summary.getFields().get(0)).getUriValue();
			}
		}
		if (uri != null)
		{
			final String prefix = "/service/html/mainpage#activitypage%2C";
			final String suffix;
			// I can depend on the uri coming back from our own functionality or values passed
			// into the widget, so I'll try and be as flexible here as I can
			if (uri.startsWith(prefix))
			{
				// Online form: "/service/html/mainpage#activitypage%2Cabc" leaves "abc".
				suffix = uri.substring(prefix.length());
			}
			else {
				suffix = uri.substring(uri.lastIndexOf("=") + 1);
			}

			// The lookup calls the service, so it runs in a Job off the UI thread and this method
			// returns before it finishes.
			Job job = new Job(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.open.relatedactivity")) {
				protected IStatus run(IProgressMonitor monitor) {
					OAService service = OAServiceManager.getOAService();
					// Service error logging is switched off during the lookup and the prior flag
					// kept; the finally block puts it back on every exit path.
					boolean wasLoggingErrors = service.doLogError(false);
					try
					{
						ActivityNode activity = OAServiceManager.getOAService().getActivityNode(suffix);
						service.doLogError(wasLoggingErrors);
						if (activity == null)
						{
							// Offline and online modes use different message keys for an unknown
							// target.
							String key = Utilities.isOffline() ? "str.ae.client.offline.relatedactivity.invalid" : "str.ae.client.error.relatedactivity.invalid";
							displayUIError(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.open.relatedactivity"), ActivityshelfPlugin.getResourceString(key));
							return Status.CANCEL_STATUS;
						}
						else
						{
							ActivityShelfDelegate.openActivity(activity,false);
						}
					}
					catch(Throwable t) {
						// don't let anything escape
						ActivityshelfPlugin.getLogger().log(Level.SEVERE,"error.generic",t);
					}
					finally {
						service.doLogError(wasLoggingErrors);
					}
					
					return Status.OK_STATUS;
				}
				
			};
			job.schedule();
		}
		// Returns false on every path, even when an open job was scheduled.
		return false;
	}
	
	@Override
	protected boolean addObject(final String type, final String parentUuid, final String activityUuid)
	{
	    // First use a dialog to pick the activity to link to
		ActivityPicker dlg = new ActivityPicker(
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
			ActivityshelfPlugin.getResourceString("str.ae.client.dialog.relatedactivity.title"),
			ActivityPicker.ACTIVITY_PICKER_SIMPLE);

		// Cancelling the picker creates nothing, yet the method still returns true.
		if (dlg.open() == Window.OK)
		{
			NodeSummary selectedObject = dlg.getSelectedObject();
			final String fActivityId = activityUuid;
			// Ok, we're going to create an ActivityNode that will be passed to the service
			// and that will represent the node we want to create
			final ActivityNode node = new ActivityNode();
			node.setName(selectedObject.getName());
			node.setDescription(selectedObject.getDescription());
		    node.setType(type);
		    node.setParentUuid(parentUuid);
			node.setActivityUuid(activityUuid);

			// The bookmark value differs between offline and online mode
			final FieldUriValue field = new FieldUriValue("Bookmark");
			field.setUriTitle(selectedObject.getName());
			// Offline bookmarks use a localhost query string ending in "=uuid", online ones the
			// mainpage fragment; openObject parses both.
			if(Utilities.isOffline())
			{
				field.setUriValue("http://localhost/activities?activityUuid=" + selectedObject.getUuid());
			}
			else
			{
				field.setUriValue("/service/html/mainpage#activitypage%2C" + selectedObject.getUuid());
			}
			node.addField(field);
			
			// Node creation calls the service, so it runs in a background Job.
			Job createActivityNodeJob = new Job(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.dropobjects")) {
				protected IStatus run(IProgressMonitor monitor) { 	
					OAServiceManager.getOAService().createActivityNode(fActivityId, node, true);
					return Status.OK_STATUS;
				}
			};
			createActivityNodeJob.schedule();
		}	
		return true;
	}
	
	/**
	 * Called from a background job; SWT widgets may only be touched on the UI thread, so the
	 * MessageBox is built inside a UIJob.
	 */
	private void displayUIError(final String title, final String message) {
		UIJob uiJob = new UIJob("RelatedActivity") {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				MessageBox messageBox = new MessageBox(Display.getDefault().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
				messageBox.setText(title);
		        messageBox.setMessage(message);
		        messageBox.open();
				return Status.OK_STATUS;
			}
		};
		uiJob.schedule();
	}
}
