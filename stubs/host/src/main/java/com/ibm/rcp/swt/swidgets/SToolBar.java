/*
 * Stand-in for the host platform's API (mail client platform): the host's tool bar, a plain SWT tool
 * bar that holds SToolItems. The hover item is the one that a key event sent to the bar acts on:
 * Enter selects it, the down arrow opens its drop-down.
 */
package com.ibm.rcp.swt.swidgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolBar;

public class SToolBar extends ToolBar {

	private SToolItem hoverItem;

	public SToolBar(Composite parent, int style) {
		super(parent, style);
		addListener(SWT.KeyDown, event -> {
			if (hoverItem == null || hoverItem.isDisposed() || !hoverItem.isEnabled())
				return;
			Event selection = new Event();
			if (event.keyCode == SWT.ARROW_DOWN && (hoverItem.getStyle() & SWT.DROP_DOWN) != 0) {
				selection.detail = SWT.ARROW;
				selection.x = hoverItem.getBounds().x;
				selection.y = hoverItem.getBounds().y + hoverItem.getBounds().height;
			} else if (event.character != SWT.CR) {
				return;
			}
			hoverItem.notifyListeners(SWT.Selection, selection);
		});
	}

	@Override
	public SToolItem getItem(int index) {
		return (SToolItem) super.getItem(index);
	}

	public void setHoverItem(SToolItem item) {
		hoverItem = item;
	}

	@Override
	protected void checkSubclass() {
	}
}
