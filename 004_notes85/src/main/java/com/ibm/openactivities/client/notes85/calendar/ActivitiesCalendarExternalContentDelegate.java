package com.ibm.openactivities.client.notes85.calendar;

import com.ibm.common.services.gdata.GDataDocumentSummary;
import com.ibm.csi.keys.IDocumentKey;
import com.ibm.csi.types.BaseDocumentListingProfile;
import com.ibm.csi.types.CollectionPosition;
import com.ibm.csi.types.FindByKeyProfile;
import com.ibm.csi.types.FolderDesign;
import com.ibm.csi.types.ServiceException;
import com.ibm.lconn.client.service.helper.ServiceFeedUtil;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.service.OAService;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.rcp.csiviews.providers.AbstractExternalContentDelegate;
import com.ibm.rcp.csiviews.providers.IExternalRuntimeDocumentStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

/**
 * Provides the open Activities todos assigned to the current user as calendar
 * entries, placed on their due dates.
 * 
 */
public class ActivitiesCalendarExternalContentDelegate extends AbstractExternalContentDelegate {

	/**
	 * Formats in the JVM's default time zone: the date, a literal 'T', the time, a fixed ",00"
	 * fraction and the numeric zone offset.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd'T'HHmmss',00'Z"); //$NON-NLS-1$

	/**
	 * Static and never reset, so the fetch-error dialog appears at most once per loaded class
	 * across all instances. Later failures are only logged.
	 */
	private static boolean ERROR_MSG_ALREADY_DISPLAYED = false;

	/**
	 * Due date range of the current query.
	 */
	private Date queryStartDate;
	/**
	 * Written by getExternalDocuments and read by mapToDocumentSummaries, which relies on an
	 * earlier query on this instance to have set them.
	 */
	private Date queryEndDate;

	public boolean doAuthentication(String userName, String password) throws SecurityException {
		// Always refuses authentication.
		return false;
	}

	/**
	 * Retrieves the open todos assigned to the current user whose due date
	 * lies in the range given by the profile.
	 * 
	 * @return A list of NodeSummary objects, empty if none are found.
	 */
	protected List getExternalDocuments(IExternalRuntimeDocumentStore runtimeDocStore, BaseDocumentListingProfile docListingProfile) throws ServiceException,
			SecurityException {
		return getExternalDocuments(runtimeDocStore, docListingProfile, false);
	}

