/*
 * Stand-in for the host platform's API (mail client platform): the manager of the host's tool bar.
 * Removing all contributions also disposes the items that were put on the bar directly.
 */
package com.ibm.rcp.jface.action;

import com.ibm.rcp.swt.swidgets.SToolBar;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.widgets.ToolItem;

public class SToolBarManager extends ToolBarManager {

	public SToolBarManager(SToolBar toolBar) {
		super(toolBar);
	}

	@Override
	public void removeAll() {
		super.removeAll();
		if (getControl() != null && !getControl().isDisposed()) {
			for (ToolItem item : getControl().getItems())
				item.dispose();
		}
	}
}
