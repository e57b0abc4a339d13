package com.ibm.openactivities.client.common;

import com.ibm.openactivities.client.common.dialog.BaseDialog;
import com.ibm.openactivities.client.common.dialog.DisplayData;
import com.ibm.openactivities.client.common.dialog.DlgConst;
import com.ibm.openactivities.client.common.dialog.EntryDialog;
import com.ibm.openactivities.client.common.handler.EntryHandler;
import com.ibm.openactivities.client.common.picker.ActivityPicker;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.ui.IContextMenuActionContributionItem;
import com.ibm.openactivities.client.common.ui.VirtualTable;
import com.ibm.openactivities.client.common.util.DateHelper;
import com.ibm.openactivities.client.common.util.JobStatus;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.client.common.views.ActivityShelfDelegate;
import com.ibm.openactivities.client.common.views.DialogViewHelper;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.Activity;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.EventLogEntry;
import com.ibm.openactivities.data.Field;
import com.ibm.openactivities.data.FieldTextValue;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.rcp.managedsettings.ManagedSettingsScope;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.internet.MimeUtility;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.hyperlink.URLHyperlink;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

/**
 * The ObjectHandlerDelegate centralizes object handling for
 * Open Activities.  
 * 
 * When Open Activities needs to support a new object type, the 
 * associated Object Handler is registered here and the handler
 * provides all necessary information and routines to enable the
 * complete support of the new type.
 */
public class ObjectHandlerDelegate {

	// Map of object handlers
	private static Map<String, ObjectHandlerBase> _objectHandlers = new HashMap<String, ObjectHandlerBase>();

	/**
	 * Loaded once when the class is first used. Returned for any type that has no handler.
	 */
	private static Image _unsupportedTypeIcon = ActivityshelfPlugin.getImage("image.unsupported");
	
	// Flag that indicates if dialogs should be opened in a floating view
	static boolean _openInFloatingView = true;
	
	// holds reference to new node 
	private static NodeSummary _node;

	// used to enforce that parallel node creation is not started so we don't create multiple "Quick Notes" folders.
	private static final CreateActivityNodeSchedulingRule _createActivityNodeSchedulingRule = new CreateActivityNodeSchedulingRule();
	
	/* 
	 * Internal flag that is used to define the view style for Object Handler Dialogs.
	 * This is needed because the single click and double click events are handled as different 
	 * events.  With the use of this tool, double click handling will not result in the opening of a 
	 * dialog in a tab or other grouped view style.
	 */
	private static boolean _doubleClicked = false; 
	
	/**
	 * Flag to indicate selections are opened via a double click gesture.
	 *  @param double-clicked
	 */
	public static void setOpenByDoubleClick(boolean clicked) {
		// A single process-wide flag. It keeps its value until set again, so every caller that
		// relies on it must set it first.
		_doubleClicked = clicked;
	}
		
	/**
	 * Get flag that inicates if the action was opened with a double click gesture
	 * @return true if opened by double click action
	 */
	public static boolean isOpenByDoubleClick() {
		return _doubleClicked;
	}
	
	/**
	 *  Get the icon
	 * @param nodeType
	 * @return icon image
	 */
	public static Image getIcon(String nodeType) {
		Image icon = _unsupportedTypeIcon;
		if (getObjectHandler(nodeType) != null) {
			icon = getObjectHandler(nodeType).getIcon(nodeType);									
		}
		return icon;
	}
	
	/**
	 * Get the icon for a summary
	 * @param nodeType
	 * @param nodeSummary 
	 * @return icon image
	 */
	public static Image getIcon(String nodeType, NodeSummary nodeSummary) {
		Image icon = _unsupportedTypeIcon;
		if (getObjectHandler(nodeType) != null) {
			// nodeSummary must be non-null whenever a handler is found.
			if (nodeSummary.isPlaceholder()) {
				icon = getObjectHandler(nodeType).getIconPlaceholder(nodeSummary);				
			} else {
				icon = getObjectHandler(nodeType).getIcon(nodeSummary);									
			}
		}
		return icon;
	}


  /** 
   * Get the tool title
   * @param nodeType
   * @return tool title
   */
  public static String getTitle(String nodeType) {
  		if (getObjectHandler(nodeType) != null)
			return getObjectHandler(nodeType).getTitle();

    return null;	  		
  }
	  
  
  /** 
   * Get the tool that can be launched for the specified node
   * type.
   * @param nodeType
   * @return tool
   */
  public static BaseDialog getTool(String nodeType, boolean addMode) {
  		if (getObjectHandler(nodeType) != null)
			return getObjectHandler(nodeType).getTool(addMode);
				
		return null;
  }
	  
	  

	/**
	 * Add an object handler to this reference
	 * @param objectHandler to add
	 */
	protected static void addObjectHandler(ObjectHandlerBase objectHandler) {
		if (objectHandler == null)
			return;
		
		// The first handler registered for a type wins. A later handler with the same getType() is
		// dropped without notice.
		if (_objectHandlers.get(objectHandler.getType()) == null) {
			_objectHandlers.put(objectHandler.getType(), objectHandler);			
		}
	}

	
	
	
	/**
	 * Get the object handler associated with the nodeType given.
	 * Null may be returned.  If no handler is found the default handler is 
	 * returned.  The current handler will handle default support for all currently
	 * supported object types.  
	 * 
	 * @param nodeType to lookup
	 * @return handler
	 */
	public static ObjectHandlerBase getObjectHandler(String nodeType) {
		// getObjectHandler returns null only when neither the requested type nor
		// "activities/entry" is registered. The null checks in the callers therefore guard against
		// a missing entry handler, not against an unknown type. For example, "" looks up
		// "activities/chat", and "foo/bar" gets the entry handler plus a SEVERE log.
		ObjectHandlerBase handler = null;

		// An empty node type is treated as a chat
		if (nodeType != null && nodeType.length() == 0) {
			nodeType = "activities/chat";
			ActivityshelfPlugin.getLogger().logp(Level.SEVERE,ObjectHandlerDelegate.class.getName(),"getObjectHandler","Update API's to support chats");
		}

		
		// Lookup the handler for the specified node type
		handler = _objectHandlers.get(nodeType);

		// Return the default object handler if this type is not supported
		if (handler == null) {
			ActivityshelfPlugin.getLogger().logp(Level.SEVERE,ObjectHandlerDelegate.class.getName(),"getObjectHandler",
					"No Object Handler found for node type " + nodeType);
			// Every lookup of an unregistered type logs SEVERE again, so callers that call
			// getObjectHandler twice log twice.
			handler = _objectHandlers.get("activities/entry");
		}
		
		return handler;
	}
	
	
	/**
	 * Add object to an activity
	 * @param nodeType for object to add
	 * @param parentId 
	 * @param activityId 
	 */
	public static void addObject(String nodeType, String parentId, String activityId) {
		addObject(nodeType, parentId, activityId, null, null);
	}
	