	/**
	 * Retrieves the open todos assigned to the current user whose due date
	 * lies in the range given by the profile.
	 * 
	 * @return A list of NodeSummary objects, empty if none are found.
	 */
	protected List getExternalDocuments(IExternalRuntimeDocumentStore runtimeDocStore, BaseDocumentListingProfile docListingProfile, boolean counts)
			throws ServiceException, SecurityException {

		//get query from the profile.
		FindByKeyProfile profile = (FindByKeyProfile) docListingProfile;
		// Assumes the profile is a FindByKeyProfile whose find and until values are Dates.
		queryStartDate = (Date) profile.getFindValue();
		queryEndDate = (Date) profile.getFindUntilValue();

		//Define the return obj.
		ArrayList nodeSummariesCandidates = new ArrayList();

		//if the Activities service is not available return an empty list.
		if (!ServiceFeedUtil.isActivitiesServiceAvailable()) {
			// An unavailable service yields an empty list, never null.
			return nodeSummariesCandidates;
		}

		OAService service = null;
		try {
			// Before the sidebar has connected, the service is connected here and awaited.
			Job connect = Utilities.connectServerIfNotInitialized();
			if (connect != null) connect.join();
			service = OAServiceManager.getOAService();

		} catch (Throwable t) {
			ActivityshelfPlugin.getLogger().log(Level.SEVERE, "error.activities.fetchdata", t); //$NON-NLS-1$
		}

		if (service != null) {
			try {

				//The max number of data for the service to return.
				int maxDataCount = Integer.MAX_VALUE;
				NodeRetrievalOptions nodeRetrivalOptions = new NodeRetrievalOptions();
				NodeCollection todos = null;
				String runtimeVersion = null;

				try {
					// If the version cannot be read, it stays null and the older query path below
					// is used.
					runtimeVersion = OAServiceManager.getOAService().getServerVersion();
				} catch (OpenActivitiesException e) {
					Logger logger = ActivityshelfPlugin.getLogger();
					if (logger.isLoggable(Level.SEVERE)) {
						logger.log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
					}
				}

				//servers from version 2.0 on are queried for todos directly, older ones for all task nodes
				if (runtimeVersion != null && runtimeVersion.compareTo("2.0") >= 0) { //$NON-NLS-1$

					nodeRetrivalOptions.setSkipResults(0);
					nodeRetrivalOptions.setMaxResults(maxDataCount);
					nodeRetrivalOptions.setIncludeDeleted(NodeRetrievalOptions.IncludeFlag.NO);
					nodeRetrivalOptions.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.NO);
					// Identifies the user by external id, falling back to email.
					String assignedTo = service.getMembershipProfile().getExId();
					if (assignedTo == null)
						assignedTo = service.getMembershipProfile().getEmail();
					nodeRetrivalOptions.setAssignedTo(new String[] { assignedTo });

					// limit fetch to date range
					nodeRetrivalOptions.setDueDateLowerBound(queryStartDate);
					nodeRetrivalOptions.setDueDateUpperBound(queryEndDate);

					todos = service.getTodos(nodeRetrivalOptions);

				} else {
					nodeRetrivalOptions.setSkipResults(0);
					nodeRetrivalOptions.setMaxResults(maxDataCount);
					nodeRetrivalOptions.setIncludeDeleted(NodeRetrievalOptions.IncludeFlag.NO);
					nodeRetrivalOptions.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.NO);
					nodeRetrivalOptions.setIncludeActivities(NodeRetrievalOptions.IncludeFlag.NO);
					nodeRetrivalOptions.setIncludePublicActivities(NodeRetrievalOptions.IncludeFlag.NO);
					nodeRetrivalOptions.setIncludeTunedOut(NodeRetrievalOptions.IncludeFlag.NO);
					nodeRetrivalOptions.setType("activities/task"); //$NON-NLS-1$
					// For older servers the fallback runs from external id to member id, then to
					// email.
					String assignedTo = service.getMembershipProfile().getExId();
					if (assignedTo == null)
						assignedTo = service.getMembershipProfile().getMemberId();
					if (assignedTo == null)
						assignedTo = service.getMembershipProfile().getEmail();
					nodeRetrivalOptions.setAssignedTo(new String[] { assignedTo });
					// This path sets no due-date bound on the request, so the loop below does all
					// the date filtering.
					todos = service.getAllNodes(nodeRetrivalOptions);
				}

				if (todos != null && todos.getNodes() != null) {

					NodeSummary[] arrayOfTodos = todos.getNodes();
					//Filter the todo list to get the todo's in the given date range.					
					for (int i = 0; i < arrayOfTodos.length; i++) {
						Date todoDueDate = arrayOfTodos[i].getDueDate();
						if (todoDueDate == null)
							continue;
						if (queryStartDate.after(todoDueDate) || queryEndDate.before(todoDueDate)) {
							continue;
						}
						nodeSummariesCandidates.add(arrayOfTodos[i]);
					}
				}
			} catch (Throwable t) {
				ActivityshelfPlugin.getLogger().log(Level.SEVERE, "error.activities.fetchdata", t); //$NON-NLS-1$

				if (!ERROR_MSG_ALREADY_DISPLAYED) {
					// Set before scheduling, so a failure that arrives while the dialog is pending
					// is only logged.
					ERROR_MSG_ALREADY_DISPLAYED = true;
					UIJob errorMsgJob = new UIJob(ActivityshelfPlugin.getResourceString("str.fetch.todo.error.msg")) {
						public IStatus runInUIThread(IProgressMonitor progressMonitor) {

							MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
									ActivityshelfPlugin.getResourceString("str.fetch.todo.general.error.title"),
									ActivityshelfPlugin.getResourceString("str.fetch.todo.general.error.message"));
							return Status.OK_STATUS;
						}
					};
					//Shows the error dialog.
					errorMsgJob.schedule();
				}
			}
		}

		return nodeSummariesCandidates;
	}

	/**
	 * Maps the todos in the query's date range to calendar document summaries.
	 */
	protected List mapToDocumentSummaries(List rawDocuments, FolderDesign folderDesign) {
		ArrayList documentSummaries = new ArrayList();
		int positionIndex = 0;
		if (rawDocuments != null) {
			//parse the todos list and build the documents list
			for (int i = 0; i < rawDocuments.size(); i++) {
				if (!(rawDocuments.get(i) instanceof NodeSummary)) {
					continue;
				}
				final NodeSummary todo = (NodeSummary) rawDocuments.get(i);

				//filter the todos again to show only the todos for the period.
				final Date date = todo.getDueDate();
				if (date != null) {

					// Repeats the inclusive range check against the bounds of the last query.
					if (queryStartDate.after(date) || queryEndDate.before(date))
						continue;

					String appStartDate = DATE_FORMAT.format(date);
					GDataDocumentSummary doc = new GDataDocumentSummary();
					//Create the position of the document.
					CollectionPosition position = new CollectionPosition(String.valueOf(positionIndex));
					positionIndex++;
					doc.setPosition(position);
					//Create the document key.
					doc.setDocumentKey(new IDocumentKey() {
						//Define the unique id from the todo uuid.
						public String getUniqueId() {
							return "ACTIVITIES_" + todo.getUuid(); //$NON-NLS-1$
						}
					});
					//Initialize the document summary.
					initDocSummary(doc);
					//map the url to the Activities url.
					doc.setUrl("activities://" + todo.getUuid(), ""); //$NON-NLS-1$ //$NON-NLS-2$

					boolean success = updateColumn(doc, "STARTDATE$", appStartDate, null); //$NON-NLS-1$
					// Only the start date column is checked, and the document is still added when
					// it is missing.
					if (!success) {
						ActivityshelfPlugin.getLogger().log(Level.WARNING, "Trace.StartDateNotFound"); //$NON-NLS-1$
					}
					// Start and end are both the due date, with duration 0, so the entry has no
					// length.
					doc.setDisplayStartDate(date);
					doc.setDisplayEndDate(date);
					updateColumn(doc, "DURATION$", "0", null); //$NON-NLS-1$ //$NON-NLS-2$

					// Set the event title.
					updateColumn(doc, "EVENTTYPE$", "1", null); //$NON-NLS-1$ //$NON-NLS-2$
					//Sets the subject of the todo. this is what we see in the calendar item label.
					updateColumn(doc, "AGGREGATEDSUBJECT$", todo.getName(), null); //$NON-NLS-1$
					//sets the description of the todo. this is what we see in the calendar item form dialog.
					updateColumn(doc, "AGGREGATEDSUBJECT2$", todo.getDescription() == null ? todo.getName() : todo.getDescription(), null); //$NON-NLS-1$
					updateColumn(doc, "NOIDEA1$", "0", null); //$NON-NLS-1$ //$NON-NLS-2$
					updateColumn(doc, "APPOINTMENTTYPE$", "2", null); //$NON-NLS-1$ //$NON-NLS-2$

					updateColumn(doc, "DASH$", "", null);

					//Always mark the todo as read.
					doc.setUnread(false);
					documentSummaries.add(doc);
				}
			}
		}
		return documentSummaries;
	}
}
