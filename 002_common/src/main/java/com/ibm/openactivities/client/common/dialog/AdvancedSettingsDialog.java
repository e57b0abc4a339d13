/*
 * Modal dialog that shows one radio button per authentication type and selects the type stored in
 * ActivitiesPreferences. Pressing OK saves a changed selection and passes it to the child accounts
 * through AccountsHelper. The HTTP option is shown only when the bundle resource
 * "client.preference.advancedSettings.show.basic" is exactly "yes". The radio array is built in
 * createDialogArea, which must run before initFromStore and performOK read it.
 */
package com.ibm.openactivities.client.common.dialog;

import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.openactivities.client.common.service.Activator;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 * Dialog that lets the user pick the authentication type.
 * 
 */

public class AdvancedSettingsDialog extends Dialog {

	/* List of controls */
	private Button[] authRadios;
	
	/** The parent composite */
	protected Composite _parentComposite;

	public AdvancedSettingsDialog(Shell parentShell) {
		super(parentShell);
	}
	

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);

		newShell.setText(ActivityshelfPlugin.getResourceString("str.ae.client.preference.advancedSettingsDlgTitle"));

	}

	/**
	 * Overridden in order to capture the parent composite
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */

	protected Control createDialogArea(Composite parent) {
		Composite dialogComposite = (Composite) super.createDialogArea(parent);
		// The parent passed in is kept, not the dialog composite that super created.
		_parentComposite = parent;

		// setting the layout
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		dialogComposite.setLayout(layout);
		GridData gd = new GridData();
		gd.horizontalSpan = 1;

		/* girve user a hint to selection */
		Composite hintComposite = new Composite(dialogComposite, SWT.NONE);
		setGridLayout(hintComposite, 1);

		Label noteLabel = new Label(hintComposite, SWT.NONE);
		noteLabel.setText(ActivityshelfPlugin
				.getResourceString("str.ae.client.preference.advancedSettingsDlgHint"));

		/* radio buttons to select the auth type */

		String[] authTypeStrings = new String[] {
				ActivityshelfPlugin
						.getResourceString("str.ae.client.preference.advancedSettingsAuthType.Java"),
				ActivityshelfPlugin
						.getResourceString("str.ae.client.preference.advancedSettingsAuthType.TAM"),
				ActivityshelfPlugin
						.getResourceString("str.ae.client.preference.advancedSettingsAuthType.Basic"),
				ActivityshelfPlugin
						.getResourceString("str.ae.client.preference.advancedSettingsAuthType.SiteMinder"),
				ActivityshelfPlugin
						.getResourceString("str.ae.client.preference.advancedSettingsAuthType.SAM") };
		
		// These values are stored in preferences and match authTypeStrings by index, so the two
		// arrays must stay the same length and in the same order.
		String[] authTypeValues = new String[] {
				"J2EE-FORM",
				"TAM-FORM",
				"HTTP",
				"SM-FORM",
				"SAM-FORM" };

		
		// Sized for every type, so a skipped HTTP entry leaves a null slot at its index; with
		// basic hidden the array is [J2EE, TAM, null, SM, SAM].
		authRadios = new Button[authTypeStrings.length];
		
		// The radios are the only children of this composite, so SWT treats them as one group and
		// selecting one clears the others.
		Composite groupComposite = new Composite(dialogComposite, SWT.NONE);
		setGridLayout(groupComposite, 1);
	
		// Any value other than exactly "yes" hides the HTTP option.
		boolean isBasicRequired = Platform
		.getResourceBundle(Activator
				.getDefault().getBundle())
		.getString("client.preference.advancedSettings.show.basic")
		.equals("yes");
		
		int i = 0;
		
		for (i = 0; i < authTypeStrings.length; i++) {
			
			// filter out the HTTP (basic) auth type if disabled
			if(authTypeValues[i].equals("HTTP") && !isBasicRequired){
				continue;
			}
			
			authRadios[i] = new Button(groupComposite, SWT.RADIO);
			authRadios[i].setText(authTypeStrings[i]);
			authRadios[i].setData("authType", authTypeValues[i]);
			
		}

		/* footer */
		Composite footer = new Composite(dialogComposite, SWT.NONE);
		setGridLayout(footer, 1);
		Label horizGroove = new Label (footer, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData gridData = new GridData ();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		horizGroove.setLayoutData(gridData);
		

		
		// Runs after the radios exist; if the stored type matches none of them, no radio starts
		// selected.
		initFromStore();

		return dialogComposite;

	}

	protected void okPressed() {

		// Must run before super.okPressed, which closes the dialog and disposes the buttons whose
		// selection performOK reads.
		performOK();

		super.okPressed();
	}

	public int open() {

		setShellStyle(SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		// With blocking on, open returns the dialog's return code only after the dialog closes.
		setBlockOnOpen(true);
		return super.open();
	}
	

	/* Store the selected auth type if it changed */
	private void performOK() {
				
		for (int i = 0; i < authRadios.length; i++)
		{
			// Null slots are the hidden HTTP option. If no radio is selected, nothing is stored.
			if(authRadios[i] != null && authRadios[i].getSelection()){
				String authTypeSelected = (String)authRadios[i].getData("authType");
				String authTypeExisiting = ActivitiesPreferences.getDefault().getAuthType();
				// Preferences and child accounts are written only when the choice differs, so
				// pressing OK with the stored type selected changes nothing.
				if( !authTypeSelected.equals(authTypeExisiting) ){
					ActivitiesPreferences.getDefault().setAuthType(authTypeSelected);
					AccountsHelper.setAuthTypesforChildAccounts(authTypeSelected);	
				}
			}
		}
		
		
	
	}


	private void initFromStore()
	{
		// check default user preference
		String currAuthType = ActivitiesPreferences.getDefault().getAuthType();
		for (int i = 0; i < authRadios.length; i++){
			if(authRadios[i] != null){
				String authType = (String)authRadios[i].getData("authType");
				if (currAuthType.equals(authType))
					authRadios[i].setSelection(true);
			}
		}

	}

	
	
	
	
	
	/**
	 * Gives the composite a grid of cols columns and lets it fill horizontally within its parent.
	 */
	private void setGridLayout(Composite comp, int cols) {
		GridLayout gl = new GridLayout();
		comp.setLayout(gl);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL);
		gl.numColumns = cols;
		comp.setLayoutData(gd);
	}
}
