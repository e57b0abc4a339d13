package com.ibm.openactivities.extension.chat.handler;

import com.ibm.openactivities.client.common.dialog.BaseDialog;
import com.ibm.openactivities.client.common.dialog.DisplayData;
import com.ibm.openactivities.client.common.dialog.DlgConst;
import com.ibm.openactivities.extension.chat.Messages;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * OpenChatDialog class
 */
public class OpenChatDialog extends BaseDialog
{
	/**
	 * Sets the initial size of the dialog shell
	 */
	@Override
	protected void dialogConfigureShell(Shell shell)
	{
		shell.setSize(600, 400);
	}
	
	public OpenChatDialog(Shell shell)
	{
		super(shell, Messages.str_oa_chat_viewchat);
	}
	
	public OpenChatDialog(Shell shell, DisplayData d)
	{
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
		//create the description area
		createRTEMessageDisplayArea(parent);
	}
}
