/*
 * Builds the input form for a new activity on top of BaseDialog, choosing between a full layout
 * and a simpler one by _isComposite.
 */
package com.ibm.openactivities.client.common.dialog;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.exception.OpenActivitiesException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class NewActivityDialog extends BaseDialog {

	public NewActivityDialog(Shell parentShell){
		super(parentShell, ActivityshelfPlugin.getResourceString("str.ae.client.new.activity"));   
	}
	

	public NewActivityDialog(Shell parentShell, DisplayData dd){
		super(parentShell,ActivityshelfPlugin.getResourceString("str.ae.client.new.activity"),dd);
	}

	/**
	 * In the full layout, the priority and membership areas are always created first, and only
	 * then shown or hidden by the user's preferences.
	 */
	public void createCustomDialogArea(Composite dialogComposite){
		if (this._isComposite) {
			
			createPriorityArea(dialogComposite);
			createActivityArea(dialogComposite);
			
			createTemplateOptions(dialogComposite);

			createShareWithArea(dialogComposite);
			createOwnerAndReaderCombinedOption(dialogComposite);
			createTagInputArea(dialogComposite);
			createDueDateNoExample(dialogComposite);
			setFocusField(_textActivityName);
			
			createOwnerCreationData(dialogComposite);
			
			
			createDescriptionAreaNoLabel(dialogComposite);

			
			if (ActivitiesPreferences.getDefault().isPriorityOptionEnabled()) {
				showPriorities();
			}else {
				hidePriorities();
			}
			
			if (ActivitiesPreferences.getDefault().isMembershipOptionEnabled()) {
				showOwnerAndReader();
			}else {
				hideOwnerAndReader();
			}

			String serverversion = null;
			try {
				serverversion = OAServiceManager.getOAService().getServerVersion();
			}catch (OpenActivitiesException oe) {
				Logger log = ActivityshelfPlugin.getLogger();
				if (log.isLoggable(Level.SEVERE)) {
					log.log(Level.SEVERE, "err.generic", oe);
				}
			}
			boolean serverNewTemplates = false;
			if (serverversion != null) {
				// The server version is compared as a string, character by character, so "1.1.0"
				// sorts above "1.0.2" and enables the new templates. A null version from a failed
				// lookup leaves them off.
				int compare = serverversion.compareTo("1.0.2");
				if (compare >= 0)
					serverNewTemplates = true;
				else 
					serverNewTemplates = false;
			}
			
			// When the dialog is not new or the server is older, template options are neither
			// shown nor hidden here, and keep whatever state createTemplateOptions left them in.
			if (this._isNew && serverNewTemplates) {
				if (ActivitiesPreferences.getDefault().isTemplateOptionEnabled() && !Utilities.isOffline()) {
					showTemplateOptions();
				} else {
					hideTemplateOptions();
				}
			}

		} else {
			
			// The simpler layout has no template, owner-creation or preference handling, and
			// always shows priorities.
			createPriorityArea(dialogComposite);
		    showPriorities();
			
			createActivityArea(dialogComposite);
			createShareWithArea(dialogComposite);
			
			createOptionalOwnerReader(dialogComposite);
			
			createDescriptionArea(dialogComposite, 
					ActivityshelfPlugin.getResourceString("str.ae.client.text.activity.goals"));
					
			createTagInputArea(dialogComposite);
			createDueDateNoExample(dialogComposite);
			setFocusField(_textActivityName);
			  
					
		}
	}

}
