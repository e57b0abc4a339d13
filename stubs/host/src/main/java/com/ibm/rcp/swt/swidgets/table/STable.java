/*
 * Stand-in for the host platform's paged table widget: a plain SWT tree (the body) whose rows are
 * painted from the columns of the table's format file, on one line or, in vertical layout mode,
 * on several lines per row, with each column's paint rule.
 */
package com.ibm.rcp.swt.swidgets.table;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class STable extends Composite {

	private final Tree body;
	private final List<STableColumn> columns = new ArrayList<STableColumn>();
	private VerticalLayoutData verticalLayoutData;
	private boolean verticalLayoutMode;
	private boolean bottomLineVisible;
	private boolean allowMultipleSelection = true;
	private Color lineColor;
	private int separatorHeight = 1;
	private int indentMargin;
	private int rowHeight;
	private final Font[] fonts = new Font[4]; // by style: normal, bold, italic, bold italic

	public STable(Composite parent, int style) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		body = new Tree(this, SWT.MULTI | SWT.FULL_SELECTION | (style & (SWT.V_SCROLL | SWT.H_SCROLL)));
		body.addListener(SWT.MeasureItem, this::measure);
		body.addListener(SWT.EraseItem, e -> e.detail &= ~SWT.FOREGROUND);
		body.addListener(SWT.PaintItem, this::paint);
		body.addListener(SWT.Selection, this::forward);
		body.addListener(SWT.DefaultSelection, this::forward);
		// a right click on the rows is the table's own menu detection: where callers listen on the
		// table, they show the menu themselves (two popups at once close each other under GTK)
		body.addListener(SWT.MenuDetect, e -> {
			if (isListening(SWT.MenuDetect)) {
				notifyListeners(SWT.MenuDetect, e);
				e.doit = false;
			}
		});
		addListener(SWT.Dispose, e -> {
			for (Font font : fonts) {
				if (font != null)
					font.dispose();
			}
			for (STableColumn column : columns) {
				if (column.getCellPaintModifier() != null)
					column.getCellPaintModifier().dispose();
			}
		});
	}

	/** The control that shows the rows and takes the keyboard, the mouse and drag and drop. */
	public Tree getBody() {
		return body;
	}

	/**
	 * Reads the table format: every {@code <column width="..."/>} element, in document order, is
	 * one column of that width in pixels.
	 */
	public void loadFormat(Reader reader) throws IOException {
		try {
			NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(reader)).getElementsByTagName("column");
			columns.clear();
			for (int i = 0; i < list.getLength(); i++) {
				String width = ((Element) list.item(i)).getAttribute("width").trim();
				columns.add(new STableColumn(this, width.isEmpty() ? 100 : Integer.parseInt(width)));
			}
		} catch (ParserConfigurationException | SAXException | NumberFormatException e) {
			throw new IOException(e);
		}
	}

	public STableColumn[] getColumns() {
		return columns.toArray(new STableColumn[0]);
	}

	public STableColumn getColumn(int index) {
		return columns.get(index);
	}

	public int getColumnCount() {
		return columns.size();
	}

	public void setVerticalLayoutData(VerticalLayoutData verticalLayoutData) {
		this.verticalLayoutData = verticalLayoutData;
	}

	/** True: each row shows its columns on the lines that the vertical layout data gives them. */
	public void setVerticalLayoutMode(boolean verticalLayoutMode) {
		this.verticalLayoutMode = verticalLayoutMode;
		body.redraw();
	}

	public void setBottomLineVisible(boolean bottomLineVisible) {
		this.bottomLineVisible = bottomLineVisible;
		body.redraw();
	}

	public void setLineColor(Color lineColor) {
		this.lineColor = lineColor;
		body.redraw();
	}

	public void setTableSeparatorHeight(int separatorHeight) {
		this.separatorHeight = separatorHeight;
	}

	/** Space before the first cell of a row, once more for each indent level of the element. */
	public void setIndentMargin(int indentMargin) {
		this.indentMargin = indentMargin;
		body.redraw();
	}

	/** The least height of a row. */
	public void setRowHeight(int rowHeight) {
		this.rowHeight = rowHeight;
	}

	/** The plain tree scrolls while the thumb is dragged; kept for its callers. */
	public void setOnlyScrollOnThumbDrop(int scrollBar, boolean onlyOnDrop) {
	}

	public void setAllowMultipleSelection(boolean allowMultipleSelection) {
		this.allowMultipleSelection = allowMultipleSelection;
	}

	/** The context menu shows on the rows too. */
	@Override
	public void setMenu(Menu menu) {
		super.setMenu(menu);
		body.setMenu(menu);
	}

	/** Selection and default selection (double click, Enter) of a row: item is the STableItem, data its element. */
	public void addSelectionListener(SelectionListener listener) {
		addListener(SWT.Selection, e -> listener.widgetSelected(new SelectionEvent(e)));
		addListener(SWT.DefaultSelection, e -> listener.widgetDefaultSelected(new SelectionEvent(e)));
	}

	/** Lays the rows out again on the current column widths. */
	public void justify() {
		body.redraw();
	}

	/** The visible rows, top to bottom: top-level rows and the children of expanded rows. */
	public STableItem[] getItems() {
		return rows(body.getItems(), true);
	}

	public STableItem getItem(int index) {
		return getItems()[index];
	}

	public int getItemCount() {
		return getItems().length;
	}

	/** The row at a point of the body. */
	public STableItem getItem(Point point) {
		return row(body.getItem(point));
	}

	public STableItem getTopItem() {
		return row(body.getTopItem());
	}

	public int getTopIndex() {
		return Math.max(0, Arrays.asList(getItems()).indexOf(getTopItem()));
	}

	public void setTopItem(STableItem item) {
		body.setTopItem(item.treeItem);
	}

	public STableItem[] getSelection() {
		return rows(body.getSelection(), false);
	}

	public int getSelectionCount() {
		return body.getSelectionCount();
	}

	/** Makes the row the selection. */
	public void select(STableItem item) {
		select(new STableItem[] { item });
	}

	/** Makes the rows the selection. */
	public void select(STableItem[] items) {
		TreeItem[] selection = new TreeItem[items.length];
		for (int i = 0; i < items.length; i++)
			selection[i] = items[i].treeItem;
		body.setSelection(selection);
	}

	public void deselect(STableItem item) {
		body.deselect(item.treeItem);
	}

	public void deselectAll() {
		body.deselectAll();
	}

	public void removeAll() {
		body.removeAll();
	}

	static STableItem row(TreeItem item) {
		return item != null && item.getData() instanceof STableItem ? (STableItem) item.getData() : null;
	}

	/** The rows of the given tree rows; with visibleOnly, followed each by its expanded children. */
	static STableItem[] rows(TreeItem[] items, boolean visibleOnly) {
		List<STableItem> rows = new ArrayList<STableItem>();
		addRows(items, visibleOnly, rows);
		return rows.toArray(new STableItem[0]);
	}

	private static void addRows(TreeItem[] items, boolean visibleOnly, List<STableItem> rows) {
		for (TreeItem item : items) {
			if (row(item) != null) {
				rows.add(row(item));
				if (visibleOnly && item.getExpanded())
					addRows(item.getItems(), true, rows);
			}
		}
	}

	/** A row's selection events, passed on as the table's own. */
	private void forward(Event event) {
		STableItem item = row((TreeItem) event.item);
		if (item == null)
			return;
		if (!allowMultipleSelection && event.type == SWT.Selection && body.getSelectionCount() > 1)
			body.setSelection((TreeItem) event.item);
		Event out = new Event();
		out.item = item;
		out.data = item.getData();
		out.detail = event.detail;
		out.stateMask = event.stateMask;
		notifyListeners(event.type, out);
	}

	private int lineCount() {
		return verticalLayoutMode && verticalLayoutData != null ? Math.max(1, verticalLayoutData.getLineCount()) : 1;
	}

	private static int lineHeight(GC gc) {
		return Math.max(gc.getFontMetrics().getHeight(), 16) + 2;
	}

	private void measure(Event event) {
		event.height = Math.max(rowHeight, lineCount() * lineHeight(event.gc)) + (bottomLineVisible ? separatorHeight : 0);
		event.width = Math.max(event.width, body.getClientArea().width - event.x);
	}

	/** Paints a row: each line from left to right, a cell spanning as many columns as the viewer says. */
	private void paint(Event event) {
		STableItem item = row((TreeItem) event.item);
		if (item == null)
			return;
		GC gc = event.gc;
		boolean selected = (event.detail & SWT.SELECTED) != 0;
		int lineHeight = lineHeight(gc);
		Rectangle area = body.getClientArea();
		int right = area.x + area.width;
		for (int line = 0; line < lineCount(); line++) {
			List<Integer> cells = new ArrayList<Integer>();
			for (int c = 0; c < columns.size(); c++) {
				if (lineCount() == 1 || verticalLayoutData.getLine(columns.get(c)) == line)
					cells.add(Integer.valueOf(c));
			}
			int x = event.x + indentMargin * (1 + item.indentLevel);
			int y = event.y + line * lineHeight;
			for (int n = 0; n < cells.size();) {
				int column = cells.get(n).intValue();
				int end = Math.min(cells.size(), n + Math.max(1, item.getSpan(column)));
				int width = right - x;
				if (end < cells.size()) {
					width = 0;
					for (int k = n; k < end; k++)
						width += columns.get(cells.get(k).intValue()).getWidth();
				}
				paintCell(gc, item, column, selected, new Rectangle(x, y, width, lineHeight));
				x += width;
				n = end;
			}
		}
		if (bottomLineVisible && item.drawBottomLine) {
			gc.setBackground(lineColor != null ? lineColor : getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
			gc.fillRectangle(area.x, event.y + event.height - separatorHeight, area.width, separatorHeight);
		}
	}

	private void paintCell(GC gc, STableItem item, int column, boolean selected, Rectangle cell) {
		Object element = item.getData();
		STableColumn tableColumn = columns.get(column);
		IPaintModifier modifier = tableColumn.getCellPaintModifier();
		Color background = modifier != null ? modifier.getBackground(element) : null;
		Color foreground = modifier != null ? modifier.getForeground(element) : null;
		boolean masked = selected && tableColumn.isMaskCodedColorWithSelection();
		gc.setClipping(cell);
		if (background != null && !masked) {
			gc.setBackground(background);
			gc.fillRectangle(cell);
		}
		int x = cell.x + 2;
		Image image = item.getImage(column);
		if (image != null) {
			Rectangle bounds = image.getBounds();
			gc.drawImage(image, x, cell.y + (cell.height - bounds.height) / 2);
			x += bounds.width + 3;
		}
		String text = item.getText(column);
		if (text != null && !text.isEmpty()) {
			gc.setFont(font(modifier != null ? modifier.getStyle(element) : SWT.NORMAL));
			gc.setForeground(masked ? getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT)
					: foreground != null ? foreground : body.getForeground());
			gc.drawText(text, x, cell.y + (cell.height - gc.getFontMetrics().getHeight()) / 2, true);
		}
		gc.setClipping((Rectangle) null);
	}

	private Font font(int style) {
		int index = style & (SWT.BOLD | SWT.ITALIC);
		if (fonts[index] == null) {
			FontData[] data = body.getFont().getFontData();
			for (FontData d : data)
				d.setStyle(index);
			fonts[index] = new Font(getDisplay(), data);
		}
		return fonts[index];
	}
}
