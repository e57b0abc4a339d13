/*
 * Turns the results of the entry and task dialogs into ActivityNode objects and sends them to the
 * service to create or update them. It also turns stored nodes back into dialog data, opens a node
 * in a read-only tab view or opens its single file or link directly, and picks icons from a node's
 * fields. Custom fields travel between dialog and node as EntryFieldDataObject values stored under
 * numbered keys that getNextIncrementedConstant builds from positionIndicator. During a create or
 * update, addCustomFields and updateCustomField collect file uploads in contentList, which is then
 * sent with the node. updateActivityNode compares the field uuids the node had, kept in
 * _origionalFieldUuids, with those still in the dialog to decide which fields to drop.
 */
package com.ibm.openactivities.client.common.handler;

import com.ibm.content.operations.eclipse.api.OpenAction;
import com.ibm.content.operations.registry.api.COR;
import com.ibm.content.operations.registry.api.ContentIntrospector;
import com.ibm.content.operations.registry.api.Context;
import com.ibm.openactivities.atom2.util.StoreForFileLinks;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectHandlerBase;
import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.dialog.BaseDialog;
import com.ibm.openactivities.client.common.dialog.DisplayData;
import com.ibm.openactivities.client.common.dialog.DlgConst;
import com.ibm.openactivities.client.common.dialog.EntryDialog;
import com.ibm.openactivities.client.common.dialog.EntryDialogReadOnly;
import com.ibm.openactivities.client.common.dialog.EntryFieldDataObject;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.DateHelper;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.client.common.views.DialogViewHelper;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.Activity;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.data.Field;
import com.ibm.openactivities.data.FieldDateValue;
import com.ibm.openactivities.data.FieldFileValue;
import com.ibm.openactivities.data.FieldPersonValue;
import com.ibm.openactivities.data.FieldTextValue;
import com.ibm.openactivities.data.FieldUriValue;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.exception.ContentSizeLimitExceededException;
import com.ibm.openactivities.util.MailUtils;
import com.ibm.openactivities.util.ServiceUtilities;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.internet.AddressException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

/**
 * Handler for entry nodes, and for task nodes when the handler's type reads "activities/task2.0";
 * its instance fields carry state from one call to the next, so one instance should not serve
 * overlapping create or update calls.
 */
@SuppressWarnings("restriction")
public class EntryHandler extends ObjectHandlerBase {
	
	/*
	 * This section is for attachment specific tracking.
	 */
	private static int NO_FILE = 1;
	/**
	 * Each attachment kind (file, web link, notes link, bookmark) has a none, single and multiple
	 * flag, each its own bit, so getFieldIcons can keep all four counts in one int; per kind
	 * exactly one of its three bits is set at any time.
	 */
	private static int SINGLE_FILE = 2;
	private static int MULTIPLE_FILE = 4;
	private static int NO_WEBLINK = 8;
	private static int SINGLE_WEBLINK = 16;
	private static int MULTIPLE_WEBLINK = 32;
	private static int NO_NOTESLINK = 64;
	private static int SINGLE_NOTESLINK = 128;
	private static int MULTIPLE_NOTESLINK = 256;
	private static int NO_BOOKMARK = 512;
	private static int SINGLE_BOOKMARK = 1024;
	private static int MULTIPLE_BOOKMARK = 2048;
	

	
	private static final String HANDLER_ID = "com.ibm.openactivities.client.entry"; //$NON-NLS-1$
	private static final String ICON_ENTRY = "image.comment"; //$NON-NLS-1$
	/**
	 * Node type registered in the constructor and given to every node createActivityNode builds,
	 * unless the handler's type has been changed to "activities/task2.0".
	 */
	private static final String TYPE = "activities/entry"; //$NON-NLS-1$
	/**
	 * Image key shown on the warning dialog built by checkPersonsNotAdded.
	 */
	private static final String ICON_ACTIVITY = "image.activity"; //$NON-NLS-1$
		
	
	
	/**
	 * Sets the type, localized title and icon; getType() later returns TYPE unless setType is
	 * called again, and createActivityNode and convertToDisplayData branch on that value.
	 */
	public EntryHandler() {
		
		super();
		setType(TYPE);
		setTitle(ActivityshelfPlugin.getResourceString("str.entry")); //$NON-NLS-1$
		setIcon(ActivityshelfPlugin.getImage(ICON_ENTRY));		
		
	}
	
	/**
	 * Files to upload with the node; reset at the start of createActivityNode and
	 * updateActivityNode and by initContentList, filled by addCustomFields and updateCustomField,
	 * and the non-empty case picks the service overload that takes content.
	 */
	protected List<Content> contentList;
	/**
	 * Reset by createActivityNode and convertToDisplayData and appended to only by
	 * addCustomFields; checkForAlreadyAddedFields reads it to tell which display fields already
	 * exist on the node.
	 */
	protected List<String> nameConstantsAlreadyAdded;//this is a list of all the field name constants.  used to prevent multiple fields with the same name
	
	/**
	 * Uuids of the fields the node carried when it was loaded; the baseline from which
	 * removeFieldsDuringUpdate subtracts the fields still present in the dialog.
	 */
	protected List<String> _origionalFieldUuids;

	/**
	 * The edit dialog gets the current positionIndicator, the count of field keys handed out since
	 * convertToDisplayData last reset it to 0; the read-only dialog needs none.
	 */
	public BaseDialog getTool(boolean isEditTool) {
		if (isEditTool) {
			return (new EntryDialog(null,positionIndicator));
		} else
			return (new EntryDialogReadOnly(null));
	}

	/**
	 * Builds a new node from the dialog results, attaches its custom fields and asks the service
	 * to create it. The returned string is the activity uuid taken from activityIdArg, not an id
	 * assigned by the server; null comes back when no activity uuid was given.
	 */
	public String createActivityNode(DisplayData display, String parentId, String activityIdArg, boolean hasSucceeded) {
		// Both shared lists are replaced so fields and files from an earlier call cannot leak into
		// this node.
		nameConstantsAlreadyAdded = new ArrayList<String>();
		List<EntryFieldDataObject> fieldsSorted = new ArrayList<EntryFieldDataObject>();		
		contentList = new ArrayList<Content>();
		String title = (String) display.getResult(DlgConst.TITLE);
		String message = (String) display.getResult(DlgConst.MESSAGEK);
		String tags = (String) display.getResult(DlgConst.TAGSK);
		Boolean isPrivate = (Boolean) display.getResult(DlgConst.PRIVATEK);
		String section = (String) display.getResult(DlgConst.SECTIONFIELDCONSTANT);
		String dueDate = (String) display.getResult(DlgConst.DUEDATEK);
		// The assignee is read from the default values, not from the results like the other
		// inputs.
		MemberProfile assignedTo = (MemberProfile) display.getDefaultValue(DlgConst.ASSIGNEDTO);
		String taskName = (String) display.getResult(DlgConst.TASKK);
		Set<String> keySet = display.getResultMap().keySet();

		Iterator<String> keys = keySet.iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			// Custom field keys look like "3_" plus a dialog constant, so the underscore sits
			// after at least one digit; a key without an underscore, or starting with one, is a
			// plain dialog value and is skipped here.
			if(key != null && key.indexOf("_") > 0){
				EntryFieldDataObject field = (EntryFieldDataObject)display.getResult(key);
				fieldsSorted.add(field);
					
			}
		}
		
		// The order comes from EntryFieldDataObject's own ordering, and the node's fields are
		// added in that order.
		Collections.sort(fieldsSorted);//now the list should be in order from first to last field
		
		ActivityNode activityNode = new ActivityNode();
				
		//a handler of type activities/task2.0 creates nodes of type activities/task; the type based text strings use activities/task
		String handlerType = getType();
		if (handlerType != null && handlerType.equals("activities/task2.0")) {
			activityNode.setType("activities/task");
		}else{					
			activityNode.setType(TYPE);
		}
		
		// A non-empty section chosen in the dialog replaces this parent, so the node is placed
		// under the section, not under parentId.
		if (parentId != null)
			activityNode.setParentUuid(parentId);
		
		if (activityIdArg != null)
			activityNode.setActivityUuid(activityIdArg);
		
		if (section != null && !section.equals(""))
			activityNode.setParentUuid(section);
		
		// A non-blank title wins over the task name; when both are blank, the node gets no name
		// here.
		if (title != null && !title.trim().equals("")) {
			activityNode.setName(title);
		} else if(taskName != null && !taskName.trim().equals("")) {
			activityNode.setName(taskName);
		}
		
