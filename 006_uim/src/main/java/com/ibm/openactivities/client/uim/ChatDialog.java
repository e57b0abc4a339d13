/*
 * Builds the dialog for choosing an Activity when adding a chat, titled with
 * Messages.str_oa_chat_addchat and made of a name field, a tag input, a private checkbox and an
 * activity picker.
 */
package com.ibm.openactivities.client.uim;

import com.ibm.openactivities.client.common.components.ActivityPanel;
import com.ibm.openactivities.client.common.dialog.BaseDialog;
import com.ibm.openactivities.client.common.dialog.DisplayData;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * This dialog allows you to choose an Activity
 * when adding a chat.
 * 
 */
public class ChatDialog extends BaseDialog {
	
	public ChatDialog(Shell parent, DisplayData data) {
		
		super(null, Messages.str_oa_chat_addchat, data);
	}
	
	public void createCustomDialogArea(Composite parent) {
						
		createNameInput(parent);
		createTagInputArea(parent);
		// Limits tag type-ahead suggestions to the activities-by-priority scope, passed by that
		// display type's name.
		_tagTypeAheadOptions.setSearchScope(ActivityPanel.DisplayType.ACTIVITIES_BY_PRIORITY.getDisplayName());
		createPrivateCB(parent);
		createPickActivityArea(parent);
	}
}
