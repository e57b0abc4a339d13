/*
 * Stand-in for the host platform's paged table widget: a row holding one element (its data), the
 * cells the viewer fills from its label provider, and its child rows.
 */
package com.ibm.rcp.swt.swidgets.table;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TreeItem;

public class STableItem extends STableRow {

	private String[] texts = new String[0];
	private Image[] images = new Image[0];
	private int[] spans = new int[0];
	int indentLevel;
	boolean drawBottomLine = true;

	/** A top-level row, added after the last one. */
	public STableItem(STable parent) {
		super(parent, new TreeItem(parent.getBody(), SWT.NONE));
	}

	/** A child row, added after the parent's last child; it replaces the "has children" mark. */
	public STableItem(STableItem parentItem) {
		super(parentItem.table, new TreeItem(parentItem.treeItem, SWT.NONE));
		TreeItem first = parentItem.treeItem.getItem(0);
		if (first.getData() == null)
			first.dispose();
	}

	/** The cells of each column and the row's indent level, filled by the viewer from its label provider. */
	public void setCells(String[] texts, Image[] images, int[] spans, int indentLevel) {
		this.indentLevel = indentLevel;
		this.texts = texts;
		this.images = images;
		this.spans = spans;
		StringBuilder name = new StringBuilder();
		for (String text : texts) {
			if (text != null && !text.isEmpty())
				name.append(name.length() == 0 ? "" : " ").append(text);
		}
		treeItem.setText(name.toString()); // read by screen readers; the table paints the cells
		redraw();
	}

	String getText(int column) {
		return column < texts.length ? texts[column] : null;
	}

	Image getImage(int column) {
		return column < images.length ? images[column] : null;
	}

	int getSpan(int column) {
		return column < spans.length ? spans[column] : 1;
	}

	/**
	 * Shows the row as expandable before its children are loaded (an empty mark row that the first
	 * child replaces), or drops every child row.
	 */
	public void setHasChildren(boolean hasChildren) {
		if (!hasChildren)
			treeItem.removeAll();
		else if (treeItem.getItemCount() == 0)
			new TreeItem(treeItem, SWT.NONE);
	}

	public boolean hasChildren() {
		return treeItem.getItemCount() > 0;
	}

	public boolean isExpanded() {
		return treeItem.getExpanded();
	}

	public void setExpanded(boolean expanded) {
		treeItem.setExpanded(expanded);
	}

	/** The loaded child rows. */
	public STableItem[] getItems() {
		return STable.rows(treeItem.getItems(), false);
	}

	/** The plain tree keeps its focus row with the selection: a focused row is the selection. */
	public void setFocused(boolean focused) {
		if (focused)
			table.getBody().setSelection(treeItem);
	}

	public void setDrawBottomLine(boolean drawBottomLine) {
		this.drawBottomLine = drawBottomLine;
	}

	public void redraw() {
		table.getBody().redraw();
	}
}
