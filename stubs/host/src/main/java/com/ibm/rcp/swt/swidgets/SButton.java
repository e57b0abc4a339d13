/*
 * Stand-in for the host platform's API (mail client platform): the host's stylable button, here a
 * plain SWT push button (the drop-down arrow style of the host's button is not drawn).
 */
package com.ibm.rcp.swt.swidgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class SButton extends Button {

	public SButton(Composite parent, int style) {
		super(parent, SWT.PUSH | (style & SWT.FLAT));
	}

	@Override
	protected void checkSubclass() {
	}
}