	/**
	 * Add object to an activity
	 * @param nodeType for object to add
	 * @param parentId 
	 * @param activityId 
	 */
	public static void addObject(String nodeType, String parentId, String activityId , NodeSummary nodeSummary) {
		addObject(nodeType, parentId, activityId, null, nodeSummary);
	}
	
	
	/**
	 * Add object to an activity
	 * @param templateSummary template to add from
	 * @param parentId 
	 * @param activityId 
	 */
	public static void addObject(NodeSummary templateSummary, String parentId, String activityId) {
		// Try to lookup the type that the template creates.
		String nodeType = "activities/entry";
		// Only the first "$nodeType" value is used. Without one, the template creates an entry.
		List<Field> nodeTypeFields = templateSummary.getFields("$nodeType");
		if (nodeTypeFields != null && !nodeTypeFields.isEmpty()) {
			FieldTextValue nodeTypeField = (FieldTextValue) nodeTypeFields.get(0);
			nodeType = nodeTypeField.getShortText();
		}		

		addObject(nodeType, parentId, activityId, templateSummary, null);
	}
	
	
	/**
	 * Add an object to an activity node
	 * @param nodeType 
	 * @param parentId identifies the activity to add to
	 * @param templateSummary the template to add from
	 * @param nodeSummary node to copy values from
	 */
	private static void addObject(String nodeType, final String parentId, final String activityId, final NodeSummary templateSummary, final NodeSummary nodeSummary ) {
		// check if the summary type is "activities/task"
		if (nodeType != null && nodeType.equals("activities/task")) {
			// Determine what version of Connections is running
			try {
				// The version is compared as text, character by character, not as a number. For
				// example, "2.0.1" and "2.5" select the 2.0 task type and "1.5" does not. If the
				// service call throws, the type stays "activities/task".
				String version = OAServiceManager.getOAService().getServerVersion();
				if (version!=null){
				    // Compare the server version, if V2.0 or higher, then change the node type
				    if (version.trim().compareTo("2.0")>=0)
				    {					   
						nodeType = "activities/task2.0";
				    }
				}
			} catch (OpenActivitiesException e) {
				e.printStackTrace();
			}					
		}
		
		// The type is copied into a final local because the anonymous Job and UIJob below capture
		// it.
		final String type = nodeType;
		
		// return if we don't have a handler
		if (getObjectHandler(type) == null)
			return;

		
		// Allow handler to override the default behavior
		if (getObjectHandler(type).addObject(type, parentId, activityId)) {
			// A handler that returns true has done the whole add itself, so no dialog or
			// background job is started.
			return;
		}		
				
		// The view mode is read once, on the calling thread, so the job uses the preference as it
		// was at call time.
		final String viewMode = getViewMode();
				
		// Add object in a background job
		Job job = new Job("ObjectHandlerDelegate: addObject") {
		
			protected IStatus run(IProgressMonitor opMon) {
			
					DisplayData initialValues = null;
					
					// Copy the parent data if a parent is given
					if (parentId != null) {
						// getParentData returns null when the parent cannot be loaded. The UI job
						// then cancels the add instead of opening an empty dialog.
						initialValues = ObjectHandlerDelegate.getParentData(parentId, type);
					}

					// Handle object copies based on the object type
					if (type != null && type.equals("application/activity")) {
						// For activities the parent data is discarded and replaced by fresh data
						// that carries the list of available templates.
						initialValues = new DisplayData();
						ObjectHandlerDelegate.setInitialTemplateValues(initialValues);
						if (nodeSummary != null) {
							// copy values from existing node
							getObjectHandler(type).copyToDisplayData(nodeSummary, initialValues);		
						}
					} else if (templateSummary != null) {
						// A template is applied only through an EntryHandler. For other handlers
						// the parent data, which may be null, is kept as it is.
						if (getObjectHandler(type) instanceof EntryHandler) {
							initialValues = ObjectHandlerDelegate.setInitialTemplateValues(templateSummary, initialValues, (EntryHandler)getObjectHandler(type));
							}
					}else  if (type != null) {
						// This branch guarantees non-null data when there is no template and the
						// type is not an activity.
						if (initialValues == null) {
							initialValues = new DisplayData();
						}
						if (nodeSummary != null) {
							// copy values from existing node
							getObjectHandler(type).copyToDisplayData(nodeSummary, initialValues);		
						}
					}
			
					final DisplayData displayData = initialValues;
					   
					// Launch the add tool in UI thread
					UIJob attachJob = new UIJob("ObjectHandlerDelegate: addObject") {

					public IStatus runInUIThread(IProgressMonitor monitor) {
						
						DisplayData returnData = null;
						
						BaseDialog objectTool = ObjectHandlerDelegate.getTool(type, true);
						if (objectTool == null) {
							return Status.CANCEL_STATUS;
						}
						
						objectTool.setIcon(getIcon(type));
								
				    	// Set the orientation based on the active shell
				    	Shell activeShell = Display.getCurrent().getActiveShell();
				    	int orientation = Utilities.getOrientationStyle(activeShell);
				    	objectTool.setOrientation(orientation);
						
						if (parentId != null) {
							if (displayData == null) {
								return Status.CANCEL_STATUS;
							}
							
							// The parentId and type branches pass the same data, so an add without
							// a parent still gets non-null data unless the type is null.
							objectTool.setData(displayData, true);
						} else if (type != null) {
							objectTool.setData(displayData, true);
						}
						
						
						// set the template for the entry dialog
						if(templateSummary!=null && objectTool instanceof EntryDialog) {
							((EntryDialog)objectTool).setNodeForEditMode(templateSummary);
							}
												
						// open the dialog as requested
						if (_openInFloatingView) {
							// In floating mode the dialog is handed to a tab view, which finishes
							// the add itself. The CANCEL_STATUS returned below is not a JobStatus,
							// so the background job stops at the instanceof check and does not
							// call createActivityNode a second time.
							DialogViewHelper viewHelper = new DialogViewHelper(objectTool);
							viewHelper.openInTabView(null, type, parentId, activityId, false, viewMode);
							return Status.CANCEL_STATUS;							
						} else {
							returnData = objectTool.start();
						}
													
						// Ensure the operation was not canceled											
						if (objectTool.getReturnCode() != Dialog.OK) {
							return Status.CANCEL_STATUS;
						}								
						
						return new JobStatus(returnData);
					}
				  };
				   
				  attachJob.schedule();
				  
				  // Wait for the update to complete
				  try {
					  // join blocks this worker thread until the UI job has finished, so the
					  // dialog result can be read afterwards. This is only done from inside
					  // Job.run, never on the UI thread.
					  attachJob.join();
				  } catch (InterruptedException e) {
					Logger logger = ActivityshelfPlugin.getLogger();
					if (logger.isLoggable(Level.SEVERE)) {
						logger.log(Level.SEVERE, "error.objecthandler.add.object", e);
					}
				  }    
				  
				  // Get result from the UIJob
				  if (!(attachJob.getResult() instanceof JobStatus)) {
					  return Status.CANCEL_STATUS;
				  }
					
				  JobStatus jobStatus = (JobStatus) attachJob.getResult();
				  DisplayData returnData = (DisplayData) jobStatus.getData();  
				  
				  
				  // Create the new activity node based on the returned data
				  final DisplayData newData = returnData;
				  getObjectHandler(type).createActivityNode(newData, parentId, activityId);
					
			      return Status.OK_STATUS;
			}
		};
		 
		job.schedule();
	}
	
		
	
