/*
 * A modal, resizable dialog telling the user that a local copy of activities was created and how
 * to return on-line, with a single button. open blocks until the dialog closes. createDialogArea
 * lays out a two-column grid, and createDialogFields fills it with an image on the left and two
 * wrapped message labels on the right. All texts come from the plugin's resource strings.
 */
package com.ibm.openactivities.client.common.offline;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class FirstTimeOfflineConfirmationDialog extends Dialog {
	
	public FirstTimeOfflineConfirmationDialog (Shell parentShell) {
		super (parentShell);
	}
	
	protected void configureShell(final Shell shell) {
		super.configureShell(shell);
		shell.setText(ActivityshelfPlugin.getResourceString("str.ae.client.make.activities.available.offline"));
		shell.setImage(ActivityshelfPlugin.getImage("image.activity"));
	}
	
	@Override
	public int open()
	{
		// Style and blocking are set here, just before the shell is created. With blocking on,
		// open returns only after the dialog closes.
		setShellStyle(SWT.APPLICATION_MODAL|SWT.RESIZE|SWT.DIALOG_TRIM);
		setBlockOnOpen(true);
		return super.open();
	}

	private boolean performOK()
	{
		return true;
	}
	
	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite mainPanel =  (Composite) super.createDialogArea(parent);
		mainPanel.setLayout(new GridLayout(2, false));
		createDialogFields(mainPanel);
		return mainPanel;
	}
	
	@Override
	protected void okPressed()
	{
		// performOK always returns true, so this always falls through to the standard OK handling.
		if (performOK())
		{
			super.okPressed();
		}
	}
	
	public void createDialogFields(Composite parent)
	{
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		panel.setLayout(new GridLayout(2, false));
		Image dialogImage = ActivityshelfPlugin.getImage("image.sync.activities");
		Label labelImage = new Label(panel, SWT.NONE);
		labelImage.setImage(dialogImage);
		labelImage.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		Composite messagePanel = new Composite(panel, SWT.NONE);
		messagePanel.setLayoutData(new GridData(SWT.LEFT,
				                                SWT.CENTER,
				                                false, false, 1, 1));
		messagePanel.setLayout(new GridLayout(1, false));
		Label aboutLabel = new Label(messagePanel, SWT.WRAP);
		aboutLabel.setText(ActivityshelfPlugin.getResourceString("str.ae.client.local.copy.created"));
		aboutLabel.setLayoutData(new GridData(SWT.LEFT,
				                                SWT.CENTER,
				                                false, false, 1, 1));
	    aboutLabel = new Label(messagePanel, SWT.WRAP);
		aboutLabel.setText(ActivityshelfPlugin.getResourceString("str.ae.client.click.online.button"));
		GridData gdInfo = new GridData(SWT.LEFT,
				                                SWT.CENTER,
				                                true, false, 2, 1);
		// A 400-pixel width hint gives the wrapping label a width to wrap at.
		gdInfo.widthHint = 400;
		aboutLabel.setLayoutData(gdInfo);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
	    // The button uses CANCEL_ID while showing the OK text, so Dialog's own button handling
	    // treats a click as cancel. The added listener then closes the dialog as well.
	    Button okButton = createButton(parent, IDialogConstants.CANCEL_ID, ActivityshelfPlugin.getResourceString("str.ae.client.text.ok"), false);
	    okButton.addSelectionListener(new SelectionAdapter() {
		      @Override
		      public void widgetSelected(SelectionEvent event) {
		    	  FirstTimeOfflineConfirmationDialog.this.close();
		      }
		    });
	  }

}
