/*
 * Stand-in for the host platform's paged table viewer: a structured viewer on the paged table. It
 * fetches the rows of each level a page at a time through its CollectionContentProvider (the next
 * page when the last row of a level is painted, a row's children when it expands) and fills the
 * cells from its table label provider.
 */
package com.ibm.rcp.jface.viewers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

import com.ibm.rcp.swt.swidgets.table.STable;
import com.ibm.rcp.swt.swidgets.table.STableColumn;
import com.ibm.rcp.swt.swidgets.table.STableItem;

public class TableViewer extends StructuredViewer {

	private static final String PAGING = TableViewer.class.getName() + ".paging";

	/** What is known of the content of one level: its total, and whether a page is on its way. */
	private static final class Paging {
		int total;
		boolean loading;
	}

	private final STable table;
	private final ListenerList<IItemUpdatedListener> itemUpdateListeners = new ListenerList<IItemUpdatedListener>();
	private Paging rootPaging = new Paging();

	public TableViewer(STable table) {
		this.table = table;
		hookControl(table);
		Tree body = table.getBody();
		body.addListener(SWT.Expand, e -> {
			if (e.item.getData() instanceof STableItem)
				loadChildren((STableItem) e.item.getData());
		});
		body.addListener(SWT.PaintItem, e -> {
			TreeItem row = (TreeItem) e.item;
			TreeItem parent = row.getParentItem();
			int count = parent == null ? body.getItemCount() : parent.getItemCount();
			TreeItem last = parent == null ? body.getItem(count - 1) : parent.getItem(count - 1);
			if (row == last && row.getData() != null)
				fetchMore(parent == null ? null : (STableItem) parent.getData());
		});
	}

	public STable getTable() {
		return table;
	}

	@Override
	public Control getControl() {
		return table;
	}

	/** The row showing the element, or null. */
	public STableItem getItem(Object element) {
		return find(children(null), element);
	}

	/** The element of the visible row at index, or null. */
	public Object getElementAt(int index) {
		return index < table.getItemCount() ? table.getItem(index).getData() : null;
	}

	/** Expands (fetching its children) or collapses the element's row. */
	public void expandItem(Object element, boolean expand) {
		STableItem row = getItem(element);
		if (row == null || !row.hasChildren())
			return;
		row.setExpanded(expand);
		if (expand)
			loadChildren(row);
	}

	public void remove(Object[] elements) {
		for (Object element : elements) {
			STableItem row = getItem(element);
			if (row != null)
				row.dispose();
		}
	}

	public void addItemUpdateListener(IItemUpdatedListener listener) {
		itemUpdateListeners.add(listener);
	}

	public void removeItemUpdateListener(IItemUpdatedListener listener) {
		itemUpdateListeners.remove(listener);
	}

	/** Called with the elements of each fetched page, once their rows are shown. */
	protected void asyncFetchCompleted(Object[] elements) {
	}

	/** Called once the rows of a fetched page are made, before asyncFetchCompleted. */
	public void postRefreshUpdateUI() {
	}

	/** Called once the first page of the top level, fetched for a new input or a refresh, is shown. */
	public void asyncRefreshCompleted() {
	}

	/** Dragging starts on the rows. */
	@Override
	public void addDragSupport(int operations, Transfer[] transferTypes, DragSourceListener listener) {
		DragSource source = new DragSource(table.getBody(), operations);
		source.setTransfer(transferTypes);
		source.addDragListener(listener);
	}

	/** Dropping lands on the rows. */
	@Override
	public void addDropSupport(int operations, Transfer[] transferTypes, DropTargetListener listener) {
		DropTarget target = new DropTarget(table.getBody(), operations);
		target.setTransfer(transferTypes);
		target.addDropListener(listener);
	}

	@Override
	protected void assertContentProviderType(IContentProvider provider) {
		Assert.isTrue(provider instanceof CollectionContentProvider);
	}

	@Override
	protected void inputChanged(Object input, Object oldInput) {
		refreshTopLevel();
	}

	@Override
	protected void internalRefresh(Object element) {
		STableItem row = element == null || equals(element, getInput()) ? null : getItem(element);
		if (row != null)
			update(row, element);
		else if (element == null || equals(element, getInput()))
			refreshTopLevel();
	}

	@Override
	protected Widget doFindInputItem(Object element) {
		return equals(element, getInput()) ? table : null;
	}

	@Override
	protected Widget doFindItem(Object element) {
		return getItem(element);
	}

	@Override
	protected void doUpdateItem(Widget item, Object element, boolean fullMap) {
		IBaseLabelProvider labels = getLabelProvider();
		int count = Math.max(1, table.getColumnCount());
		String[] texts = new String[count];
		Image[] images = new Image[count];
		int[] spans = new int[count];
		for (int c = 0; c < count; c++) {
			if (labels instanceof ITableLabelProvider) {
				texts[c] = ((ITableLabelProvider) labels).getColumnText(element, c);
				images[c] = ((ITableLabelProvider) labels).getColumnImage(element, c);
			} else if (c == 0 && labels instanceof ILabelProvider) {
				texts[c] = ((ILabelProvider) labels).getText(element);
				images[c] = ((ILabelProvider) labels).getImage(element);
			}
			spans[c] = labels instanceof IExtendTableLabelProvider ? ((IExtendTableLabelProvider) labels).columnSpan(element, c) : 1;
		}
		int indent = labels instanceof IExtendTableLabelProvider ? ((IExtendTableLabelProvider) labels).getIndentLevel(element) : 0;
		((STableItem) item).setCells(texts, images, spans, indent);
	}

