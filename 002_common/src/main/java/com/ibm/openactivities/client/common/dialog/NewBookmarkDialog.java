/*
 * Builds the dialog for adding a bookmark: a required title, type-ahead tags, a description, a
 * private checkbox and, for newer servers, a notify list. Each input registers a ResultObject in
 * _dialogData under a DlgConst key. The ResultObject validates the input, returns its value and
 * fills in a default. Which checkbox variant is built depends on the server version and on a
 * resource-bundle flag.
 */
package com.ibm.openactivities.client.common.dialog;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.openactivities.client.common.search.TagSearchAdapter;
import com.ibm.openactivities.client.common.search.TypeAheadSearchControl;
import com.ibm.openactivities.client.common.service.Activator;
import com.ibm.openactivities.client.common.service.OAServiceManager;

import java.util.ResourceBundle;

import javax.security.auth.login.LoginException;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NewBookmarkDialog extends BaseDialog {
	
	public NewBookmarkDialog(Shell parentShell){

		super(parentShell,  ActivityshelfPlugin.getResourceString("str.ae.client.dialog.add.bookmark"));
		setIcon(ActivityshelfPlugin.getImage("image.connections.dogear"));
	}


	/**
	 * If the service is not set up yet, it is initialized from the saved preferences. A
	 * LoginException is only printed, and the form is built anyway.
	 */
	public void createCustomDialogArea(Composite dialogComposite){
		boolean doRealWork=true;
		
		if(!OAServiceManager.isServiceInitialized()){

			try {
				ActivitiesPreferences prefs = ActivitiesPreferences.getDefault();
				OAServiceManager.initializeService(prefs.getServerWithContextRootUrl(),prefs.getUserName(),prefs.getUserPassword());
			} catch (LoginException e) {
				e.printStackTrace();
			}
		}
		
		
		createTitleInput(dialogComposite);
		createTagInputArea(dialogComposite);
		
		createDescriptionArea(dialogComposite, ActivityshelfPlugin.getResourceString("str.ae.client.text.description"));
		
		// Support notify on Dogear servers at version 2.5 or later
		
		Float numericVersion = new Float(1.0f);
		
		// Only the major and minor parts of the version are compared. If the version is missing or
		// not numeric, parsing fails and falls back to 1.0, which hides the notify option.
		try {
			String curVersion = OAServiceManager.getOAService().getServerVersion();
			String[] versionParts = curVersion.trim().split("\\.");
			// For example, "2.5.1" becomes "2.5" and parses to 2.5, while "3" parses to 3.0.
			numericVersion = Float.parseFloat(versionParts.length > 1 ? versionParts[0] + "." + versionParts[1] : versionParts[0]);
		}catch(Exception e){
			numericVersion = new Float(1.0f);
		}
		
			
			// Notify is offered only when the version is at least 2.5 and the bundle key
			// "dogear.disable.notification" equals "false", ignoring case. Any other value
			// disables it.
			if (numericVersion >= 2.5f  ){	
				
		
				boolean disableNotifications = false;
				
				Activator activator = Activator.getDefault();
				
				ResourceBundle resourceBundle = Platform.getResourceBundle(activator.getBundle());
				String disable =     resourceBundle.getString("dogear.disable.notification");
				if(disable.equalsIgnoreCase("false")){
						disableNotifications	=	false;
				}else{
					disableNotifications	=	true;
				}
				
				if(disableNotifications){
					// disable the "notify" option, nothing changes	
				}else{
					// Allow for a "notify" option
					createNotifyArea(dialogComposite);
					createPrivateCB(dialogComposite, true);
					// The notify layout uses the two-argument createPrivateCB, so doRealWork is
					// cleared to skip the default checkbox below.
					doRealWork	= false;
					
				}
						  
		
			}
		if (doRealWork) {
			createPrivateCB(dialogComposite);
		}
	
	}
	/**
	 * The notify list is never rejected, because every path of validateResult returns true. The
	 * raw, untrimmed text is stored under MEMBERLIST.
	 */
	private void createNotifyArea(Composite composite) {
		
		String title =ActivityshelfPlugin.getResourceString("str.ae.client.dialog.bookmark.notify");
		
		createShareWithArea(composite, title);
		
		ResultObject _resultObjects = new ResultObject(DlgConst.MEMBERLIST) {
			public boolean validateResult() {
				if (_textShareWith == null) {
					return true;
				}
				String result = _textShareWith.getText().trim();
				if (result == null || result.equals("")) {
					return true;
				}
				return true;
			}

			public Object getObjectResult() {
				return _textShareWith.getText();
			}

			public void setDefaultValue(Object defaultValue) {
				if (defaultValue != null) {
					_textShareWith.setText((String)defaultValue);
				}
			}

		};
		this._dialogData.addToResultMap(DlgConst.MEMBERLIST, _resultObjects);

	}

	
	/**
	 * The title is required. Blank or whitespace-only text shows an error dialog and fails
	 * validation, while getObjectResult returns the untrimmed text.
	 */
	public void createTitleInput(Composite dialogComposite) {

		Label titleText = new Label(dialogComposite, SWT.NONE);
		titleText.setText(ActivityshelfPlugin.getResourceString("str.ae.client.dialog.header.title"));
		GridData data = new GridData(SWT.LEFT, SWT.CENTER, false,false, 1, 1);
		titleText.setLayoutData(data);

		int single_line = getSingleTextStyle();
		final Text _textName = new Text(dialogComposite, single_line);
		addCopyPasteListener(_textName);
		data = new GridData(SWT.FILL, SWT.CENTER, true,false, 2, 1);
		data.widthHint=400;
		// The field is one text line tall plus 3 pixels, and 400 pixels wide across two grid
		// columns.
		data.heightHint = _textName.getLineHeight() +3;
		_textName.setLayoutData(data);

		this._borderHelper.drawBorderFor(_textName);
		this.setFocusField(_textName);

		
		ResultObject _resultObjects = new ResultObject(DlgConst.TITLE) {
			public boolean validateResult() {
				if (_textName == null) {
					return true;
				}
				String result = _textName.getText().trim();
				if (result == null || result.equals("")) {
					MessageDialog.openError(_shell, ActivityshelfPlugin.getResourceString("str.ae.client.validation.title.error"),
							ActivityshelfPlugin.getResourceString("str.ae.client.validation.title.error.msg"));
					return false;
				}
				return true;
			}

			public Object getObjectResult() {
				return _textName.getText();
			}

			public void setDefaultValue(Object defaultValue) {
				if (defaultValue != null) {
					_textName.setText((String)defaultValue);
				}
			}

		};
		this._dialogData.addToResultMap(DlgConst.TITLE, _resultObjects);

	}




	/**
	 * Replaces the inherited tag field with a TypeAheadSearchControl that suggests tags through
	 * TagSearchAdapter. Tags are never rejected by validation.
	 */
	@Override
	public void createTagInputArea(Composite composite) {
		Label label	=	new Label(composite, SWT.NONE);
		label.setText(ActivityshelfPlugin.getResourceString("str.ae.client.text.tags"));
		GridData data = new GridData(SWT.LEFT, SWT.TOP, false,false, 1, 1);

		label.setLayoutData(data);

		int tagsStyle = this.getTagsStyle();

		TypeAheadSearchControl control = new TypeAheadSearchControl(composite, tagsStyle, TagSearchAdapter.getInstance(), TagSearchAdapter.TAGS);

		_textTag=control.getControl();
		addCopyPasteListener(_textTag);
		data = new GridData(SWT.FILL, SWT.CENTER, true,false, 2, 1);
		data.heightHint	=	_textTag.getLineHeight() + 3;
		data.widthHint=400;
		_textTag.setLayoutData(data);

		addTextTraverse(_textTag,control);
		this._borderHelper.drawBorderFor(_textTag);
		this.hideScrollBar(_textTag);

		ResultObject _resultObjects = new ResultObject(DlgConst.TAGSK) {
			public boolean validateResult() {
				return true;
			}

			public Object getObjectResult() {
				return _textTag.getText();
			}

			public void setDefaultValue(Object defaultValue) {
				if (defaultValue != null) {
					_textTag.setText((String)defaultValue);
					// After a default is filled in, the scroll bar hider is set up again for the
					// new text.
					initScrollBarHider(_textTag); 
				}
			}

		}; 
		this._dialogData.addToResultMap(DlgConst.TAGSK, _resultObjects);

	}





}
