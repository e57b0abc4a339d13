/*
 * Stand-in for the host platform's API (mail client platform): an item of the host's tool bar, here
 * a plain SWT tool item.
 */
package com.ibm.rcp.swt.swidgets;

import org.eclipse.swt.widgets.ToolItem;

public class SToolItem extends ToolItem {

	public SToolItem(SToolBar parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
	}
}
