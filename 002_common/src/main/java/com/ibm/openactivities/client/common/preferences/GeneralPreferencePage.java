/*
 * Builds the general display section of the preferences page: radio buttons for a flat list or
 * outline view, a preview checkbox with a dependent panel, and an auto-open single search result
 * checkbox. The widgets are filled from ActivitiesPreferences right after they are built.
 * performOk writes their states back through ActivitiesPreferences, and performDefaults fills them
 * from the plugin store's default values. createGeneralPrefArea must run before performOk or
 * performDefaults, since both use the widget fields.
 */
package com.ibm.openactivities.client.common.preferences;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.components.SensitivePanel;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.IWorkbench;

public class GeneralPreferencePage {

	/**
	 * Left margin, in pixels, used to indent controls that belong to the option above them.
	 */
	private static final int SUBCONTROL_INDENT = 14;

	private Button _enablePreview;
	private Composite _previewGroup;
	private Button _listStyle;
	private Button _outlineStyle;
	private Button _autoOpenSearch;

	public void createGeneralPrefArea(Composite parent) {
		ActivitiesDisplayPreferences.setGridLayout(parent, 1);

		Group group = new Group(parent, SWT.NONE);
		ActivitiesDisplayPreferences.setGridLayout(group, 1);
		group.setText(ActivityshelfPlugin.getResourceString("str.ae.client.preference.displaySettingsTitle"));

		// In the one-column grid, rows stack in creation order: the view style, then the preview
		// option, then the auto-open checkbox.
		makeViewListStylePref(group);

		makeShowPreviewPref(group);

		String autoOpenSearch = ActivityshelfPlugin.getResourceString("str.ae.client.preference.autoOpenSearchResult");
		_autoOpenSearch = new Button(group, SWT.CHECK);
		_autoOpenSearch.setText(autoOpenSearch);
		GridData gd = new GridData();
		gd.horizontalSpan = 1;
		_autoOpenSearch.setLayoutData(gd);

		// Runs last because it sets the state of all the widgets created above.
		initFromStore();
	}

