/*
 * Stand-in for the host platform's paged table widget: the per-column paint rule
 * (colours and font style of a cell, asked per row element).
 */
package com.ibm.rcp.swt.swidgets.table;

import org.eclipse.swt.graphics.Color;

public interface IPaintModifier {

	/** Cell background, or null for the table's own. */
	Color getBackground(Object element);

	/** Cell text colour, or null for the table's own. */
	Color getForeground(Object element);

	/** SWT.NORMAL, SWT.BOLD and/or SWT.ITALIC. */
	int getStyle(Object element);

	void dispose();
}
