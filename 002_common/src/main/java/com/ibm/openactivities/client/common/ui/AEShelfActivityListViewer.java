/*
 * Table viewer that lists activities flat, one per row, and shapes the table once the superclass
 * constructor has built it. The constructor groups the columns for vertical layout and then gives
 * each known column its own paint modifier. Overrides of AEShelfTableViewer methods supply the
 * list-view format file and a ListViewLabelProvider. showRelatedActivities swaps the viewer input
 * for a "flat" collection tied to one reference URI.
 */
package com.ibm.openactivities.client.common.ui;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.components.ActivityPanel;
import com.ibm.openactivities.client.common.util.FontHelper;
import com.ibm.rcp.jface.viewers.TableViewer;
import com.ibm.rcp.swt.swidgets.table.STable;
import com.ibm.rcp.swt.swidgets.table.STableColumn;
import com.ibm.rcp.swt.swidgets.table.VerticalLayoutData;

import java.net.URI;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.widgets.Composite;

public class AEShelfActivityListViewer extends AEShelfTableViewer{

	public AEShelfActivityListViewer(Composite parent, boolean doDefaultLayout,
			boolean expandCollectionInput, ActivityPanel activityPanel) {
		super(parent, doDefaultLayout, expandCollectionInput, activityPanel);
		// Both setup steps run after super(...) returns, so they act on whatever columns the
		// superclass created for getViewer().
		setOutlookLayout();
		setFontAndColor();
	}
	
	private void setOutlookLayout()
	{
		// A single VerticalLayoutData collects the columns: indexes 0 and 1 are added with 0 and
		// indexes 2 and 3 with 1, splitting the four known columns into two groups.
		VerticalLayoutData layoutData = new VerticalLayoutData();
		STable coTable = getViewer().getTable();
		STableColumn[] columns = coTable.getColumns();
		// Any column past index 3 matches no case and is left out of the layout data.
		if (columns != null) {
			for (int index = 0; index < columns.length; index++) {
				switch (index) {
				case 0: // Icon Column
					layoutData.add(columns[index], 0);
					break;
				case 1: // Title Column
					layoutData.add(columns[index], 0);
					break;
				case 2: // Created By Column
					layoutData.add(columns[index], 1);
					break;
				case 3: // Last Updated Column
					layoutData.add(columns[index], 1);
					break;
				}
			}
		}
		coTable.setVerticalLayoutData(layoutData);
		// The layout data is attached before vertical mode is switched on, so the mode starts with
		// the grouping already set.
		coTable.setVerticalLayoutMode(true);
		coTable.setBottomLineVisible(true);		
	}
	
	public void showRelatedActivities(URI referenceUri){		
		// Each call replaces the whole viewer input rather than adding to it.
		_viewer.setInput(getCollectionInput(new TableViewerInput("flat", referenceUri)));	
	}
	
	/**
	 * @see com.ibm.openactivities.client.common.ui.AEShelfTableViewer#getLabelProvider(com.ibm.rcp.jface.viewers.TableViewer)
	 */
	public ActivityShelfLabelProvider getLabelProvider(TableViewer viewer) {
		// Each call builds a new provider bound to the viewer passed in.
		return new ListViewLabelProvider(viewer);		
	}
	
	/**
	 *  @see com.ibm.openactivities.client.common.ui.AEShelfTableViewer#getTableFormatURL()
	 */
	protected URL getTableFormatURL() {
		URL formatUrl = null;
		// get the URL for the format XML file from the activitysheflplugin folder		
		Path formatsXmlFile = new Path("formats/AEListViewformat.xml"); //$NON-NLS-1$
		// FileLocator.find returns null when the bundle has no such entry, and that null is
		// returned unchanged.
		formatUrl = FileLocator.find(ActivityshelfPlugin.getDefault().getBundle(),formatsXmlFile, null);
		return formatUrl; 
	}
	
	/**
	 * Sets the font and color modifiers for the table columns.
	 */
	private void setFontAndColor()
	{
		STable coTable = getViewer().getTable();
		STableColumn[] columns = coTable.getColumns();
		if (columns != null) {
			for (int index = 0; index < columns.length; index++) {
				switch (index) {
				case 0: // Icon Column
					// The icon and Created By columns get the same modifier arguments, and both
					// also turn off setMaskCodedColorWithSelection.
					columns[index].setCellPaintModifier(new AEShelfTableViewer.CellPaintModifier(0, FontHelper.COLOR_ICON_BACKGROUND ));
					columns[index].setMaskCodedColorWithSelection(false);
					break;
				case 1: // Title Column
					// Title and Last Updated pass their own column index into the modifier, unlike
					// columns 0 and 2.
					columns[index].setCellPaintModifier(new AEShelfTableViewer.CellPaintModifier(index, true, 1, null, null));
					break;
				case 2: // Created By Column
					columns[index].setCellPaintModifier(new AEShelfTableViewer.CellPaintModifier(0, FontHelper.COLOR_ICON_BACKGROUND ));
					columns[index].setMaskCodedColorWithSelection(false);
					break;
				case 3: // Last Updated Column
					columns[index].setCellPaintModifier(new AEShelfTableViewer.CellPaintModifier(index, true, 0, null, FontHelper.COLOR_TABLE_ITEM_AUTHOR));
					break;
				}
			}
		}
		// The line colour is set even when the table has no columns.
		coTable.setLineColor(FontHelper.COLOR_TABLE_LINE);
	}
}
