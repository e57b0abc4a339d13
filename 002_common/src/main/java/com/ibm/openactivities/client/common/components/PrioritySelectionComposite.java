/*
 * Shows three radio buttons in one row for choosing a priority, and converts between the checked
 * button and the DlgConst priority setting strings. The constructor builds the layout and then the
 * buttons, so getSelection and setSelection work only after construction. Both read and write
 * button state directly, so the composite keeps no separate value.
 */
package com.ibm.openactivities.client.common.components;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.dialog.DlgConst;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class PrioritySelectionComposite extends Composite {
	private Button _normalPriorityBtn;
	private Button _highPriorityBtn;
	private Button _mediumPriorityBtn;

	public PrioritySelectionComposite(Composite parent, int style) {
		super(parent, style);
		// Three columns with no margins put the normal, medium and high buttons side by side with
		// no padding around the row.
		GridLayout layout = new GridLayout(3, false);
		layout.marginLeft = 0;
		layout.marginTop = 0;
		layout.marginRight = 0;
		layout.marginBottom = 0;

		setLayout(layout);
		createPriorityPanel(this);

	}

	protected void createPriorityPanel(Composite parent) {

		// priority
		_normalPriorityBtn = new Button(parent, SWT.RADIO);
		_normalPriorityBtn.setText(ActivityshelfPlugin
				.getResourceString("str.ae.client.context.text.priority.normal"));
		GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false,
				1, 1);
		_normalPriorityBtn.setLayoutData(gridData);

		_mediumPriorityBtn = new Button(parent, SWT.RADIO);
		_mediumPriorityBtn.setText(ActivityshelfPlugin
				.getResourceString("str.ae.client.context.text.priority.medium"));
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		_mediumPriorityBtn.setLayoutData(gridData);

		_highPriorityBtn = new Button(parent, SWT.RADIO);
		_highPriorityBtn.setText(ActivityshelfPlugin
				.getResourceString("str.ae.client.context.text.priority.high"));
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		_highPriorityBtn.setLayoutData(gridData);
	}

	/**
	 * return only normal, high or medium for now
	 */
	public String getSelection() {
		// Buttons are checked in the order normal, medium, high, and the first checked one wins.
		// Null means none is checked, which holds after construction until setSelection runs or
		// the user picks one.
		if (_normalPriorityBtn.getSelection()) {
			return DlgConst.PRIORITY_NORMAL_SETTING;
		}

		if (_mediumPriorityBtn.getSelection()) {
			return DlgConst.PRIORITY_MEDIUM_SETTING;
		}

		if (_highPriorityBtn.getSelection()) {
			return DlgConst.PRIORITY_HIGH_SETTING;
		}

		return null;
	}

	/**
	 * A null argument changes nothing, and any unrecognised string checks the normal button. In
	 * SWT, setting a radio button's selection from code does not uncheck its siblings, so choosing
	 * medium or high explicitly clears only the normal button.
	 */
	public void setSelection(String p) {
		if (p == null)
			return;

		if (p.equals(DlgConst.PRIORITY_NORMAL_SETTING)) {
			_normalPriorityBtn.setSelection(true);
		} else if (p.equals(DlgConst.PRIORITY_MEDIUM_SETTING)) {
			_normalPriorityBtn.setSelection(false);
			_mediumPriorityBtn.setSelection(true);
		} else if (p.equals(DlgConst.PRIORITY_HIGH_SETTING)) {
			_normalPriorityBtn.setSelection(false);
			_highPriorityBtn.setSelection(true);
		} else {
			_normalPriorityBtn.setSelection(true);
		}
	}
}
