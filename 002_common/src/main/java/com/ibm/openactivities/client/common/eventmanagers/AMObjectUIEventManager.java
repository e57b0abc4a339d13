/*
 * Turns object UI events (commands, creation, removal, undeletion, updates, drops) and connection
 * events into actions on a hosting ActivityPanel. Command keys from objectExecute go to
 * ObjectHandlerDelegate. Change notifications check the panel's display type and schedule UIJobs
 * that refresh, reopen or close views, then usually schedule a background job that updates search
 * data. objectRemoved falls through to objectUpdated when none of its special cases apply. Drops
 * are offered to handlers read once from an extension point into a static list that every instance
 * shares.
 */
package com.ibm.openactivities.client.common.eventmanagers;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectDropHandler;
import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.components.ActivityPanel;
import com.ibm.openactivities.client.common.components.ActivityPanel.DisplayType;
import com.ibm.openactivities.client.common.events.AMObjectUIEvent;
import com.ibm.openactivities.client.common.events.IAMObjectUIListener;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.Activity;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.exception.OpenActivitiesInternalServerException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

public class AMObjectUIEventManager implements IAMObjectUIListener {

	/**
	 * Drop handlers read from the extension registry, shared by all instances; null until
	 * loadDropHandlerList first completes, after which it is never reassigned.
	 */
	private static List handlerExtensions = null;

	/**
	 * Panel whose view these callbacks change; null when the no-argument constructor is used, in
	 * which case every view-changing callback returns at once.
	 */
	private ActivityPanel _host = null;

	public AMObjectUIEventManager() {
		super();
	}
	
	public AMObjectUIEventManager(ActivityPanel host) {
		this();
		_host = host;
	}

	/**
	 * Dispatches on the event's data string; null data or an unmatched key does nothing, and data
	 * of any type other than String fails the cast.
	 */
	public void objectExecute(final AMObjectUIEvent evt) {
		final NodeSummary amObject = evt.getAmObject();

		String data = (String) evt.getData();

		if (data == null)
			return;

		// With a source object, the new activity receives that object's uuid and activity uuid;
		// without one, both are passed as null.
		if (data.equals("context_newactivity")) {
			if (amObject != null) {
				ObjectHandlerDelegate.addObject(
						"application/activity", amObject.getUuid(),
						amObject.getActivityUuid());
			} else {
				ObjectHandlerDelegate.addObject(
						"application/activity", null, null);
			}
		} else if ("postlink_createactivitynode".equals(data) || "context_createactivitynode".equals(data)) {
			String type = evt.getType();
			if ("postlink_createactivitynode".equals(data)) {
				// creating an entry on the parentless node, use the activity's uuid as the parent
				ObjectHandlerDelegate.addObject(type, amObject.getActivityUuid(), amObject.getActivityUuid());
			} else {
				ObjectHandlerDelegate.addObject(type, amObject.getUuid(), amObject.getActivityUuid());
			}
		} else if ("context_replybyemail".equals(data)) {
			ObjectHandlerDelegate.replyByEmail(amObject);
		} else if ("context_openactivitynode".equals(data)) {
			ObjectHandlerDelegate.openObject(amObject);
		} else if ("context_editactivitynode".equals(data)) {
			ObjectHandlerDelegate.editObject(amObject);
		} else if ("context_editactivity".equals(data)) {
			editActivity(amObject);
		} else if ("context_delete".equals(data)) {
			// Only a StructuredSelection in the aux slot names the targets; anything else deletes
			// nothing.
			Object obj = evt.getAux();
			if ( (obj == null) || (!(obj instanceof StructuredSelection)) ) {
				return;
			}

			StructuredSelection sel = (StructuredSelection)obj;
			// The array is sized to the whole selection, but non-NodeSummary elements are skipped,
			// so e.g. a three-item selection holding one foreign object yields two nodes followed
			// by one null slot.
			NodeSummary[] objects = new NodeSummary[sel.size()];
			int i = 0;
			Iterator it = sel.iterator();
			while (it.hasNext()) {
				Object o = it.next();
				if (o instanceof NodeSummary) {
					objects[i++] = (NodeSummary)o;
				}
			}
			ObjectHandlerDelegate.deleteObjects(objects);
		} else if ("context_undelete".equals(data)) {
			// Same selection handling as delete, feeding undeleteObjects instead.
			Object obj = evt.getAux();
			if ( (obj == null) || (!(obj instanceof StructuredSelection)) ) {
				return;
			}

			StructuredSelection sel = (StructuredSelection)obj;
			NodeSummary[] objects = new NodeSummary[sel.size()];
			int i = 0;
			Iterator it = sel.iterator();
			while (it.hasNext()) {
				Object o = it.next();
				if (o instanceof NodeSummary) {
					objects[i++] = (NodeSummary)o;
				}
			}
			ObjectHandlerDelegate.undeleteObjects(objects);
		}
	}