	/**
	 * Open the object in Notes
	 * @param nodeSummary for object to open
	 */
	public static void openObjectInNotes(NodeSummary nodeSummary) {
			
		// Ensure we have a node to work with
		if (nodeSummary == null  || nodeSummary.isActivity()) 
			return;
		
		// Validate that the permissions on the node allow read object
		if (!Utilities.canOpen(nodeSummary)) 
			return;
			
		final String type = nodeSummary.getType();
		
		// return if we don't have a handler
		if (getObjectHandler(type) == null)
			return;

		// Open the object in a background job
		Job job = new Job("ObjectHandlerDelegate:openObjectInNotes") {
		
			protected IStatus run(IProgressMonitor monitor) {
				// CANCEL_STATUS reports that the handler did not open the object.
				if (getObjectHandler(type).openObjectInNotes(nodeSummary)) {
					return Status.OK_STATUS;
				}		
				return Status.CANCEL_STATUS;				
			}
		};
		 
		job.schedule();
	}
	
	
	/**
	 * Open the given object
	 * @param nodeSummary for object to open
	 */
	public static void openObject(NodeSummary nodeSummary) {
			
		// Ensure we have a node to work with
		if (nodeSummary == null  || nodeSummary.isActivity()) 
			return;
		
		// Validate that the permissions on the node allow read object
		if (!Utilities.canOpen(nodeSummary)) 
			return;
		
		final String viewMode = getViewMode();		
		
		String type = nodeSummary.getType();
		// check if the summary type is "activities/task"
		if (type != null && type.equals("activities/task")) {
			// Determine what version of Connections is running
			try {
				String version = OAServiceManager.getOAService().getServerVersion();
				if (version!=null){
				    // Compare the server version, if V2.0 or higher, then change the node type
				    if (version.trim().compareTo("2.0")>=0)
				    {					   
				     type = "activities/task2.0";

				    }
				}
			} catch (OpenActivitiesException e) {
				e.printStackTrace();
			}					
		}
		
		final String nodeType = type;
				
		// return if we don't have a handler
		if (getObjectHandler(nodeType) == null)
			return;

		// Open the object in a background job
		Job job = new Job("ObjectHandlerDelegate:openObject") {
		
			protected IStatus run(IProgressMonitor monitor) {
				
				// Allow handler to override the default behavior
				if (getObjectHandler(nodeType).openObject(nodeSummary)) {
					return Status.OK_STATUS;
				}								
				
		    	// Get the message
		    	final String message = Utilities.getMessage(nodeSummary);
						
				// Otherwise, open the tool on the UI thread
				UIJob uiJob = new UIJob("TaskHandler:openActivity:New Sharedtool"){
					@Override
					public IStatus runInUIThread(IProgressMonitor monitor) {
						DisplayData data = new DisplayData();
						data.setDefaultValue(DlgConst.TASKK,nodeSummary.getName());
						data.setDefaultValue(DlgConst.NAMEK,nodeSummary.getName());
						data.setDefaultValue(DlgConst.DESCRIPTIONK, message);						
						data.setDefaultValue(DlgConst.MESSAGEK, message);					
						data.setDefaultValue(DlgConst.FILEPATHK, nodeSummary.getContentUri());
						data.setDefaultValue(DlgConst.LINKK, nodeSummary.getContentUri());                       
						
						String tags = Utilities.tagArrayToString(nodeSummary.getTagNames());
						data.setDefaultValue(DlgConst.TAGSK,tags);
						
						if(nodeSummary.getAssignedTo() != null)
							data.setDefaultValue(DlgConst.ASSIGNEDTO, nodeSummary.getAssignedTo());				
						
 						// Determine if the item has been updated and set the flag
						boolean hasBeenUpdated = !nodeSummary.getLastModified().getDate().equals(nodeSummary.getCreated().getDate());
						if (!hasBeenUpdated) {
							data.setDefaultValue(DlgConst.HASBEENUPDATED, "false");
						} else {
							data.setDefaultValue(DlgConst.HASBEENUPDATED, "true");
						}
																				
						data.setDefaultValue(DlgConst.ACTIVITYTITLE, nodeSummary.getName());
						data.setDefaultValue(DlgConst.TAGSLABELK, tags);
						
						// display the creator and the creation date
						data.setDefaultValue(DlgConst.CREATEDBYLABELK, nodeSummary.getCreated().getMemberProfile().getDisplayName());
						data.setDefaultValue(DlgConst.CREATIONDATELABELK, " - " + DateHelper.formatToRelativeTime(nodeSummary.getCreated().getDate()));

						// display the last modifier and the modification date
						if (nodeSummary.getLastModified().getMemberProfile() != null) { 
							data.setDefaultValue(DlgConst.UPDATEDBYNAME, nodeSummary.getLastModified().getMemberProfile().getDisplayName());
						}
						data.setDefaultValue(DlgConst.UPDATEDBYDATE, " - " + DateHelper.formatToRelativeTime(nodeSummary.getLastModified().getDate()));

						Date dueDate = nodeSummary.getDueDate();
						// if there's a due date set it to data
						if(dueDate != null)
						{
							data.setDefaultValue(DlgConst.DUEDATEK, DateHelper.dateFormatShort.format(dueDate));
							data.setDefaultValue(DlgConst.DUEDATEANDTIME, DateHelper.dateFormatMed.format(dueDate));
						}
						
						data.setDefaultValue(DlgConst.PRIVATEK, new Boolean(nodeSummary.isPrivate()));
						

						// Check for the activity type 
						if (nodeSummary.getType().equals("activities/task"))
						{
							// get the task members
							AclEntry[] members = null;
							members = OAServiceManager.getOAService().getACLEntries(nodeSummary.getActivityUuid());
							data.setDefaultValue(DlgConst.MEMBERLIST,members);	
						}
						
						
						BaseDialog objectTool = ObjectHandlerDelegate.getTool(nodeSummary.getType(), false);
						if (objectTool == null) {
							return Status.CANCEL_STATUS;
						}
																	
						objectTool.setData(data);
																		
						objectTool.setTitle(nodeSummary.getName());
						objectTool.setIcon(ObjectHandlerDelegate.getIcon(nodeSummary.getType(), nodeSummary));

						// Set the orientation based on the active shell
					    Shell activeShell = Display.getCurrent().getActiveShell();
					    int orientation = Utilities.getOrientationStyle(activeShell);
						objectTool.setOrientation(orientation);
						
						// open the dialog as requested
						if (_openInFloatingView) {
							DialogViewHelper viewHelper = new DialogViewHelper(objectTool);
							viewHelper.openInTabView(nodeSummary, null, null, null, true, viewMode);
							// The tab view takes over the dialog, so nothing further happens in
							// this job.
							return Status.CANCEL_STATUS;							
						} else {
							objectTool.start();
						}
						
						return Status.OK_STATUS;
					}
				};
				uiJob.schedule();
								
				// The outer job does not join the UI job and returns OK_STATUS at once. Its status
				// says nothing about whether the dialog opened.
				return Status.OK_STATUS;											
			}
		};
		 
		job.schedule();
	}
	

	
	
	/**
	 * Open the object in an edit dialog
	 * @param nodeSummary for object to edit
	 */
	public static void openObjectInEditDialog(final NodeSummary nodeSummary, final DisplayData data) {
			
		// Ensure we have a node to work with
		if (nodeSummary == null) 
			return;		
		
		final String nodeType = nodeSummary.getType();
		final String viewMode = getViewMode();
		
		// return if we don't have an object handler
		if (getObjectHandler(nodeType) == null)
			return;

		// Allow handler to override the default behavior
		if (getObjectHandler(nodeType).openObjectInEditDialog(nodeSummary)) {
			return;
		}					
		
		// Update the activity in a background job
		Job job = new Job(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.edit.object")) {
		
			protected IStatus run(IProgressMonitor opMon) {

				try {
				  
					// Copy the data from the node to the display data 
					getObjectHandler(nodeType).copyToDisplayData(nodeSummary, data);
					UIJob editJob = new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.edit.object")) {
						public IStatus runInUIThread(IProgressMonitor monitor) {
							try{
							BaseDialog objectTool = getTool(nodeType, true);
							if (objectTool == null) {
								return Status.CANCEL_STATUS;
							}

							// set the template for the entry dialog
							if(nodeSummary!=null && objectTool instanceof EntryDialog) {
								((EntryDialog)objectTool).setNodeForEditMode(nodeSummary);
								}
															
							objectTool.setData(data);							
							objectTool.setIcon(getIcon(nodeType));
									
					    	// Set the orientation based on the active shell
					    	Shell activeShell = Display.getCurrent().getActiveShell();
					    	int orientation = Utilities.getOrientationStyle(activeShell);
					    	objectTool.setOrientation(orientation);
					    	
							// open the dialog as requested
							if (_openInFloatingView) {
								DialogViewHelper viewHelper = new DialogViewHelper(objectTool);
								viewHelper.openInTabView(nodeSummary, nodeType, null, null, false, viewMode);
								return Status.CANCEL_STATUS;							
							} else {

								String title = nodeSummary.getName();
								if (title != null && !title.equals("")) {
									objectTool.setTitle(title);
								}
								DisplayData returnData = objectTool.start();

								// Ensure the operation was not canceled											
								if (objectTool.getReturnCode() != Dialog.OK) {
									return Status.CANCEL_STATUS;
								}							
								return new JobStatus(returnData);							
								
							}
							
							}catch(Throwable t){
								ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic", t);
								return Status.OK_STATUS;
							}
							
						}
					};
					editJob.schedule();
					  
					// Wait for the job to complete
					try {
						editJob.join();
					} catch (InterruptedException e) {
						ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic", e);
					}
						
					// Get result from the UIJob
					if (!(editJob.getResult() instanceof JobStatus)) {
						return Status.CANCEL_STATUS;
					}
					JobStatus jobStatus = (JobStatus) editJob.getResult();
					DisplayData newData = (DisplayData) jobStatus.getData();  
						  		  
					getObjectHandler(nodeType).updateActivityNode(nodeSummary, newData);
					  
					return Status.OK_STATUS;								
				}
				catch(Throwable t) {
					ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic", t);
					return Status.CANCEL_STATUS;
				}
			}
		};
		 