		// The placeholder for assigning to anyone leaves the node unassigned.
		if (assignedTo != null){
			String profileDisplayName= assignedTo.getDisplayName();
			if(profileDisplayName != null && !profileDisplayName.equals(DlgConst.ASSIGN_TO_ANYONE))
				activityNode.setAssignedTo(assignedTo);
		}
			
		
		// When DateHelper.combineDates returns null for the text, the node gets no due date.
		if (dueDate != null) {
			Date aDate = DateHelper.combineDates(dueDate);
			
			if (aDate != null){
				activityNode.setDueDate(aDate);
			}
		}
		
		// The description is always marked as HTML, whatever the message holds.
		activityNode.setDescription(message);
		activityNode.setDescriptionMimeType("text/html");
		// Tags are only set when parsing gives at least one tag; blank input leaves the node
		// without tags.
		if (tags != null && !tags.trim().equals("")) {
			String[] tagArray = Utilities.parseString(tags);
			if (tagArray.length > 0)
				activityNode.setTagNames(tagArray);
		}
		
		// A missing privacy flag counts as public.
		if (isPrivate != null)
			activityNode.setPrivate((isPrivate).booleanValue());
		else
			activityNode.setPrivate(false);
		
		//add all the additional fields
		addCustomFields(fieldsSorted, activityNode);
				
