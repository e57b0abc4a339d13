/*
 * Sets up the single-column list viewer. Column 0 is painted by CellPaintModifier: links in red,
 * label items bold dark grey and categories bold. The viewer listens to selection on its own table
 * and deselects link items as soon as they are selected. After each refresh, label items lose
 * their bottom separator line. The format comes from formats/SingleColumnListViewFormat.xml and
 * the row text and icons from SingleColumnLabelProvider.
 */
package com.ibm.openactivities.client.common.ui;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.components.ActivityPanel;
import com.ibm.rcp.jface.viewers.TableViewer;
import com.ibm.rcp.swt.swidgets.table.IPaintModifier;
import com.ibm.rcp.swt.swidgets.table.STable;
import com.ibm.rcp.swt.swidgets.table.STableColumn;
import com.ibm.rcp.swt.swidgets.table.STableItem;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class SingleColumnListViewer extends AEShelfTableViewer implements SelectionListener{

    public SingleColumnListViewer(Composite parent, boolean showTables, boolean showDescription,
            ActivityPanel panel) {
        super(parent, showTables, showDescription, panel);
        STable table = this.getViewer().getTable();
        // The row height is 10 and the separator height is 1. The line colour is looked up under
        // the COLOR_TABLE_LINE key in the current workbench theme's colour registry.
        table.setRowHeight(10);
        setFontAndColor();
        table.addSelectionListener(this);
        table.setTableSeparatorHeight(1);
        Color separatorColor = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme().getColorRegistry().get("COLOR_TABLE_LINE");
        table.setLineColor(separatorColor);
        table.setBottomLineVisible(true);
        table.setIndentMargin(8);
    }
    
    public ActivityShelfLabelProvider getLabelProvider(TableViewer viewer){
        return new SingleColumnLabelProvider(viewer);    
    }

    protected URL getTableFormatURL() {
        Path path = new Path("formats/SingleColumnListViewFormat.xml");
        return FileLocator.find(ActivityshelfPlugin.getDefault().getBundle(), path, null);
    }
    
    /**
     * A null array is ignored. Each label item among the last refreshed elements has its bottom
     * line turned off and is redrawn at once.
     */
    protected void refreshCompleted(Object[] lastElems) {
        if( lastElems == null )
            return;
        for( int i=0; i<lastElems.length; i++ ) {
            if( lastElems[i] instanceof ILabelItem ) {
                STableItem item = getViewer().getItem( lastElems[i] );
                item.setDrawBottomLine( false );
                item.redraw();
            }
        }
    }

    class CellPaintModifier implements IPaintModifier {

        public void dispose() {            
        }

        public Color getBackground(
				Object element) {
			return null;
		}

        public Color getForeground(
                Object element) {
            // Link items are checked before label items, so an element that is both is painted
            // red.
            if (element instanceof ILinkItem) {
                return Display.getCurrent().getSystemColor(SWT.COLOR_RED);
            }
            else if (element instanceof ILabelItem) {
                return Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);
            }
            return null;
        }

        public int getStyle(Object element) {
           // Categories and label items are bold; everything else is normal.
           if (element instanceof ICategory) {    
                return SWT.BOLD;
            }
            else if (element instanceof ILabelItem) {                
                return SWT.BOLD;
            }
            return SWT.NORMAL;
        }       
    }

    private void setFontAndColor() {
        STable table = this.getViewer().getTable();
        STableColumn[] columns = table.getColumns();
        if (null != columns) {
            
            // Only the first column gets the modifier.
            columns[0].setCellPaintModifier(new CellPaintModifier());
        }
    }

    public void widgetDefaultSelected(SelectionEvent e) {
        
    }

    /**
     * Link items are deselected immediately, so a click on them never leaves a selection.
     */
    public void widgetSelected(SelectionEvent e) {
        STableItem item = (STableItem)(Object)e.item;
        if( item.getData() instanceof ILinkItem ) {
            getViewer().getTable().deselect(item);
        }
    }
}
