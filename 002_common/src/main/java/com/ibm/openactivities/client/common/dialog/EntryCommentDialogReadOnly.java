/*
 * Read-only comment dialog that adds nothing to EntryDialogReadOnly and only passes its two
 * constructor forms through.
 */
package com.ibm.openactivities.client.common.dialog;

import org.eclipse.swt.widgets.Shell;

public class EntryCommentDialogReadOnly extends EntryDialogReadOnly {
	public EntryCommentDialogReadOnly(Shell parentShell) {
		super(parentShell);
	}
	public EntryCommentDialogReadOnly(Shell parentShell, DisplayData displayData) {
		super(parentShell, displayData);
	}
}
