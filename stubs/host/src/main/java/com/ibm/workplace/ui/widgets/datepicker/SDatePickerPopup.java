/*
 * Stand-in for the host platform's API (mail client platform): a date picker that pops up at a
 * display location over an SWT calendar, starting at the given date (today when null). Picking a
 * day (OK, a double click or Enter) tells the listener and closes the popup; leaving it closes it
 * too.
 */
package com.ibm.workplace.ui.widgets.datepicker;

import com.ibm.workplace.ui.widgets.events.DateChangedEvent;
import com.ibm.workplace.ui.widgets.events.IDateListener;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class SDatePickerPopup {

	public SDatePickerPopup(Shell parent, Point location, Date date, IDateListener listener) {
		Shell shell = new Shell(parent, SWT.ON_TOP | SWT.TOOL | SWT.BORDER);
		shell.setLayout(new GridLayout());
		DateTime calendar = new DateTime(shell, SWT.CALENDAR);
		Calendar day = Calendar.getInstance();
		if (date != null)
			day.setTime(date);
		calendar.setDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		Button ok = new Button(shell, SWT.PUSH);
		ok.setText(IDialogConstants.OK_LABEL);
		ok.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		Listener pick = event -> {
			Calendar picked = Calendar.getInstance();
			picked.clear();
			picked.set(calendar.getYear(), calendar.getMonth(), calendar.getDay());
			shell.dispose();
			listener.dateChanged(new DateChangedEvent(picked.getTime()));
		};
		calendar.addListener(SWT.DefaultSelection, pick);
		ok.addListener(SWT.Selection, pick);
		// focus can leave and come straight back (a closing menu or dialog): only a popup still left closes
		shell.addListener(SWT.Deactivate, event -> shell.getDisplay().asyncExec(() -> {
			if (!shell.isDisposed() && shell.getDisplay().getActiveShell() != shell)
				shell.dispose();
		}));
		shell.pack();
		shell.setLocation(location);
		shell.open();
	}
}
