/*
 * Shows a list of activity summaries as a checkable three-column table (name, creator, relative
 * last-update time) so the user can choose which activities to sync. The constructor loads colors
 * and preferences, stores the nodes, then builds the table and a CheckboxTableViewer. The viewer's
 * content provider hands back the NodeSummary array and its label provider fills each column.
 * setDefaults then pre-checks every node whose UUID is in Utilities.getSyncUUIDs(). Clicking a
 * column header installs a new ActivityTableSorter for that column and flips a per-column flag, so
 * repeated clicks alternate direction. Callers read the result through getCheckedNodes or the
 * comma-joined UUID string.
 */
package com.ibm.openactivities.client.common.offline;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.openactivities.client.common.util.DateHelper;
import com.ibm.openactivities.client.common.util.FontHelper;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.NodeSummary;

import java.util.Date;
import java.util.Vector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class OfflineActivityPickerComposite extends Composite
{

	protected CheckboxTableViewer _viewer;
	private NodeSummary[] _activityNodes;
	private Color _white;
	private Color _gray;
	private ActivitiesPreferences _pref;
	/**
	 * Header texts are resolved from resource keys when the instance is created, before the
	 * constructor body runs.
	 */
	private String activityHDR = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.activity");
	private String createdHDR = ActivityshelfPlugin.getResourceString("str.ae.sync.picker.created.by");
	private String updatedHDR = ActivityshelfPlugin.getResourceString("str.ae.sync.picker.updated");
	/**
	 * The order here must match the column indices 0, 1 and 2 used by createTable and
	 * ActivityMultiColumnLabelProvider.getColumnText.
	 */
	String[] HEADINGS = { activityHDR, createdHDR, updatedHDR };
	Table _table;
	/**
	 * Each flag holds the reverse value the next click on that header will use, and is toggled
	 * after use. For example, the first click on the name header sorts A to Z and sets the flag to
	 * true, and the second click sorts Z to A.
	 */
	private boolean reverseLastUpdated = false;
	private boolean reverseActivityName = false;
	private boolean reverseCreatedBy = false;
	private Action _removeMembersAction;

	public OfflineActivityPickerComposite(Composite parent, int style, NodeSummary[] nodes)
	{
		super(parent, style);
		// init must run first because createActivitiesPanel paints with _white. _activityNodes
		// must be set before createActivitiesPanel, because createActivityViewer returns early
		// when it is null.
		init();
		this._activityNodes = nodes;
		GridLayout activityPickerCompositeLayout = new GridLayout(1, false);
		activityPickerCompositeLayout.marginBottom = 0;
		activityPickerCompositeLayout.marginRight = 0;
		activityPickerCompositeLayout.marginTop = 0;
		activityPickerCompositeLayout.marginLeft = 0;
		activityPickerCompositeLayout.marginWidth = 0;
		activityPickerCompositeLayout.marginHeight = 0;
		this.setLayout(activityPickerCompositeLayout);
		createActivitiesPanel(this);
	}

	protected void init()
	{
		_white = FontHelper.getColor(FontHelper.FONT_COLOR_WHITE);
		_gray = FontHelper.getColor(FontHelper.FONT_COLOR_GRAY);
		_pref = ActivitiesPreferences.getDefault();
	}

	public void createActivitiesPanel(Composite parent)
	{
		parent.setBackground(_white);
		createActivityViewer(parent);
	}

	public void createActivityViewer(Composite mainComposite)
	{
		// With null nodes no table or viewer is built, so _table and _viewer stay unset for every
		// method that uses them.
		if (_activityNodes == null)
			return;
		Composite tableComp = new Composite(mainComposite, SWT.NONE);
		GridData tableCompData = new GridData(GridData.GRAB_VERTICAL | GridData.FILL_BOTH);
		tableComp.setLayoutData(tableCompData);
		FillLayout tableLayout = new FillLayout();
		tableLayout.spacing = 0;
		tableLayout.marginWidth = 0;
		tableLayout.marginHeight = 0;
		tableComp.setLayout(tableLayout);
		// createTable also assigns _table itself; the assignment here stores the same instance.
		_table = createTable(tableComp);
		_viewer = new CheckboxTableViewer(_table);
		_viewer.setContentProvider(new ActivityContentProvider());
		_viewer.setLabelProvider(new ActivityMultiColumnLabelProvider());
		// The initial order is newest first. reverseLastUpdated is still false, so the first click
		// on that header reapplies newest first, and only the second click reverses it.
		_viewer.setSorter(new ActivityTableSorter(ActivityTableSorter.LAST_UPDATED, false));
		if (_activityNodes != null)
			_viewer.setInput(_activityNodes);
		// This runs after setInput so that setChecked can find the nodes among the viewer's
		// elements.
		setDefaults(_activityNodes);
	}

	public class ActivityContentProvider implements IStructuredContentProvider
	{
		public Object[] getElements(Object inputElement)
		{
			// The input is returned as is, so setInput must be given a NodeSummary[].
			return (NodeSummary[]) inputElement;
		}

		public void dispose()
		{
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{
		}
	}

	/**
	 * A single-column label provider that shows the node name with the fixed activity image.
	 */
	public class ActivityLabelProvider extends LabelProvider
	{
		public String getText(Object element)
		{
			NodeSummary node = (NodeSummary) element;
			return node.getName();
		}

		public Image getImage(Object element)
		{
			return ActivityshelfPlugin.getImage("image.activity");
		}
	}

	/**
	 * Orders nodes newest modification first by comparing d2 to d1. For example, a node changed on
	 * day 5 sorts before one changed on day 3.
	 */
	public class ActivitySorter extends ViewerSorter
	{
		public int compare(Viewer viewer, Object e1, Object e2)
		{
			NodeSummary c1 = (NodeSummary) e1;
			NodeSummary c2 = (NodeSummary) e2;
			Date d1 = c1.getLastModified().getDate();
			Date d2 = c2.getLastModified().getDate();
			return d2.compareTo(d1);
		}
	}

	public Object[] getCheckedNodes()
	{
		return _viewer.getCheckedElements();
	}

	/**
	 * Joins each checked UUID followed by a comma, so checked nodes "a" and "b" give "a,b," with a
	 * trailing comma. It returns null, not an empty string, when nothing is checked.
	 */
	public String getCheckedNodesUUIDString()
	{
		Object[] nodes = getCheckedNodes();
		if (nodes.length == 0)
			return null;
		String uuids = "";
		for (int i = 0; i < nodes.length; i++)
			uuids += ((NodeSummary) nodes[i]).getUuid() + ",";
		return uuids;
	}

	public void setGrayedOut(boolean grayedOut)
	{
		_viewer.setAllGrayed(grayedOut);
	}

	/**
	 * Each node is compared with every stored UUID, and a match checks that node in the viewer.
	 * When the stored list is empty, nothing is checked.
	 */
	public void setDefaults(NodeSummary[] activityNodes)
	{
		String[] syncActivityUUIDs = Utilities.getSyncUUIDs();
		if (syncActivityUUIDs.length < 1)
			return;
		for (int i = 0; i < activityNodes.length; i++)
		{
			for (int j = 0; j < syncActivityUUIDs.length; j++)
			{
				if (activityNodes[i].getUuid().equals(syncActivityUUIDs[j]))
					_viewer.setChecked(activityNodes[i], true);
			}
		}
	}

	public void selectAll()
	{
		_viewer.setAllChecked(true);
	}

	public void deselectAll()
	{
		_viewer.setAllChecked(false);
	}

	public boolean isEmptyTable()
	{
		if (_activityNodes.length == 0)
			return true;
		else
			return false;

	}

	/**
	 * An empty node list counts as all selected, so the dialog's select-all box shows ticked even
	 * though no rows exist. Otherwise both arrays are copied into Vectors and containsAll tests
	 * whether every node is among the checked ones, using NodeSummary.equals.
	 */
	public boolean allNodesSelected()
	{
		NodeSummary[] nodes = this._activityNodes;
		if (nodes.length == 0)
			return true;
		Object[] checkedNodes = this.getCheckedNodes();
		if (checkedNodes.length == 0)
			return false;
		Vector allNodes = new Vector();
		for (int i = 0; i < nodes.length; i++)
			allNodes.add(nodes[i]);
		Vector selectedNodes = new Vector();
		for (int i = 0; i < checkedNodes.length; i++)
			selectedNodes.add(checkedNodes[i]);
		if (selectedNodes.containsAll(allNodes))
			return true;
		else
			return false;
	}

	public CheckboxTableViewer getViewer()
	{
		return _viewer;
	}

	public Table createTable(Composite tableComp)
	{
		// SWT.CHECK gives each row the checkbox that CheckboxTableViewer reads and sets.
		_table = new Table(tableComp, SWT.MULTI | SWT.CHECK | SWT.H_SCROLL | SWT.V_SCROLL);
		// columns
		TableLayout layout = new TableLayout();
		_table.setLayout(layout);
		_table.setLinesVisible(true);
		_table.setHeaderVisible(true);
		// activity name
		layout.addColumnData(new ColumnWeightData(30, 100, true));
		// TableLayout shares the width in a 30:20:20 ratio with minimums of 100, 50 and 50 pixels.
		// The setWidth values only apply until the layout runs.
		TableColumn actColumn = new TableColumn(_table, SWT.NONE);
		actColumn.setText(HEADINGS[0]);
		actColumn.setAlignment(SWT.LEFT);
		actColumn.setResizable(true);
		actColumn.setWidth(150);
		actColumn.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{

				// The sorter is built with the current flag before the flag is flipped, so each
				// click uses the opposite direction from the previous one.
				_viewer.setSorter(new ActivityTableSorter(ActivityTableSorter.ACTIVITY_NAME, reverseActivityName));
				reverseActivityName = !reverseActivityName;
			}
		});
		// created by
		layout.addColumnData(new ColumnWeightData(20, 50, true));
		TableColumn createdByColumn = new TableColumn(_table, SWT.NONE);
		createdByColumn.setText(HEADINGS[1]);
		createdByColumn.setAlignment(SWT.LEFT);
		createdByColumn.setResizable(true);
		createdByColumn.setWidth(100);
		createdByColumn.setImage(null);
		createdByColumn.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				_viewer.setSorter(new ActivityTableSorter(ActivityTableSorter.CREATED_BY, reverseCreatedBy));
				reverseCreatedBy = !reverseCreatedBy;
			}
		});
		// last updated
		layout.addColumnData(new ColumnWeightData(20, 50, true));
		TableColumn lastUpdatedColumn = new TableColumn(_table, SWT.NONE);
		lastUpdatedColumn.setText(HEADINGS[2]);
		lastUpdatedColumn.setAlignment(SWT.LEFT);
		lastUpdatedColumn.setResizable(true);
		lastUpdatedColumn.setWidth(100);
		lastUpdatedColumn.setImage(null);
		lastUpdatedColumn.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				_viewer.setSorter(new ActivityTableSorter(ActivityTableSorter.LAST_UPDATED, reverseLastUpdated));
				reverseLastUpdated = !reverseLastUpdated;
			}
		});
		return _table;
	}

	public class ActivityMultiColumnLabelProvider extends LabelProvider implements ITableLabelProvider
	{
		/**
		 * Index 0 is the name, 1 the creator's display name and 2 the relative modification time.
		 * Any other index, or an element that is not a NodeSummary, yields "".
		 */
		public String getColumnText(Object obj, int index)
		{
			if (!(obj instanceof NodeSummary))
				return "";
			final NodeSummary activity = (NodeSummary) obj;
			if (index == 0)
			{ // activity name
				return activity.getName();
			} else if (index == 1)
			{ // created by
				return activity.getCreated().getMemberProfile().getDisplayName();
			} else if (index == 2)
			{ // last updated
				return DateHelper.formatToRelativeTime(activity.getLastModified().getDate());
			} else
			{
				return "";
			}
		}

		/**
		 * Only column 0 gets an icon, which ObjectHandlerDelegate chooses from the node's type.
		 */
		public Image getColumnImage(Object obj, int index)
		{
			if (index == 1 || index == 2)
				return null;
			if (!(obj instanceof NodeSummary))
				return null;
			NodeSummary n = (NodeSummary) obj;
			return ObjectHandlerDelegate.getIcon(n.getType(), n);
		}
	}

	/**
	 * Sorts by one criterion given as LAST_UPDATED, ACTIVITY_NAME or CREATED_BY, in the direction
	 * set by reverse. An unknown criterion treats all elements as equal.
	 */
	public class ActivityTableSorter extends ViewerSorter
	{
		public static final int LAST_UPDATED = 1;
		public static final int ACTIVITY_NAME = 2;
		public static final int CREATED_BY = 3;
		private int _criteria;
		private boolean _reverse;

		public ActivityTableSorter(int criteria, boolean reverse)
		{
			_reverse = reverse;
			this._criteria = criteria;
		}

		public int compare(Viewer viewer, Object e1, Object e2)
		{
			NodeSummary a1 = (NodeSummary) e1;
			NodeSummary a2 = (NodeSummary) e2;
			switch (_criteria)
			{
			case LAST_UPDATED:
				return compareLastUpdated(a1, a2);
			case ACTIVITY_NAME:
				return compareActivityName(a1, a2);
			case CREATED_BY:
				return compareCreatedBy(a1, a2);
			default:
				return 0;
			}
		}

		/**
		 * When not reversed, the newest modification comes first; when reversed, the oldest comes
		 * first.
		 */
		private int compareLastUpdated(NodeSummary a1, NodeSummary a2)
		{
			Date d1 = a1.getLastModified().getDate();
			Date d2 = a2.getLastModified().getDate();
			if (!_reverse)
			{
				return d2.compareTo(d1);
			} else
			{
				return d1.compareTo(d2);
			}
		}

		/**
		 * collator is the locale-aware Collator inherited from ViewerSorter. When not reversed,
		 * names run in ascending order.
		 */
		protected int compareCreatedBy(NodeSummary n1, NodeSummary n2)
		{
			if (!_reverse)
			{
				return collator.compare(n1.getCreated().getMemberProfile().getDisplayName(), n2.getCreated().getMemberProfile().getDisplayName());
			} else
			{
				return collator.compare(n2.getCreated().getMemberProfile().getDisplayName(), n1.getCreated().getMemberProfile().getDisplayName());
			}
		}

		protected int compareActivityName(NodeSummary a1, NodeSummary a2)
		{
			if (!_reverse)
			{
				return collator.compare(a1.getName(), a2.getName());
			} else
			{
				return collator.compare(a2.getName(), a1.getName());
			}
		}
	}
}
