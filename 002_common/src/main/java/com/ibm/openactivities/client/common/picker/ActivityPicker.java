/*
 * A modal, resizable OK/Cancel dialog that wraps an ActivityPanel so the user can choose one
 * activity node. open(removeObject) first stores the nodes to leave out. It then builds the shell,
 * whose createCustomArea creates the panel and passes those nodes on, disables OK, paints the
 * backgrounds white and runs the dialog. A selection listener on the panel sets selectedObject
 * only while exactly one node is selected, and OK is enabled only while it is set. Traverse
 * listeners keep Return in the search bar (while its drop-down is open) or in the browse control
 * from closing the dialog.
 */
package com.ibm.openactivities.client.common.picker;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.components.ActivityPanel;
import com.ibm.openactivities.client.common.components.ActivityPanelConfig;
import com.ibm.openactivities.client.common.util.FontHelper;
import com.ibm.openactivities.data.NodeSummary;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog for picking an activity.
 */
public class ActivityPicker extends MessageDialog {
	/**
	 * Style values for the three-argument constructor; createCustomArea picks the simple panel for
	 * ACTIVITY_PICKER_SIMPLE and the standard picker panel for any other value.
	 */
	public static int ACTIVITY_PICKER_STANDARD = 0;
	public static int ACTIVITY_PICKER_SIMPLE = 1;
	/**
	 * The single chosen node; it is null when zero or several nodes are selected, and it is what
	 * callers read after open returns.
	 */
	private NodeSummary selectedObject;
	/**
	 * Nodes the panel must leave out; this is null when the dialog is opened through open().
	 */
	private NodeSummary[] _removeObject;
	private ActivityPanel _panel;
	private String _previousSearchScope;
	private int style = ACTIVITY_PICKER_STANDARD;

	public ActivityPicker(Shell parent) {
		this(parent, ActivityshelfPlugin.getResourceString("str.ae.client.dialog.activity_picker.title"),
				ACTIVITY_PICKER_STANDARD);
	}

	public ActivityPicker(Shell parentShell, String dialogTitle, int style) {
		// No image and no message; the buttons are OK at index 0 and Cancel at index 1, and the
		// last argument makes OK the default button.
		super(parentShell, dialogTitle, null, null, MessageDialog.NONE, new String[] { IDialogConstants.OK_LABEL,
				IDialogConstants.CANCEL_LABEL }, 0);
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		this.style = style;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// Fixed initial size of 400 by 400 pixels instead of a computed size; the user can still
		// resize because of SWT.RESIZE.
		newShell.setSize(400, 400);
	}

	protected Control createContents(Composite parent) {
		super.createContents(parent);

		// Clears the outer margins, then keeps a bottom margin equal to the vertical spacing so
		// the button bar does not touch the lower edge; the cast throws if the parent layout is
		// not a GridLayout.
		GridLayout layout = (GridLayout) parent.getLayout();
		layout.marginBottom = (layout.verticalSpacing);
		layout.marginHeight = (0);
		layout.marginWidth = (0);

		// Returning the parent makes it the control that getContents() yields in open, which is
		// then painted white.
		return parent;
	}

	protected Control createButtonBar(Composite parent) {
		Composite composite = (Composite) super.createButtonBar(parent);
		GridLayout layout = (GridLayout) composite.getLayout();
		// Gives the button bar side margins equal to its vertical spacing, matching the bottom
		// margin set in createContents.
		layout.marginWidth = (layout.verticalSpacing);

		return composite;
	}

	@Override
	public int open() {
		return open(null);
	}

	public int open(NodeSummary[] removeObject) {
		// Must be set before create(), because create() calls createCustomArea, which passes this
		// array to the panel.
		_removeObject = removeObject;

		create();
		// Only valid after create(), since the OK button exists only once the button bar is built;
		// OK stays disabled until exactly one node is selected.
		enableOk(false);
		getContents().setBackground(FontHelper.getColor(FontHelper.NORMAL_WHITE));
		getButtonBar().setBackground(FontHelper.getColor(FontHelper.NORMAL_WHITE));

		// The shell already exists at this point, so the inherited open shows it rather than
		// building it again.
		return super.open();
	}

	/**
	 * Creates the activity panel
	 */
	@Override
	protected Control createCustomArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.verticalSpacing = 4;
		layout.horizontalSpacing = 4;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));

		ActivityPanelConfig config = null;

		if (this.style == ACTIVITY_PICKER_SIMPLE) {
			config = new ActivityPanelConfig(ActivityPanelConfig.PanelStyle.ACTIVITY_PICKER_SIMPLE);
		} else {
			config = new ActivityPanelConfig(ActivityPanelConfig.PanelStyle.ACTIVITY_PICKER);
		}

		_panel = new ActivityPanel(composite, config);
		_panel.setExcludeNodes(this._removeObject);

		_panel.addPanelSelectionListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// Example: selecting two nodes leaves selectedObject null and disables OK, while
				// selecting one stores it and enables OK.
				NodeSummary[] selection = _panel.getSelectedNodes();
				selectedObject = null;

				if (selection != null && selection.length == 1) {
					selectedObject = selection[0];
				}

				enableOk(getSelectedObject() != null);
			}
		});

		_panel.getSearchBar().getControl().addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event e) {
				if (e.detail == SWT.TRAVERSE_RETURN) {
					// Return while the drop down is open must not close the dialog
					if (_panel.getSearchBar().isDropDownOpen()) {
						// Cancelling the traversal stops Return from pressing the default OK
						// button while the user is picking from the drop-down.
						e.doit = false;
					}
				}
			}
		});

		_panel.getSearchBar().getBrowseControl().addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event e) {
				if (e.detail == SWT.TRAVERSE_RETURN) {
					// Return in the browse control is always cancelled, so it never presses OK.
					e.doit = false;
				}
			}
		});

		return composite;
	}

	public NodeSummary getSelectedObject() {
		return selectedObject;
	}

	public void setSelectedObject(NodeSummary selectedObject) {
		this.selectedObject = selectedObject;
	}

	/*
	 * Sets the OK enable state
	 */
	private void enableOk(boolean enable) {
		// Calling this before the button bar is created fails, because getButton(OK) has no button
		// to return yet.
		getButton(OK).setEnabled(enable);
	}
}
