/*
 * Supplies the activity-specific behaviour used by the shared object-handler base: icons chosen by
 * priority bucket, text direction, template and deleted state; creating and updating activities
 * from a dialog's DisplayData through the OA service; filling DisplayData from an existing node;
 * and building context-menu entries. Creation either hands off entirely to the template path, or
 * builds an Activity, creates it and then adds members to its ACL. Edits save the activity first,
 * then compare the dialog's default (before) and result (after) member strings to remove and add
 * ACL entries. The _node field keeps the node from the last successful create, and
 * copyToDisplayData reads it to flag the dialog as an edit. The create, update and template paths
 * log exceptions at SEVERE and do not rethrow them.
 */
package com.ibm.openactivities.client.common.handler;

import com.ibm.openactivities.client.common.ActivityObjectDisplayFormatter;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectDisplayFormatter;
import com.ibm.openactivities.client.common.ObjectHandlerBase;
import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.actions.ChangePriorityMenuCreator;
import com.ibm.openactivities.client.common.dialog.BaseDialog;
import com.ibm.openactivities.client.common.dialog.DisplayData;
import com.ibm.openactivities.client.common.dialog.DlgConst;
import com.ibm.openactivities.client.common.dialog.MembershipHelper;
import com.ibm.openactivities.client.common.dialog.NewActivityDialog;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.ui.ContextMenuActionContributionItem;
import com.ibm.openactivities.client.common.ui.IContextMenuActionContributionItem;
import com.ibm.openactivities.client.common.util.DateHelper;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.constant.Role;
import com.ibm.openactivities.data.Acl;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.Activity;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

public class ActivityHandler extends ObjectHandlerBase {

	/**
	 * Image key for the plain activity icon, used by the constructor, by getIcon(String) and as
	 * the left-to-right default in getStaticIcon.
	 */
	final static String ICON_ACTIVITY = "image.activity";
	/**
	 * Looked up once when the class is initialised; these two labels are the alternatives for the
	 * single complete/incomplete toggle item.
	 */
	private final static String MARK_COMPLETE = ActivityshelfPlugin.getResourceString("str.ae.client.context.text.markcomplete");
	private final static String MARK_INCOMPLETE = ActivityshelfPlugin.getResourceString("str.ae.client.context.text.markincomplete");

    /**
     * Key under which convertToDisplayData stores the fetched AclEntry array, so
     * getChangedMemberIDs can later turn removed members' emails back into member ids.
     */
    private static final String DLGKEY_ACL = "DIALOG_DATA_ACL"; //$NON-NLS-1$

    /**
     * Node fetched after the last successful createActivityNode; reset to null when a create
     * fails.
     */
    private NodeSummary				_node;
	
	public ActivityHandler() {
		setIcon(ActivityshelfPlugin.getImage(ICON_ACTIVITY));
	}

	/**
	 * Delegates to the static variant, so the icon reflects the node's priority, community,
	 * template and deleted state.
	 */
	public Image getIcon(NodeSummary node) {
		return ActivityHandler.getStaticIcon(node);
	}

	/**
	 * Ignores objectType and returns the plain activity image, with no right-to-left or priority
	 * variant.
	 */
	public Image getIcon(String objectType) {
		return ActivityshelfPlugin.getImage(ICON_ACTIVITY);
	}

	/**
	 * Returns a icon appropriate for the node and orientation
	 * @param node Node to retrieve icon for
	 * @return Icon
	 */
	@SuppressWarnings("restriction")
	static public Image getStaticIcon(NodeSummary node) {
		// Text direction comes from the JFace window default, not from any particular widget.
		boolean rtl = Window.getDefaultOrientation()==SWT.RIGHT_TO_LEFT;
		
		// Template ("pattern") nodes return here, so priority, community and deleted state never
		// change their icon.
		if (node.isPattern()) {
			return(rtl ? 
					ActivityshelfPlugin.getImage("image.activitypattern.rtl") : ActivityshelfPlugin.getImage("image.activitypattern"));
		}
		
		String icon = rtl ? "image.activityRTL" :ICON_ACTIVITY;
		// Example: raw priority 2500 falls in HIGH, giving the high image. NORMAL, UNASSIGNED and
		// any unmatched value go to default, where community activities get the communities image.
		// The tuned-out image has no right-to-left variant.
		switch (ActivityHandler.getPriority(node)) {
		case NodeRetrievalOptions.Priority.TUNED_OUT:			icon = "image.activity.priority.tuneout"; break; 
		case NodeRetrievalOptions.Priority.MEDIUM:			icon = rtl ? "image.activity.priority.medium.rtl" : "image.activity.priority.medium"; break;
		case NodeRetrievalOptions.Priority.HIGH: 			icon = rtl ? "image.activity.priority.high.rtl" : "image.activity.priority.high"; break;
		default:
			icon = node.isCommunityActivity() ? "image.connections.communities" : icon;
		}

		// Tested last so that a deleted node shows the trash icon whatever its priority or
		// community image.
		if (node.isDeleted())
			icon = "icon.iconTrash";
		
		return ActivityshelfPlugin.getImage(icon);
	}

