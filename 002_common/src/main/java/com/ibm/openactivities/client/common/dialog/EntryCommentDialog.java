package com.ibm.openactivities.client.common.dialog;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.data.Field;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Comment entry dialog. It shows the node's fields, if it has any, above a rich-text input area
 * that has no label.
 */
public class EntryCommentDialog extends EntryDialog{

	/**
	 * The constructor
	 * 
	 * @param parentShell The SWT Parent Shell
	 * @param returnTypeMask The ReturnTypeMask
	 */
	public EntryCommentDialog(Shell parentShell, int returnTypeMask)
	{
		super(parentShell, ActivityshelfPlugin.getResourceString("str.ae.client.entry.comment"), returnTypeMask); //$NON-NLS-1$
	}
	
	
    @Override
	public void createCustomDialogArea(Composite parent)
    {
        // The composite recognises this dialog as an EntryCommentDialog, so its only fixed field
        // is the private check box.
        _dynamicComposite = new EntryDialogDynamicComposite(parent, SWT.NONE, EntryCommentDialog.this);

		// Fills the width across three grid columns and does not grow vertically.
		GridData gdata = new GridData(SWT.FILL,
				SWT.CENTER, true, false, 3, 1);
		
		_dynamicComposite.setLayoutData(gdata);
		
		//Fill in the controls from the node's fields.
		if (_node != null)
		{
			List<Field> fields = _node.getFields();

			// The rich-text area below is created whether or not there are fields or a node.
			if (fields.size() > 0) {
				// If there are no fields, we can omit the entire group.
				createDynamicFields(fields);
			}
		}
		
        // By default, create an RTE Entry Area.
		createRTEInputNoLabel(parent);
    }
	    
}