		//do the creation
		String nodeUUID = activityNode.getActivityUuid();	
		// With no activity uuid the service call is skipped: an error is shown and the edit dialog
		// reopens with the same display data.
		if(nodeUUID == null)//without an activity uuid the node can't be created
		{
			final String nodeType = activityNode.getType();
			// MessageDialog must run on the SWT UI thread, so the error is scheduled as a UIJob
			// and this method does not wait for it.
			new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title")) {
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					String msg = null;
					// To-do nodes get the to-do message and every other type the entry message.
					if("activities/task".equals(nodeType)){
						msg = ActivityshelfPlugin.getResourceString("str.ae.client.create.todo.error.message");
					} else {
						msg = ActivityshelfPlugin.getResourceString("str.ae.client.create.entry.error.message");
					}
					MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title"), msg);
					return Status.OK_STATUS;
				}			
			}.schedule();

			ObjectHandlerDelegate.openObjectInEditDialog(activityNode, display);	
			return null;

		}else{
			// Result of the create call. A null or empty value, also when the call threw, is
			// handled as a failed create; the three codes below get their own dialogs; any other
			// non-empty value shows nothing.
			String isUnsupportedMimeType = null;
			try {
				// Uploaded files go through the overload that takes the content list; otherwise
				// only the node is sent.
				if(contentList.size()>0)
					isUnsupportedMimeType= OAServiceManager.getOAService().createActivityNode(nodeUUID, activityNode,
							contentList,hasSucceeded);
				else
					isUnsupportedMimeType= OAServiceManager.getOAService().createActivityNode(
							nodeUUID, activityNode, hasSucceeded);
			} catch (Exception e) {
				// After logging, the result stays null, so the finally block handles this as a
				// failed create.
				log(e, "err.generic");
			} finally {	
				if (isUnsupportedMimeType != null && !isUnsupportedMimeType.equals("")) {
					if (isUnsupportedMimeType == "UNSUPPORTED_MIME_TYPE") {
						// The dialog names the node, not the uploaded file.
						final String fileName = activityNode.getName();
						new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title")){
							@Override
							public IStatus runInUIThread(IProgressMonitor monitor) {
								MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
										ActivityshelfPlugin.getResourceString("str.error.content.rejected.title"),
										ActivityshelfPlugin.getResourceString("str.ae.client.err.unsupportedmime.entry",fileName));
								return Status.OK_STATUS;
							}
							
						}.schedule();
					} else if (isUnsupportedMimeType == "FILE_TOO_LARGE") {
						final String fileName = activityNode.getName();
						new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title")){
							@Override
							public IStatus runInUIThread(IProgressMonitor monitor) {
								MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
										ActivityshelfPlugin.getResourceString("str.error.content.rejected.title"),
								ActivityshelfPlugin.getResourceString("str.ae.client.err.unsupportedmime.entry.filesize",fileName));
								return Status.OK_STATUS;
							}						
						}.schedule();
					}else if (isUnsupportedMimeType == "UNSUPPORTED_LOCAL_FILE") {
						final String fileName = activityNode.getName();
						new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title")){
							@Override
							public IStatus runInUIThread(IProgressMonitor monitor) {
								MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
										ActivityshelfPlugin.getResourceString("str.error.content.rejected.title"), 
										ActivityshelfPlugin.getResourceString("str.error.file.upload.some.content.reject",fileName));
								return Status.OK_STATUS;
							}						
						}.schedule();
					}
			
				} else {

					final String nodeType = activityNode.getType();
					new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title")){
						@Override
						public IStatus runInUIThread(IProgressMonitor monitor) {
							String msg = null;
							if("activities/task".equals(nodeType)){
								msg = ActivityshelfPlugin.getResourceString("str.ae.client.create.todo.error.message");
							} else {
								msg = ActivityshelfPlugin.getResourceString("str.ae.client.create.entry.error.message");
							}
							MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title"), msg);
							return Status.OK_STATUS;
						}					
					}.schedule();
					// After the error dialog is scheduled, the unsent node is passed to
					// ObjectHandlerDelegate.addObject along with its type and the original parent
					// and activity ids.
					ObjectHandlerDelegate.addObject(nodeType, parentId, activityIdArg, activityNode);
				}
			}
			// Reached whenever an activity uuid was present, whether the create worked or not.
			setNode(activityNode);
			
		}
		
		
				
		// The activity uuid, or null from the branch above.
		return nodeUUID;
		
		
	}

	public void checkPersonsNotAdded(Vector<String> _personsNotAdded){
		
		// Null or empty input shows no dialog.
		if(_personsNotAdded == null || _personsNotAdded.size() == 0)
			return;	
		
		String _msg = _personsNotAdded.elementAt(0);
		for (int i = 1; i < _personsNotAdded.size(); i++){
			 _msg += ", " + _personsNotAdded.elementAt(i);
		}
		
		final String msg = _msg;
		
		// The dialog is built in a UIJob because it must run on the UI thread; the list size is
		// read again when the job runs.
		new UIJob("MembershipHelper:checkMembers:uijob") {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				        String[] buttons = { "OK" };
				        String title;
				 
				        if (_personsNotAdded.size() == 1) {
				        	   title = ActivityshelfPlugin.getResourceString("str.ae.client.unable.to.validate.name");
				        } else {
				        	   title = ActivityshelfPlugin.getResourceString("str.ae.client.unable.to.validate.names");
				        }
				 
				        // The warning has a single OK button, which is also the default (index 0).
				        MessageDialog dialog = new MessageDialog(Display.getCurrent().getActiveShell(),
				            title,
				            ActivityshelfPlugin.getImage(ICON_ACTIVITY),
				            msg,
				            MessageDialog.WARNING,
				            buttons,
				            0 );
				        dialog.open();
				        return Status.OK_STATUS;
			}
			
		}.schedule();;	
		
	}

	/**
	 * Loads the node's current state from the service, applies the dialog values, brings its
	 * custom fields in line with the dialog (changed in place, added or removed) and sends the
	 * update. If the node cannot be loaded, the values go onto tempSelectedNode instead and the
	 * edit dialog reopens with an error.
	 */
	public void updateActivityNode(NodeSummary tempSelectedNode, DisplayData display) {
		
		// Without display data or a selected node nothing is changed.
		if (display == null || tempSelectedNode == null)
			return;

		// A fresh list, so only files picked in this edit are uploaded.
		contentList = new ArrayList<Content>();
		
		List<EntryFieldDataObject> _existingFields = new ArrayList<EntryFieldDataObject>();
		List<EntryFieldDataObject> _modifiedFields = new ArrayList<EntryFieldDataObject>();		
		
		String title = (String) display.getResult(DlgConst.TITLE);
		String message = (String) display.getResult(DlgConst.MESSAGEK);
		String tags = (String) display.getResult(DlgConst.TAGSK);
		Boolean isPrivate = (Boolean) display.getResult(DlgConst.PRIVATEK);
		String section = (String) display.getResult(DlgConst.SECTIONFIELDCONSTANT);
		String dueDate = (String) display.getResult(DlgConst.DUEDATEK);
		MemberProfile assignedTo = (MemberProfile) display.getDefaultValue(DlgConst.ASSIGNEDTO);
		String taskName = (String) display.getResult(DlgConst.TASKK);
		String parentId = (String) display.getResult(DlgConst.PARENTIDK);
		
		Set<String> keySet = display.getResultMap().keySet();
		Iterator<String> keys = keySet.iterator();		
		
		while (keys.hasNext()) {
			String key = keys.next();
			
			// Unlike createActivityNode, keys with a null result are skipped here.
			if(key != null && key.indexOf("_") > 0){
				Object r = display.getResult(key);
				if (r != null) {
					EntryFieldDataObject field = (EntryFieldDataObject)display.getResult(key);
					_existingFields.add(field);
				}				
			}
			
		}
				
		 
		
		Collections.sort(_existingFields);//now the list should be in order from first to last field
		
		ActivityNode activityNode = null;
		
		// The node is fetched again so the update starts from the server's fields, not from the
		// summary shown in the list.
		try {
			activityNode = (OAServiceManager.getOAService()).getActivityNode(tempSelectedNode.getUuid());
		} catch (Exception e) {
			log(e, "err.generic"); 
		} finally {
			// Load failed: the edits are copied onto the summary so the reopened dialog shows
			// them, and the method returns from inside the finally block.
			if (activityNode == null) {
				if (title != null && !title.trim().equals("")) {
					tempSelectedNode.setName(title);
				} else if(taskName != null && !taskName.trim().equals("")) {
					tempSelectedNode.setName(taskName);
				}
				 
				if (assignedTo != null && assignedTo.getDisplayName() != null && !assignedTo.getDisplayName().equals(DlgConst.ASSIGN_TO_ANYONE))
					tempSelectedNode.setAssignedTo(assignedTo);
				else
					try {
						// An assignee of anyone, or none, clears the assignment; a failure here is
						// only printed.
						tempSelectedNode.unsetAssignedTo();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				
				// Unlike creation, a blank due date clears the date.
				if (dueDate != null && !dueDate.trim().equals("")) {
					tempSelectedNode.setDueDate((DateHelper.combineDates(dueDate)));
				}else {
					tempSelectedNode.setDueDate(null);
				}
				
				tempSelectedNode.setDescription(message);
				
				// No tags, or none after parsing, sets a one-element array holding an empty string
				// rather than leaving the old tags.
				if (tags != null && !tags.trim().equals("")) {
					String[] tagArray = Utilities.parseString(tags);
					if (tagArray.length > 0){
						tempSelectedNode.setTagNames(tagArray);
					}
					else
						tempSelectedNode.setTagNames(new String[] { "" });
				}else
					tempSelectedNode.setTagNames(new String[] { "" });
				
				if (isPrivate != null) {
					tempSelectedNode.setPrivate((isPrivate).booleanValue());
				}else
					tempSelectedNode.setPrivate(false);
				// Parent order: explicit parent id, then section, then the activity itself when
				// the summary has no parent, e.g. no parent id, no section and a null parent gives
				// the activity uuid.
				if (parentId != null) {
					tempSelectedNode.setParentUuid(parentId);
				} else if (section != null && !section.equals("")) {
					tempSelectedNode.setParentUuid(section);
				} else if(tempSelectedNode.getParentUuid() == null) {
					tempSelectedNode.setParentUuid(tempSelectedNode.getActivityUuid());
				}

				final String nodeType = tempSelectedNode.getType();
				new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title")){
					@Override
					public IStatus runInUIThread(IProgressMonitor monitor) {
						String msg = null;
						if("activities/task".equals(nodeType)){
							msg = ActivityshelfPlugin.getResourceString("str.ae.client.update.todo.error.message");
						} else {
							msg = ActivityshelfPlugin.getResourceString("str.ae.client.update.entry.error.message");
						}
						MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title"), msg);
						return Status.OK_STATUS;
					}					
				}.schedule();
				ObjectHandlerDelegate.openObjectInEditDialog(tempSelectedNode, display);
				return;
			}
		}
		// The baseline is rebuilt from the freshly loaded node, so removals are worked out against
		// the fields the server holds now.
		resetOriginalFieldUuids(activityNode);
		
		if (title != null && !title.trim().equals("")) {
			activityNode.setName(title);
		} else if(taskName != null && !taskName.trim().equals("")) {
			activityNode.setName(taskName);
		}
		 
		
		// Same assignee rule as the fallback above, but a failure to unset is logged.
		if (assignedTo != null && assignedTo.getDisplayName() != null && !assignedTo.getDisplayName().equals(DlgConst.ASSIGN_TO_ANYONE))
			activityNode.setAssignedTo(assignedTo);
		else
			try {
				activityNode.unsetAssignedTo();
			} catch (Exception e) {
				log(e, "err.generic");
			}
	
		if (dueDate != null && !dueDate.trim().equals("")) {
			activityNode.setDueDate((DateHelper.combineDates(dueDate)));
		}else
			activityNode.setDueDate(null);
		
		activityNode.setDescription(message);
		activityNode.setDescriptionMimeType("text/html");
		
		if (tags != null && !tags.trim().equals("")) {
			String[] tagArray = Utilities.parseString(tags);
			if (tagArray.length > 0){
				activityNode.setTagNames(tagArray);
			}
			else
				activityNode.setTagNames(new String[] { "" });
		}else
			activityNode.setTagNames(new String[] { "" });

		if (isPrivate != null)
			activityNode.setPrivate((isPrivate).booleanValue());
		else
			activityNode.setPrivate(false);
		// Same order as above, with two more steps: keep the summary's parent when the loaded node
		// has none, and when the summary's parent is not the activity, look it up, and if it is a
		// section, move the node to the top level of the activity.
		if (parentId != null){
			activityNode.setParentUuid(parentId);
		}
		else if (section != null && !section.equals("")) {
			activityNode.setParentUuid(section);
		} else if(tempSelectedNode.getParentUuid() != null && activityNode.getParentUuid() == null){
			activityNode.setParentUuid(tempSelectedNode.getParentUuid());
		} else if (tempSelectedNode.getParentUuid() != null && !tempSelectedNode.getParentUuid().equals(tempSelectedNode.getActivityUuid())) {
			try{
				//still check. Its possible the parent is changing from a section to the top level of the activity
				NodeSummary parent = (NodeSummary) OAServiceManager
						.getOAService().getActivityNode(tempSelectedNode.getParentUuid());
				if (parent != null && "activities/section".equals(parent.getType())) {
					activityNode.setParentUuid(tempSelectedNode.getActivityUuid());
				} 
			}catch (Exception e){
				//do nothing
			}
		}
		// Uuids of the fields still in the dialog; whatever is in the baseline but not here is
		// removed below.
		List<String> nonRemovedFields = new ArrayList<String>();
		
		//attach the uuids of fields already on the node to their display objects
		checkForAlreadyAddedFields(_existingFields,activityNode);
		
		Iterator<EntryFieldDataObject> i = _existingFields.iterator();
		while(i.hasNext()) {
			EntryFieldDataObject field = i.next();//the display data object
						
			// The uuid placed in the misc map by checkForAlreadyAddedFields; a display field whose
			// uuid matches no field on the node is treated as new.
			String uuid = (String)field.getValueFromMiscMap(DlgConst.ENTRYFIELDID);//this is the uuid that came with the field
			nonRemovedFields.add(uuid);
			Field fieldFromServer = activityNode.getField(uuid);
			if(fieldFromServer == null){//in this case something has been added so add it to the activity node
				_modifiedFields.add(field);
			}else{
				updateCustomField(fieldFromServer,field,activityNode);//now just modify it				
				
				//a new file in a file field is uploaded as new content, so the old field may be removed
				if(fieldFromServer.getType() == Field.FieldType.FILE){
					// With a non-blank path the old file field is dropped from the kept list, so
					// it can be removed once the new file is uploaded as content.
					String fileName = (String)field.getValue();
					if(fileName != null && !fileName.trim().equals("")){
						nonRemovedFields.remove(uuid);
					}
				}
			}			
		}
		
		addCustomFields(_modifiedFields,activityNode);//new fields will now be added to those already on the activity
		
		// For example, a baseline of [A, B, C] with [A, C] still in the dialog gives [B].
		List<String> toRemove = removeFieldsDuringUpdate(_origionalFieldUuids, nonRemovedFields);
		if(toRemove != null && toRemove.size() > 0){			
			Iterator<String> iterator = toRemove.iterator();
			while(iterator.hasNext()){
				
				String fieldId = iterator.next();
				// File fields whose link StoreForFileLinks still tracks are kept even when listed
				// for removal.
				if(checkifsafetoremove(fieldId,activityNode))
					activityNode.removeField(activityNode.getField(fieldId));
			}
		}
		
		
		try {
			// Same overload choice as in createActivityNode: the content list is only sent when
			// this edit picked files.
			if(contentList.size()>0)
				OAServiceManager.getOAService()
				.updateActivityNode(activityNode,contentList);
			else
				OAServiceManager.getOAService()
				.updateActivityNode(activityNode);
		} catch (Exception e) {
			// HTTP status is taken from the end of the exception message, so a message ending in
			// "413" gets the file-size dialog and one ending in "415" the unsupported-type dialog.
			if (e.getMessage() != null && e.getMessage().endsWith("413")) {// 413 - request entity too large
				final String fileName = tempSelectedNode.getName();
				new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title")) {
					

					@Override
					public IStatus runInUIThread(IProgressMonitor monitor) {
						MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
								ActivityshelfPlugin.getResourceString("str.error.content.rejected.title"),
								ActivityshelfPlugin.getResourceString("str.ae.client.err.unsupportedmime.entry.filesize",fileName));
						
						return Status.OK_STATUS;
					}					
				}.schedule();
			} else if (e.getMessage() != null && e.getMessage().endsWith("415")) {// 415 - unsupported media type
				final String fileName = tempSelectedNode.getName();
				new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title")) {
					

					@Override
					public IStatus runInUIThread(IProgressMonitor monitor) {
						MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
								ActivityshelfPlugin.getResourceString("str.error.content.rejected.title"), 
								ActivityshelfPlugin.getResourceString("str.ae.client.err.unsupportedmime.entry",fileName));
						return Status.OK_STATUS;
					}					
				}.schedule();
				
			}else if (e.getCause() != null && e.getCause() instanceof ContentSizeLimitExceededException) {
				final String fileName = tempSelectedNode.getName();
				new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title")) {
					

					@Override
					public IStatus runInUIThread(IProgressMonitor monitor) {
						MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
								ActivityshelfPlugin.getResourceString("str.error.content.rejected.title"), 
								ActivityshelfPlugin.getResourceString("str.error.file.upload.some.content.reject",fileName));
						return Status.OK_STATUS;
					}					
				}.schedule();
				
			}else {
				// Any other failure is logged, shown as an update error, and the edit dialog
				// reopens with the modified node so the changes can be resent.
				log(e, "err.generic");
				final String nodeType = activityNode.getType();
				new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title")){
					@Override
					public IStatus runInUIThread(IProgressMonitor monitor) {
						String msg = null;
						if("activities/task".equals(nodeType)){
							msg = ActivityshelfPlugin.getResourceString("str.ae.client.update.todo.error.message");
						} else {
							msg = ActivityshelfPlugin.getResourceString("str.ae.client.update.entry.error.message");
						}
						MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title"), msg);
						return Status.OK_STATUS;
					}					
				}.schedule();
				ObjectHandlerDelegate.openObjectInEditDialog(activityNode, display);
			
			}
		}
		
		

	}

	/**
	 * Returns false only for a file field whose content uri is still tracked by StoreForFileLinks;
	 * every other field may go. The field id must exist on the node, as its type is read without a
	 * null check.
	 */
	private boolean checkifsafetoremove(String fieldId, ActivityNode activityNode) {
		Field f = activityNode.getField(fieldId);
		
		if(f.getType() == Field.FieldType.FILE ){
			String filepath = ((FieldFileValue )f).getContentUri();
			if(StoreForFileLinks.containsContentUri(filepath)){
				//the file link is still tracked in StoreForFileLinks, so keep the field
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * Builds dialog data for an existing node, resetting the shared name list, the field uuid
	 * baseline and positionIndicator. Task2.0 handlers also get the ACL entries, each stored field
	 * becomes a numbered EntryFieldDataObject, and for to-do nodes the activity name is fetched
	 * before returning.
	 */
	public DisplayData convertToDisplayData(NodeSummary tempSelectedNode) {
		nameConstantsAlreadyAdded = new ArrayList<String>();
		DisplayData displayData = new DisplayData(true);
		displayData.createPermissionHelper(tempSelectedNode);
		_origionalFieldUuids = new ArrayList<String>();
		displayData.setDefaultValue(DlgConst.TASKK, tempSelectedNode.getName());
		displayData.setDefaultValue(DlgConst.ASSIGNEDTO, tempSelectedNode.getAssignedTo());
		//task2.0 handlers also get the ACL entries of the activity
		if (getType().equals("activities/task2.0")) {
			try { 
				String activityUuid = tempSelectedNode.getActivityUuid();
				Activity activity = OAServiceManager.getOAService().getActivity(activityUuid);
				// For a community activity, the ACL lookup uses a marked activity uuid when the
				// node has explicit membership and the marked community uuid otherwise; any
				// failure is logged and leaves the member list unset.
				if (activity.isCommunityActivity() && activity.getCommunityUuid() != null)
				{
					if (tempSelectedNode.isExplicitMembershipCommunityActivity())
						activityUuid = ServiceUtilities.markAsCommunityExplicitUuid(activityUuid);
					else
						activityUuid = ServiceUtilities.markAsCommunityUuid(activity.getCommunityUuid());
				}
				AclEntry[] members = OAServiceManager.getOAService().getACLEntries(activityUuid);
				 
				displayData.setDefaultValue(DlgConst.MEMBERLIST, members);
			} catch (Exception e) {
				log(e, "err.generic");			
			}
		}
		Date dueDate = tempSelectedNode.getDueDate();
		if (dueDate != null)
			displayData.setDefaultValue(DlgConst.DUEDATEK, DateHelper.dateFormatShort.format(dueDate));
		String message = Utilities.getMessage(tempSelectedNode);
		
		
		displayData.setDefaultValue(DlgConst.MESSAGEK, message);
		
		String tagsString = Utilities.tagArrayToString(tempSelectedNode.getTagNames());
		displayData.setDefaultValue(DlgConst.TAGSK, tagsString);
		displayData.setDefaultValue(DlgConst.TAGSLABELK, tagsString);
		
		String defaultValue = tempSelectedNode.getName();
		displayData.setDefaultValue(DlgConst.TITLE, defaultValue);
		
		Boolean objDefaultIsPrivate = new Boolean(tempSelectedNode.isPrivate());
		displayData.setDefaultValue(DlgConst.PRIVATEK, objDefaultIsPrivate);
		
		// Sections can come back null when offline or on failure; a null array is then stored as
		// the section choices.
		String activityUuid = tempSelectedNode.getActivityUuid().trim();
		NodeCollection sections = null;
		NodeSummary[] sectionNodes = null;
		if (activityUuid != null){
			sections = getSections(activityUuid);
		}
		if (sections != null)
			sectionNodes = sections.getNodes();
		displayData.setDefaultValue(DlgConst.SECTIONFIELDCONSTANT, sectionNodes);
		
		
		List<Field> fields = tempSelectedNode.getFields();
		// Numbering restarts at 0 before the null-fields return, so the first field gets keys like
		// "0_" plus its constant.
		positionIndicator = 0;
		if (fields == null){
			return displayData;
		}
		
		//first put all the field uuids into an arrayList
		Iterator<Field>  iterator = fields.iterator();
		while (iterator.hasNext()) {
			Field field = iterator.next();
			_origionalFieldUuids.add(field.getUuid());
		}
		
		iterator = fields.iterator();
		while (iterator.hasNext()) {
			Field field = iterator.next();
			convertFieldValuesToDisplayData(field,displayData);
		}
			
		if(tempSelectedNode.getType().equals("activities/task")){
			// The activity name is fetched in a background Job while join blocks this call until
			// it ends, so the returned data already holds it; a failure is logged and leaves the
			// name unset.
			Job job = new Job("NodePreview:createCommonHeader") {//$NON-NLS-1$
				protected IStatus run(IProgressMonitor monitor) {
					try {
						displayData.setDefaultValue(DlgConst.ACTIVITYNAME,
								Utilities.getActivityName(tempSelectedNode));
					} catch (Exception e) {
						Logger logger = ActivityshelfPlugin.getLogger();
						if (logger.isLoggable(Level.SEVERE)) {
							logger.log(Level.SEVERE,"err.generic", e); //$NON-NLS-1$
						}
					}
					return Status.OK_STATUS;
				}
			};
			job.schedule();
			try {
				job.join();
			} catch (InterruptedException e) {
				Logger logger = ActivityshelfPlugin.getLogger();
				if (logger.isLoggable(Level.SEVERE)) {
					logger.log(Level.SEVERE,"err.generic", e); //$NON-NLS-1$
				}
			}
		}		
		
		return displayData;
	}
	
	
	/**
	 * Copies only non-null values from the node into existing display data, without custom fields
	 * and without resetting any shared state; the name fills both the task name and the title.
	 */
	public void copyToDisplayData(NodeSummary node, DisplayData displayData) {
		
		String defaultValue = node.getName();
		if (defaultValue != null)
			displayData.setDefaultValue(DlgConst.TASKK, defaultValue);
		
		MemberProfile assignedTo = node.getAssignedTo();
		if (assignedTo != null)
			displayData.setDefaultValue(DlgConst.ASSIGNEDTO, assignedTo);
			
		Date dueDate = node.getDueDate();
		if (dueDate != null)
			displayData.setDefaultValue(DlgConst.DUEDATEK, DateHelper.dateFormatShort.format(dueDate));
		
		defaultValue = node.getDescription();
		if (defaultValue != null)
			displayData.setDefaultValue(DlgConst.MESSAGEK, defaultValue);
	 
		String[] tagNames = node.getTagNames();
		if (tagNames != null) {
			String tagList = Utilities.tagArrayToString(tagNames);
			displayData.setDefaultValue(DlgConst.TAGSK, tagList);
			displayData.setDefaultValue(DlgConst.TAGSLABELK, tagList);
		}
		
		defaultValue = node.getName();
		if (defaultValue != null)
			displayData.setDefaultValue(DlgConst.TITLE, defaultValue);
		
		// A newly built Boolean is never null, so the privacy flag is always copied.
		Boolean objDefaultIsPrivate = new Boolean(node.isPrivate());
		if (objDefaultIsPrivate != null)
			displayData.setDefaultValue(DlgConst.PRIVATEK, objDefaultIsPrivate);
	}
	
	/**
	 * Next number for a custom field key; advanced by getNextIncrementedConstant and reset only in
	 * convertToDisplayData.
	 */
	protected int positionIndicator = 0;
	/**
	 * Addresses that matched no person or group in getMembershipProfilesVector; created on the
	 * first miss and only appended to within this class.
	 */
	private Vector<String> _personsNotAdded;

	
	/**
	 * Each known field type becomes one EntryFieldDataObject under a new numbered key, with the
	 * matching dialog type constant as its type, which addCustomFields later compares against.
	 * Unknown types get no object and use no number.
	 */
	public void convertFieldValuesToDisplayData(Field field, DisplayData displayData) {
		
		if (field.getType() == Field.FieldType.TEXT){
			FieldTextValue textField = (FieldTextValue) field;
			String dialogConstant = getNextIncrementedConstant(DlgConst.TEXT);
			EntryFieldDataObject dataObject = new EntryFieldDataObject(dialogConstant);
			dataObject.setLabel(textField.getName());
			dataObject.setType(DlgConst.TEXT);
			// Text values are trimmed before display.
			dataObject.setValue(textField.getShortText().trim());			 
			displayData.setDefaultValue(dialogConstant,dataObject);				
				
		} 
		else if (field.getType() == Field.FieldType.DATE ){
			FieldDateValue dateField = (FieldDateValue)field;
			String dialogConstant = getNextIncrementedConstant(DlgConst.DUEDATEK);
			EntryFieldDataObject dataObject = new EntryFieldDataObject(dialogConstant);
			dataObject.setLabel(dateField.getName());
			dataObject.setType(DlgConst.DUEDATEK);
			dataObject.setValue(dateField.getDateValue());
			displayData.setDefaultValue(dialogConstant,dataObject);
		}
		else if (field.getType() == Field.FieldType.PERSON ){
			FieldPersonValue personField = (FieldPersonValue)field;
			String dialogConstant = getNextIncrementedConstant(DlgConst.NAMEK);
			EntryFieldDataObject dataObject = new EntryFieldDataObject(dialogConstant);
			dataObject.setLabel(personField.getName());
			dataObject.setType(DlgConst.NAMEK);
			// A person field shows only the email, and nothing when the person or email is
			// missing.
			if(personField.getPersonValue() != null && personField.getPersonValue().getEmail() != null)
				dataObject.setValue(personField.getPersonValue().getEmail().trim());
			displayData.setDefaultValue(dialogConstant,dataObject);
		}
		else if (field.getType() == Field.FieldType.URI ){
			FieldUriValue uriField = (FieldUriValue) field;
			String dialogConstant = getNextIncrementedConstant(DlgConst.LINKK);
			EntryFieldDataObject dataObject = new EntryFieldDataObject(dialogConstant);
			dataObject.setLabel(uriField.getName());
			dataObject.setType(DlgConst.LINKK);
			dataObject.setValue(uriField.getUriValue());	
			dataObject.addEntryToMiscMap("NAMEOFLINK", uriField.getUriTitle());//need to track the name of a link separately for url links
			displayData.setDefaultValue(dialogConstant,dataObject);
		}
		else if (field.getType() == Field.FieldType.FILE ){
			FieldFileValue fileField = (FieldFileValue) field;
			String dialogConstant = getNextIncrementedConstant(DlgConst.FILEPATHK);
			EntryFieldDataObject dataObject = new EntryFieldDataObject(dialogConstant);
			dataObject.setLabel(fileField.getName());
			dataObject.setType(DlgConst.FILEPATHK);
			// The dialog receives the stored content uri, not a local path; updateCustomField
			// treats a blank value as no new file.
			dataObject.setValue(fileField.getContentUri());
			displayData.setDefaultValue(dialogConstant,dataObject);
		}
	}
	
	
	/**
	 * For example, with positionIndicator at 2 and constant X this returns "2_X" and moves the
	 * counter to 3; the digit before the underscore is what lets the key pass the indexOf("_") > 0
	 * filter.
	 */
	private String getNextIncrementedConstant(String dialogConstant) {
		String zero = "";
		String value = positionIndicator + "_" + dialogConstant;
		positionIndicator++;
		return value;
	}
	
	/**
	 * Creating under a section stores that section's name; under any other node the activity's
	 * sections are loaded as choices.
	 */
	protected void setInitialDisplayData(DisplayData displayData, NodeSummary node) {
		String type = node.getType();
		if (type != null && type.equals("activities/section")) {
			String sectionName = node.getName();
			displayData.setDefaultValue(DlgConst.SECTIONNAMEFORNEWENTRY, sectionName);
		} else {
			NodeCollection sections = getSections(node.getActivityUuid());
			NodeSummary[] sectionNodes = sections != null ? sections.getNodes() : null;
			displayData.setDefaultValue(DlgConst.SECTIONFIELDCONSTANT, sectionNodes);
		}
	}
	
	/**
	 * Returns null when the service is not connected, and also when the call fails, after logging;
	 * the range 0 to Integer.MAX_VALUE asks for every section.
	 */
	protected NodeCollection getSections(String activityUuid) {
		NodeCollection sections = null;
		try {
			if (!OAServiceManager.isConnected())
				return null;
			sections = (OAServiceManager.getOAService()).getSections(activityUuid,
					0, Integer.MAX_VALUE);
		} catch (Exception e) {
			log(e, "err.generic");
		}
		return sections;
	}
	
	
	/**
	 * Turns display fields into new node fields by type: text, date, link and person fields are
	 * added to the node, while file paths become Content in contentList and are not added as
	 * fields.
	 */
	protected void addCustomFields(List<EntryFieldDataObject> object, ActivityNode activityNode) {
		Iterator<EntryFieldDataObject> i = object.iterator();
		while(i.hasNext()) {
			EntryFieldDataObject field = i.next();
			String displayType = field.getType();
			String displayName = field.getLabel();
			
			// The constant is recorded before the type branch, so a file field skipped for a blank
			// path is still recorded.
			if(nameConstantsAlreadyAdded!= null)
				nameConstantsAlreadyAdded.add(field.getFieldConstant());
			
			// Types are compared by reference, so this matches only when the data object holds the
			// DlgConst constant itself, as convertFieldValuesToDisplayData stores it.
			if(displayType == DlgConst.TEXT) {
				FieldTextValue textValue = new FieldTextValue(displayName);
				textValue.setShortText((String)field.getValue());	
				activityNode.addField(textValue);
			}
			else if(displayType == DlgConst.DUEDATEK) {
				FieldDateValue dueDateValue = new FieldDateValue(displayName);
				dueDateValue.setName(displayName);
				dueDateValue.setDateValue(DateHelper.combineDates((String)field.getValue()));
				activityNode.addField(dueDateValue);
			}
			else if(displayType == DlgConst.LINKK) {
				
				FieldUriValue uriValue = new FieldUriValue(displayName);
				String url = (String)field.getValue();
				uriValue.setUriValue(url);
				String nameOfLink = (String)field.getValueFromMiscMap("NAMEOFLINK");
				
				if(nameOfLink != null)//the name of the link here is more important than the name
					uriValue.setUriTitle(nameOfLink);
				
				// With no link name the title comes from the content introspector; if the URL does
				// not parse, null is passed, and any exception in getDisplayName gives an empty
				// title.
				if(nameOfLink == null || nameOfLink.trim().equals("")){
					URI u = null;
					
					try {
						u = new URI(url);
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
					uriValue.setUriTitle(getDisplayName(u, null));
				}
				activityNode.addField(uriValue);
			}
			else if(displayType == DlgConst.FILEPATHK) {
				
				String filePath = (String)field.getValue();
				if(filePath == null || filePath.trim().equals(""))
					continue;//could be that the user filled out other stuff in advanced but not the file path in which case this field is skipped as if nothing happened
				
				// A null Content from Utilities.contentFromFile is dropped without a message.
				Content content = Utilities.contentFromFile(filePath);
				if (content != null) {
					content.setFileLabel(displayName);
					this.contentList.add(content);
				}
			}	
			else if(displayType == DlgConst.NAMEK) {
				
				// Resolving the addresses also records those that fail in _personsNotAdded.
				List<MemberProfile> profiles = getMembershipProfilesVector((String)field.getValue());
				
				// When nothing resolves, the raw input is kept as text so the value is not lost.
				if(profiles.size() < 1){//in this case then just save it as a text field				
					FieldTextValue textValue = new FieldTextValue(displayName);
					textValue.setShortText((String)field.getValue());	
					activityNode.addField(textValue);						 
				}else{				
					Iterator<MemberProfile> iterator = profiles.iterator();
					while(iterator.hasNext()) {//individuals become person fields, anything else a text field
						MemberProfile profile = iterator.next();						
						if(profile.getMemberType() == MemberProfile.MemberType.PERSON){
							FieldPersonValue personValue = new FieldPersonValue(displayName);
							personValue.setPersonValue(profile);
					 
							activityNode.addField(personValue);
							 
						}else{
							FieldTextValue textValue = new FieldTextValue(displayName);
							textValue.setShortText(profile.getDisplayName());
							activityNode.addField(textValue);
							 
						}
					} 
					
				}		
			}			
		}
		 
	}

	/**
	 * Writes one dialog field back into the matching server field, keyed by the server field's
	 * type. The label is only changed when non-null, and person fields may be swapped for text
	 * fields on the node.
	 */
	protected void updateCustomField(Field fieldFromServer, EntryFieldDataObject displayField, ActivityNode activityNode) {
		
		int fieldType = fieldFromServer.getType();
		String displayName = displayField.getLabel();	
		
		if(fieldType == Field.FieldType.TEXT) {			
			FieldTextValue textValue = (FieldTextValue)fieldFromServer;
			if(displayName != null)
				textValue.setName(displayName);
			textValue.setShortText((String)displayField.getValue());
			 
		 }
			else if(fieldType == Field.FieldType.DATE) {
				FieldDateValue dueDateValue = (FieldDateValue)fieldFromServer;
				if(displayName != null)
					dueDateValue.setName(displayName);
				dueDateValue.setDateValue(DateHelper.combineDates((String)displayField.getValue()));
			}
			else if(fieldType == Field.FieldType.URI) {
				FieldUriValue uriValue = (FieldUriValue)fieldFromServer;
				 
				if(displayName != null)
					uriValue.setName(displayName);				
				
				uriValue.setUriValue((String)displayField.getValue());
				 
				String nameOfLink = (String)displayField.getValueFromMiscMap("NAMEOFLINK");
				if(nameOfLink != null)
					uriValue.setUriTitle(nameOfLink);
				
				if(nameOfLink == null || nameOfLink.trim().equals("")){
					URI u = null;
					
					try {
						u = new URI((String)displayField.getValue());
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
					
					uriValue.setUriTitle(getDisplayName(u, null));
				}
				 
			}
			else if(fieldType == Field.FieldType.FILE) {
				
				String filePath = (String)displayField.getValue();
				if(filePath == null || filePath.trim().equals("")){
					
					FieldFileValue fileValue = (FieldFileValue)fieldFromServer;
					 
					// Blank path: only the label can change, and the stored file is kept.
					if(!fileValue.getName().equals(displayName))
						fileValue.setName(displayName);

					return;//could be that the user filled out other stuff in advanced but not the file path in which case returns as if nothing happened
				}
				// A new path is uploaded as content; updateActivityNode then drops this uuid from
				// the kept list so the old field can be removed.
				Content content = Utilities.contentFromFile(filePath);
				
				if (content != null) {
					content.setFileLabel(displayName);
					this.contentList.add(content);
				}
			}
			
			else if(fieldType == Field.FieldType.PERSON) {
				
				List<MemberProfile> profiles = getMembershipProfilesVector((String)displayField.getValue());

				// No match for the entered value: a new text field with the raw value replaces the
				// person field.
				if(profiles.size() < 1){	//no profile found: replace the person field with a text field holding the entered value			
					
					FieldTextValue textValue = new FieldTextValue(displayName);
					textValue.setShortText((String)displayField.getValue());	
					activityNode.addField(textValue);						 
					activityNode.removeField((FieldPersonValue)fieldFromServer);
					
				}else{				
					
					Iterator<MemberProfile> iterator = profiles.iterator();
					// The same person field is reset and refilled for each person, so with "a@x,
					// b@x" both resolving it ends holding b@x; each non-person profile adds a text
					// field and removes the person field.
					while(iterator.hasNext()) {//individuals update the person field, anything else replaces it with a text field
						MemberProfile profile = iterator.next();						
						if(profile.getMemberType() == MemberProfile.MemberType.PERSON){
							
							FieldPersonValue personValue = (FieldPersonValue)fieldFromServer;
							
							if(displayName != null)
								personValue.setName(displayName);
							
							personValue.resetValue();
							
							personValue.setPersonValue(profile);
							// The field is marked UPDATED so the changed person is sent with the
							// update.
							personValue.setUpdateState(Field.UPDATED);
					 				 
						}else{
						
							FieldTextValue textValue = new FieldTextValue(displayName);
							textValue.setShortText(profile.getDisplayName());
							activityNode.addField(textValue);
							activityNode.removeField((FieldPersonValue)fieldFromServer);
							
						}						
					} 
					
				}
			
			}			
		 
		
	}

	/**
	 * Returns a profile for each address that matches a person by email or, failing that, a group
	 * by name; others are added to _personsNotAdded. If the list cannot be parsed the error is
	 * printed and the result is empty.
	 */
	private List<MemberProfile> getMembershipProfilesVector(String dataObjectEmailsString) {
		
		 List<MemberProfile> profiles = new ArrayList<MemberProfile>();
		 String emailsFromDataObject = getEmails(dataObjectEmailsString);

		 String[] emailsFromDataObjectArray = null;
			try {
				emailsFromDataObjectArray = MailUtils.parseEmailList(emailsFromDataObject);
			} catch (AddressException e1) {
				e1.printStackTrace();
			}
			
			int numberOfemailsFromField = emailsFromDataObjectArray == null ? 0 : emailsFromDataObjectArray.length;
			for (int j = 0; j < numberOfemailsFromField; j++) {
				String emailToSearch = emailsFromDataObjectArray[j];
				MemberProfile mp = (OAServiceManager.getOAService()).getMemberProfileByEmail(emailToSearch);
				
				// The email lookup misses both unknown addresses and group names, so the same
				// string is tried again as a group name.
				if(mp == null){//either it doesn't exists in which case we will be creating a text field or it is a group email
					mp = (OAServiceManager.getOAService()).getGroupMemberProfileByName(emailToSearch);
				}
				if(mp != null){				 
					profiles.add(mp);
				 
				} else if(emailToSearch != null && !emailToSearch.trim().equals("")){
					if(_personsNotAdded==null)
						_personsNotAdded = new Vector<String>();
					_personsNotAdded.addElement(emailToSearch);
				}
			 
			}
			 
		return profiles;
	}

	private String getEmails(String fieldString) {
		if(fieldString == null)
			return null;
		
		String answer = null;
		Vector<String> list = new Vector<String>();
		String[] temp = null;
		
		// Commas always split, so a display name containing a comma becomes two separate tokens.
		StringTokenizer st = new StringTokenizer(fieldString, ",");
			
		while (st.hasMoreTokens()) {
	       	String value = st.nextToken().trim();
	        if (!value.equals(""))
			list.addElement(value);
		}
			
		temp = new String[list.size()];
		String[] result = null;

		for (int i = 0; i < list.size(); i++) {
			temp[i] = getEmail(list.elementAt(i).trim());//takes the address between < and > if present
		}
		
		answer = "";
		if (temp.length == 0) {
			return null;
		}
		else {
			String tmp = temp[0].trim();
			for (int i = 1; i < temp.length; i++) {
				tmp = tmp + ","+ temp[i].trim();
			}
			answer = tmp;
		}
		
		return answer;								
	}
	
	
	private String getEmail(String s){
		String email = null;
		
		 
		int emailAddressStartsAt = s.indexOf("<");
		int emailAddressEndsAt = s.indexOf(">");

		// need to check for two angle bracket otherwise known personal
		// name
		if (emailAddressStartsAt > -1 && emailAddressEndsAt > -1) {
			email = s.substring(emailAddressStartsAt + 1,emailAddressEndsAt);
		} else {// this should happen when field doesn't have an email
			email = s;
		}
	 
	return email;
	}
	
	/*
	 * This method returns a list of the uuids that must be removed
	 * It subtracts the uuids remaining in the edit dialog from the uuids for this activity node
	 */
	
	protected List<String> removeFieldsDuringUpdate(List<String> originalUuidsForNode, List<String> remainingUuidsInEditDialog) {
		
		// Either list missing gives null, and the caller then removes nothing.
		if(originalUuidsForNode == null || remainingUuidsInEditDialog == null)
			return null;
			
		  
		// Works on a copy so the caller's baseline is left as it is; removeAll drops every copy of
		// a kept uuid.
		List<String> baselineListIncludingUuidsToRemove = new ArrayList<String>(originalUuidsForNode);
		
		baselineListIncludingUuidsToRemove.removeAll(remainingUuidsInEditDialog);
		
		return baselineListIncludingUuidsToRemove;
		
	}

	/*
	 * returns an icon
	 * @see com.ibm.openactivities.client.common.ObjectHandler#getIcon(com.ibm.openactivities.data.NodeSummary)
	 */
	public Image getIcon(NodeSummary node) {
		// Only a node with exactly one field gets a field-based icon; none, several or no fields
		// use the handler icon.
		if(node == null || node.getFields() == null || node.getFields().size() != 1)
			return getIcon();
		
		Iterator<Field> iterator = node.getFields().iterator();
		while(iterator.hasNext()){
			Field field = iterator.next();
			if (field instanceof FieldFileValue && field.getType() == Field.FieldType.FILE ){				
				String contentUri = ((FieldFileValue)field).getContentUri();
				if(contentUri == null)
					return getIcon();
				
				return Utilities.getIconForFile(contentUri);
				 
			}else if (field instanceof FieldUriValue && field.getType() == Field.FieldType.URI ){
				String contentUri = ((FieldUriValue)field).getUriValue();
				
				// A link starting with "notes:" (ignoring case and surrounding spaces) gets the
				// notes image, and any other link the bookmark image.
				if(contentUri != null && contentUri.trim().toLowerCase().startsWith("notes:"))
					return ActivityshelfPlugin.getImage("image.lotusnotes");
				
				return ActivityshelfPlugin.getImage("image.bookmark");
			}
		}
		
		return getIcon();
	 
	}

	/**
	 * Opens this BaseDialog in a tab view. (non-Javadoc)
	 * 
	 * @see com.ibm.openactivities.client.common.ObjectHandler#openObject(com.ibm.openactivities.data.NodeSummary)
	 */
	public boolean openObject(NodeSummary node) {
		// A double-click on an entry, reply or task with one file or link field opens that file or
		// link directly; every other case builds read-only dialog data and opens it in a tab view
		// from a UI job. Returns false only for a null node.
		if(node == null)
			return false;
		
		//If this node has only one field and that field is a file or link.. and the user double clicked on it... open it.
		if(ObjectHandlerDelegate.isOpenByDoubleClick()){
			// The double-click flag is cleared first so only one open takes this shortcut.
			ObjectHandlerDelegate.setOpenByDoubleClick(false);
			if(node.getFields() != null && node.getFields().size() == 1){
				String nodeType = node.getType();
				if(nodeType.equals("activities/entry") || nodeType.equals("activities/reply") || nodeType.equals("activities/task")){
					Field field = node.getFields().get(0);
					if(field.getType() == Field.FieldType.FILE  ){
						FieldFileValue file = (FieldFileValue) field;
						// File fields go to FileFieldHandler, which asks the user how to open the
						// file.
						new FileFieldHandler(node).askUserOptionsToOpenFile(file);
						return true;
					} else if(field.getType() == Field.FieldType.URI){
						String urlOriginal = ((FieldUriValue)field).getUriValue();
						
						try {
							//checking for what kind of link this is
							URI contentURI = new URI(urlOriginal);
							ContentIntrospector introspector = COR.getContentIntrospector();
							// The introspector gives the handler and action for this URI; only an
							// OpenAction is run, and it is run on the UI thread.
							Object openAction = introspector.getActionHandler(contentURI, "commoninbox.open", null, null)
									.getAction(contentURI, null);
							
							if (openAction instanceof OpenAction) {
								new UIJob(ActivityshelfPlugin.getResourceString("str.ae.utilities.open.link")){
									@Override
									public IStatus runInUIThread(IProgressMonitor monitor) {	
										((OpenAction) openAction).open(contentURI);
										return Status.OK_STATUS;
									}						
								}.schedule();
							}
						} catch (CoreException e) {
							log(e,"err.generic");
						} catch (URISyntaxException e) {
							log(e,"err.generic");
						} catch (MissingResourceException e2) {
							
							// An unrecognized protocol gets an error box on the UI thread, in a
							// temporary shell that is disposed once the box closes.
							Display.getDefault().asyncExec(new Runnable() {				
								@Override
								public void run() {
									Shell shell = new Shell(SWT.NULL);
									MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
									box.setMessage(ActivityshelfPlugin.getResourceString("str.ae.client.open.unrecognized.protocol"));
									box.setText(ActivityshelfPlugin.getResourceString("str.ae.client.open.unrecognized.protocol.title"));
									box.open();
									shell.dispose();
								}
							});
							
						}
						//the method above opens the url in the background already so return true
						return true;
					}
				}
			}
		}		
		
		DisplayData displayData = convertToDisplayData(node);
		// Creator name and creation time are read without null checks, with the time shown
		// relative and prefixed by " - ".
		displayData.setDefaultValue(DlgConst.CREATEDBYLABELK, node.getCreated().
				getMemberProfile().getDisplayName());
		displayData.setDefaultValue(DlgConst.CREATIONDATELABELK, " - "
				+ DateHelper.formatToRelativeTime(node.getCreated().getDate()));

		// Both updater values are set inside one try; any exception, including from a missing
		// last-modified record, is logged and leaves the rest unset.
		try{
		if(node!=null)
			if(node.getLastModified() != null)
				if(node.getLastModified().getMemberProfile() != null)
					displayData.setDefaultValue(DlgConst.UPDATEDBYNAME, node.getLastModified().
						getMemberProfile().getDisplayName());

			String temp = " - " + DateHelper.formatToRelativeTime(node.getLastModified().getDate());
			displayData.setDefaultValue(DlgConst.UPDATEDBYDATE, temp);

		}catch(Exception e){
			log(e,"err.generic");
		}
		Date dueDate = node.getDueDate();
		if (dueDate != null) {
			displayData.setDefaultValue(DlgConst.DUEDATEANDTIME, DateHelper.dateFormatMed.format(dueDate));
		}

		// The view mode is read now, before the UI job runs later.
		String viewMode = ObjectHandlerDelegate.getViewMode();

		// The dialog gets the strings "true" or "false"; matching created and modified dates count
		// as never updated.
		if (node.getLastModified() == null || node.getLastModified().getDate()
				.equals(node.getCreated().getDate())) {
			displayData.setDefaultValue(DlgConst.HASBEENUPDATED, "false");
		}else{
			displayData.setDefaultValue(DlgConst.HASBEENUPDATED, "true");
		}
		
		// Sections are loaded again here and replace the value set by convertToDisplayData.
		String activityUuid = node.getActivityUuid().trim();
		NodeCollection sections = null;
		NodeSummary[] sectionNodes = null;
		if (activityUuid != null) {
			sections = getSections(activityUuid);
		}
		if (sections != null)
			sectionNodes = sections.getNodes();
		displayData.setDefaultValue(DlgConst.SECTIONFIELDCONSTANT,
				sectionNodes);

		new UIJob("EntryHandler:openObject") {//$NON-NLS-1$
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				
				BaseDialog tool = getTool(false);

				if (tool == null) {
					return Status.CANCEL_STATUS;
				}

				// The cast holds because getTool(false) builds an EntryDialogReadOnly.
				EntryDialogReadOnly dialog = (EntryDialogReadOnly) tool;
				dialog.setNode(node);
				dialog.setData(displayData);
				dialog.setTitle(node.getName());
				Image icon = ObjectHandlerDelegate.getIcon(node.getType(), node);
				dialog.setIcon(icon);
				dialog.setOrientation(Utilities.getOrientationStyle(Display.getCurrent().getActiveShell()));
				
				new DialogViewHelper(dialog).openInTabView(node, null,null,null, true, viewMode);			
								
				return Status.OK_STATUS;
			} 
		}.schedule();									
		return true;
	}
	

	/**
	 * Any exception from the introspector gives an empty display name.
	 */
	private String getDisplayName(URI contentUri, Context context) {
		
		
		String displayName = null;
		ContentIntrospector introspector = COR.getContentIntrospector();
		
		try {
			displayName = introspector.getDisplayName(contentUri, context);
		} catch (Exception ee) {
			// it didn't matter if there was a problem getting the display Name
			displayName = "";
		}
		return displayName;
	}

	/**
	 * Lets callers that use addCustomFields or updateCustomField outside create or update start
	 * with an empty upload list.
	 */
	public void initContentList() {
		this.contentList = new ArrayList<Content>();

	}
	

	/**
	 * Counts file, bookmark, notes-link and web-link fields in flag bits and returns at most two
	 * icons. For example, one file plus two web links gives MULTIPLE_BOOKMARK with SINGLE_FILE and
	 * so the single combined icon; no fields gives an empty array.
	 */
	public Image[] getFieldIcons(NodeSummary node) {
		List<Field> fieldList = node.getFields();
		 
		if(fieldList == null)
			return new Image[] {};
		
		List<Image> imageList = new ArrayList<Image>();
		// Every kind starts at its none bit.
		int state = NO_FILE | NO_WEBLINK | NO_NOTESLINK | NO_BOOKMARK;
		 
		String path = null;
		
		for(Field f : fieldList){
			 if(f.getType() == Field.FieldType.FILE){
				
				// Each file field with a uri overwrites path, so the single-file icon uses the
				// last file seen.
				path = ((FieldFileValue) f).getContentUri();
				if(path == null)
					continue;
				else if((state & NO_FILE) != 0){
					// & binds tighter than |, so this clears the none bit and then sets the single
					// bit; a third file keeps the multiple bit unchanged.
					state = state & ~NO_FILE | SINGLE_FILE;
				} else if ((state & SINGLE_FILE) != 0){
					state = state & ~SINGLE_FILE | MULTIPLE_FILE;
				}
			} else if(f.getType() == Field.FieldType.URI){
					String uri = ((FieldUriValue)f).getUriValue();
					
					if(uri != null){
						// Every non-null link counts as a bookmark, and is also counted as either
						// a notes link or a web link below.
						if((state & NO_BOOKMARK) != 0){
							state = state & ~NO_BOOKMARK | SINGLE_BOOKMARK;
						}else if ((state & SINGLE_BOOKMARK) != 0){
							state = state & ~SINGLE_BOOKMARK | MULTIPLE_BOOKMARK;
						} 
					}
					
					if(uri != null && (uri.trim().toLowerCase().startsWith("notes:"))){
						if((state & NO_NOTESLINK) != 0){
							state = state & ~NO_NOTESLINK | SINGLE_NOTESLINK;
						}else if ((state & SINGLE_NOTESLINK) != 0){
							state = state & ~SINGLE_NOTESLINK | MULTIPLE_NOTESLINK;
						} 
					}else{
						if(uri == null)
							continue;
						else if((state & NO_WEBLINK) != 0){
							state = state & ~NO_WEBLINK | SINGLE_WEBLINK;
						}else if ((state & SINGLE_WEBLINK) != 0){
							state = state & ~SINGLE_WEBLINK | MULTIPLE_WEBLINK;
						}
							 
					}
				}			
		}
		 		 
		// Any bookmark together with any file gives only the combined icon.
		if((state & MULTIPLE_BOOKMARK) != 0 && (state & MULTIPLE_FILE) != 0)
			imageList.add(ActivityshelfPlugin.getImage("icon.MultipleBoomarksAndFiles"));
		else if((state & MULTIPLE_BOOKMARK) != 0 && (state & SINGLE_FILE) != 0)
			imageList.add(ActivityshelfPlugin.getImage("icon.MultipleBoomarksAndFiles"));
		else if((state & SINGLE_BOOKMARK) != 0 && (state & MULTIPLE_FILE) != 0)
			imageList.add(ActivityshelfPlugin.getImage("icon.MultipleBoomarksAndFiles"));
		else if((state & SINGLE_BOOKMARK) != 0 && (state & SINGLE_FILE) != 0)
			imageList.add(ActivityshelfPlugin.getImage("icon.MultipleBoomarksAndFiles"));
		else{
			if((state & SINGLE_BOOKMARK) != 0){
				// A single bookmark that is also the single notes link shows the notes image.
				if((state & SINGLE_NOTESLINK) != 0)
					imageList.add(ActivityshelfPlugin.getImage("image.lotusnotes"));
				else
					imageList.add(ActivityshelfPlugin.getImage("image.bookmark"));
			} else if((state & MULTIPLE_BOOKMARK) != 0){
				imageList.add(ActivityshelfPlugin.getImage("icon.MultipleBookMarks"));
			}			
				
			 
			if((state & SINGLE_FILE) != 0){
				if(path != null)
					imageList.add(Utilities.getIconForFile(path));
			}			
			else if((state & MULTIPLE_FILE) != 0){
				imageList.add(ActivityshelfPlugin.getImage("icon.MultipleFiles"));
			}
				
				 
		}
	 
		
		return  imageList.toArray(new Image[]{});
	 
	}
	
	/**
	 * Logs at SEVERE with err as the message key, only when that level is enabled.
	 */
	private void log(Exception e, String err) {
		Logger logger = ActivityshelfPlugin.getLogger();
		if (logger.isLoggable(Level.SEVERE)) {
			logger.log(Level.SEVERE,err, e);
		}
	}
	
	/**
	 * Gives the display field at index i the uuid of the node's field at index i when its constant
	 * is in nameConstantsAlreadyAdded, so it relies on the sorted dialog order matching the node's
	 * field order. The index advances for every display field, matched or not.
	 */
	public void checkForAlreadyAddedFields(List<EntryFieldDataObject> fields,NodeSummary node){
		if(node == null)
			return;
		int count = 0;
		String fieldEmailForPersonField = "";
		for(EntryFieldDataObject field : fields){
			String fieldConstant = field.getFieldConstant();
			if(nameConstantsAlreadyAdded.contains(fieldConstant)){
				//figure out the field uuid
				String uuid = node.getFields().get(count).getUuid();
				field.addEntryToMiscMap(DlgConst.ENTRYFIELDID,uuid);
			}
			count++;
		}
	}
	
	/**
	 * Rebuilds the baseline of field uuids from the given node; removals in updateActivityNode are
	 * measured against this list.
	 */
	public void resetOriginalFieldUuids(NodeSummary activityNode){
		if(activityNode == null)
			return;
		//first put all the field uuids into an arrayList
		_origionalFieldUuids = new ArrayList<String>();//this is being reset for update
		Iterator<Field>  iterator = activityNode.getFields().iterator();
		while (iterator.hasNext()) {
			Field field = iterator.next();
			_origionalFieldUuids.add(field.getUuid());
		}
		
	}

 
}