	public void objectCreated(final AMObjectUIEvent evt) {
		final NodeSummary objectCreated = evt.getAmObject();

		if ( (objectCreated == null) || (_host == null) ) {
			return;
		}

		Object data = null;

		// A new activity is opened in the panel unless the panel is the view center, where the
		// list is only refreshed.
		if (objectCreated.isActivity()) {											// do we have a new activity?
			new UIJob("ActivityPanel.objectCreated") {
				public IStatus runInUIThread(IProgressMonitor _monitor_) {
					if (_host.getDisplayType() != DisplayType.VIEW_CENTER) {
						_host.openActivity(objectCreated, true);
					} else {
						_host.refresh();
					}
	
					updateSearchData();
	
					return Status.OK_STATUS;
				}
			}.schedule();
		} else {
			// When the panel shows the content of an expanded activity (not its members) and the
			// new node belongs to that activity, a refresh is enough and the method ends here.
			if ( (_host.getDisplayType() == DisplayType.ACTIVITY_CONTENT) && !_host.isMembersView() ) {			// are we currently displaying an activity?
				final NodeSummary expanded = _host.getActivityExpanded();
				if ( (expanded != null) && expanded.getActivityUuid().equals(objectCreated.getActivityUuid()) ) {  		// is the new object in this activity?  refresh/update the view
					new UIJob("AMObjectUIEventManager.objectExecute.activityCreated") {
						public IStatus runInUIThread(IProgressMonitor _monitor_) {
							_host.refresh();
	
							updateSearchData();
	
							return Status.OK_STATUS;
						}
					}.schedule();

					return;
				}

				// if not in the current activity
			}

			try {
				// The activity is fetched here, on the calling thread, so the UI job below only
				// uses the result; if the fetch throws, the error is logged and the view is left
				// unchanged.
				final Activity rootObject = OAServiceManager.getOAService().getActivity(objectCreated.getActivityUuid());			// retrieve the activity of this new object
				
				new UIJob("AMObjectUIEventManager.objectExecute.activityNodeCreated") {				// we have a new object in a new activity
					public IStatus runInUIThread(IProgressMonitor _monitor_) {
						if (_host.getDisplayType() != DisplayType.VIEW_CENTER) {
							// Switching to ACTIVITY_CONTENT with the fetched root expands the new
							// node's activity, replacing whatever the panel showed before.
							_host.setDisplayType(DisplayType.ACTIVITY_CONTENT, rootObject, null, true);	// and open the activity, so view is expanded correctly
						} else {
							_host.refresh();
						}					
	
						updateSearchData();
	
						return Status.OK_STATUS;
					}
				}.schedule();
			} catch (Exception e) {
				Logger logger = ActivityshelfPlugin.getLogger();
				if (logger.isLoggable(Level.SEVERE))
					logger.log(Level.SEVERE, "err.generic", e);				
			}
		}
	}

