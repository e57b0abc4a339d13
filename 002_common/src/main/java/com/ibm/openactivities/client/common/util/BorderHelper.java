/*
 * Draws one-pixel frames in a chosen colour around registered controls. It paints them on each
 * control's parent, because the frame lies just outside the control's own bounds. drawBorderFor
 * records the control and hooks one shared paint listener onto its parent the first time that
 * parent is seen. On each parent repaint, the listener walks that parent's direct children and
 * outlines only those still registered and visible.
 */
package com.ibm.openactivities.client.common.util;

import java.util.Vector;

import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

public class BorderHelper
{
    /**
     * Registered controls; Vector.contains gives a linear lookup, and duplicates are filtered on
     * insert.
     */
    private Vector _childrenV = new Vector();

    private Vector _parentsV = new Vector();

    private BorderPaintListener _painter = new BorderPaintListener();

    private Color _borderColor;

    public BorderHelper(Color borderColor)
    {
        _borderColor = borderColor;
    }

    /**
     * The border shows only after the parent next repaints; this method does not request a redraw.
     */
    public void drawBorderFor(Control control)
    {
        Composite parent = control.getParent();

        // Track all the parents and add paint listener to it
        if (!_parentsV.contains(parent))
        {
            _parentsV.add(parent);

            parent.addPaintListener(_painter);
        }

        // Track all the chilren for which already paint listener added and also
        // paint the border of all those controls
        if (!_childrenV.contains(control))
        {
            _childrenV.add(control);
        }
    }

    /**
     * Only the registration is dropped; the parent keeps its paint listener, and the old frame
     * stays until the parent repaints.
     */
    public void doNotDrawBorderFor(Control control)
    {
        _childrenV.remove(control);
    }

    class BorderPaintListener implements PaintListener
    {
        public void paintControl(PaintEvent e)
        {
            Control[] childrens = ((Composite) e.widget).getChildren();

            for (int j = 0; j < childrens.length; j++)
            {
                Control control = childrens[j];

                // Only direct children of the painted composite are checked, so a registered
                // control is framed only by its own parent.
                if (_childrenV.contains(control) && control.isVisible())
                {
                    if ((control instanceof Text) || (control instanceof CCombo) || (control instanceof List)
                            || (control instanceof Composite))
                    {
                        // Draw border for Text's, CCombo's, List's and Composite's
                        // in the border color
                        Rectangle rect = control.getBounds();

                        GC gc = e.gc;

                        gc.setForeground(_borderColor);

                        if (control instanceof CCombo)
                        {
                            // SWT drawRectangle covers width + 1 pixels, so a control at x=10 with
                            // width 100 gets edges at x=9 and x=110: a tight frame just outside a
                            // CCombo.
                            gc.drawRectangle(rect.x - 1, rect.y - 1, rect.width + 1, rect.height + 1);
                        }
                        else
                        {
                            // The same horizontal fit, but vertically from y-2 to y+h+1. For y=20
                            // and h=30, the edges fall at 18 and 51, leaving a one-pixel gap above
                            // and below the control.
                            gc.drawRectangle(rect.x - 1, rect.y - 2, rect.width + 1, rect.height + 3);
                        }
                    }
                    else if ((control instanceof Table) || (control instanceof Tree))
                    {
                        // Draw border for tables and trees
                        Rectangle rect = control.getBounds();

                        GC gc = e.gc;

                        gc.setForeground(_borderColor);

                        gc.drawRectangle(rect.x - 1, rect.y - 1, rect.width + 2, rect.height + 2);
                    }
                }
            }
        }
    }
}
