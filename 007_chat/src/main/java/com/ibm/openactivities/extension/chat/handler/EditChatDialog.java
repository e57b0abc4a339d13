package com.ibm.openactivities.extension.chat.handler;

import com.ibm.openactivities.client.common.dialog.BaseDialog;
import com.ibm.openactivities.client.common.dialog.DisplayData;
import com.ibm.openactivities.client.common.dialog.DlgConst;
import com.ibm.openactivities.extension.chat.Messages;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Edit chat dialog
 * 
 */
public class EditChatDialog extends BaseDialog
{
	/**
	 * Uses the fixed edit title from the message bundle.
	 */
	public EditChatDialog(Shell shell)
	{
		super(shell, Messages.str_oa_chat_editchat);
	}
	
	/**
	 * Constructs a new EditChatDialog that will initialize itself 
	 * with the provided data, using its name as the dialog title.
	 * 
	 * @param shell
	 * @param d			The data to display
	 * 
	 */
	public EditChatDialog(Shell shell, DisplayData d)
	{
		// The title is the NAMEK result of the data, cast to String.
		super(shell, (String)d.getResult(DlgConst.NAMEK), d);
	}

	/**
	 * Creates the custom pieces of this dialog
	 * 
	 * @param parent The parent composite
	 * 
	 */
	public void createCustomDialogArea(Composite parent)
	{
		//create the name field
		createNameInput(parent);

		//create the description area
		createRTEMessageDisplayArea(parent);

		//create the tag area
		createTagInputArea(parent);

		//create private checkbox
		createPrivateCB(parent);
	}

}