	/*
	 * Creates ui for selecting view list style
	 */
	private void makeViewListStylePref(Composite parent) {
		String label = ActivityshelfPlugin.getResourceString("str.ae.client.preference.viewStyleLabel");
		String flatListString = ActivityshelfPlugin.getResourceString("str.ae.client.preference.flatListLabel");
		String outlineString = ActivityshelfPlugin.getResourceString("str.ae.client.preference.outlineLabel");

		Label titleLabel = new Label(parent, SWT.NONE);
		titleLabel.setText(label);
		GridData gd = new GridData();
		gd.horizontalSpan = 1;
		titleLabel.setLayoutData(gd);

		Composite listStyleComp = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginLeft = SUBCONTROL_INDENT;
		gridLayout.verticalSpacing = 4;
		listStyleComp.setLayout(gridLayout);

		// SWT makes radio buttons that share a parent composite exclusive of one another, so at
		// most one style is chosen at a time.
		_listStyle = new Button(listStyleComp, SWT.RADIO);
		_listStyle.setText(flatListString);

		_outlineStyle = new Button(listStyleComp, SWT.RADIO);
		_outlineStyle.setText(outlineString);

		// An extra indented level nested under the style choices, stacked below both radio
		// buttons.
		Composite outlineGroup = new Composite(listStyleComp, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 4;
		gridLayout.marginLeft = SUBCONTROL_INDENT;
		outlineGroup.setLayout(gridLayout);

		String collapseAll = ActivityshelfPlugin.getResourceString("str.ae.client.preference.collapseAllLabel");

		String expandAll = ActivityshelfPlugin.getResourceString("str.ae.client.preference.expandAllLabel");
	}

	/*
	 * Creates ui for show preview preference
	 */
	private void makeShowPreviewPref(Composite parent) {
		String label = ActivityshelfPlugin.getResourceString("str.ae.client.preference.previewLabel");

		_enablePreview = new Button(parent, SWT.CHECK);
		_enablePreview.setText(label);
		GridData gd = new GridData();
		gd.horizontalSpan = 1;
		_enablePreview.setLayoutData(gd);

		// Two-column panel indented under the preview checkbox; its enabled state follows the
		// checkbox.
		_previewGroup = new SensitivePanel(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 4;
		gridLayout.marginLeft = SUBCONTROL_INDENT;
		gridLayout.numColumns = 2;
		_previewGroup.setLayout(gridLayout);

		_enablePreview.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Keeps the panel's enabled state in step with the checkbox as the user toggles
				// it.
				_previewGroup.setEnabled(_enablePreview.getSelection());
			}
		});
	}

	public boolean performOk() {
		ActivitiesPreferences pref = ActivitiesPreferences.getDefault();

		// 1 = flat list, 2 = outline
		pref.setViewDisplayMode(_listStyle.getSelection() ? ActivitiesPreferences.VIEW_MODE_LIST : ActivitiesPreferences.VIEW_MODE_OUTLINE);

		// Both checkbox states are written to preferences as they stand when OK is pressed.
		pref.setAutoOpenSingleSearchItem(_autoOpenSearch.getSelection());
		pref.setEnableShowPreview(_enablePreview.getSelection());

		return true;
	}

	/**
	 * Only the widgets change here; nothing is stored until performOk runs.
	 */
	protected void performDefaults() {
		IPreferenceStore store = ActivityshelfPlugin.getDefault().getPreferenceStore();
		int viewDisplayMode = store.getDefaultInt("Activity.view_mode");
		boolean autoOpenSearch = store.getDefaultBoolean("Activity.auto_open_single_search");
		boolean enablePreview = store.getDefaultBoolean("Activity.enable_preview");

		// Any default other than VIEW_MODE_LIST selects the outline radio, so exactly one of the
		// two buttons ends up selected.
		boolean listStyle = viewDisplayMode == ActivitiesPreferences.VIEW_MODE_LIST;
		_listStyle.setSelection(listStyle);
		_outlineStyle.setSelection(!listStyle);

		_autoOpenSearch.setSelection(autoOpenSearch);
		_enablePreview.setSelection(enablePreview);
		// The preview panel's enabled state is set together with the checkbox, because
		// setSelection does not fire the selection listener.
		_previewGroup.setEnabled(enablePreview);
	}

	private void initFromStore() {
		ActivitiesPreferences pref = ActivitiesPreferences.getDefault();

		// Same mapping as in performDefaults: only VIEW_MODE_LIST selects the flat list.
		boolean listStyle = pref.getViewDisplayMode() == ActivitiesPreferences.VIEW_MODE_LIST;
		_listStyle.setSelection(listStyle);
		_outlineStyle.setSelection(!listStyle);

		boolean autoOpen = pref.getAutoOpenSingleSearchItem();
		_autoOpenSearch.setSelection(autoOpen);

		boolean enablePreview = pref.getEnableShowPreview();
		_enablePreview.setSelection(enablePreview);
		_previewGroup.setEnabled(enablePreview);
	}

	public void init(IWorkbench workbench) {
	}

	/**
	 * Adds a label and a spinner as two consecutive grid cells and returns the spinner.
	 */
	protected Spinner createLabeledSpinnerField(Composite composite, String fieldLabel, int width) {
		Label label = new Label(composite, SWT.NONE);
		Spinner spinnerField = new Spinner(composite, SWT.BORDER);

		GridData gd = new GridData();
		gd.horizontalSpan = 1;

		// Doubling ampersands makes SWT show them literally instead of as mnemonics; for example
		// "Save & Close" becomes "Save && Close".
		label.setText(fieldLabel.replaceAll("&", "&&"));
		label.setLayoutData(gd);

		gd = new GridData(SWT.BEGINNING);
		gd.horizontalSpan = 1;
		// A width of zero or less leaves the spinner at its default width.
		if (width > 0) {
			gd.widthHint = width;
		}
		spinnerField.setLayoutData(gd);

		return spinnerField;
	}
}
