/*
 * An entry dialog titled from the task resource string. Its custom area holds a dynamic-field
 * composite spanning three grid columns, then an unlabelled rich-text input, and focus is set once
 * both exist.
 */
package com.ibm.openactivities.client.common.dialog;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class ToDoDialogTwoPointO extends EntryDialog {

	public ToDoDialogTwoPointO(Shell parent, int nCompositeStyle) {
		super(parent, ActivityshelfPlugin.getResourceString("str.task"), nCompositeStyle);
	}

	/**
	 * Create the area for entering a Task
	 * 
	 * @param composite
	 */
	public void createCustomDialogArea(Composite composite) {

		_dynamicComposite = new EntryDialogDynamicComposite(composite,
				SWT.NONE, this);
		
		GridData gdData = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);

		_dynamicComposite.setLayoutData(gdData);

		// Dynamic fields are built only when a node is loaded and it has at least one field;
		// otherwise the composite stays empty.
		if (_node != null) {
			List fields = _node.getFields();
			if (fields.size() > 0) {
				createDynamicFields(fields);
			}
		}
		
		createRTEInputNoLabel(composite); 
		setFocusField();
	}
}
