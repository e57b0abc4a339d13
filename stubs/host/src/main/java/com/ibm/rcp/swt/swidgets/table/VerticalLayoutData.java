/*
 * Stand-in for the host platform's paged table widget: places columns on the lines of a
 * multi-line row (vertical layout mode).
 */
package com.ibm.rcp.swt.swidgets.table;

import java.util.LinkedHashMap;
import java.util.Map;

public class VerticalLayoutData {

	private final Map<STableColumn, Integer> lines = new LinkedHashMap<STableColumn, Integer>();

	/** Puts the column on the given line (0 is the first) of every row. */
	public void add(STableColumn column, int line) {
		lines.put(column, Integer.valueOf(line));
	}

	/** The column's line, or -1 when the column is not placed. */
	int getLine(STableColumn column) {
		Integer line = lines.get(column);
		return line == null ? -1 : line.intValue();
	}

	int getLineCount() {
		int count = 0;
		for (Integer line : lines.values()) {
			count = Math.max(count, line.intValue() + 1);
		}
		return count;
	}
}
