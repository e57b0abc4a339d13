/*
 * Handles version 2.0 to-do entries: it builds their edit or read-only dialogs, adds a
 * context-menu item that flips completion, and picks icons by completion state. The menu action
 * calls updateCompletionStatus, which fetches the node and sets its completion in a background
 * Job, then refreshes all views through a UIJob. setInitialDisplayData fills the entry dialog with
 * the activity's ACL entries and either the current section's name or the list of sections to
 * choose from. A completedState of 0 means incomplete throughout; any other value counts as
 * complete.
 */
package com.ibm.openactivities.client.common.handler;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.dialog.BaseDialog;
import com.ibm.openactivities.client.common.dialog.DisplayData;
import com.ibm.openactivities.client.common.dialog.DlgConst;
import com.ibm.openactivities.client.common.dialog.ToDoDialogReadOnly;
import com.ibm.openactivities.client.common.dialog.ToDoDialogTwoPointO;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.ui.ContextMenuActionContributionItem;
import com.ibm.openactivities.client.common.ui.IContextMenuActionContributionItem;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.client.common.views.ActivityShelfDelegate;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.exception.OpenActivitiesRuntimeException;
import com.ibm.openactivities.util.ServiceUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.progress.UIJob;

/**
 * This class handles entry-specific operations on todo objects
 * 
 */
public class ToDoHandlerTwoPointO extends EntryHandler {

	/**
	 * The icon constants are suffixes joined to HANDLER_ID with a dot, giving image keys such as
	 * "com.ibm.openactivities.client.to.do.icon-task".
	 */
	final static String ICON_TASK = "icon-task";
	final static String ICON_TASK_INCOMPLETE = "icon-task-incomplete";
	final static String HANDLER_ID = "com.ibm.openactivities.client.to.do";
	
	/**
	 * Node type string this handler registers through setType in the constructor.
	 */
	private static final String TYPE = "activities/task2.0";

	public ToDoHandlerTwoPointO()
	{
		super();
		setType(TYPE);
		setTitle(ActivityshelfPlugin.getResourceString("str.task"));		
		setIcon(ActivityshelfPlugin.getImage(HANDLER_ID + "." + ICON_TASK));
	}

	/**
	 * Editable callers get the full dialog, others the read-only one; neither gets a parent shell
	 * here.
	 */
	public BaseDialog getTool(boolean isEditable) {
		if(isEditable)
		{
			return new ToDoDialogTwoPointO(null, positionIndicator);
		}
		else
		{
			return new ToDoDialogReadOnly(null);
		}
	}
	
	@Override
	public IContextMenuActionContributionItem[] getContextMenuContributions(final NodeSummary summary)
	{
		// Readers get no menu entries at all.
		if (Utilities.getRole(summary).equals(Utilities.READERROLE))
		{
			return null;
		}
		
		// Owners, creators, assignees, and anyone when the to-do has neither an assignee nor an
		// assignee email may toggle completion.
		if (Utilities.isOwner(summary)||Utilities.isCreator(summary) || Utilities.isAssignedToMember(summary)
				||(summary.getAssignedTo() == null && summary.getAssignedToEmail() == null)) 
		{
			// completed state 0 means not completed
			if (summary.getCompletedState() == 0)
			{

			// An incomplete (0) to-do offers mark complete, which sets the state to 1.
			Action changeStatusAction = new Action(ActivityshelfPlugin.getResourceString("str.task.action.name.markcomplete"),null) {
				public void run() {
					updateCompletionStatus(summary, 1);
					super.run();
				}
			};

			changeStatusAction.setImageDescriptor(ImageDescriptor.createFromImage(ActivityshelfPlugin.getImage("Icon.MarkComplete")));

			ContextMenuActionContributionItem[] retItems = new ContextMenuActionContributionItem[1];
			// The item id is the class name plus a suffix, and the item joins "context.group3".
			retItems[0] = new ContextMenuActionContributionItem(new ActionContributionItem(changeStatusAction),	getClass().getName() + ".markcomplete","context.group3", "context.append.group");

			return retItems;				
			}
			else
			{
				// Any nonzero state offers mark incomplete, which sets it back to 0.
				Action changeStatusAction = new Action(ActivityshelfPlugin.getResourceString("str.task.action.name.markincomplete"),null) {
					public void run() {
						updateCompletionStatus(summary, 0);
						super.run();
					}
				};

				changeStatusAction.setImageDescriptor(ImageDescriptor.createFromImage(ActivityshelfPlugin.getImage("image.todoview")));

				ContextMenuActionContributionItem[] retItems = new ContextMenuActionContributionItem[1];
				retItems[0] = new ContextMenuActionContributionItem(new ActionContributionItem(changeStatusAction),	getClass().getName() + ".markincomplete","context.group3", "context.append.group");

				return retItems;				
			}
		}
		else
		{
			// Members who are not owner, creator or assignee of an assigned to-do get no menu.
			return null;
		}
	}
	
