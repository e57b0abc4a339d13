/*
 * Stand-in for the host platform's paged table widget: one row of the table, shown by a row of
 * the plain SWT tree inside the table.
 */
package com.ibm.rcp.swt.swidgets.table;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.TreeItem;

public class STableRow extends Item {

	final STable table;
	final TreeItem treeItem;

	STableRow(STable table, TreeItem treeItem) {
		super(table, SWT.NONE);
		this.table = table;
		this.treeItem = treeItem;
		treeItem.setData(this);
		// The tree drops its rows on removeAll or when a parent row goes; the row goes with them.
		treeItem.addListener(SWT.Dispose, e -> {
			if (!isDisposed())
				super.dispose();
		});
	}

	@Override
	protected void checkSubclass() {
	}

	/** The row's bounds relative to the table. */
	public Rectangle getBounds() {
		Rectangle r = treeItem.getBounds();
		Point origin = table.getBody().getLocation();
		return new Rectangle(r.x + origin.x, r.y + origin.y, r.width, r.height);
	}

	public STable getParentTable() {
		return table;
	}

	@Override
	public void dispose() {
		if (!isDisposed()) {
			super.dispose();
			treeItem.dispose();
		}
	}
}
