/*
 * A workbench preference page that stacks two sections in one parent: the server settings area
 * from ServerSettingsPage, then the general display area from GeneralPreferencePage. OK runs both
 * sections' performOk and always reports success. Restore Defaults resets only the general
 * section. setGridLayout is the grid helper the sections use for their composites.
 */
package com.ibm.openactivities.client.common.preferences;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ActivitiesDisplayPreferences extends PreferencePage implements IWorkbenchPreferencePage {
	private ServerSettingsPage serverSettingsComposite = null;
	private GeneralPreferencePage generalPrefComposite = null;
	Button _deleteButton;
	Button _syncSettingsButton;

	@Override
	protected Control createContents(Composite parent) {
		// The server area is created first, so it appears above the general settings in the shared
		// parent.
		serverSettingsComposite = new ServerSettingsPage();
		serverSettingsComposite.createSettingsPrefArea(parent);

		generalPrefComposite = new GeneralPreferencePage();
		generalPrefComposite.createGeneralPrefArea(parent);

		return parent;
	}

	public void init(IWorkbench workbench) {
	}

	public boolean performOk() {
		if (serverSettingsComposite != null) {
			serverSettingsComposite.performOk();
		}

		generalPrefComposite.performOk();

		return true;
	}

	/** Restore Defaults puts the general settings' fields back to their defaults. */
	protected void performDefaults() {
		generalPrefComposite.performDefaults();
		super.performDefaults();
	}

	/**
	 * Gives the composite a grid with numColumns columns and makes it fill the available width,
	 * and fill vertically within its cell.
	 */
	protected static void setGridLayout(Composite composite, int numColumns) {
		GridLayout gridLayout = new GridLayout();
		composite.setLayout(gridLayout);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL);
		gridLayout.numColumns = numColumns;
		composite.setLayoutData(gridData);
	}
}
