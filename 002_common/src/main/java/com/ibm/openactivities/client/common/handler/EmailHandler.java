/*
 * Handles email-type activity entries: the constructor sets the email icon, getTool picks a
 * dialog, and openObjectInNotes opens the entry's email through the content registry.
 * openObjectInNotes resolves the entry's URI, requires that the current user created the entry,
 * checks availability through isResourceAvailable, looks up an open action and schedules it on the
 * UI thread. Every path that does not schedule the open action instead schedules an error dialog
 * and returns false.
 */
package com.ibm.openactivities.client.common.handler;

import com.ibm.content.operations.common.api.ResourceAvailabilityService;
import com.ibm.content.operations.eclipse.api.OpenAction;
import com.ibm.content.operations.registry.api.COR;
import com.ibm.content.operations.registry.api.ServiceHandler;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectHandlerBase;
import com.ibm.openactivities.client.common.dialog.BaseDialog;
import com.ibm.openactivities.client.common.dialog.OpenTaskDialog;
import com.ibm.openactivities.client.common.dialog.PostMessageDialog;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.data.Field;
import com.ibm.openactivities.data.FieldUriValue;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.NodeSummary;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.progress.UIJob;

/**
 * 
 * Object handler for email entries: provides the dialogs for email objects and opens emails in Notes.
 *
 */
public class EmailHandler extends ObjectHandlerBase {
	
	public EmailHandler() {
		//
		// set icon for email type
		//
		setIcon(ActivityshelfPlugin.getImage("image.email")); //$NON-NLS-1$
	}
	
	/**
	 * A create request gets a PostMessageDialog for the "email" type; any other request gets an
	 * OpenTaskDialog. Both are built with a null parent.
	 */
	public BaseDialog getTool(boolean isCreate){
		if(isCreate)
			return new PostMessageDialog(null, "email");//$NON-NLS-1$
		return new OpenTaskDialog(null);		
	}
	
	@Override
	public boolean openObjectInNotes(NodeSummary node) {
		// The content URI is the default. The first FieldUriValue with a non-null URI among
		// getFields(4) replaces it.
		String fileUri = node.getContentUri();
		if(node != null && node.getFields(4) != null)
			for (Field field : node.getFields(4)) {
				if (field instanceof FieldUriValue) {
					FieldUriValue uriDoc = (FieldUriValue) field;
					if (uriDoc.getUriValue() != null) {
						fileUri = uriDoc.getUriValue();
						break;
					}
				}
			}

		//Only the creator of the entry can open the email from the inbox.
		if(fileUri != null){
			// The creator and the current user are compared by email address.
			String creatorId = node.getCreated().getMemberProfile().getEmail();
			MemberProfile myProfile = OAServiceManager.getOAService().getMembershipProfile();
			String currentUserId = (myProfile != null) ? myProfile.getEmail() : null;
			// A missing profile or a null current-user email never matches, so the open is refused.
			if(currentUserId!=null && currentUserId.equals(creatorId)){
				URI emailUri = null;
				Object action = null;
				// An unavailable resource skips the action lookup entirely, so the error dialog
				// below is shown.
				if(isResourceAvailable(fileUri)){
					try{
						emailUri = new URI(fileUri);
						// Looks up the handler for the "commoninbox.open" action on this URI. Any
						// exception here is logged and leaves action null, which also ends in the
						// error dialog.
						action = COR.getContentIntrospector().
							getActionHandler(emailUri,"commoninbox.open",null,null).getAction(emailUri,null);
					}catch (CoreException e) {
						ActivityshelfPlugin.getLogger().log(Level.SEVERE,"err.generic",e);//$NON-NLS-1$
					}catch (URISyntaxException e) {
						
						ActivityshelfPlugin.getLogger().log(Level.SEVERE,"err.generic",e);//$NON-NLS-1$
					}catch (Exception e) {
						ActivityshelfPlugin.getLogger().log(Level.SEVERE,"err.generic",e);//$NON-NLS-1$
					} 
					
					// Only an OpenAction can be run. The null check on action is already covered
					// by the instanceof test.
					if(action != null && emailUri != null && action instanceof OpenAction){

						// These final copies let the anonymous UIJob use the URI and action.
						final URI finalUri = emailUri;
						
						final OpenAction finalOpenAction = (OpenAction) action;
						
						// Open the email message on the UI thread
						new UIJob("") {//$NON-NLS-1$
					    	@Override 
					    	public IStatus runInUIThread(IProgressMonitor monitor) { 
					    		finalOpenAction.open(finalUri);
								return Status.OK_STATUS; 
					    	} 
					    }.schedule();
						
						// True means the open was scheduled, not that the email has opened yet.
						return true;
					}
				}				
			}
		}
		// Reached when there is no URI, the user is not the creator, the resource is unavailable,
		// or no OpenAction was found.
		String errorMsg = ActivityshelfPlugin.getResourceString("str.ae.client.openinnotes.error.msg"); //$NON-NLS-1$
		String title = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title"); //$NON-NLS-1$
		// The dialog is raised from a UIJob because MessageDialog needs the UI thread and the
		// active shell.
		new UIJob(errorMsg) { 
	    	@Override 
	    	public IStatus runInUIThread(IProgressMonitor monitor) { 
	    		MessageDialog.openError( Display.getDefault().getActiveShell(), title, errorMsg);
				return Status.OK_STATUS; 
	    	} 
	    }.schedule();
		return false;
	}	
	
	/**
	 * Returns true only when the registry supplies a ResourceAvailabilityService for the URI and
	 * that service reports it available. A malformed URI, a missing handler or any exception gives
	 * false, and exceptions are logged.
	 */
	private boolean isResourceAvailable(String fileURI){
		ServiceHandler serviceHandler =null;
		boolean status = false;
		Object service =null;
		URI docuri;
		try {
			docuri = new URI(fileURI);
			if(docuri != null)
				serviceHandler = COR.getContentIntrospector().
				getServiceHandler(docuri,"com.ibm.content.operations.common.data.isAvailable",null, null);
			if(serviceHandler != null) {
				service = serviceHandler.getService(docuri,null);
				
				if(service != null && service instanceof ResourceAvailabilityService)
					status = ((ResourceAvailabilityService) service).isAvailable(docuri,null);
			}
			
		} catch (CoreException e) {
			ActivityshelfPlugin.getLogger().log(Level.SEVERE,"err.generic",e);//$NON-NLS-1$
		}catch (URISyntaxException e) {			
			ActivityshelfPlugin.getLogger().log(Level.SEVERE,"err.generic",e);//$NON-NLS-1$
		}catch (Exception e) {
			ActivityshelfPlugin.getLogger().log(Level.SEVERE,"err.generic",e);//$NON-NLS-1$
		} 
		
		return status;
	}
}