		job.schedule();
	}
		

	
	/**
	 * Edit the given object
	 * @param node for object to edit
	 */
	public static void editObject(final NodeSummary node) {
			
		// Ensure we have a node to work with
		if (node == null) 
			return;
		
		// Validate that the permissions on the node allow edit object
		if (!Utilities.canEdit(node)) 
			return;		

		final String viewMode = getViewMode();		
		
		String type = node.getType();
		
		// check if the summary type is "activities/task"
		if (type != null && type.equals("activities/task")) {
			// Determine what version of Connections is running
			try {
				String version = OAServiceManager.getOAService().getServerVersion();
				if (version!=null){
				    // Compare the server version, if V2.0 or higher, then change the node type
				    if (version.trim().compareTo("2.0")>=0)
				    {					   
				    	type = "activities/task2.0";
				    }
				}
			} catch (OpenActivitiesException e) {
				e.printStackTrace();
			}					
		}
		
		
		final String nodeType = type;
		
		// return if we don't have a handler
		if (getObjectHandler(nodeType) == null) return;

		// Allow handler to override the default behavior
		if (getObjectHandler(nodeType).editObject(node)) {
			return;
		}						
		
		// Update the activity in a background job
		Job job = new Job(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.edit.object")) {
		
			protected IStatus run(IProgressMonitor opMon) {
				  
				// A null conversion is treated as a lost connection. The user sees the
				// connect-failure message and no edit dialog is opened.
				DisplayData initialValues = getObjectHandler(nodeType).convertToDisplayData(node);
							
				if (initialValues == null)
				{  // let the user know theres an error
				    new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.initservice"))
				    {      
				      @Override
				      public IStatus runInUIThread(IProgressMonitor monitor)
				      {
				 		// The message is shown asynchronously. The worker does not wait for it
				 		// before returning CANCEL_STATUS.
				 		MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 	
				 				ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title"),
								ActivitiesPreferences.getDefault().getConnectFailureMessage() );	
				
				        return Status.OK_STATUS;
				      }
				    }.schedule();
				    return Status.CANCEL_STATUS;
				} 
							
				UIJob editJob = new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.edit.object")) {
					public IStatus runInUIThread(IProgressMonitor monitor) {
						
						BaseDialog objectTool = getTool(nodeType, true);
						if (objectTool == null) {
							return Status.CANCEL_STATUS;
						}
						
						// set the template for the entry dialog
						if(node!=null && objectTool instanceof EntryDialog) {
							((EntryDialog)objectTool).setNodeForEditMode(node);
							}
						
						// initialValues is captured by the anonymous UIJob, so it must not be
						// reassigned after its declaration.
						objectTool.setData(initialValues);
						objectTool.setIcon(getIcon(nodeType));
								
				    	// Set the orientation based on the active shell
				    	Shell activeShell = Display.getCurrent().getActiveShell();
				    	int orientation = Utilities.getOrientationStyle(activeShell);
				    	objectTool.setOrientation(orientation);
				    	
						// open the dialog as requested
						if (_openInFloatingView) {
							DialogViewHelper viewHelper = new DialogViewHelper(objectTool);
							viewHelper.openInTabView(node, nodeType, null, null, false, viewMode);
							return Status.CANCEL_STATUS;							
						} else {

							String title = node.getName();
							if (title != null && !title.equals("")) {
								objectTool.setTitle(title);
							}
							DisplayData returnData = objectTool.start();

							// Ensure the operation was not canceled											
							if (objectTool.getReturnCode() != Dialog.OK) {
								return Status.CANCEL_STATUS;
							}
							return new JobStatus(returnData);							
						}							
					}
				};
				editJob.schedule();
				  
				// Wait for the job to complete
				try {
					editJob.join();
				} catch (InterruptedException e) {
					Logger logger = ActivityshelfPlugin.getLogger();
					if (logger.isLoggable(Level.SEVERE)) {
						logger.log(Level.SEVERE, "error.objecthandler.edit.object", e);
					}
				}
					
				// Get result from the UIJob
				if (!(editJob.getResult() instanceof JobStatus)) {
					return Status.CANCEL_STATUS;
				}
				JobStatus jobStatus = (JobStatus) editJob.getResult();
				DisplayData newData = (DisplayData) jobStatus.getData();  
					  		  
				getObjectHandler(nodeType).updateActivityNode(node, newData);
				  
				return Status.OK_STATUS;
			}
		};
		 
		job.schedule();
	}
	
	

	/**
	 * Move an object from source to target position
	 * @param nodeInfos of the selected nodes to move
	 * @param targetInfo target to move the object to
	 */
	public static void moveObject(final NodeSummary[] nodeInfos, final NodeSummary targetInfo) {
		
		if (nodeInfos == null) 
			return; 
		
		Job job = new Job("ObjectHandlerDelegate:moveObject"){	
			protected IStatus run( IProgressMonitor  opMon){
				// This overload only handles drag and drop. When targetInfo is null the job does
				// nothing and returns CANCEL_STATUS.
				boolean refreshNeeded = false;
					//for drag and drop operations
					if (targetInfo != null) {
						
						NodeSummary nodeInfo = null;
						NodeSummary targetInfoResolved = targetInfo;

						for (int i=0; i<nodeInfos.length;i++){
							// Sections may only be dropped on an activity. Entries may only be
							// dropped on an activity or a section. Replies are never moved. Each
							// rejected node shows its own error dialog and the loop continues.
							nodeInfo = nodeInfos[i];
							//check and avoid that we cannot drop a section in an entry
							if (nodeInfo.getType().equals("activities/section") && !targetInfoResolved.getType().equals("application/activity") )
							{
								new UIJob(ActivityshelfPlugin.getResourceString("str.job.name.move.section"))
								   {	   	
								     @Override
								     public IStatus runInUIThread(IProgressMonitor monitor)
								     {
								       	MessageDialog.openError(Display.getCurrent().getActiveShell(), 
								       			ActivityshelfPlugin.getResourceString("str.job.name.move.section"), 
								       			ActivityshelfPlugin.getResourceString("str.err.msg.move.section"));
				
								     	return Status.OK_STATUS;
								     }	
								}.schedule();
								continue;
							}
							
							//check and avoid that we cannot drop entry in an entry
							if (nodeInfo.getType().equals("activities/entry") && !targetInfoResolved.getType().equals("application/activity") && !targetInfoResolved.getType().equals("activities/section"))
							{
								new UIJob(ActivityshelfPlugin.getResourceString("str.job.name.move.entry"))
								   {	   	
								     @Override
								     public IStatus runInUIThread(IProgressMonitor monitor)
								     {
								       	MessageDialog.openError(Display.getCurrent().getActiveShell(), 
								       			ActivityshelfPlugin.getResourceString("str.job.name.move.entry"), 
								       			ActivityshelfPlugin.getResourceString("str.err.msg.move.entry"));
				
								     	return Status.OK_STATUS;
								     }	
								}.schedule();
								continue;
							}
							
							//comments cannot be moved
							if (nodeInfo.getType().equals("activities/reply"))
							{
								new UIJob(ActivityshelfPlugin.getResourceString("str.job.name.move.comment"))
								   {	   	
								     @Override
								     public IStatus runInUIThread(IProgressMonitor monitor)
								     {
								       	MessageDialog.openError(Display.getCurrent().getActiveShell(), 
								       			ActivityshelfPlugin.getResourceString("str.job.name.move.comment"), 
								       			ActivityshelfPlugin.getResourceString("str.err.msg.move.comment"));
				
								     	return Status.OK_STATUS;
								     }	
								}.schedule();
								continue;
							}
								 		   
							//disallow dropping a node on itself
							if (nodeInfo.getUuid().equals(targetInfoResolved.getUuid()))
								continue;
									
							//disallow dropping a node on its current parent or on its own child
							if (nodeInfo.getParentUuid() != null && nodeInfo.getParentUuid().equals(targetInfoResolved.getUuid()))
					   		     continue;
							if (nodeInfo.getParentUuid() == null && targetInfoResolved.getParentUuid() != null && nodeInfo.getUuid().equals(targetInfoResolved.getParentUuid()))
					   		     continue;
							
						   // A target with permissions equal to 0 is reloaded by uuid before the
						   // add-permission check. The reloaded target is kept for the remaining
						   // nodes.
						   if (targetInfoResolved.getPermissions() == 0)
					            targetInfoResolved = OAServiceManager.getOAService().getNodeSummaryByUuid(targetInfoResolved.getUuid());
							   						
					            if(Utilities.canAddPermission(targetInfoResolved))
					            {
								// The buffer is created per node, so each failed move opens its
								// own error dialog with the header and that node's name.
								StringBuffer buf = new StringBuffer(""); 

								try {		
									OAServiceManager.getOAService().moveNode(nodeInfo, targetInfoResolved, false);
									refreshNeeded = true;
									
								} catch (OpenActivitiesException e) {
									if (buf.toString().equals("")) {
										buf.append(ActivityshelfPlugin.getResourceString("str.ae.client.move.error.msg"));
										buf.append("\n");
									}
									buf.append(nodeInfo.getName());
									buf.append("\n");		
									
									ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic", e);
					            } catch (Exception e) {
								if (buf.toString().equals("")) {
									buf.append(ActivityshelfPlugin.getResourceString("str.ae.client.move.error.msg"));
									buf.append("\n");
								}
								buf.append(nodeInfo.getName());
								buf.append("\n");		
								
								ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic", e);
				            }
								
							if (!buf.toString().equals("")) {
									String title = ActivityshelfPlugin.getResourceString("str.ae.client.job.name.movingentries");
									
									UIJob uiJob = new UIJob(title){
										public IStatus runInUIThread(IProgressMonitor monitor) {								
								String title = ActivityshelfPlugin.getResourceString("str.ae.client.move.error.title");									
								MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
							      		title,
							      		buf.toString());										
											return Status.OK_STATUS;
										}
									};
									uiJob.schedule();							
							}
							} else {
					           	new UIJob("AttemptToMoveWithoutPermission:error message")
					        	{	   	
					        	  @Override
					        	 public IStatus runInUIThread(IProgressMonitor monitor)
					        	  {
					              	MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
					              			ActivityshelfPlugin.getResourceString("str.ae.client.move.permission.error"), 
					              			ActivityshelfPlugin.getResourceString("str.ae.client.move.permission.error.message"));
					              	return Status.OK_STATUS;
					        	  }	
					       	}.schedule();
							}
						}
				
					// A single refresh covers all successful moves.
					if (refreshNeeded) {
						ActivityShelfDelegate.refreshAllViews();	
					}
						return Status.OK_STATUS;
					}
					else
					 	return Status.CANCEL_STATUS;
			
			}
		};
		job.schedule();
	}
	

	/**
	 * Move an object from source to target position
	 * @param nodeInfos to move
	 */
	public static void moveObject(final NodeSummary[] nodeInfos) {
		
		// Validate that object has been passed in
		if (nodeInfos == null) 
			return; 
		
		Job job = new Job(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.movingentries")){	
		
			// newParentNode and refreshNeeded are fields of the job so that the anonymous UIJob
			// can assign them. A captured local variable could not be assigned there.
			NodeSummary newParentNode = null;
			
			boolean refreshNeeded = false;
			
			protected IStatus run( IProgressMonitor  opMon){

				// Let the user pick the new parent on the UI thread
				UIJob uiJob = new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.movingentries")){
					public IStatus runInUIThread(IProgressMonitor monitor) {								

						ActivityPicker picker = new ActivityPicker(Display.getDefault().getActiveShell());						
						
						// newParentNode stays null unless the picker closes with OK, and a null
						// parent skips every move.
						if (picker.open(nodeInfos)== Dialog.OK) {
							newParentNode = picker.getSelectedObject();
					    }
									
						return Status.OK_STATUS;
					}
				};
				uiJob.schedule();
			
				// Wait for the job to complete
				try {
					uiJob.join();
				} catch (InterruptedException e) {
					Logger logger = ActivityshelfPlugin.getLogger();
					if (logger.isLoggable(Level.SEVERE)) {
						logger.log(Level.SEVERE, "error.objecthandler.move.object", e);
					}
				}

				// A single buffer is used for the whole selection, so all failed moves are listed
				// in one error dialog. The header appears once.
				StringBuffer buf = new StringBuffer(""); 

				if (newParentNode != null) {
					
				  for (int i = 0; i < nodeInfos.length; i++) {				  
					 						
						// Don't continue if the node info is null
						if (nodeInfos[i] == null)
							continue;
												
						// Validate in case the user select the same folder
						if (nodeInfos[i].getParentUuid().equals(newParentNode.getUuid()))
							continue;					

						if (nodeInfos[i].getType().equals("activities/section") 
							&& !newParentNode.getType().equals("application/activity"))
						{
							new UIJob(ActivityshelfPlugin.getResourceString("str.job.name.move.section"))
							{	   	
							     public IStatus runInUIThread(IProgressMonitor monitor)
							     {
							       	MessageDialog.openError(Display.getCurrent().getActiveShell(), 
							       			ActivityshelfPlugin.getResourceString("str.job.name.move.section"), 
							       			ActivityshelfPlugin.getResourceString("str.err.msg.move.section"));
			
							     	return Status.OK_STATUS;
							     }	
							}.schedule();
							continue;
						}
						

						if (nodeInfos[i].getType().equals("activities/entry") &&
								 !newParentNode.getType().equals("application/activity") &&
								 !newParentNode.getType().equals("activities/section"))
							{
								new UIJob(ActivityshelfPlugin.getResourceString("str.job.name.move.entry"))
								   {	   	
								     public IStatus runInUIThread(IProgressMonitor monitor)
								     {
								       	MessageDialog.openError(Display.getCurrent().getActiveShell(), 
								       			ActivityshelfPlugin.getResourceString("str.job.name.move.entry"), 
								       			ActivityshelfPlugin.getResourceString("str.err.msg.move.entry"));
				
								     	return Status.OK_STATUS;
								     }	
								}.schedule();
								continue;
							}

				        try {
							// A parent with permissions equal to 0 is reloaded from the service by
							// uuid. The reloaded summary replaces newParentNode for the rest of
							// the loop.
							if (newParentNode.getPermissions() == 0) {
								newParentNode = OAServiceManager.getOAService().getNodeSummaryByUuid(newParentNode.getUuid());
							}
				        	
							if(Utilities.canAddPermission(newParentNode)) {
								OAServiceManager.getOAService().moveNode(nodeInfos[i], newParentNode, false);
									refreshNeeded = true;					        
				            } else {
				           	new UIJob("AttemptToMoveWithoutPermission:error message")
				        	{	   	
				        	 public IStatus runInUIThread(IProgressMonitor monitor)
				        	  {
				              	MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
				              			ActivityshelfPlugin.getResourceString("str.ae.client.move.permission.error"), 
				              			ActivityshelfPlugin.getResourceString("str.ae.client.move.permission.error.message"));
				              	return Status.CANCEL_STATUS;
				        	  }	
				       	}.schedule();
					}
								
						} catch (OpenActivitiesException e) {
							if (buf.toString().equals("")) {
								buf.append(ActivityshelfPlugin.getResourceString("str.ae.client.move.error.msg"));
								buf.append("\n");
							}
							buf.append(nodeInfos[i].getName());
							buf.append("\n");
							
							Logger logger = ActivityshelfPlugin.getLogger();
							if (logger.isLoggable(Level.SEVERE)) {
								logger.log(Level.SEVERE, "error.objecthandler.move.object", e);
							}
						} catch (Exception e) {
							if (buf.toString().equals("")) {
								buf.append(ActivityshelfPlugin.getResourceString("str.ae.client.move.error.msg"));
								buf.append("\n");
							}
							buf.append(nodeInfos[i].getName());
							buf.append("\n");
							
							Logger logger = ActivityshelfPlugin.getLogger();
							if (logger.isLoggable(Level.SEVERE)) {
								logger.log(Level.SEVERE, "error.objecthandler.move.object", e);
							}
						}
				  }		
						
					
			}
				if (!buf.toString().equals("")) {
					String title = ActivityshelfPlugin.getResourceString("str.ae.client.job.name.movingentries");
					uiJob = new UIJob(title) {
						public IStatus runInUIThread(IProgressMonitor monitor) {								
							String title = ActivityshelfPlugin.getResourceString("str.ae.client.move.error.title");									
							MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
						      		title,
						      		buf.toString());										
							return Status.OK_STATUS;
						}
					};
					uiJob.schedule();							
				}
				
				// Views are refreshed once, after the loop, and only if at least one move
				// succeeded.
				if (refreshNeeded) {
					ActivityShelfDelegate.refreshAllViews();
				}
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}

	
	/**
	 * Perform any required actions when a node is added.
	 * 
	 * @param nodeType 
	 * @param displayData 
	 * @param parentId 
	 * @param activityId 
	 */
	public static void dropObject(String nodeType, final DisplayData displayData , final String parentId, final String activityId) {
		// This overload always refreshes the view.
		dropObject(nodeType, displayData, parentId, activityId, true);
	}
	
	/**
	 * Perform any required actions when a node is dropped.
	 * 
	 * @param nodeType 
	 * @param displayData 
	 * @param parentId 
	 * @param activityId 
	 * @param refreshView boolean to determine whether to refresh the Activity Stream View when creating an Activity Node
	 */
	public static void dropObject(String nodeType, final DisplayData displayData , final String parentId, final String activityId, final boolean refreshView) {
		// return if we don't have a handler
		if (getObjectHandler(nodeType) == null)
			return;
		
		final String type = nodeType;
		
		// executes in separate thread from the shell
		Job job = new Job("ObjectHandlerDelegate:dropObject"){
			protected IStatus run(IProgressMonitor opMon){
				// first create the node
				String newNode = getObjectHandler(type).createActivityNode(displayData, parentId, activityId, refreshView);
				
				if (newNode == null)
				{
			      UIJob createObj = new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.dropobjects"))
			      {
			  		@Override
			  		public IStatus runInUIThread(IProgressMonitor monitor)
			  		{
			  			String message = ActivityshelfPlugin.getResourceString("str.ae.client.drop.error.msg");
			  			String title = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title");
			  			MessageDialog.openError(Display.getDefault().getActiveShell(), title, message);
							  			
			  			return Status.OK_STATUS;		  			
			  		}  	
			      };
			      
			      createObj.schedule(); 	
				  return Status.CANCEL_STATUS;
				}
				
			    return Status.OK_STATUS;	
			}
		};
		
		// enforcing scheduling rule so that we don't create multiple activities.
		job.setRule(_createActivityNodeSchedulingRule);
		
		
		job.schedule();
	}
	
	/**
	 * Get configured context menu items.
	 * @param nodeSummary to get context for
	 * @return contributions
	 */
	public static IContextMenuActionContributionItem[] getContextMenuContributions(NodeSummary nodeSummary) {
		// Return null if we don't have a node
		if (nodeSummary == null)
			return null;
			
		// Get the object type
		String type = nodeSummary.getType();
		
		// Return the context menu contributions
		if (getObjectHandler(type) != null)
			return getObjectHandler(type).getContextMenuContributions(nodeSummary);
		
		return null;
	}
	
	
	/**
	 * Update the tags associated with the given summary
	 * @param displayData to update tags on
	 */
	public static void updateTags(final DisplayData data, final NodeSummary[] nodes) {
			
		// nodes must be non-empty. Only the first node decides whether the whole batch is treated
		// as activity nodes or as activities.
		if (nodes[0].getParentUuid()!=null)
		{
		Job job = new Job("TagDialog:updateTags"){
			ActivityNode aNode;
			
			protected IStatus run(IProgressMonitor monitor){
				
				// Loop through the items and update the tags
				for (int i = 0; i < nodes.length; i++) {										 
				     NodeSummary nodeInfo = nodes[i];
				     
				     String tagDialogResultStr = (String)data.getResult(DlgConst.TAGSK);
				     				     
				     try{
				    	 
				       aNode =  OAServiceManager.getOAService().getActivityNode(nodeInfo.getUuid()); 
				       // A blank tag string, or one that parses to no tags, clears the tags by
				       // sending a single empty tag. For example, "  " becomes [""].
				       if(tagDialogResultStr != null && !tagDialogResultStr.trim().equals("")){
				    	  
					       String[] tags = Utilities.parseString(tagDialogResultStr);
					       
					       if (tags.length > 0)						    	   
					           aNode.setTagNames(tags);
					       else
					       {  // clear the tags with a single empty tag
					    	    String[] tags1 = new String[1];
			    	            tags1[0]="";
			    	            aNode.setTagNames(tags1);
					       }
				       }
					   else{
				    	    // clear the tags with a single empty tag
				    	    String[] tags1 = new String[1];
		    	            tags1[0]="";
		    	            aNode.setTagNames(tags1);
					   }

				       // A failure on one node is logged and the loop continues with the next
				       // node.
				       OAServiceManager.getOAService().updateActivityNode(aNode);
				     } catch (Exception e) {
				   		Logger logger = ActivityshelfPlugin.getLogger();
						if (logger.isLoggable(Level.SEVERE)) {
							logger.log(Level.SEVERE, "error.objecthandler.update.tags", e);
						}
				     }
				
				}
				
				return Status.OK_STATUS;
			}
		};
		
		job.schedule();	
		}
		
		else
		{  //assuming nodes[0].getParentUuid()==null is true when its an activity
			Job job = new Job("TagDialog:updateTags"){
				Activity activity;
				
				protected IStatus run(IProgressMonitor monitor){
					
					// Loop through the items and update the tags
					for (int i = 0; i < nodes.length; i++) {										 
					     NodeSummary nodeInfo = nodes[i];
					     
					     String tagDialogResultStr = (String)data.getResult(DlgConst.TAGSK);
					     
					     // Tags are written to the node's activity. Two selected nodes in the same
					     // activity update that activity twice, and the last write wins.
					     String actUuid = nodeInfo.getActivityUuid();
					     
					     try{
					    	 
					       activity =  OAServiceManager.getOAService().getActivity(actUuid); 
					       if(tagDialogResultStr != null && !tagDialogResultStr.trim().equals("")){
					    	  
						       String[] tags = Utilities.parseString(tagDialogResultStr);
						       
						       if (tags.length > 0)						    	   
						    	    activity.setTagNames(tags);
						       else
						       {  // clear the tags with a single empty tag
						    	    String[] tags1 = new String[1];
				    	            tags1[0]="";
				    	            activity.setTagNames(tags1);
						       }
					       }
						   else{
					    	    // clear the tags with a single empty tag
					    	    String[] tags1 = new String[1];
			    	            tags1[0]="";
			    	            activity.setTagNames(tags1);
						   }

					       OAServiceManager.getOAService().updateActivity(activity);
					     } catch (Exception e) {
					   		Logger logger = ActivityshelfPlugin.getLogger();
							if (logger.isLoggable(Level.SEVERE)) {
								logger.log(Level.SEVERE, "error.objecthandler.update.tags", e);
							}
					     }
					
					}
					
					return Status.OK_STATUS;
				}
				
			};
			
			job.schedule();	

		}
		
	}
	
	/**
	 * Get the widget used to display the summary in the preview pane.
	 * This method may return true or false based on if the tool has 
	 * handled the creation for the specified object.  True indicates
	 * that this tool has created the widget for the preview pane for the
	 * specified type.  False indicates that the tool does not know about 
	 * the type.
	 */
	public static boolean getPreviewWidget(VirtualTable parentTable, Composite parent, NodeSummary nodeSummary) {
		String type = nodeSummary.getType();
		
		// Return true if we don't have an object handler to use
		if (getObjectHandler(type) != null)
			return getObjectHandler(type).getPreviewWidget(parentTable, parent, nodeSummary);
		
		// With no handler the method reports true, which callers take as handled, and no widget is
		// created.
		return true;
	}
	
	
	/**
	 * Launches active email client with entry author in to:
	 */
	public static void replyByEmail(NodeSummary nodeSummary) {		
		if (nodeSummary == null)
			return;
		
		// Get reply email address
		String mailto;
		try {			
			String replyEmail = nodeSummary.getCreated().getMemberProfile().getEmail();
			String emailAddress = "";
			
			// get the domain from the server name
			if (emailAddress.length() == 0) {
				String server = ActivitiesPreferences.getDefault().getServerName();
				String[] values = server.split("//");
				String hostname = values[1].split(":")[0];
				emailAddress = hostname;
			}			
			
			String activityuuid = nodeSummary.getUuid();
			// The node uuid is embedded in the cc display name, and the cc address goes to the
			// activities mailbox on the server host.
			String recips = "\"(id=" + activityuuid + "=id)\" <activities@" + emailAddress + ">";
			String subjectPrefix = ActivityshelfPlugin.getResourceString("str.ae.client.reply.prefix");
			String subject = nodeSummary.getName();
			// The reply prefix is added only once, so replying to a reply does not stack prefixes.
			if (!subject.startsWith(subjectPrefix)) {
				subject = ActivityshelfPlugin.getResourceString("str.ae.client.reply.message", subject);
			}
			String message = "";
			
			// Encode the subject so we don't experience problems with chinese, 
			// japanese, or other character encoding setups.
			// '%', '&' and '#' would end or break the subject value of the mailto, so only they are
			// escaped; the rest of the link is left as it was.
			String encodedSubject = MimeUtility.encodeText(subject).replace("%", "%25").replace("&", "%26").replace("#", "%23");
			
			mailto = "mailto:"+replyEmail+"?subject="+encodedSubject+"&cc="+recips;
			
        	Logger logger = ActivityshelfPlugin.getLogger();
			if (logger.isLoggable(Level.INFO)) {
					logger.log(Level.INFO, "info.objecthandler.reply.by.email.mailto", mailto);
        		}
			URLHyperlink link = new URLHyperlink(new Region(2, 2), mailto);
	        link.open();
		} catch (UnsupportedEncodingException e) {
			Logger logger = ActivityshelfPlugin.getLogger();
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "error.objecthandler.reply.by.email", e);
			}
		} catch (Exception e) {
			Logger logger = ActivityshelfPlugin.getLogger();
    		if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "error.objecthandler.reply.by.email", e);
    		}
		}
	}
	
	
	/**
	 * Update the current activity node async
	 */
	public static void updateActivity(final NodeSummary nodeSummary,final DisplayData displayData) {
		// Return if the node is null
		if (nodeSummary == null)
			return;
		
		// check if the summary type is "activities/task"
		String nodeType = nodeSummary.getType();
		if (nodeType != null && nodeType.equals("activities/task")) {
			// Determine what version of Connections is running
			try {
				String version = OAServiceManager.getOAService().getServerVersion();
				if (version!=null){
				    // Compare the server version, if V2.0 or higher, then change the node type
				    if (version.trim().compareTo("2.0")>=0)
				    {					   
				    	nodeType = "activities/task2.0";
				    }
				}
			} catch (OpenActivitiesException e) {
				e.printStackTrace();
			}					
		}
		
		final String type = nodeType;
	
		if (getObjectHandler(type) == null)
			return;	
		
		Job job = new Job("OHD:TabUpdateAct"){	
			protected IStatus run( IProgressMonitor  opMon){
			
				ObjectHandlerDelegate.getObjectHandler(type).updateActivityNode(nodeSummary, displayData);
			    return Status.OK_STATUS;
			}
		};	
		job.schedule();
	}	
	
	
	/**
	 * Create new activity
	 */
  public static void createActivity(final DisplayData displayData,final String nodeType,final String parentId, final String activityId) {
	
	// Return if there isn't an associated handler
	if (getObjectHandler(nodeType) == null)
		return;
	  
	Job job = new Job("OHD:TabCreateAct"){		
		protected IStatus run( IProgressMonitor  opMon){
		    ObjectHandlerDelegate.getObjectHandler(nodeType).createActivityNode(displayData, parentId, activityId);
		    // _node is static and is set only when the job finishes. getNode may return the
		    // previous node until then, and the last job to finish wins.
		    _node = ObjectHandlerDelegate.getObjectHandler(nodeType).getNode();
	        return Status.OK_STATUS;
		}
	};	
	job.schedule();
  }
  
  public static NodeSummary getNode(){
	  return _node;
  }
  
  /**
   * Delete the given objects after confirmation
   * @param summaries objects to delete
   * @return boolean
   */
  public static boolean deleteObjects(final NodeSummary[] summaries) {
	  //return if its an empty array
	  if(summaries == null || summaries.length == 0)
		  return false;
	  
	  boolean isSection = false;
	  
	  // Check if we are trying to delete a section and the word message should be 'section'
	  if(summaries.length == 1 && summaries[0].getType().equals("activities/section"))
		  isSection = true;
	  
	  // Get the strings that need to modify dialog message
	  String msgDelete = null;
	  if(isSection)
		  msgDelete = ActivityshelfPlugin.getResourceString("str.ae.client.objeventmgr.dialog.message.delete.section");
	  else
		  msgDelete = ActivityshelfPlugin.getResourceString("str.ae.client.objeventmgr.dialog.message.deleteobj");
	  
	  String strDialogTitle = ActivityshelfPlugin.getResourceString("str.ae.client.objeventmgr.dialog.title.deleteobj");
	  
	  Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	  String[] buttonLabels = {ActivityshelfPlugin.getResourceString("str.ae.client.text.ok"),ActivityshelfPlugin.getResourceString("str.ae.client.text.cancel")};
	  
	  // Prompt the user if the entries are to be deleted
	  MessageDialog dlg = new MessageDialog(shell,	strDialogTitle,	ActivityshelfPlugin.getImage("image.activity"), msgDelete, MessageDialog.WARNING,buttonLabels, 0);
	  // The confirmation is opened on the calling thread, so deleteObjects must be called on the
	  // UI thread. Index 0 is the OK button, the first label.
	  int selection = dlg.open();
	  
	  if (selection != 0) {
		  return false;
	  }
	  
	  // Delete the objects in the background
	  Job job = new Job(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.deletingobjects")){	
			protected IStatus run( IProgressMonitor  opMon){	
				
				List<NodeSummary> deleteList = new ArrayList<NodeSummary>();
				List<NodeSummary> cantDeleteList = new ArrayList<NodeSummary>();
				
				for (int i=0; i<summaries.length;i++){
					NodeSummary summary = summaries[i];
					
					// Permission is checked per node inside the job. Allowed nodes are removed in
					// one call, and the rest are listed by name in one error dialog.
					if(Utilities.canDelete(summary)){
						deleteList.add(summary);
					} else {
						cantDeleteList.add(summary);
					}
					
				}
				
				if(deleteList.size() > 0){					
				    OAServiceManager.getOAService().remove(deleteList.toArray(new NodeSummary[deleteList.size()]));
				}

				if(cantDeleteList.size() > 0){		
					UIJob uiJob = new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.deletingobjects")){
						public IStatus runInUIThread(IProgressMonitor monitor) {								
							StringBuffer msgBuf = new StringBuffer(ActivityshelfPlugin.getResourceString("str.ae.client.objeventmgr.dialog.message.deletenotallowed") + "\n\n");
							for (int i=0; i< cantDeleteList.size();i++){
								NodeSummary summary = cantDeleteList.get(i);
								msgBuf.append(summary.getName() + "\n");
							}
							
					      	MessageDialog.openError(shell, strDialogTitle, msgBuf.toString());										
							return Status.OK_STATUS;
						}
					};					
					uiJob.schedule();					
				}

				
				return Status.OK_STATUS;
			}			
	  };	
	  
	  job.schedule();
	  
	  // true means the user confirmed and the job was scheduled, not that the deletion finished.
	  return true;
  }
  
  public static void undeleteObjects(final NodeSummary[] summaries) {
	  //return if its an empty array
	  if(summaries == null || summaries.length == 0)
		  return;
	  	  
	  Job job = new Job(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.restoringobjects")){	
			protected IStatus run( IProgressMonitor  opMon){	
				
				List<NodeSummary> undeleteList = new ArrayList<NodeSummary>();
				
				for (int i=0; i<summaries.length;i++){
					NodeSummary summary = summaries[i];
					
					// Restoring uses the delete permission. Nodes without it are skipped without a
					// message.
					if(Utilities.canDelete(summary)){
						undeleteList.add(summary);
					}
					
				}
				
				if(undeleteList.size() > 0){					
				    OAServiceManager.getOAService().undelete(undeleteList.toArray(new NodeSummary[undeleteList.size()]));
				}							
				
				return Status.OK_STATUS;
			}			
	  };	
	  
	  job.schedule();
	  
	  return;
  }
	  
  
	/**
	 * Returns true if the dialog should opened in a shared tool view
	 * @return new tab mode
	 */
	protected static boolean isNewTabMode() {
		IScopeContext sc = new ManagedSettingsScope();
		IEclipsePreferences defaultPrefs = sc.getNode("com.ibm.rcp.ui");
		final String key = "CURRENT_WINDOW_NAVIGATION_PREFERENCE";
		final String defaultValue = "NEW_TAB";
		// The preference falls back to "NEW_TAB" when unset, so an unset preference counts as
		// new-tab mode.
		String value = defaultPrefs.get(key, defaultValue);
		if (value == null) {
			return false;
		}
		
		if (value.equals(defaultValue)) {
			return true;
		}
		
		return false;
	}	
	
		
	/**
	 * Returns the current setting for the view mode
	 * @return view mode
	 */
	public static String getViewMode() {
		IScopeContext sc = new ManagedSettingsScope();
		IEclipsePreferences defaultPrefs = sc.getNode("com.ibm.rcp.ui");
		final String key = "CURRENT_WINDOW_NAVIGATION_PREFERENCE";
		final String defaultValue = "NEW_TAB";
		String value = defaultPrefs.get(key, defaultValue);
		if (value == null) {
			return "";
		}
		
		// "GROUPED_TAB" maps to the grouped view. "NEW_TAB" or an unset preference maps to the tab
		// view, and any other value maps to the floating view.
		if (value.equals("GROUPED_TAB")) {  
			return DlgConst.GROUPED_VIEW;
		} else if (value.equals(defaultValue)) {
			return DlgConst.TAB_VIEW;
		} else {
			return DlgConst.FLOATING_VIEW;
		}			
	}
	
	
	// this is used to copy the parent info to display data
	static DisplayData getParentData(String parentUuid, String nodeType) {
		DisplayData initialValues = null;

		// Validate we have a parent info to lookup
		if (parentUuid == null || nodeType == null) 
			return null;
	
		initialValues = new DisplayData();
		
		ActivityNode parentNode = null;
		//get the parent node
		try {
			parentNode = OAServiceManager.getOAService().getActivityNode(parentUuid);
		} catch (Exception e) {
			ActivityshelfPlugin.getLogger().log(Level.SEVERE, "error.objecthandler.get.node", e);
		}
		
		// Returns null when the parent cannot be loaded. Callers treat this as "no data" rather
		// than as empty defaults.
		if (parentNode == null)	{
			return null;
		}
		
		//copy the parent tags unless the parent is top level
		if (!parentNode.isTopLevel()) {
			// Tags are inherited only from a parent that is not top level.
			String tags = Utilities.tagArrayToString(parentNode.getTagNames());
			initialValues.setDefaultValue(DlgConst.TAGSK, tags);
		}
				
		// Override initial values to exclude the preset values
		initialValues.setDefaultValue(DlgConst.NAMEK, "");
		
		initialValues.setDefaultValue(DlgConst.PRIVATEK, parentNode.isPrivate());

		// Runs last so the handler can override the name, tags and privacy set above.
		ObjectHandlerDelegate.getObjectHandler(nodeType).setInitialDisplayData(initialValues, parentNode);
		
		return initialValues;
	}
	
	
	//used to set the entry values using template as default selected
	/**
	 * Entry from Structured Tool based on existing template 
	 * @param templateSummary
	 * @param initialValues
	 * @param entryHandler
	 * @return DisplayData including NodeSummary
	 */
	@SuppressWarnings("unchecked")
	static DisplayData setInitialTemplateValues(NodeSummary templateSummary, DisplayData initialValues, EntryHandler entryHandler){
		
		for (Field field : (List<Field>) (List) templateSummary.getFields()) {
			// Hidden template fields are not copied into the dialog data.
			if (!field.isHidden()) {
				entryHandler.convertFieldValuesToDisplayData(field, initialValues);
			}
		}
		
		return initialValues;
	}
	
	
	/**
	 * Sets the list of available templates on the display data
	 * @param initialValues
	 */
	static void setInitialTemplateValues(DisplayData initialValues){
		
		if (initialValues == null) {
			return;
		}
		
		// Get the list of Templates
		NodeCollection templateCollection = OAServiceManager.getOAService().getTemplateActivities();
		// The template list is set only when the service returns a collection. Otherwise the key
		// is left unset.
		if (templateCollection != null) {
			NodeSummary[] templateSummaries = templateCollection.getNodes();
			
			initialValues.setDefaultValue(DlgConst.AVAILABLE_TMPLTS, templateSummaries);
		}
	}

	
	/**
	 * Returns true if the node can be edited by the handler
	 * @param node to test
	 * @return editable 
	 */
	public static boolean isEditable(NodeSummary node) {
		
		// Lookup the handler to determine if the node supports editing
		ObjectHandlerBase handler = getObjectHandler(node.getType());
		
		// If no handler is available, return false
		if (handler == null)
			return false;
		
		// node must be non-null. The same applies to isSupported, getObjectDisplayFormatter and
		// addToPreviewHeader.
		return handler.isEditable(node);
	}
	

	/**
	 * Returns true if the node is supported.
	 * @param node to test
	 * @return supported 
	 */
	public static boolean isSupported(NodeSummary node) {
		
		// Lookup the handler for the node
		ObjectHandlerBase handler = getObjectHandler(node.getType());
		
		// If no handler is available, return false
		if (handler == null)
			return false;
		
		// Because lookup falls back to the entry handler, this is true for any type while that
		// handler is registered.
		return true;
	}

	
	/**
	 * Get an object display formatter for the node
	 * @param node to display
	 * @return formatter
	 */
	public static ObjectDisplayFormatter getObjectDisplayFormatter(NodeSummary node) {
		
		// Lookup the handler for the node
		ObjectHandlerBase handler = getObjectHandler(node.getType());
		
		// If no handler is available, return null
		if (handler == null)
			return null;

		return handler.getObjectDisplayFormatter(node);
	}
	
	
	/** 
	 * Gets the addObjectToolTitle value from ObjectHandlerBase
	 * @param nodeType
	 * @return specific node context menu item text
	 */
	public static String getAddObjectToolTitle(String nodeType)
	{
		// Default to an empty title
    	String title = "";
    	
		// Lookup the handler
        ObjectHandlerBase handler = getObjectHandler(nodeType);
        
        // Ensure we have a handler returned
        if (handler != null)
        	title = handler.getAddObjectToolTitle(nodeType);
        
		// Callers get an empty title, never null, when no handler is found.
		return title;
	}

	
	/**
	 * Get a view to add to the top of the preview content
	 * @param parent
	 * @param objectinfo
	 */
	public static void addToPreviewHeader(Composite parent, NodeSummary objectinfo)
	{
		// Lookup the handler
        ObjectHandlerBase handler = getObjectHandler(objectinfo.getType());
        
        // Ensure we have a handler returned
        if (handler != null)
        	handler.addToPreviewHeader(parent, objectinfo);
	}
	
	
	
	/** 
	 * Gets the icon for an event log entry
	 * @param entry
	 * @return icon for event log entry
	 */
	public static Image getIcon(EventLogEntry entry)
	{
		// Determine icon
		Image icon = null;
		
		// Validate the entry passed in
		if (entry == null) {
			// A null entry yields a null icon.
			return icon;
		}
		
		// Event types are grouped into four icons. Any code not listed gets the same note icon as
		// the explicit note group.
		switch (entry.getType()) {
		 	case EventLogEntry.Type.CREATEACTIVITY:
		 	case EventLogEntry.Type.UPDATEACTIVITY:
		 	case EventLogEntry.Type.UNDELETEACTIVITY:
		 	case EventLogEntry.Type.DUPLICATEACTIVITY:
		 	case EventLogEntry.Type.CREATEACTVITIYTAG:
		 	case EventLogEntry.Type.DELETEACTVITIYTAG:
		 	case EventLogEntry.Type.COMPLETEACTIVITY:
		 	case EventLogEntry.Type.UNCOMPLETEACTIVITY:
		 	case EventLogEntry.Type.MOVETOACTIVITY:
		 	case EventLogEntry.Type.MOVEFROMACTIVITY:
		 	case EventLogEntry.Type.TUNEIN:
		 	case EventLogEntry.Type.TUNEOUT:
		 	case EventLogEntry.Type.PRIORITIZE:
				icon = ActivityshelfPlugin.getImage("icon.iconActivity");
				break;
		 	case EventLogEntry.Type.DELETEACTIVITY:
		 	case EventLogEntry.Type.DELETENODE:
		 	case EventLogEntry.Type.REMOVEMEMBER:
		 	case EventLogEntry.Type.REMOVEGROUP:
		 	case EventLogEntry.Type.REMOVECOMMUNITY:
				icon = ActivityshelfPlugin.getImage("icon.iconTrash");
				break;
		 	case EventLogEntry.Type.CREATENODE:
		 	case EventLogEntry.Type.UPDATENODE:
		 	case EventLogEntry.Type.UNDELETENODE:
		 	case EventLogEntry.Type.CREATENODETAG:
		 	case EventLogEntry.Type.DELETENODETAG:
		 	case EventLogEntry.Type.COMPLETENODE:
		 	case EventLogEntry.Type.UNCOMPLETENODE:
		 	case EventLogEntry.Type.MOVETOENTRY:
		 	case EventLogEntry.Type.DUPLICATENODE:
				icon = ActivityshelfPlugin.getImage("icon.iconNote");
		 		break;
		 	case EventLogEntry.Type.ADDMEMBER:
		 	case EventLogEntry.Type.CHANGEMEMBER:
		 	case EventLogEntry.Type.ADDGROUP:
		 	case EventLogEntry.Type.CHANGEGROUP:
		 	case EventLogEntry.Type.ADDCOMMUNITY:
		 	case EventLogEntry.Type.CHANGECOMMUNITY:
				icon = ActivityshelfPlugin.getImage("icon.addPeople");
		 		break;
		 	default:
				icon = ActivityshelfPlugin.getImage("icon.iconNote");
				break;
		}

		return icon;	
	}
	
		
	
	/**
	 * @param objectInfo
	 * @return field icons for the node, empty if no node is given
	 */
	public static Image[] getFieldIcons(NodeSummary objectInfo)
	{
		// Get Object handler
		if(objectInfo != null) {
			// Relies on getObjectHandler returning a handler. A null objectInfo yields an empty
			// array, never null.
			return getObjectHandler(objectInfo.getType()).getFieldIcons(objectInfo);
		}
		
		return new Image[]{};	
	}
	
	
	