	public void objectRemoved(AMObjectUIEvent evt) {
		final NodeSummary objectRemoved = evt.getAmObject();

		if (_host == null) {
			return;
		}

		// If the removed object is the activity currently expanded, its content view is closed and
		// no update handling follows.
		if (_host.getDisplayType() == DisplayType.ACTIVITY_CONTENT || _host.isMembersView()) {
			NodeSummary expanded = _host.getActivityExpanded();
			if (expanded != null) {
				if (objectRemoved != null && expanded.getUuid().equals(objectRemoved.getUuid())) {
					new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.updatingview")) {
						public IStatus runInUIThread(IProgressMonitor _monitor_) {
							_host.closeActivityContentView();
							return Status.OK_STATUS;
						}
					}.schedule();
					return;
				}
			}
		} else if (_host.getDisplayType() == DisplayType.TUNEDOUT ||
				_host.getDisplayType() == DisplayType.COMPLETED) {
			// Tuned-out and completed lists hold activities only, so just an activity removal
			// triggers a refresh.
			if (objectRemoved != null && objectRemoved.isActivity()) {
				new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.updatingview")) {
					public IStatus runInUIThread(IProgressMonitor _monitor_) {
						_host.refresh();
						return Status.OK_STATUS;
					}
				}.schedule();
				return;
			}
		}
				
		// Every other removal is handled as an update, which does nothing if the event carries no
		// object.
		objectUpdated(evt);
	}
	
	public void objectUndeleted(AMObjectUIEvent evt) {
		final NodeSummary objectUndeleted = evt.getAmObject();

		if ( (objectUndeleted == null) || (_host == null) ) {
			return;
		}

		// Only the trash and view-center displays can change when a node is restored, so other
		// displays are left alone.
		if ( (_host.getDisplayType() == DisplayType.TRASH ) ||
				(_host.getDisplayType() == DisplayType.VIEW_CENTER) ) {
			new UIJob("ActivityPanel.objectUndeleted") {
				public IStatus runInUIThread(IProgressMonitor _monitor_) {
					_host.refresh();

					updateSearchData();

					return Status.OK_STATUS;
				}
			}.schedule();
		}
	}

	public void objectUpdated(AMObjectUIEvent evt) {
		final NodeSummary objectRemoved = evt.getAmObject();
		final Object data = evt.getData();

		if ( (objectRemoved == null) || (_host == null) ) {
			return;
		}

		// The branch is chosen inside the UI job, so it uses the display type current when the job
		// runs, not when the event arrived; the search-data update below is scheduled without
		// waiting for this job.
		new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.updatingview")) {
			public IStatus runInUIThread(IProgressMonitor _monitor_) {
				if (_host.getDisplayType() == DisplayType.ALL ||
						_host.getDisplayType() == DisplayType.ACTIVITIES_HOME ||
						_host.getDisplayType() == DisplayType.VIEW_CENTER) {
					// For the overview lists, refresh when anything happens.
					_host.refresh();				
				} else if ((_host.getDisplayType() == DisplayType.MY_ACTIVITIES ||
						_host.getDisplayType() == DisplayType.ACTIVITIES_BY_PRIORITY) && objectRemoved.isActivity()) {
					// If one of the specific lists, then refresh only if it is an activity
					_host.refresh();
				} else if (_host.getDisplayType() == DisplayType.COMPLETED && objectRemoved.isActivity()) {
					_host.refresh();
				} else if (_host.getDisplayType() == DisplayType.TUNEDOUT && objectRemoved.isActivity()) {
					// With an Integer in the data, the tuned-out list refreshes only if that value
					// or the object's priority is TUNED_OUT; e.g. data TUNED_OUT refreshes even
					// when the object's priority differs. Without an Integer it always refreshes.
					if (data instanceof Integer) {
						int value = ((Integer)data).intValue();
						if ((value == NodeRetrievalOptions.Priority.TUNED_OUT) || (objectRemoved.getPriority() == NodeRetrievalOptions.Priority.TUNED_OUT)) {
							_host.refresh();
						}
					} else {
						_host.refresh();
					}
				} else if (_host.getDisplayType() == DisplayType.PUBLIC_ACTIVITIES && objectRemoved.isActivity()) {
					_host.refresh();
				} else if (_host.isMembersView()) {
					// The members view is rebuilt only when the updated activity is the one whose
					// members are shown.
					NodeSummary expanded = _host.getActivityExpanded();
					if ((expanded != null) && expanded.getUuid().equals(objectRemoved.getUuid())) {
						_host.showMembersView(objectRemoved);
					}					
				} else if (_host.getDisplayType() == DisplayType.ACTIVITY_CONTENT) {
					// A changed node refreshes whenever some activity is expanded, without
					// checking which activity it belongs to.
					if (!objectRemoved.isActivity()) {
						if (_host.getActivityExpanded() != null) {
							_host.refresh();	// this object is part of an expanded activity, so refresh
						}
						// else this object is not part of an active activity, so do nothing
					} else {
						// check to see we are changing the activity we've expanded. If so, recreate panel
						final NodeSummary rootObject = _host.getActivityExpanded();
						
						if (rootObject != null) {		// if there is an activity currently expanded
							// reopen the view if we have this activity open
							if (rootObject.getUuid().equals(objectRemoved.getUuid())) {
								// The expanded activity itself changed, so it is reopened with the
								// updated object.
								_host.openActivity(objectRemoved, false, true);
							} else { 	
								// check to see if we are updating an activity which could affect the one we have expanded						
								Job job = new Job(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.updatingview")) {
									@Override
									protected IStatus run(IProgressMonitor monitor) {
										// do we have a child object
										if (objectRemoved.getActivityUuid().equals(rootObject.getActivityUuid())) {
											// if child is modified, refresh
											new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.updatingview")) {
												public IStatus runInUIThread(IProgressMonitor _monitor_) {
													_host.refresh();								
													return Status.OK_STATUS;
												}
											}.schedule();
										} else {
											// the updated object is in a different activity tree, so do nothing
										}

										return Status.OK_STATUS;
									}
								};
								job.schedule();
							}
						}
					}
				} else if ( (_host.getDisplayType() == DisplayType.ALL_TASKS) && objectRemoved.getType().equals("activities/task")) {
					_host.refresh();
				}

				return Status.OK_STATUS;
			}
		}.schedule();
		
		updateSearchData();
	}

	private void editActivity(NodeSummary object) {
		// Non-activity nodes are ignored, so this only edits activities.
		if (!object.isActivity())
			return;

		ObjectHandlerDelegate.editObject(object);
	}

	public void objectDropped(final AMObjectUIEvent evt) {
		// Handlers are tried in registry order until one returns true; only a successful drop
		// updates search data, and an exception ends the loop with an error status, so later
		// handlers are not tried.
		new Job(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.performingdrop")) {
			protected IStatus run(IProgressMonitor monitor) {
				final NodeSummary objectDropped = evt.getAmObject();
				final Object data = evt.getData();
				// Passing true makes the lookup wait for the handler list to load before
				// iterating.
				final List extensions = getDropHandlerExtensions(true);

				Iterator it = extensions.iterator();
				while (it.hasNext()) {
					ObjectDropHandler dropHandler = (ObjectDropHandler)it.next();
					try {
						if (dropHandler.handleDrop(data, evt, objectDropped)) {			// did we handle the drop successfully?
							updateSearchData();
							return Status.OK_STATUS;
						}
					} catch (Throwable th) {
						Logger logger = ActivityshelfPlugin.getLogger();
						if (logger.isLoggable(Level.SEVERE))
							logger.log(Level.SEVERE, "err.generic", th);
						
						final IStatus errorStatus = new Status(IStatus.ERROR,
								ActivityshelfPlugin.PLUGIN_ID, 0,
								ActivityshelfPlugin.getResourceString("str.ae.client.drop.error.msg"),
								th);
						return errorStatus;
					}
				}
				
				return Status.OK_STATUS;
			}
		}.schedule();
	}

	/**
	 * Set once a load job has been scheduled; a later call without needsObjectRefresh, while the
	 * list is still null, schedules no new job and gets null back.
	 */
	private static boolean gettingList = false;

	/**
	 * With needsObjectRefresh the load job is joined, so the loaded list is returned unless the
	 * join is interrupted, which is logged and may leave null; without it the call returns at
	 * once, possibly with null.
	 */
	private static List getDropHandlerExtensions(boolean needsObjectRefresh) {
		if (handlerExtensions == null) {
			if (needsObjectRefresh || !gettingList) {
				gettingList = true;
				Job job = new Job("LoadExtensions") {
					protected IStatus run(IProgressMonitor monitor) {
						loadDropHandlerList();
						return Status.OK_STATUS;
					}
				};
				job.schedule();
	
				if (needsObjectRefresh) {
					try {
						job.join();
					} catch (InterruptedException e) {
						Logger logger = ActivityshelfPlugin.getLogger();
						if (logger.isLoggable(Level.SEVERE))
							logger.log(Level.SEVERE, "err.generic", e);
					}
				}
				return handlerExtensions;
			}
		}
		return handlerExtensions;
	}

	/**
	 * Synchronized with a null check, so concurrent load jobs build the list only once.
	 */
	private static synchronized List loadDropHandlerList() {
		if (handlerExtensions == null) {
			final List extensions = new ArrayList();
			final IExtensionRegistry registry = Platform
					.getExtensionRegistry();
			final IExtensionPoint point = registry
					.getExtensionPoint("com.ibm.openactivities.client.common.ObjectDropHandler");

			// A missing extension point leaves an empty list rather than null.
			if (point != null) {
				final IConfigurationElement[] entries = point
						.getConfigurationElements();

				for (int i = 0; i < entries.length; i++) {
					try {
						boolean skip = false;
						// An entry whose disableDropForServerVersions value makes
						// Utilities.isDropDisabled return true is left out; an entry that throws
						// while being read or built is logged and skipped while the rest still
						// load.
						String versions = entries[i].getAttribute("disableDropForServerVersions");
						if (versions != null) {
							skip = Utilities.isDropDisabled(versions);
						}
						if (!skip) {
							extensions.add(new ObjectDropHandler(entries[i]));
						}
					} catch (Throwable th) {
						Logger logger = ActivityshelfPlugin.getLogger();
						if (logger.isLoggable(Level.SEVERE))
							logger.log(Level.SEVERE, "err.generic", th);					}
				}
			}

			handlerExtensions = extensions;
		}

		return handlerExtensions;
	}

	public void connectionDropped(final Throwable th) {
		if (_host == null) {
			return;
		}

		new UIJob("") {
			public IStatus runInUIThread(IProgressMonitor _monitor_) {
				// Switches the panel to NO_SERVICE; the error dialog appears only for an internal
				// server exception, and other causes change the view silently.
				_host.setDisplayType(DisplayType.NO_SERVICE, false);
				
				if (th instanceof OpenActivitiesInternalServerException) {
					MessageDialog.openError(
							PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getShell(),
							ActivityshelfPlugin.getResourceString("str.error.activities.server.internal.title"),
							ActivityshelfPlugin.getResourceString("str.error.activities.server.internal"));
				}

				return Status.OK_STATUS;
			}
		}.schedule();
	}

	public void connectionReconnected() {
		if (_host == null) {
			return;
		}

		new UIJob("") {
			public IStatus runInUIThread(IProgressMonitor _monitor_) {
				// Restores the panel to the default display type from its view configuration.
				_host.setDisplayType(_host.getViewConfig().getDefaultDisplayType(), false);

				return Status.OK_STATUS;
			}
		}.schedule();
	}
	
	public void accessDenied() {
		if (_host == null) {
			return;
		}

		new UIJob("Access Changed") {
			public IStatus runInUIThread(IProgressMonitor _monitor_) {
				// Falls back to the MY_ACTIVITIES list before telling the user their access
				// changed.
				_host.setDisplayType(DisplayType.MY_ACTIVITIES, false);

				MessageDialog.openInformation(PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getShell(),
						ActivityshelfPlugin.getResourceString("str.ae.client.error.access.title"),
						ActivityshelfPlugin.getResourceString("str.ae.client.error.access.message"));
				
				return Status.OK_STATUS;
			}
		}.schedule();
	}

	private void updateSearchData() {
		// The host's search data is updated in a background Job, and _host is checked again there
		// because this is also reached from drop handling, which does not check it.
		Job job = new Job(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.updatingsearchdata")) {
			protected IStatus run(IProgressMonitor monitor) {
				if (_host != null)
					_host.updateSearchData();
				return Status.OK_STATUS;
			}
		};

		job.schedule();
	}

	public void refresh(final List nodeUuids) {
		if ( (_host == null) ) {
			return;
		}

		new UIJob("") {
			public IStatus runInUIThread(IProgressMonitor _monitor_) {
				// The activity lists refresh on any notice; the content view refreshes only when
				// the uuid list contains the expanded activity's uuid, and a null or empty list
				// leaves it alone. Other displays ignore the call.
				if (_host.getDisplayType() == DisplayType.MY_ACTIVITIES ||
						_host.getDisplayType() == DisplayType.ACTIVITIES_BY_PRIORITY) {
					_host.refresh();
				} else if (_host.getDisplayType() == DisplayType.ACTIVITY_CONTENT) {
					if ( (nodeUuids != null) && !nodeUuids.isEmpty() && (_host.getActivityExpanded() != null) ) {
	
						final String activityUuid = _host.getActivityExpanded().getUuid();
						if (nodeUuids.contains(activityUuid)) {
							_host.refresh();
						}
					}
				}

				return Status.OK_STATUS;
			}
		}.schedule();
	}
}
