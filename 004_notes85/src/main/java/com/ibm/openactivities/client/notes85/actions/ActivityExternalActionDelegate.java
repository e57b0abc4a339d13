package com.ibm.openactivities.client.notes85.actions;

import com.ibm.csi.runtime.types.IRuntimeFolder;
import com.ibm.csi.types.UserAction;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.rcp.csiviews.actions.AbstractExternalActionDelegate;
import com.ibm.rcp.csiviews.providers.IExternalRuntimeDocumentStore;
import com.ibm.rcp.csiviews.viewpart.CSIViewPart;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Handles the calendar actions on Activities todos: toggling completion,
 * changing the due date and changing the priority. Each change runs in a
 * background job and refreshes the view afterwards.
 * 
 */
public class ActivityExternalActionDelegate extends AbstractExternalActionDelegate {
	/**
	 * Dispatches the user action to the matching handler by its name.
	 * 
	 */
	public void executeAction(CSIViewPart viewPart, IRuntimeFolder runtimeFolder, UserAction userAction) throws Exception {
		// Any missing argument makes the call a silent no-op.
		if (viewPart == null || runtimeFolder == null || userAction == null)
			return;

		String actionName = getActionName(userAction);
		// A null name, or any name other than the three below, is ignored.
		if (actionName != null) {
			if (actionName.equals("$Internal Mark URL Complete"))
				executeMarkComplete(viewPart, runtimeFolder, userAction);
			else if (actionName.equals("$Internal Change Date"))
				executeChangeDueDate(viewPart, runtimeFolder, userAction);
			else if (actionName.equals("$Internal Set Note Attribute Value"))
				executeChangePriority(viewPart, runtimeFolder, userAction);
		}
	}

	private void executeChangePriority(final CSIViewPart viewpart, final IRuntimeFolder runtimeFolder, UserAction userAction) {

		final Object urlObj = getActionParameter(userAction, "url");

		if (urlObj != null && urlObj instanceof String) {
			final String activityId = ((String) urlObj).substring("activities://".length());

			Object priorityObj = getActionParameter(userAction, "priority");
			if (priorityObj == null) {
				return;
			}
			// Parsed on the caller's thread, so a non-numeric or non-String priority throws out of
			// executeAction and no job is scheduled. The view's 3 high, 2 normal, 1 low become the
			// activities' 3000 high, 1 normal, 0 tuned out.
			final int priority = new int[] { NodeRetrievalOptions.Priority.TUNED_OUT, NodeRetrievalOptions.Priority.NORMAL, NodeRetrievalOptions.Priority.HIGH }[Integer.parseInt((String) priorityObj) - 1];
			Job job = new Job("changePriorityJob") { //$NON-NLS-1$

				protected IStatus run(IProgressMonitor monitor) {
					try {
						// The node is fetched by id inside the job, so the priority is applied to
						// the server's copy rather than to anything held by the view.
						ActivityNode todo = OAServiceManager.getOAService().getActivityNode(activityId);
						OAServiceManager.getOAService().changeActivityPriority(todo, priority);
						refreshUI(viewpart, runtimeFolder);

					} catch (Exception e) {
						// Failures are printed and reported as an error status; the view is not
						// refreshed.
						e.printStackTrace();
						return new Status(IStatus.ERROR, ActivityExternalActionDelegate.class.getName(), e.getMessage(), e);
					}
					return Status.OK_STATUS;
				}
			};
			// A system job does not appear in the progress UI, so the user sees only the refreshed
			// view, or nothing if the job fails.
			job.setSystem(true);
			job.schedule();
		}
	}

	private void executeChangeDueDate(final CSIViewPart viewpart, final IRuntimeFolder runtimeFolder, UserAction userAction) {

		final Object urlObj = getActionParameter(userAction, "url");

		if (urlObj != null && urlObj instanceof String) {
			final String activityId = ((String) urlObj).substring("activities://".length());

			Object dateObj = getActionParameter(userAction, "duedate");

			// A due date not passed as a Date is ignored and no job is scheduled.
			if (dateObj == null || !(dateObj instanceof Date)) {
				return;
			}
			final Date dueDate = (Date) dateObj;
			Job job = new Job("changeDueDateJob") { //$NON-NLS-1$

				protected IStatus run(IProgressMonitor monitor) {
					try {
						//only the owner or the creator can change the due date
						ActivityNode todo = OAServiceManager.getOAService().getActivityNode(activityId);
						if (Utilities.isOwner(todo) || Utilities.isCreator(todo)) {
							todo.setDueDate(dueDate);
							OAServiceManager.getOAService().updateActivityNode(todo);
						}
						// The view is refreshed whether or not the due date was changed.
						refreshUI(viewpart, runtimeFolder);
					} catch (Exception e) {
						e.printStackTrace();
						return new Status(IStatus.ERROR, ActivityExternalActionDelegate.class.getName(), e.getMessage(), e);
					}
					return Status.OK_STATUS;
				}
			};
			job.setSystem(true);
			job.schedule();
		}
	}

	private void executeMarkComplete(final CSIViewPart viewpart, final IRuntimeFolder runtimeFolder, UserAction userAction) {

		final Object urlObj = getActionParameter(userAction, "url");

		if (urlObj != null && urlObj instanceof String) {
			final String activityId = ((String) urlObj).substring("activities://".length());

			Job job = new Job("markCompleteJob") { //$NON-NLS-1$

				protected IStatus run(IProgressMonitor monitor) {
					try {
						// The state is read from the server when the job runs, so the toggle is
						// based on that state, not on what the view last showed.
						NodeSummary ns = OAServiceManager.getOAService().getActivityNode(activityId);

						// Toggles completion: a state of 1 becomes 0, and any other value becomes
						// 1.
						int completedState = 0;
						if (ns.getCompletedState() == 1) {
							completedState = 0;
						} else {
							completedState = 1;
						}

						OAServiceManager.getOAService().setNodeCompletion(ns, completedState);
						refreshUI(viewpart, runtimeFolder);
					} catch (Exception e) {
						e.printStackTrace();
						// As in the other handlers, a failure skips refreshUI and returns an error
						// status carrying the exception.
						return new Status(IStatus.ERROR, ActivityExternalActionDelegate.class.getName(), e.getMessage(), e);
					}
					return Status.OK_STATUS;
				}
			};
			job.setSystem(true);
			job.schedule();
		}
	}

	/**
	 * Returns null, not an empty list, for every other category; for "$Internal Mark URL Complete"
	 * it returns a one-element list whose action carries that name.
	 */
	public List getFolderActions(IExternalRuntimeDocumentStore runtimeDocStore, String folderCategory) throws Exception {
		List actionsList = null;

		if (folderCategory != null && folderCategory.equals("$Internal Mark URL Complete")) {
			UserAction folderAction = new UserAction();
			folderAction.setName(folderCategory);

			if (actionsList == null)
				actionsList = new ArrayList();
			actionsList.add(folderAction);
		}
		return actionsList;
	}
}