	@Override
	protected List getSelectionFromWidget() {
		List<Object> elements = new ArrayList<Object>();
		for (STableItem row : table.getSelection())
			elements.add(row.getData());
		return elements;
	}

	@Override
	protected void setSelectionToWidget(List elements, boolean reveal) {
		List<STableItem> rows = new ArrayList<STableItem>();
		for (int i = 0; elements != null && i < elements.size(); i++) {
			STableItem row = getItem(elements.get(i));
			if (row != null)
				rows.add(row);
		}
		table.select(rows.toArray(new STableItem[0]));
		if (reveal && !rows.isEmpty())
			table.setTopItem(rows.get(0));
	}

	@Override
	public void reveal(Object element) {
		STableItem row = getItem(element);
		if (row != null)
			table.setTopItem(row);
	}

	private void refreshTopLevel() {
		rootPaging = new Paging();
		if (getInput() != null && getContentProvider() != null)
			fetch(null, rootPaging, 0);
	}

	/** The rows of a level: the top level for null, else the row's children. */
	private STableItem[] children(STableItem parent) {
		if (parent != null)
			return parent.getItems();
		List<STableItem> rows = new ArrayList<STableItem>();
		for (TreeItem item : table.getBody().getItems()) {
			if (item.getData() instanceof STableItem)
				rows.add((STableItem) item.getData());
		}
		return rows.toArray(new STableItem[0]);
	}

	private STableItem find(STableItem[] rows, Object element) {
		for (STableItem row : rows) {
			STableItem found = equals(element, row.getData()) ? row : find(row.getItems(), element);
			if (found != null)
				return found;
		}
		return null;
	}

	private Paging paging(STableItem parent) {
		return parent == null ? rootPaging : (Paging) parent.getData(PAGING);
	}

	private void loadChildren(STableItem row) {
		if (row.getData(PAGING) == null) {
			Paging paging = new Paging();
			row.setData(PAGING, paging);
			fetch(row, paging, 0);
		}
	}

	/** Asks for the level's next page when it has more than its rows and none is on its way. */
	private void fetchMore(STableItem parent) {
		Paging paging = paging(parent);
		int loaded = children(parent).length;
		if (paging != null && !paging.loading && loaded < paging.total)
			fetch(parent, paging, loaded);
	}

	private void fetch(STableItem parent, Paging paging, int start) {
		paging.loading = true;
		Object element = parent == null ? getInput() : parent.getData();
		((CollectionContentProvider) getContentProvider()).fetch(this, element, start,
				page -> pageFetched(parent, paging, page));
	}

	/** Shows a fetched page in the rows of its level, unless the level was refreshed or removed since. */
	private void pageFetched(STableItem parent, Paging paging, PagedContent page) {
		if (table.isDisposed() || (parent != null && parent.isDisposed()) || paging != paging(parent))
			return;
		paging.loading = false;
		if (page == null)
			return;
		Object[] elements = page.getObjects();
		STableItem[] rows = children(parent);
		int offset = page.getStartingOffset();
		for (int i = 0; i < elements.length; i++) {
			int index = offset + i;
			STableItem row = index < rows.length ? rows[index] : parent == null ? new STableItem(table) : new STableItem(parent);
			update(row, elements[i]);
		}
		if (offset == 0) {
			for (int i = elements.length; i < rows.length; i++)
				rows[i].dispose();
		}
		int loaded = children(parent).length;
		// An empty page ends the level, whatever total the provider gave.
		paging.total = elements.length == 0 ? loaded : page.getTotalObjectCount();
		if (parent != null && loaded == 0)
			parent.setHasChildren(false);
		postRefreshUpdateUI();
		asyncFetchCompleted(elements);
		if (parent == null && offset == 0)
			asyncRefreshCompleted();
		for (IItemUpdatedListener listener : itemUpdateListeners)
			listener.itemUpdated(new ItemUpdatedEvent(this));
	}

	/** Shows the element in the row; a row that showed it expanded is expanded again with fresh children. */
	private void update(STableItem row, Object element) {
		boolean expanded = row.isExpanded() && equals(element, row.getData());
		row.setData(element);
		row.setData(PAGING, null);
		row.setHasChildren(false);
		doUpdateItem(row, element, true);
		if (hasChildren(element)) {
			row.setHasChildren(true);
			if (expanded) {
				row.setExpanded(true);
				loadChildren(row);
			}
		}
	}

	/** The provider has children for the element and one of its cells may expand. */
	private boolean hasChildren(Object element) {
		if (!((CollectionContentProvider) getContentProvider()).hasChildren(element))
			return false;
		IBaseLabelProvider labels = getLabelProvider();
		STableColumn[] columns = table.getColumns();
		for (int c = 0; c < columns.length; c++) {
			if (columns[c].isExpandable() && (!(labels instanceof IExtendTableLabelProvider)
					|| ((IExtendTableLabelProvider) labels).isExpandable(element, c)))
				return true;
		}
		return false;
	}
}
