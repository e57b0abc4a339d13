package com.ibm.openactivities.client.common.ui;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.components.ActivityPanel;
import com.ibm.rcp.jface.viewers.TableViewer;
import com.ibm.rcp.swt.swidgets.table.STable;
import com.ibm.rcp.swt.swidgets.table.STableColumn;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.widgets.Composite;

/**
 * Table viewer that shows activities in a thread (tree) layout.
 */
public class AEShelfActivityThreadViewer extends AEShelfTableViewer {

	public AEShelfActivityThreadViewer(Composite parent, boolean doDefaultLayout,
			boolean expandCollectionInput, ActivityPanel activityPanel) {
		super(parent, doDefaultLayout, expandCollectionInput, activityPanel);
		setFontAndColor();
	}
	
	/**
	 *  @see com.ibm.openactivities.client.common.ui.AEShelfTableViewer#getLabelProvider(com.ibm.rcp.jface.viewers.TableViewer)
	 */
	public ActivityShelfLabelProvider getLabelProvider(TableViewer viewer) {
		return new TreeViewLabelProvider(viewer);
		
	}
	
	/**
	 *  @see com.ibm.openactivities.client.common.ui.AEShelfTableViewer#getTableFormatURL()
	 */
	protected URL getTableFormatURL() {
		URL formatUrl = null;
		// get the URL for the format XML file from the activitysheflplugin folder		
		Path formatsXmlFile = new Path("formats/TreeViewformat.xml"); //$NON-NLS-1$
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
				case 0: // Title Column
					columns[index].setCellPaintModifier(new AEShelfTableViewer.CellPaintModifier(index, true, 0, null, null));
					break;
				}
			}
		}
	}
}
