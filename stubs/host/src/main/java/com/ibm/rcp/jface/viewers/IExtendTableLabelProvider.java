/*
 * Stand-in for the host platform's paged table viewer: what a label provider adds for the paged
 * table: indent, expandable cells and cells that span several columns.
 */
package com.ibm.rcp.jface.viewers;

public interface IExtendTableLabelProvider {

	/** Extra indent of the element's row, in indent margins. */
	int getIndentLevel(Object element);

	/** Whether the element's row may expand through this column. */
	boolean isExpandable(Object element, int columnIndex);

	/** How many columns of its line the element's cell in this column covers (1 for its own). */
	int columnSpan(Object element, int columnIndex);
}
