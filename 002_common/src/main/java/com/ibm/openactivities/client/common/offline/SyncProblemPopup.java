/*
 * A Details popup reporting that a sync completed without copying some data. It shows an
 * information icon beside wrapped text, which includes the problem string when one is given. Both
 * constructors go through initPopup, which sets the slide effect, close icon and preferred size,
 * and creates a FormToolkit. The popup owns that toolkit and disposes it when its dialog area is
 * disposed.
 */
package com.ibm.openactivities.client.common.offline;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.util.FontHelper;
import com.ibm.rcp.jface.window.Details;
import com.ibm.rcp.jface.window.SimpleDetailsEffect;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class SyncProblemPopup extends Details {

    public final static int SYNC_ALERT_WIDTH = 170;

    public final static int SYNC_ALERT_HEIGHT = -1;

    private FormToolkit _form;
    private String _problemText = null;

    public SyncProblemPopup() {
        super();
        initPopup(null);
    }

    public SyncProblemPopup(String problemText) {
        super();
        initPopup(problemText);
    }

    private void initPopup(String problemText) {
        this.setEffect(new SimpleDetailsEffect(0, 1));
        this.setCloseIcon(ActivityshelfPlugin.getImage("image.closeButton"));
        this.setPreferredSize(SYNC_ALERT_WIDTH, SYNC_ALERT_HEIGHT);
        // Created per instance; released by the dispose listener that createDialogArea registers.
        _form = new FormToolkit(Display.getDefault());
        _problemText = problemText;
    }

    /**
     * Two columns: a top-aligned icon and a message label that grabs the remaining width and wraps
     * within the 170-pixel width.
     */
    protected Composite createDialogArea(Composite parent) {
        parent.setLayout(new GridLayout(2, false));
        parent.setBackground(FontHelper.getColor(FontHelper.NORMAL_WHITE));
        parent.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                _form.dispose();
            }
        });

        Image image = ActivityshelfPlugin.getImage("image.information");

        Label l1 = new Label(parent, SWT.NULL);
        l1.setImage(image);
        GridData gridData = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
        l1.setLayoutData(gridData);
        l1.setBackground(FontHelper.getColor(FontHelper.NORMAL_WHITE));

        Label l2 = new Label(parent, SWT.WRAP);
        // With null text the generic message is shown; otherwise a second message key is formatted
        // with the problem text as its argument.
        if(_problemText == null) {
            l2.setText(ActivityshelfPlugin.getResourceString("str.ae.sync.complete.not.copied"));
        } else {
            l2.setText(ActivityshelfPlugin.getResourceString("str.ae.sync.complete.not.copied.1", _problemText));
        }
        gridData = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
        l2.setLayoutData(gridData);
        l2.setBackground(FontHelper.getColor(FontHelper.NORMAL_WHITE));

        return parent;
    }

    protected String getTitle() {
        // The title is prefixed with a single space.
        return " " + ActivityshelfPlugin.getResourceString("str.ae.activities.sync.problem");
    }

    protected Image getTitleIcon() {
        return ActivityshelfPlugin.getImage("image.activity");

    }
}
