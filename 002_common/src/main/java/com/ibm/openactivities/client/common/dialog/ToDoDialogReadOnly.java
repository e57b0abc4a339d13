/*
 * A read-only entry dialog that adds no behaviour of its own; both constructors, with or without
 * display data, pass straight to EntryDialogReadOnly.
 */
package com.ibm.openactivities.client.common.dialog;

import org.eclipse.swt.widgets.Shell;

public class ToDoDialogReadOnly extends EntryDialogReadOnly
{

	public ToDoDialogReadOnly(Shell parent)
	{
		super(parent);
	}
	
	public ToDoDialogReadOnly(Shell parent, DisplayData data)
	{
		super(parent, data);
	}

}
