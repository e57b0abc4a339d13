/*
 * Label provider for a tree-style view. Each NodeSummary gets its type icon and its formatter
 * title, and categories get their name. Every element is expandable in every column, has no indent
 * and spans one column.
 */
package com.ibm.openactivities.client.common.ui;

import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.rcp.jface.viewers.TableViewer;

import org.eclipse.swt.graphics.Image;

public class TreeViewLabelProvider extends ActivityShelfLabelProvider {

    public TreeViewLabelProvider(
            TableViewer viewer) {
        super(viewer);
    }

    public Image getColumnImage(Object element, int index) {
        if (element != null) {
            if (element instanceof NodeSummary) {
                NodeSummary ns = (NodeSummary) element;
                return ObjectHandlerDelegate.getIcon(ns.getType(),ns);
            }
        }
        return null;
    }

    public String getColumnText(Object element, int index) {
        String text = "";

        if (element == null)
            return text;
        if (element instanceof NodeSummary) {
            NodeSummary ns = (NodeSummary) element;
            // The column index is ignored, so each column shows the same title, which is taken
            // from the node's display formatter.
            return ObjectHandlerDelegate.getObjectDisplayFormatter(ns).getTitle();
        } else if (element instanceof ICategory) {
            ICategory category = (ICategory) element;
            return category.getName();
        } 
        // Elements that are neither nodes nor categories show an empty string.
        return text;
    }

    public int getIndentLevel(Object element) {
        return 0;
    }

    public boolean isExpandable(Object element, int columnIndex) {
        // Returns true for every element and column, including plain nodes.
        return true;
    }

    public int columnSpan(Object element, int index) {
        return 1;
    }

}