	private void updateCompletionStatus(final NodeSummary summary, final int newStatus) {
		Job saveJob = new Job("TaskHandler:updateStatus") {
			
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
				
					// The node is fetched fresh by uuid rather than built from the summary, so a
					// fallback update sends its current stored values.
					final ActivityNode node = OAServiceManager.getOAService().getActivityNode(summary.getUuid());
					
					try {
						// If the completion call throws OpenActivitiesRuntimeException, owners and
						// creators fall back to a full node update. For anyone else the exception is
						// rethrown and logged below, and the views are not refreshed.
						OAServiceManager.getOAService().setNodeCompletion(node, newStatus);
					} catch (final OpenActivitiesRuntimeException t) {
						//set completion for creator or owner
						if (Utilities.isOwner(summary)||Utilities.isCreator(summary))
						{
							node.setCompletedState(newStatus);
							OAServiceManager.getOAService().updateActivityNode(node);
						}
						else
						{
							throw t;
						}
					}
					
					// View refresh touches widgets, so it is posted to the UI thread once the
					// change has gone through.
					UIJob uiJob = new UIJob("ObjectHandlerDelegate:editObject:uijob") { //$NON-NLS-1$
						@Override
						public IStatus runInUIThread(IProgressMonitor monitor) {
							
							ActivityShelfDelegate.refreshAllViews();
							return Status.OK_STATUS;
						}
					};
					uiJob.schedule();
				} catch (Exception e) {
					
					// Fetch failures and rethrown completion errors end here: logged, no refresh,
					// job cancelled.
					ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic" , e); //$NON-NLS-1$
					return Status.CANCEL_STATUS;
				}			
				return Status.OK_STATUS;
			}
		};
		saveJob.schedule();
	}
	
	@Override
	protected String getDescriptionMimeType(){
		return "text/html";
	}
	
	@Override
	protected void setInitialDisplayData(DisplayData data, NodeSummary summary) {
		String activityUuid = summary.getActivityUuid();
		// Community activities take their ACL from a marked uuid: explicit-membership ones mark
		// the activity uuid, others mark the community uuid; plain activities use the activity
		// uuid unchanged.
		if (summary.isCommunityActivity() && summary.getCommunityUuid() != null) { 
			if (summary.isExplicitMembershipCommunityActivity()) {
				activityUuid = ServiceUtilities.markAsCommunityExplicitUuid(activityUuid);
			} else {
				activityUuid = ServiceUtilities.markAsCommunityUuid(summary.getCommunityUuid());
			}
		}
		AclEntry[] entries = OAServiceManager.getOAService().getACLEntries(activityUuid );
		data.setDefaultValue(DlgConst.MEMBERLIST, entries);
	    String type = summary.getType();
		// When the summary is itself a section the new entry goes into it, so only its name is
		// passed.
		if (type != null && type.equals("activities/section"))
		{
			String name = summary.getName();
			data.setDefaultValue(DlgConst.SECTIONNAMEFORNEWENTRY,name);

		}
		else
		{

			// get editable node info
			NodeSummary[] root = getSections(summary.getActivityUuid()).getNodes();
			// Otherwise the dialog receives every section of the activity to choose from.
			data.setDefaultValue(DlgConst.SECTIONFIELDCONSTANT,root);

		}
		

	}

	/**
	 * Puts the completion icon in front of the base class's field icons: base [a, b] gives
	 * [status, a, b]; a null or empty base result gives [status] alone.
	 */
	public Image[] getFieldIcons(NodeSummary summary)
	{
		Image supIcon = getIcon(summary);
		Image[]rawImages = super.getFieldIcons(summary);
		Image[]retImages;
		if (rawImages == null || rawImages.length <= 0)
		{
			retImages = new Image[1];
			retImages[0] = supIcon;
		}
		else
		{
			List obImages = new ArrayList();
			obImages.add(supIcon);
			for (int i = 0; i<rawImages.length; i++)
			{
				obImages.add(rawImages[i]);
			}
			retImages = (Image[])obImages.toArray(new Image[]{});
		}
		return retImages;
	}
		

	public Image getIcon(NodeSummary intro) {

		// 0 means incomplete; every other value shows the completed task icon.
		if(intro.getCompletedState() == 0)
		{
			return ActivityshelfPlugin.getImage(HANDLER_ID + "." + ICON_TASK_INCOMPLETE);
		}
		else
		{
			return ActivityshelfPlugin.getImage(HANDLER_ID + "." + ICON_TASK);
		}
	}

}
