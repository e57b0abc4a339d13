/*
 * Stand-in for the host platform's paged table widget: one column as the table's format file
 * defines it (its width), with its paint rule.
 */
package com.ibm.rcp.swt.swidgets.table;

public class STableColumn {

	private final STable table;
	private int width;
	private IPaintModifier paintModifier;
	private boolean maskCodedColorWithSelection = true;
	private boolean expandable = true;

	STableColumn(STable table, int width) {
		this.table = table;
		this.width = width;
	}

	public void setWidth(int width) {
		this.width = width;
		table.getBody().redraw();
	}

	int getWidth() {
		return width;
	}

	public void setCellPaintModifier(IPaintModifier paintModifier) {
		this.paintModifier = paintModifier;
	}

	IPaintModifier getCellPaintModifier() {
		return paintModifier;
	}

	/** False keeps the cell's own background on a selected row. */
	public void setMaskCodedColorWithSelection(boolean mask) {
		this.maskCodedColorWithSelection = mask;
	}

	boolean isMaskCodedColorWithSelection() {
		return maskCodedColorWithSelection;
	}

	/** False: a row never expands through this column. */
	public void setExpandable(boolean expandable) {
		this.expandable = expandable;
	}

	public boolean isExpandable() {
		return expandable;
	}
}
