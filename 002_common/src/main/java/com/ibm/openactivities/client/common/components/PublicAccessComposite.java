/*
 * Builds a panel with an info label and three radio buttons for an entry's public access level,
 * and converts between the checked button and the DlgConst public settings. The constructor lays
 * out a single column without margins and then fills it. It registers key and accessibility
 * listeners on the panel itself, and a dispose listener removes the key listeners again when the
 * panel goes away. getSelection and setSelection read and write the buttons directly, so the panel
 * holds no selection state of its own.
 */
package com.ibm.openactivities.client.common.components;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.dialog.DlgConst;
import com.ibm.openactivities.data.NodeSummary;

import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class PublicAccessComposite extends Composite {
	private NodeSummary _nodeSummary;
	private Button _setDefaultBtn;
	private Button _setPublicReadOnlyBtn;
	private Button _setPublicAuthorBtn;

	public PublicAccessComposite(Composite parent, int style) {
		super(parent, style | SWT.WRAP);
		GridLayout layout = new GridLayout(1, false);
		layout.marginLeft = 0;
		layout.marginTop = 0;
		layout.marginRight = 0;
		layout.marginBottom = 0;

		setLayout(layout);
		createPublicAccessPanel(this);

	}

	protected void createPublicAccessPanel(final Composite parent) {

		final Label infoLabel = new Label(parent, SWT.NONE);
		GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false,
				3, 1);
		infoLabel.setLayoutData(gridData);
		infoLabel
				.setText(ActivityshelfPlugin
						.getResourceString("str.ae.public.access.composite.label"));

		// let these traversal keys through
		final Listener listener = new Listener() {

			// Marking these traversals as allowed lets Escape, Return, Tab and the page keys move
			// focus or close the dialog rather than being swallowed by the panel. Any other detail
			// is left unchanged.
			public void handleEvent(Event event) {
				switch (event.detail) {
				case SWT.TRAVERSE_ESCAPE:
				case SWT.TRAVERSE_RETURN:
				case SWT.TRAVERSE_TAB_PREVIOUS:
				case SWT.TRAVERSE_TAB_NEXT:
				case SWT.TRAVERSE_PAGE_PREVIOUS:
				case SWT.TRAVERSE_PAGE_NEXT:
					event.doit = true;
					break;
				}
			}
		};
		// One listener serves both Traverse and KeyDown events, and the dispose listener below
		// removes both registrations.
		parent.addListener(SWT.Traverse, listener);
		parent.addListener(SWT.KeyDown, listener);

		/** announce the shell title and the info label to the screen reader */
		parent.getAccessible().addAccessibleListener(
				new AccessibleAdapter() {
					// This flag belongs to the listener instance. The first name request returns
					// without setting a result, and every later request gets the composed text.
					boolean firstTimeDone = false;

					public void getName(AccessibleEvent e) {
						String result = "";
						if (firstTimeDone) {
							// Builds the shell title, a space, then the label text, so title T and
							// label L give "T L". If the label is disposed only the title is
							// reported, and an empty result leaves e.result unchanged.
							result += getShell().getText();
							if (infoLabel != null && !infoLabel.isDisposed()) {
								result += " " + infoLabel.getText();
							}

							if (result != null && !result.equals("")) {
								e.result = result;
							}
						} else {
							// the first call is skipped
							firstTimeDone = true;
							return;
						}
					}
				});

		parent.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				parent.removeListener(SWT.Traverse, listener);
				parent.removeListener(SWT.KeyDown, listener);
			}
		});

		// Inner single-column composite that holds the three radio buttons, with 10 pixels of
		// vertical spacing between them.
		final Composite checkBoxComposite = new Composite(parent, SWT.WRAP);

		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		checkBoxComposite.setLayoutData(gridData);

		GridLayout layout = new GridLayout(1, false);
		layout.verticalSpacing = 10;
		checkBoxComposite.setLayout(layout);

		// Add target audience buttons
		_setDefaultBtn = new Button(checkBoxComposite, SWT.RADIO | SWT.WRAP);
		// Each button text is the option name followed by its comment in parentheses, both read
		// from the plugin resources.
		_setDefaultBtn.setText(ActivityshelfPlugin
				.getResourceString("str.ae.public.access.composite.default")
				+ " (" + ActivityshelfPlugin
					.getResourceString("str.ae.public.access.composite.default.comment") + ")");

		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		_setDefaultBtn.setLayoutData(gridData);

		_setPublicReadOnlyBtn = new Button(checkBoxComposite, SWT.RADIO | 1);
		_setPublicReadOnlyBtn.setText(ActivityshelfPlugin
				.getResourceString("str.ae.public.access.composite.public.read.only")
				+ " (" + ActivityshelfPlugin
					.getResourceString("str.ae.public.access.composite.public.read.only.comment") + ")");

		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		_setPublicReadOnlyBtn.setLayoutData(gridData);
		
		_setPublicAuthorBtn = new Button(checkBoxComposite, SWT.RADIO);
		_setPublicAuthorBtn.setText(ActivityshelfPlugin
				.getResourceString("str.ae.public.access.composite.public")
				+ " (" + ActivityshelfPlugin
					.getResourceString("str.ae.public.access.composite.public.comment") + ")");

		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		_setPublicAuthorBtn.setLayoutData(gridData);
	}

	/**
	 * Adds an invisible one-cell label that carries the given title; when the title is null, no
	 * text is set.
	 */
	protected void addHiddenLabel(Composite parent, String title) {

		GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false,
				1, 1);
		Label l1 = new Label(parent, SWT.NONE);
		l1.setLayoutData(gridData);
		l1.setVisible(false);
		if (title != null) {
			// escape & so it is not taken as a mnemonic
			title = title.replaceAll("&", "&&");
			l1.setText(title);
		}
	}

	/**
	 * Adds `iterations` invisible labels, each one grid cell with minimumHeight set to
	 * verticalSize. For example, 2 and 5 add two hidden labels with minimumHeight 5, and a count
	 * of zero or less adds nothing.
	 */
	protected void addVerticalSpacer(Composite parent, int iterations,
			int verticalSize) {

		for (int i = 0; i < iterations; i++) {
			GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false,
					false, 1, 1);
			gridData.minimumHeight = verticalSize;
			Label l1 = new Label(parent, SWT.NONE);
			l1.setLayoutData(gridData);
			l1.setVisible(false);
		}
	}

	public String getSelection() {
		// Buttons are checked in the order default, read-only, author, and the first checked one
		// wins. Null is returned when none is checked, as after construction with no setSelection
		// call.
		if (_setDefaultBtn.getSelection()) {
			return DlgConst.PUBLIC_DEFAULT_SETTING;
		}

		if (_setPublicReadOnlyBtn.getSelection()) {
			return DlgConst.PUBLIC_READER_SETTING;
		}

		if (_setPublicAuthorBtn.getSelection()) {
			return DlgConst.PUBLIC_AUTHOR_SETTING;
		}
		
		return null;
	}

	/**
	 * Null or an unrecognised string leaves every button as it is. A match checks only its own
	 * button and does not clear the others from code.
	 */
	public void setSelection(String p) {
		if (p == null)
			return;

		if (p.equals(DlgConst.PUBLIC_DEFAULT_SETTING)) {
			_setDefaultBtn.setSelection(true);
		} else if (p.equals(DlgConst.PUBLIC_READER_SETTING)) {
			_setPublicReadOnlyBtn.setSelection(true);
		} else if (p.equals(DlgConst.PUBLIC_AUTHOR_SETTING)) {
			_setPublicAuthorBtn.setSelection(true);
		}
	}
}
