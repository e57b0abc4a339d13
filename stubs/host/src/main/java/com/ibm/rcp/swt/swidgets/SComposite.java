/*
 * Stand-in for the host platform's API (mail client platform): the host's stylable composite, here
 * a plain SWT composite.
 */
package com.ibm.rcp.swt.swidgets;

import org.eclipse.swt.widgets.Composite;

public class SComposite extends Composite {

	public SComposite(Composite parent, int style) {
		super(parent, style);
	}
}