	/**
	 * Returns the node's priority bucket
	 * @param node Node to return priority from
	 * @return Priority
	 */
	static private int getPriority(NodeSummary node) {
		// Buckets the raw value: (2000,3000] gives HIGH, (1000,2000] MEDIUM and (0,1000] NORMAL;
		// the UNASSIGNED and TUNED_OUT constants pass through. Any other value is returned as is,
		// e.g. 3500 stays 3500, matches no case in getStaticIcon and so gets the default icon.
		int priority = node.getPriority();
		if (priority == NodeRetrievalOptions.Priority.UNASSIGNED)
			return NodeRetrievalOptions.Priority.UNASSIGNED;
		else if (priority > 2000 && priority <= 3000) 
			return NodeRetrievalOptions.Priority.HIGH;
		else if (priority > 1000 && priority <= 2000)
			return NodeRetrievalOptions.Priority.MEDIUM;
		else if (priority > 0 && priority <= 1000)
			return NodeRetrievalOptions.Priority.NORMAL;
		else if (priority == NodeRetrievalOptions.Priority.TUNED_OUT)
			return NodeRetrievalOptions.Priority.TUNED_OUT;
		else
			return priority;
	}
	
	/**
	 * Only the add tool exists, a fresh NewActivityDialog with a null argument; asking for the
	 * edit tool gives null.
	 */
	public BaseDialog getTool(boolean isAddTool) {
		if (isAddTool) {
			return new NewActivityDialog(null);
		}
		return null;
	}	

