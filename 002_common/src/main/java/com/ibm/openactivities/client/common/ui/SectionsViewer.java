/*
 * Builds the sections table viewer. After the superclass constructor returns, it arranges the
 * columns in a vertical layout and installs paint modifiers that set each column's font and
 * colours. Row icons and text come from SectionsViewLabelProvider, and the column format is read
 * from formats/SectionsViewFormat.xml in the plugin bundle. isTypeSection is the shared test for
 * section rows: it drives the section colours here and the full-row span in the label provider.
 * SectionsCellPaintModifier chooses background, foreground and font style for each element at
 * paint time.
 */
package com.ibm.openactivities.client.common.ui;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectDisplayFormatter;
import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.components.ActivityPanel;
import com.ibm.openactivities.client.common.util.FontHelper;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.rcp.jface.viewers.TableViewer;
import com.ibm.rcp.swt.swidgets.table.IPaintModifier;
import com.ibm.rcp.swt.swidgets.table.STable;
import com.ibm.rcp.swt.swidgets.table.STableColumn;
import com.ibm.rcp.swt.swidgets.table.VerticalLayoutData;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

/**
 * Class which represents the viewer for Sections
 * 
 */
public class SectionsViewer extends AEShelfTableViewer {

    /**
     * Constructor which creates the table viewer and associated table
     * 
     * @param parent
     * @param showTables
     * @param showDescription
     * @param panel
     */
    public SectionsViewer(Composite parent, boolean showTables,
            boolean showDescription, ActivityPanel panel) {
        super(parent, showTables, showDescription, panel);
        // Both setup helpers read the table through getViewer(), so they run only after the
        // superclass constructor has returned.
        setOutlookLayout();
        setFontAndColor();
    }

    public ActivityShelfLabelProvider getLabelProvider(TableViewer viewer) {
        return new SectionsViewLabelProvider(viewer);
    }

    /**
     * This viewer does no extra work after a refresh.
     */
    protected void refreshCompleted(Object[] lastElems) {

    }

    protected URL getTableFormatURL() {
        Path path = new Path("formats/SectionsViewFormat.xml");
        // FileLocator.find returns null when the format file is not in the bundle.
        return FileLocator.find(ActivityshelfPlugin.getDefault().getBundle(), path, null);
    }

    /**
     * Column 0 is added to the vertical layout with value 0, which marks the first line. Columns 1
     * and 2 are added with value 1 and made non-expandable. Any further columns get no layout
     * entry.
     */
    private void setOutlookLayout() {
        VerticalLayoutData veriticalLayoutData = new VerticalLayoutData();
        STable table = this.getViewer().getTable();
        // The indent margin is 0 while the layout is built and is set to 8 once vertical mode is
        // on.
        table.setIndentMargin(0);
        STableColumn[] columns = table.getColumns();
        if (columns != null) {
            for (int i = 0; i < columns.length; i++) {
                switch (i) {
                // First Line
                case 0: {
                    veriticalLayoutData.add(columns[i], 0);
                    break;
                }
                case 1:
                case 2: {
                    veriticalLayoutData.add(columns[i], 1);
                    columns[i].setExpandable(false);
                    break;
                    
                }
                default:
                    break;
                }
            }
        }
        // The layout data is attached before vertical layout mode is switched on.
        table.setVerticalLayoutData(veriticalLayoutData);
        table.setVerticalLayoutMode(true);
        table.setBottomLineVisible(true);
        table.setIndentMargin(8);
    }

    /**
     * Column 0 is painted bold with colour override on. Column 2 is painted normal with the author
     * foreground colour. Other columns keep the table's default painting. Both modifiers have a
     * null background, so only section rows get one.
     */
    private void setFontAndColor() {
        STable table = this.getViewer().getTable();
        STableColumn[] columns = table.getColumns();
        if (null != columns) {
            for (int i = 0; i < columns.length; i++) {
                switch (i) {
                case 0:
                    columns[i].setCellPaintModifier(new SectionsCellPaintModifier(
                            i, true, SWT.BOLD, null, null));
                    break;
                case 2:
                    columns[i].setCellPaintModifier(new SectionsCellPaintModifier(
                            i, true, SWT.NORMAL, null, FontHelper.COLOR_TABLE_ITEM_AUTHOR));
                
                default:
                    break;
                }
            }
        }
        table.setLineColor(FontHelper.COLOR_TABLE_LINE);
    }

    public static boolean isTypeSection(String feedType) {
        // The match ignores case; a null type returns false.
        return "activities/section".equalsIgnoreCase(feedType);
    }

    /**
     * Holds the column index, font style, optional colours and the override flag. The shorter
     * constructors leave column at 0 and the colours null.
     */
    class SectionsCellPaintModifier implements IPaintModifier {
        private Color backGround, foreGround;

        private int style;

        private int column;

        private boolean overrideColor = false;

        SectionsCellPaintModifier(int style) {
            this.style = style;
        }

        SectionsCellPaintModifier(boolean overRideColorProp, int style) {
            this.overrideColor = overRideColorProp;
            this.style = style;
        }

        SectionsCellPaintModifier(int style, Color color) {
            this.style = style;
            backGround = color;
        }

        SectionsCellPaintModifier(int column,boolean overRideColorProp, int style, Color backGroundColor,
                Color foreGroundColor) {
            this.column = column;
            this.overrideColor = overRideColorProp;
            this.style = style;
            this.backGround = backGroundColor;
            this.foreGround = foreGroundColor;
        }

        public void dispose() {

        }

        public Color getBackground(Object element) {
            // Section rows always get the section background, whatever the column. Other rows get
            // the configured background, which is null for both modifiers installed here.
            if (element instanceof NodeSummary && isTypeSection(((NodeSummary) element).getType())) {
                return FontHelper.COLOR_SECTION_BACKGROUND;
            }
            return backGround;
        }

        /**
         * Checks run in order. Section rows first; then, for column 1 with override on, the
         * formatter's title colour. That column-1 branch returns null, not foreGround, when the
         * formatter or its colour is missing. Otherwise the fixed foreground applies when override
         * is on.
         */
        public Color getForeground(Object element) {
            // Make sections foreground visible
            if (element instanceof NodeSummary && isTypeSection(((NodeSummary) element).getType())) {
                return FontHelper.COLOR_SECTION_FOREGROUND;
            }
            else if (element instanceof NodeSummary && overrideColor && column==1) {
                ObjectDisplayFormatter df = ObjectHandlerDelegate.getObjectDisplayFormatter((NodeSummary)element);
                if (df != null && df.getTitleForeground() != null ) {                    
                    return df.getTitleForeground();                        
                }            
            } else if (overrideColor) {
                return foreGround;
            }
            return null;
        }

        public int getStyle(Object element) {
            // Categories are always bold, whatever the configured style.
            if (element instanceof ICategory) {
                return SWT.BOLD;
            }
            if (element instanceof NodeSummary && "activities/reply".equals(((NodeSummary) element).getType())) { // Reply
                // Replies add ITALIC and drop BOLD, so column 0's BOLD becomes ITALIC and column
                // 2's NORMAL becomes ITALIC.
                return (style | SWT.ITALIC) & ~SWT.BOLD;
            }
            return style;

        }
    }
}