/**
 * Update the current activity node on same thread
 */
public static void updateActivitySynchronously(final NodeSummary nodeSummary,final DisplayData displayData) {
	// Return if the node is null
	if (nodeSummary == null)
		return;
	
	// check if the summary type is "activities/task"
	String nodeType = nodeSummary.getType();
	if (nodeType != null && nodeType.equals("activities/task")) {
		// Determine what version of Connections is running
		try {
			String version = OAServiceManager.getOAService().getServerVersion();
			if (version!=null){
				// Compare the server version, if V2.0 or higher, then change the node type
				if (version.trim().compareTo("2.0")>=0)
				{					   
					nodeType = "activities/task2.0";
				}
			}
		} catch (OpenActivitiesException e) {
			// Unlike the asynchronous variant, a failed version lookup is logged here. The type
			// then stays "activities/task".
			ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic", e);
		}					
	}
	
	final String type = nodeType;
	
	if (getObjectHandler(type) == null)
		return;	

	// Runs on the caller's thread and returns only after the handler's update completes.
	ObjectHandlerDelegate.getObjectHandler(type).updateActivityNode(nodeSummary, displayData);
}	
	
/**
 * Create new activity on same thread
 */
public static void createActivitySynchronously(final DisplayData displayData,final String nodeType,final String parentId, final String activityId) {

	// Return if there isn't an associated handler
	if (getObjectHandler(nodeType) == null)
		return;
	
	ObjectHandlerDelegate.getObjectHandler(nodeType).createActivityNode(displayData, parentId, activityId);
	// _node is written on the caller's thread right after creation, so getNode returns this node
	// once the call returns.
	_node = ObjectHandlerDelegate.getObjectHandler(nodeType).getNode();

  }

}
