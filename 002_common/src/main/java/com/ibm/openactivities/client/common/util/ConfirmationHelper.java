/*
 * Tracks whether a dialog's content was edited and asks the user whether to save.
 * addWidgetListeners walks a composite tree and hooks change listeners that set a shared modified
 * flag. getModified combines that flag with the BaseDialog's own dirty state, set through
 * setBaseDialog. saveChangesConfirmation uses that result to decide whether to show a
 * Yes/No/Cancel prompt on the given shell.
 */
package com.ibm.openactivities.client.common.util;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.dialog.BaseDialog;
import com.ibm.openactivities.client.common.dialog.EntryDialog;
import com.ibm.openactivities.client.common.dialog.ToDoDialogTwoPointO;
import com.ibm.rcp.rte.RTEEvent;
import com.ibm.rcp.rte.RTEEventListener;
import com.ibm.rcp.rte.RichTextEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ConfirmationHelper
{
	private Shell _shell = null;
	private BaseDialog _baseDialog = null;

	public ConfirmationHelper(Shell shell)
	{		
		_shell = shell;
	}

	public void setBaseDialog(BaseDialog mDialog)
	{
		_baseDialog = mDialog;
	}

	/**
	 * Set by every listener installed in addWidgetListeners and only otherwise changed through
	 * setModified.
	 */
	private boolean _modified = false;
	public boolean getModified()
	{
		if (_baseDialog != null)
		{
			// True when either the local flag is set or the dialog reports itself dirty.
			return !_modified && !_baseDialog.isDirty() ? false : true;
		}
		else
			return _modified;
	}
	
	/**
	 * Only controls present when this runs get listeners, so call it after the dialog's widgets
	 * are created; calling it twice adds duplicate listeners.
	 */
	public void addWidgetListeners(Composite comp)
	{
		Control[] children = comp.getChildren();
		for (int i = 0; i < children.length; i ++)
		{
			if (children[i] instanceof RichTextEditor)
			{
				RichTextEditor rte = (RichTextEditor) children[i];	
				rte.addKeyListener(new KeyListener()
				{
					public void keyPressed(KeyEvent e)
					{
					}
					// Any key release counts as a change, including navigation keys that do not
					// alter the text.
					public void keyReleased(KeyEvent e)
					{
						_modified = true;
					}
				});
				rte.addPasteListener(new RTEEventListener()
				{
					public void handleEvent(RTEEvent ev)
					{
						_modified = true;
					}
				});
			}
			else if (children[i] instanceof CCombo)
			{
				// CCombo is itself a Composite, so it is tested before the Composite case; it gets
				// a selection listener instead of a walk into its internal children.
				CCombo combo = (CCombo) children[i];
				combo.addSelectionListener(new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						_modified = true;
					}
				});
			}
			else if (children[i] instanceof Composite)
			{
				addWidgetListeners((Composite) children[i]);
			}
			else if (children[i] instanceof Text)
			{
				Text text = (Text) children[i];			
				text.addModifyListener(new ModifyListener()
				{
					public void modifyText(ModifyEvent e)
					{
						_modified = true;
					}
				});	
			}
			else if (children[i] instanceof Button)
			{
				Button b = (Button)children[i];
				// Any button selection, including a push button or an unchanged checkbox click,
				// marks the content modified.
				b.addSelectionListener(new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						_modified = true;
					}
				});				
			}
		}
	}
	
	/**
	 * Returns the MessageBox result (SWT.YES, SWT.NO or SWT.CANCEL). When nothing is modified it
	 * returns SWT.CANCEL without prompting, so callers see the same value as a user cancel.
	 */
	public int saveChangesConfirmation()
	{
		if (getModified())
		{
			MessageBox msg = new MessageBox(_shell,
					SWT.ICON_QUESTION | SWT.YES | SWT.NO | SWT.CANCEL);				
			if (_baseDialog != null && _baseDialog instanceof ToDoDialogTwoPointO)
			{
				String string = _baseDialog.getTaskTitle();
				// An empty or null title falls back to the untitled-activity resource string
				// inside the save prompt.
				if (string == null || string.length() == 0)
				{
					string = ActivityshelfPlugin.getResourceString("str.ae.client.dialog.untitled.activity");
				}
				msg.setMessage(ActivityshelfPlugin.getResourceString("str.ae.client.prompt.to.save.changes", string));
			}
			else if (_baseDialog != null && _baseDialog instanceof EntryDialog)
			{
				String text = ((EntryDialog) _baseDialog).getEntryTitle();
				if (text == null || text.length() == 0)
				{
					text = ActivityshelfPlugin.getResourceString("str.ae.client.dialog.untitled.activity");
				}					
				msg.setMessage(ActivityshelfPlugin.getResourceString("str.ae.client.prompt.to.save.changes", text));
			}
			else
				msg.setMessage(ActivityshelfPlugin.getResourceString("str.ae.client.dialog.escape.msg"));
			msg.setText(ActivityshelfPlugin.getResourceString("str.ae.client.dialog.escape.title"));
			return msg.open();
		}
		else 
			return SWT.CANCEL;
	}

	/**
	 * Clearing the flag with false does not clear the dialog's own dirty state, so getModified may
	 * still return true.
	 */
	public void setModified(boolean saveChanges)
	{
		_modified = saveChanges;
	}
}