	/**
	 * Returns the new activity's uuid, or null when the template path runs, the name is missing or
	 * the service create fails. Sets _node as a side effect.
	 */
	public String createActivityNode(DisplayData dispData, String parentUuid, String activityUuid) {
		String uuid = null;
		Vector <String> membersNoAdd = null;
		
		try {
			// A non-empty template uuid sends the whole request to createActivityNodeFromTemplate,
			// which reads the dialog results itself. Null is returned because that path yields no
			// uuid; _node is left as it was and no membership report is made.
			String activityTmpltUuid = (String) dispData.getDefaultValue(DlgConst.TEMPLATE_SELECTION_UUID);
	        if (activityTmpltUuid != null && !activityTmpltUuid.equals("")) { // check if we are only creating from a template
	        	boolean copyTmpltTags = false;
	        	boolean copyTmpltMembers = false;
	        	
	            // Missing flags stay false, so template tags and members are copied only when the
	            // dialog stored true. These flags are read from the defaults, not from the
	            // results.
	            Boolean tempBoolValue = (Boolean) dispData.getDefaultValue(DlgConst.USE_TMPLT_TAGS);
	            if (tempBoolValue != null)
	            	copyTmpltTags = tempBoolValue.booleanValue();
	            
	            tempBoolValue = (Boolean) dispData.getDefaultValue(DlgConst.USE_TMPLT_MEMBERS);
	            if (tempBoolValue != null)
	            	copyTmpltMembers = tempBoolValue.booleanValue();
	            
	            createActivityNodeFromTemplate(dispData, activityTmpltUuid, copyTmpltTags, copyTmpltMembers);
	            return null;       	
	        	
	        }
	        
	        
			// From here on, values come from the dialog's results, i.e. what the user entered.
			String activityName = (String) dispData.getResult(DlgConst.ACTIVITYK);
			String shareWith = (String) dispData.getResult(DlgConst.SHAREWITHK);
			String owners = (String) dispData.getResult(DlgConst.OWNERSK);
			String readers = (String) dispData.getResult(DlgConst.READERSK);
			String description = (String) dispData.getResult(DlgConst.DESCRIPTIONK);
			String tags = (String) dispData.getResult(DlgConst.TAGSK);
			String dueDate = (String) dispData.getResult(DlgConst.DUEDATEK);
			String priorityS = (String) dispData.getResult(DlgConst.PRIORITY_SETTING); 
			// A high setting maps to HIGH and a medium setting to MEDIUM. Anything else, including
			// null, sets 1000.
			int priority = 0;
	        if (priorityS != null && priorityS.equals(DlgConst.PRIORITY_HIGH_SETTING)) {
	        	priority = NodeRetrievalOptions.Priority.HIGH;
	        } else if (priorityS != null && priorityS== DlgConst.PRIORITY_MEDIUM_SETTING) {
	        	priority = NodeRetrievalOptions.Priority.MEDIUM;
	        } else {
	        	priority = 1000;
	        }
			
			Activity activity = new Activity();
			
			// A null name returns before any service call, so no activity is created.
			if (activityName == null)
				return null;
			activity.setName(activityName);
			
			if (description != null)
				activity.setDescription(description);

			// Blank or whitespace-only tags leave the activity's tags unset, and a parse that
			// yields no names does too.
			if (tags != null && !tags.trim().equals("")) {
				String [] dbTags = Utilities.parseString(tags);
				if (dbTags.length > 0)
					activity.setTagNames(dbTags);
			}

			if (dueDate != null)
				activity.setDueDate(DateHelper.combineDates(dueDate));

			if (parentUuid != null)
				activity.setParentUuid(parentUuid);
			
			if (activityUuid != null)
				activity.setActivityUuid(activityUuid);

			activity.setPriority(priority);
			
			// This inner catch keeps a failed create inside this method: uuid stays null and
			// control reaches the error branch below, not the outer catch.
			try {
				uuid = OAServiceManager.getOAService().createActivity(activity);
			} catch (Exception e) {
				ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic", e);
			}
			// After a create succeeds, the node is fetched into _node and the three role lists are
			// added to its ACL. The returned vector lists members that could not be added. The
			// local Activity then gets the new uuid as both its uuid and its activityUuid.
			if (uuid != null) {
				_node = OAServiceManager.getOAService().getActivityNode(uuid);

				membersNoAdd = OAServiceManager.getOAService().addToACL(uuid,Utilities.getMemberUserIds(shareWith),Utilities.getMemberUserIds(owners),Utilities.getMemberUserIds(readers));
				activity.setUuid(uuid);
				activity.setActivityUuid(uuid);
			} else {
				// UIJob runs the error dialog on the UI thread, so this branch works whichever
				// thread calls createActivityNode.
				new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title")) {

					public IStatus runInUIThread(IProgressMonitor monitor) {
		    			
						String message = ActivityshelfPlugin.getResourceString("str.ae.client.create.activity.error.message");
						MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
								ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title"),
								message);
						return Status.OK_STATUS;
					}
				}.schedule();
				// Clearing _node makes a later copyToDisplayData mark the dialog as not being an
				// edit.
				_node = null;
				
				// Passes the unsaved activity, which has no uuid, to
				// ObjectHandlerDelegate.addObject under the application/activity type, with null
				// as the third argument.
				ObjectHandlerDelegate.addObject("application/activity",parentUuid,null,activity);
			}
		} catch (Exception e) {
			// Covers failures while reading dialog values, fetching the node or updating the ACL.
			// A uuid assigned before such a failure is still returned.
			ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic", e);
		}

		//Report members that could not be added
		MembershipHelper.checkMembersNotAdded(membersNoAdd);

		// Reached on every non-template path except a null name, so the membership report above
		// also runs after a failed create, with null.
		return uuid;
	}

	/**
	 * Null before any create and after a failed one.
	 */
	public NodeSummary getNode() {
		return _node;
	}

	/**
	 * Only non-null node fields overwrite defaults. Each value fills several keys (description and
	 * message; activity, task and name; file path and link), so one DisplayData suits different
	 * dialog types.
	 */
	public void copyToDisplayData(NodeSummary node, DisplayData data) {
		String str;
		
		str = node.getDescription();
		if (str != null) {
			data.setDefaultValue(DlgConst.DESCRIPTIONK, str);
			data.setDefaultValue(DlgConst.MESSAGEK, str);
		}

		str = node.getName();
		if (str != null) {
			data.setDefaultValue(DlgConst.ACTIVITYK, str);
			data.setDefaultValue(DlgConst.TASKK, str);
			data.setDefaultValue(DlgConst.NAMEK, str);
		}

		str = node.getContentUri();
		if (str != null) {
			data.setDefaultValue(DlgConst.FILEPATHK, str);
			data.setDefaultValue(DlgConst.LINKK, str);
		}
		
		// The edit flag depends on this handler's _node, not on the node argument: it is true only
		// after a successful createActivityNode.
		if (_node != null) {
			data.setDefaultValue(DlgConst.ISEDITOFACTIVITY, true);
		} else {
			data.setDefaultValue(DlgConst.ISEDITOFACTIVITY, false);
		}
		str = Utilities.tagArrayToString(node.getTagNames());

		if (str != null) {
			data.setDefaultValue(DlgConst.TAGSK, str);
		}

		Date dueDate = node.getDueDate();
		if (dueDate != null) {
			// Written in the short date format; the dialog's string is turned back into a Date
			// with DateHelper.combineDates when saved.
			data.setDefaultValue(DlgConst.DUEDATEK, DateHelper.dateFormatShort.format(dueDate));
		}

		data.setDefaultValue(DlgConst.PRIVATEK, new Boolean(node.isPrivate()));

	}

	/**
	 * Unlike copyToDisplayData, this writes every key even when the value is null and forces the
	 * edit flag to true. It also loads the ACL. Returns null when the service gives no ACL
	 * entries, so callers must handle a null result.
	 */
	public DisplayData convertToDisplayData(NodeSummary node) {
		DisplayData data = new DisplayData();
		String tags = "";

		data.createPermissionHelper(node);
		
		String nodeOwnerEmail = data.getNodeOwnerEmail(node);
		String nodeOwnerDisplayName = data.getNodeOwnerDisplayName(node);

		String desc = node.getDescription();

		// When the node has a description URI, the description key gets the text from
		// Utilities.getDescription; otherwise it gets the inline description. The message key
		// always gets the inline text.
		if (node.getDescriptionUri() != null) {
			String descHtml = Utilities.getDescription(node);
			data.setDefaultValue(DlgConst.DESCRIPTIONK, descHtml);
		} else {
			data.setDefaultValue(DlgConst.DESCRIPTIONK, desc);
		}

		data.setDefaultValue(DlgConst.ACTIVITYK, node.getName());
		data.setDefaultValue(DlgConst.TASKK, node.getName());
		data.setDefaultValue(DlgConst.NAMEK, node.getName());
		data.setDefaultValue(DlgConst.MESSAGEK, desc);

		data.setDefaultValue(DlgConst.FILEPATHK, node.getContentUri());
		data.setDefaultValue(DlgConst.LINKK, node.getContentUri());

		data.setDefaultValue(DlgConst.ISEDITOFACTIVITY, true);

		// Compares against the exact HIGH and MEDIUM constants rather than the getPriority
		// buckets; every other value selects the normal setting.
		String prioritySetting = "";
		int priority = node.getPriority(); 
		if (priority == NodeRetrievalOptions.Priority.HIGH) {
			prioritySetting = DlgConst.PRIORITY_HIGH_SETTING;
		} else if (priority == NodeRetrievalOptions.Priority.MEDIUM) {
			prioritySetting = DlgConst.PRIORITY_MEDIUM_SETTING;
		} else {
			prioritySetting = DlgConst.PRIORITY_NORMAL_SETTING;
		}
		
		data.setDefaultValue(DlgConst.PRIORITY_SETTING, prioritySetting);
		  
		// The ACL is looked up by the node's activity uuid. A null result drops every value set
		// above along with the DisplayData.
		AclEntry[] entries = OAServiceManager.getOAService().getACLEntries(node.getActivityUuid());
		if (entries == null)
			return null;
		
		// Each role list is stored as a default string. getChangedMemberIDs later compares these
		// before-values with the dialog's results to find added and removed members.
		data.setDefaultValue(DLGKEY_ACL, entries);
		data.setDefaultValue(DlgConst.SHAREWITHK, getMembershipString(entries,Role.MEMBER));
		data.setDefaultValue(DlgConst.OWNERSK, getMembershipString(entries,Role.OWNER));
		data.setDefaultValue(DlgConst.READERSK, getMembershipString(entries,Role.READER));

		tags = Utilities.tagArrayToString(node.getTagNames());

		data.setDefaultValue(DlgConst.TAGSK, tags);

		Date dueDate = node.getDueDate();
		if (dueDate != null) {
			data.setDefaultValue(DlgConst.DUEDATEK, DateHelper.dateFormatShort.format(dueDate));
		}

		data.setDefaultValue(DlgConst.PRIVATEK, new Boolean(node.isPrivate()));

		return data;
	}

	/**
	 * Fetches the server copy, applies the dialog results, saves it, then syncs membership. If the
	 * service returns no activity, the same values go onto the local node, which is reopened for
	 * editing. Returns early on null arguments or a missing name.
	 */
	public void updateActivityNode(NodeSummary node, DisplayData data) {
		if (data == null || node == null)
			return;
		
		String activityName = (String) data.getResult(DlgConst.ACTIVITYK);
		
		if (activityName == null || activityName == "") 
			return;
		
		String description = (String) data.getResult(DlgConst.DESCRIPTIONK);
		String tags = (String) data.getResult(DlgConst.TAGSK);
		String dueDate = (String) data.getResult(DlgConst.DUEDATEK);
		Boolean isPrivate = (Boolean) data.getResult(DlgConst.PRIVATEK);
		String parentUuid = (String) data.getResult(DlgConst.PARENTIDK);
		String activityUuid = (String) data.getResult(DlgConst.ACTIVITYIDK);
		String priorityS = (String)data.getResult(DlgConst.PRIORITY_SETTING);
		int priority = 0;

		// "UNCHANGED" maps to 0, which the priority != 0 test below treats as keep the current
		// priority. A null or unknown setting gives 1000, as in createActivityNode.
		if (priorityS != null && priorityS.equals("UNCHANGED")) {
			priority = 0;
		} else if (priorityS != null && priorityS.equals(DlgConst.PRIORITY_HIGH_SETTING)) {
			priority = NodeRetrievalOptions.Priority.HIGH;
		} else if (priorityS != null && priorityS == DlgConst.PRIORITY_MEDIUM_SETTING) {
			priority = NodeRetrievalOptions.Priority.MEDIUM;
		} else {
			priority = 1000;
		}

		String uuid = node.getActivityUuid();
		try {
			Activity activity = OAServiceManager.getOAService().getActivity(uuid);
			
			if (activity != null) {
				if (priority != 0) {
				
					// In offline mode the change is also sent through changeActivityPriority on
					// the node, and failures there are ignored. In every mode the priority is set
					// on the activity and saved by updateActivity below.
					if (ActivitiesPreferences.getDefault().getOffline()) {
						try {
							OAServiceManager.getOAService().changeActivityPriority(node, priority);
						} catch (Exception e) {
							//Ignored so the remaining changes are still applied
						}
					}
					activity.setPriority(priority);
				}

				if (activityName != null)
					activity.setName(activityName);

				if (description != null)
					activity.setDescription(description);

				// Unlike create, blank or unparsable tags set a one-element array holding an empty
				// string, instead of leaving the activity's tags as they were.
				if (tags != null && !tags.trim().equals("")) {
					String [] dbTags = Utilities.parseString(tags);
					if (dbTags.length > 0)
						activity.setTagNames(dbTags);
					else {
						dbTags = new String[1];
						dbTags[0] = "";
						activity.setTagNames(dbTags);
					}
				} else {
					String [] dbTags = new String[1];
					dbTags[0] = "";
					activity.setTagNames(dbTags);
				}
 
				// A missing private flag sets false, and a blank due date sets null, so fields
				// left empty in the dialog replace the stored values.
				if (isPrivate != null) {
					activity.setPrivate(isPrivate.booleanValue());
				} else {
					activity.setPrivate(false);
				}
				
				if (dueDate != null && !dueDate.trim().equals("")) {
					activity.setDueDate(DateHelper.combineDates(dueDate));
				} else {
					activity.setDueDate(null);
				}

				if (parentUuid != null)
					activity.setParentUuid(parentUuid);
				
				if (activityUuid != null)
					activity.setActivityUuid(activityUuid);

				Vector <String> membersNoAdd = null;

				try {
					// Membership changes run only after updateActivity succeeds, and only for
					// nodes that show membership options. Removals run before additions.
					OAServiceManager.getOAService().updateActivity(activity);
					
					if (node.showMembershipOptions()) {

						//Remove the deleted members
						removeDeletedPeople(data, uuid);

						//We need to get the values that have changed from the edit dialog to calc who to add
						membersNoAdd = addAddedPeople(data, uuid);
					}
				} catch (Exception e) {
					// On failure the error is logged and shown, and the activity is reopened in
					// the edit dialog with the same DisplayData so the user's entries are kept.
					// The membership report below then gets null.
					ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic", e);
					
					new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title")) {

						public IStatus runInUIThread(IProgressMonitor monitor) {
			    			
							String message = ActivityshelfPlugin.getResourceString("str.ae.client.update.activity.error.message");
							MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
									ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title"),
									message);
							return Status.OK_STATUS;
						}
					}.schedule();
					
				//Open the activity edit dialog to have the user try again if there is a problem 
				//with the update
					
					ObjectHandlerDelegate.openObjectInEditDialog(activity,data);
				}

				//Report members that could not be added
				MembershipHelper.checkMembersNotAdded(membersNoAdd);
					
			} else {
				
				// The activity could not be fetched: the error is shown, the changes go onto the
				// local node only, with no service save, and the node is reopened for editing.
				new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title")) {

					public IStatus runInUIThread(IProgressMonitor monitor) {
		    			
						String message = ActivityshelfPlugin.getResourceString("str.ae.client.update.activity.error.message");
						MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
								ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title"),
								message);
						return Status.OK_STATUS;
					}
				}.schedule();
				
				if (activityName != null)
					node.setName(activityName);

				if (description != null)
					node.setDescription(description);

				if (tags != null && !tags.trim().equals("")) {
					String [] dbTags = Utilities.parseString(tags);
					if (dbTags.length > 0)
						node.setTagNames(dbTags);
					else {
						dbTags = new String[1];
						dbTags[0] = "";
						node.setTagNames(dbTags);
					}
				} else {
					String [] dbTags = new String[1];
					dbTags[0] = "";
					node.setTagNames(dbTags);
				}
 
				if (isPrivate != null) {
					node.setPrivate(isPrivate.booleanValue());
				} else {
					node.setPrivate(false);
				}
				
				if (dueDate != null && !dueDate.trim().equals("")) {
					node.setDueDate(DateHelper.combineDates(dueDate));
				} else {
					node.setDueDate(null);
				}

				if (parentUuid != null)
					node.setParentUuid(parentUuid);
				
				if (activityUuid != null)
					node.setActivityUuid(activityUuid);
				
				ObjectHandlerDelegate.openObjectInEditDialog(node,data);
			}
			
		} catch (Exception e) {
			Logger logger = ActivityshelfPlugin.getLogger();
			
			// The outer catch covers the fetch and any other step not caught above; it logs only
			// when SEVERE is loggable.
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "err.generic", e);
			}
		}
	}
	
	/**
	 * Returns null for a null selection. The complete/incomplete toggle is offered only for a
	 * non-deleted activity whose owner check passes. The change-priority item is added for every
	 * non-null selection.
	 */
	public IContextMenuActionContributionItem [] getContextMenuContributions(final NodeSummary selection) {

		if (selection == null)
			return null;

		Vector <ContextMenuActionContributionItem> items = new Vector<ContextMenuActionContributionItem>();

		boolean deleted =  selection.isDeleted();
		
		// Add menu actions to mark an activity as completed or to Un-Complete an activity.   
		if (selection.isActivity() && !deleted) {
			String menuItem = null;
			// A completed state of 0 counts as incomplete. Both the label and the job are fixed
			// from that state when the menu is built, through the captured final flag.
			final boolean isIncomplete = selection.getCompletedState() == 0;
			
			if (isIncomplete)
				menuItem = MARK_COMPLETE;
			else
				menuItem = MARK_INCOMPLETE;
			
			// The service call runs in a background Job, so choosing the item does not block the
			// menu's UI thread. It acts on the uuid of the selection captured here.
			Action markActivity = new Action(menuItem,null) {
				public void run() {
					
					if (isIncomplete) {
						Job markCompleteJob = new Job(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.markcomplete")) {
							@Override
							protected IStatus run(IProgressMonitor monitor) {
								OAServiceManager.getOAService().markActivityComplete(selection.getUuid());
								return Status.OK_STATUS;
							}
						};
						markCompleteJob.schedule();
					} else {
						Job markIncompleteJob = new Job(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.markincomplete")) {
							@Override
							protected IStatus run(IProgressMonitor monitor) {
								OAServiceManager.getOAService().markActivityIncomplete(selection.getUuid());
								return Status.OK_STATUS;
							}
						};
						markIncompleteJob.schedule();
					}
				}
			};
			
			// Only the mark-complete label gets an icon; mark-incomplete shows text only.
			if (isIncomplete)
				markActivity.setImageDescriptor(ImageDescriptor.createFromImage(ActivityshelfPlugin.getImage("Icon.MarkComplete")));
			
			//Add the textual field with a unique non localized name and an appropriate group id to allow insert after/reply after
			ContextMenuActionContributionItem c1; 

			// Items are added only for owners, as decided by Utilities.isOwner.
			if (Utilities.isOwner(selection)) {
				markActivity.setEnabled(Utilities.isOwner(selection));
				c1 = new ContextMenuActionContributionItem(new ActionContributionItem(markActivity),this.getClass().getName() 
						+ ".mark.complete.incomplete", "context.group2", "context.append.group");
				items.add(c1);
			}
		}
		
		String menuItem2 = ActivityshelfPlugin.getResourceString("str.ae.client.context.text.changepriority");
		
		// The anonymous subclass adds no run behaviour. The choices come from the submenu supplied
		// by ChangePriorityMenuCreator.
		Action changePriority = new Action(menuItem2) {};	

		ContextMenuActionContributionItem c5;
		
		changePriority.setImageDescriptor(ImageDescriptor.createFromImage(ActivityshelfPlugin.getImage("Icon.Prioritize")));
		
		//Add the textual field with a unique non localized name and an appropriate group id to allow insert after/reply after
		c5 = new ContextMenuActionContributionItem(new ActionContributionItem(changePriority), this.getClass().getName() 
				+ ".change.priority", "context.reply", "context.insert.after");

		ChangePriorityMenuCreator changePriorityMenuCreator = new ChangePriorityMenuCreator();
		// The creator is given the selected node so that its submenu entries act on it.
		changePriorityMenuCreator.setNode(selection);
		changePriority.setMenuCreator(changePriorityMenuCreator);
		items.add(c5);			
		
		if (items.size() == 0)
			return null;
		
		// The vector is copied into an array in insertion order, so the toggle, when present,
		// comes before change priority.
		ContextMenuActionContributionItem [] itemList = new ContextMenuActionContributionItem[items.size()];
		int i = 0;
		
		for (ContextMenuActionContributionItem item : items) {
			itemList[i++] = item;
		}
		return itemList;
	}
	
	/**
	 * Collects, for each role, members present before but not after; merges the ids without
	 * duplicates and removes them in one call. No call is made when nothing was removed. For
	 * example, moving someone from readers to owners counts as a removal from readers, so they are
	 * removed here and added again as owner by addAddedPeople, which runs afterwards.
	 */
	private void removeDeletedPeople(DisplayData data, String nodeUuid) {
		
		String [] ownerIds = getChangedMemberIDs(data,DlgConst.OWNERSK,false);
		String [] shareIds = getChangedMemberIDs(data,DlgConst.SHAREWITHK,false);
		String [] readerIds = getChangedMemberIDs(data,DlgConst.READERSK,false);
		
		ownerIds = Utilities.combineArraysNoDups(ownerIds, shareIds);
		ownerIds = Utilities.combineArraysNoDups(ownerIds, readerIds);
		
		if (ownerIds == null || ownerIds.length <= 0)
			return;
		
		OAServiceManager.getOAService().removeACLEntries(nodeUuid, ownerIds);
	}
	
	/**
	 * Per-role ids of newly listed members, passed in share, owner, reader order. Returns the
	 * service's list of members it could not add.
	 */
	private Vector <String> addAddedPeople(DisplayData data, String nodeUuid) {
		
		String [] ownerIds = getChangedMemberIDs(data,DlgConst.OWNERSK, true);
		String [] shareIds = getChangedMemberIDs(data,DlgConst.SHAREWITHK, true);
		String [] readerIds = getChangedMemberIDs(data,DlgConst.READERSK, true);
		
		return OAServiceManager.getOAService().addToACL(nodeUuid, shareIds,ownerIds,readerIds);
	}
	
	/**
	 * Example: before "A <a@x>, B <b@x>", after "B <b@x>, C <c@x>". Asking for added members gives
	 * c@x; asking for removed members gives a@x, which is then mapped through the stored ACL to a
	 * member id. Returns null when both strings parse to null or nothing changed.
	 */
	private String [] getChangedMemberIDs(DisplayData data,String listKey,boolean returnAddedMembers) {
		
		ArrayList <String> changedMembers = new ArrayList <String>();

		String stringBefore = (String) data.getDefaultValue(listKey);
		String stringAfter = (String) data.getResult(listKey);

		ArrayList <String> beforeList = Utilities.stringToArrayList(stringBefore, ", ");
		ArrayList <String> afterList = Utilities.stringToArrayList(stringAfter, ", ");

	    if (beforeList == null && afterList == null)
	        return null;

		// Entries are compared by the address readEmail extracts, so a changed display name around
		// the same address is not a membership change.
		ArrayList <String> returnedList = returnAddedMembers ? emailOrDNAL(afterList):emailOrDNAL(beforeList);
		ArrayList <String> comparedList = returnAddedMembers ? emailOrDNAL(beforeList):emailOrDNAL(afterList);
		
		if (returnedList != null) {
			
			// comparedList is never null because emailOrDNAL returns an empty list. When it is
			// empty, every returned entry counts as changed.
			if (comparedList.size() != 0) {
				for (int i = 0; i < returnedList.size(); i++) {
				
					String s = returnedList.get(i);
				
					if (!comparedList.contains(s))
						changedMembers.add(s);
				}
			} else {
				changedMembers = returnedList;
			}
		}
		
		if (changedMembers.isEmpty())
			return null;
		
		// Removals need ACL member ids; a removed address with no matching entry, or no stored ACL
		// at all, is dropped.
		if (!returnAddedMembers) {

		// if we are returning removed members, then ensure we have their associated UUID

			ArrayList <String> uuidList = new ArrayList <String>();
			
			AclEntry [] entries = (AclEntry [])data.getDefaultValue(DLGKEY_ACL);
			
			if (entries != null) {
			
				String uuid;
				
				for (String s : changedMembers) {
					uuid = getMemberID(s, entries);
					if (uuid != null)
						uuidList.add(uuid);
				}
			}

			return Utilities.arrayListToStringArray(uuidList);
		}
		
		// The added addresses go through ArrayList.toString, which renders as "[a, b]", and that
		// string is what Utilities.getMemberUserIds parses.
		return Utilities.getMemberUserIds(changedMembers.toString());
	}

	/**
	 * Null input gives an empty list, never null, which the size check in getChangedMemberIDs
	 * relies on.
	 */
	private ArrayList <String>emailOrDNAL(ArrayList <String>list) {
		ArrayList <String> returnList = new ArrayList <String>();

		if (list != null) {
			for (String s : list) {
				returnList.add(readEmail(s));
			}
		}
		return returnList;
	}
	
	/**
	 * The first match wins. An entry with an email matches only on that email; an entry without
	 * one matches on its member id or its display name.
	 */
	private String getMemberID(String email,AclEntry [] entries) {
		
		for (int i = 0; i < entries.length; i++) {
			String emailFrmID = entries[i].getMemberProfile().getEmail();
			if (emailFrmID != null) {
				if (emailFrmID.equals(email))
					return entries[i].getMemberId();
				
			} else {
				//No email so just double check DNAL and displayname
				String dnal = entries[i].getMemberId();
				String displayName = entries[i].getMemberProfile().getDisplayName();
				if (dnal != null && dnal.equals(email))
					return entries[i].getMemberId();
				
				if (displayName != null && displayName.equals(email))
					return entries[i].getMemberId();
			}
		}
		return null;
	}
	
	/**
	 * "X <y>" gives "y". A string without a "<" followed by a ">" comes back whole.
	 */
	private String readEmail(String s) {
		
		// Uses the first "<" and the first ">": "a <b> <c>" gives "b", and "x> <y" comes back
		// whole because ">" comes before "<".
		if (s.indexOf("<") > -1 && s.indexOf(">") > s.indexOf("<")) {
			return s.substring(s.indexOf("<") + 1, s.indexOf(">"));
		}
		return s;
	}

	/**
	 * A new formatter is built for each call, bound to the given selection.
	 */
	public ObjectDisplayFormatter getObjectDisplayFormatter(NodeSummary selection) {
		return new ActivityObjectDisplayFormatter(selection);
	}
	/**
	 * Builds an Activity from the dialog results, with ACL entries from the three role strings,
	 * and asks the service to create it from the template using the copy flags. Nothing is
	 * returned and errors are only logged, so callers cannot tell success from failure.
	 */
	private void createActivityNodeFromTemplate(DisplayData dispData, String activityTmpltUuid, boolean copyTmpltTags, boolean copyTmpltMembers) {

		if (activityTmpltUuid == null)
			return;
		
        try {

            Activity newActivity = new Activity();
            Acl actualAcl;
            
            
            String str = (String) dispData.getResult(DlgConst.ACTIVITYK);
            if (str != null)
            	newActivity.setName(str);

            str = (String) dispData.getResult(DlgConst.DESCRIPTIONK);
            if (str != null)
                newActivity.setDescription(str);
                        
            // Unlike createActivityNode, any non-null tag string is parsed here, even a blank one.
            str = (String) dispData.getResult(DlgConst.TAGSK);
            if (str != null)
            	newActivity.setTagNames(Utilities.parseString(str));
            
            // A blank or missing due date sets new Date(0), the epoch, rather than null.
            str = (String) dispData.getResult(DlgConst.DUEDATEK);
            if (str != null && !str.equals("")) { 
                newActivity.setDueDate(DateHelper.combineDates(str));
            } else {
            	newActivity.setDueDate(new Date(0));
            }
			
			// The fallback here is the NORMAL constant, whereas createActivityNode falls back to
			// 1000.
			int priority = 0;
			String priorityS = (String) dispData.getResult(DlgConst.PRIORITY_SETTING);
	        if (priorityS != null && priorityS.equals(DlgConst.PRIORITY_HIGH_SETTING)) {
	        	priority = NodeRetrievalOptions.Priority.HIGH;
	        } else if (priorityS != null && priorityS== DlgConst.PRIORITY_MEDIUM_SETTING) {
	        	priority = NodeRetrievalOptions.Priority.MEDIUM;
	        } else {
	        	priority = NodeRetrievalOptions.Priority.NORMAL;
	        }
			newActivity.setPriority(priority);
			
			//Add the members to the acl with their roles

			String shareWith = (String) dispData.getResult(DlgConst.SHAREWITHK);
			String owners = (String) dispData.getResult(DlgConst.OWNERSK);
			String readers = (String) dispData.getResult(DlgConst.READERSK);

			// Each listed member becomes an AclEntry with its role and a profile holding only the
			// address from readEmail; no member id is set.
			ArrayList <AclEntry> entryList = new ArrayList <AclEntry>();
			
			String [] members;
			
			if (shareWith != null && !shareWith.equals("")) {
				members = Utilities.parseString(shareWith);
				
				if (members != null) {
					AclEntry entry;
					
					for (int i = 0; i < members.length; i++) {
						
						entry = new AclEntry();
						entry.setRole(DlgConst.MEMBERROLE);
				        MemberProfile profile = new MemberProfile();
				        profile.setEmail(readEmail(members[i]));
				        entry.setMemberProfile(profile);
						entryList.add(entry);
					}
				}
			}

			if (owners != null && !owners.equals("")) {
				members = Utilities.parseString(owners);
				
				if (members != null) {
					AclEntry entry;
					
					for (int i = 0; i < members.length; i++) {
						
						entry = new AclEntry();
						entry.setRole(DlgConst.OWNERROLE);
				        MemberProfile profile = new MemberProfile();
				        profile.setEmail(readEmail(members[i]));
				        entry.setMemberProfile(profile);
						entryList.add(entry);
					}
				}
			}

			if (readers != null && !readers.equals("")) {
				members = Utilities.parseString(readers);
				
				if (members != null) {
					AclEntry entry;
					
					for (int i = 0; i < members.length; i++) {
						
						entry = new AclEntry();
						entry.setRole(DlgConst.READERROLE);
				        MemberProfile profile = new MemberProfile();
				        profile.setEmail(readEmail(members[i]));
				        entry.setMemberProfile(profile);
						entryList.add(entry);
					}
				}
			}
			
			// An ACL is attached only when at least one role string produced an entry.
			if (entryList.size() > 0) {
				AclEntry [] entries = entryList.toArray(new AclEntry[0]);
				actualAcl = new Acl();
				actualAcl.setEntries(entries);
				newActivity.setAcl(actualAcl);
			}
			
            OAServiceManager.getOAService().createActivityFromTemplate(newActivity, activityTmpltUuid,copyTmpltTags, copyTmpltMembers);
            
		} catch (Exception e) {
			Logger logger = ActivityshelfPlugin.getLogger();
			
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "err.generic", e);
			}
		}
	}

}
