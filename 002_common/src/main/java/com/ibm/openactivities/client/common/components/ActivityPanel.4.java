package com.ibm.openactivities.client.common.components;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.openactivities.client.common.service.OAService;
import com.ibm.openactivities.client.common.ui.AEShelfActivityListViewer;
import com.ibm.openactivities.client.common.ui.AEShelfActivityThreadViewer;
import com.ibm.openactivities.client.common.ui.AEShelfTableViewer;
import com.ibm.openactivities.client.common.ui.ActivityShelfContentProvider;
import com.ibm.openactivities.client.common.ui.ContextMenu;
import com.ibm.openactivities.client.common.ui.SectionsViewer;
import com.ibm.openactivities.client.common.util.FontHelper;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.internal.service.client.SynchDriver;
import com.ibm.rcp.swt.swidgets.table.STableItem;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.ProgressIndicator;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.progress.UIJob;

/**
 * Panel that stacks the list, outline and sections viewers in one area, with an optional preview
 * beside them and a footer that can show a sync progress bar and a sync conflict bar. It registers
 * itself as the page update listener of each viewer's content provider.
 */
public class ActivityPanel implements IPropertyChangeListener, ActivityShelfContentProvider.IPageContentUpdateListener {

    Composite _infoBody = null;
    FormToolkit _form = null;
    ScrolledComposite _scrollBody = null;
    private Composite _titleAndViewerComposite;

    private Composite _footerArea = null;

    Color _white;
    Color _blue;

    private AEShelfTableViewer _listViewer;
    private AEShelfTableViewer _outlineViewer;
    private AEShelfTableViewer _sectionsViewer;
    private StackLayout _stackWithTitleArea;
    private Composite _viewerRoot;
    private NodeSummary _soForThreadView;
    private NodeSummary _currentActivity;
    private ActivitiesPreferences preferences = null;
    private ActivityPanelConfig _viewConfig = null;

    boolean _syncProgressBarVisible = false;
    private Composite _syncProgressBarComposite;
    private ImageHyperlink _cancelProgressIndicatorLink;

    ProgressIndicator _syncProgressIndicator;
    private Label _progIndicatorLabel;

    ImageHyperlink _syncProblemLink;
    Composite _barComposite;
    private int _conflictCounter;

    private OAService _oaService;
    private SynchDriver _syncDriver;

    private boolean _indicatorStarted = false;

    public void createSyncProgressIndicatorUI(Composite parent) {
        _syncProgressBarComposite = new Composite(parent, SWT.NONE);
        // The bar spans two columns of the parent's grid and fills its width.
        GridData syncBarGd = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        _syncProgressBarComposite.setLayoutData(syncBarGd);
        _syncProgressBarComposite.setBackground(_white);
        GridLayout gl = new GridLayout(3, false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        gl.marginRight = 0;
        gl.marginLeft = 0;
        gl.horizontalSpacing = 0;
        _syncProgressBarComposite.setLayout(gl);
        // Progress indicator
        _syncProgressIndicator = new ProgressIndicator(_syncProgressBarComposite);
        GridData gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
        gd.widthHint = 100;
        gd.horizontalIndent = 10;
        gd.verticalIndent = 5;
        gd.heightHint = 10;
        _syncProgressIndicator.setLayoutData(gd);
        _syncProgressIndicator.setBackground(_white);
        _syncProgressIndicator.setForeground(_white);
        // The indicator starts with 10 units of work. The show and restart paths begin the same
        // task again.
        _syncProgressIndicator.beginTask(10);

        _cancelProgressIndicatorLink = _form.createImageHyperlink(_syncProgressBarComposite, SWT.NONE);
        setForegroundForLink(_cancelProgressIndicatorLink, _blue);
        _cancelProgressIndicatorLink.setText(ActivityshelfPlugin.getResourceString("str.ae.client.text.cancel"));
        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd.horizontalIndent = 5;
        _cancelProgressIndicatorLink.setLayoutData(gd);
        _cancelProgressIndicatorLink.addHyperlinkListener(new HyperlinkAdapter() {
            /** {@inheritDoc} */
            public void linkActivated(HyperlinkEvent he) {
                // draw the cancel link in gray and cancel the running
                // synchronization, or the replay of commands when offline
                _cancelProgressIndicatorLink.setEnabled(false);
                _cancelProgressIndicatorLink.setVisible(true);
                setForegroundForLink(_cancelProgressIndicatorLink, FontHelper.getColor(FontHelper.FONT_COLOR_GRAY));

                // Which work is cancelled depends on the offline preference. Online, the running
                // synchronization is cancelled. Offline, the replay of commands is cancelled. If
                // the matching service is not set yet, the click only grays the link.
                if (!preferences.getOffline()) {
                    if(_syncDriver != null) {
                        _syncDriver.cancel();
                    }
                } else {
                    if (_oaService != null) {
                        _oaService.cancelReplayCommands();
                    }
                }

            }
        });

        ImageHyperlink close = _form.createImageHyperlink(_syncProgressBarComposite, SWT.NONE);
        Image sc = ActivityshelfPlugin.getImage("image.closeButton");
        close.setImage(sc);
        close.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1)); // align on the right
        close.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            public void linkActivated(HyperlinkEvent e) {
                // Any failure while hiding is logged rather than passed back into the SWT event
                // loop.
                try {
                    ActivityPanel.this.hideSyncProgressBar();
                } catch (Exception ex) {
                    Logger logger = ActivityshelfPlugin.getLogger();
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "err.generic", ex);
                    }
                }
            }
        });

        _progIndicatorLabel = new Label(_syncProgressBarComposite, SWT.NONE);
        // The label spans all three columns, so it sits on its own row below the indicator, the
        // cancel link and the close button.
        gd = new GridData(SWT.BEGINNING, SWT.CENTER, true, false, 3, 1);
        gd.horizontalIndent = 10;
        _progIndicatorLabel.setLayoutData(gd);
        _progIndicatorLabel.setText("0% Complete");
        _progIndicatorLabel.setBackground(_white);
        Label sep = new Label(_syncProgressBarComposite, SWT.HORIZONTAL | SWT.SEPARATOR);
        sep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        // The bar starts hidden and excluded from the layout, so it takes no room until
        // showSyncProgressBar clears exclude.
        _syncProgressBarComposite.setVisible(false);   
        ((GridData)_syncProgressBarComposite.getLayoutData()).exclude = true;


    }

    /**
     * Widget work is scheduled as a UIJob, so this may be called from any thread. Repeated calls
     * while the bar is visible return at once, so the indicator is not restarted.
     */
    public void showSyncProgressBar() {
        UIJob showProgress = new UIJob("ActivityPanel:ShowConflictBar") {

            @Override
            public IStatus runInUIThread(IProgressMonitor monitor) {
                if (_syncProgressBarVisible) {
                    return Status.OK_STATUS;
                }

                // The exclude flag must be cleared before the layouts run, or GridLayout gives the
                // bar no space. The layouts run from the bar outwards to the footer's parent so
                // every level picks up the new size.
                _syncProgressBarComposite.setVisible(true);
                ((GridData) _syncProgressBarComposite.getLayoutData()).exclude = false;
                _syncProgressBarComposite.layout(true);
                _footerArea.layout(true);
                _syncProgressBarVisible = true;
                if (!_indicatorStarted) {
                    _cancelProgressIndicatorLink.setEnabled(true);
                    setForegroundForLink(_cancelProgressIndicatorLink, _blue);
                    _syncProgressIndicator.beginTask(10);
                    _progIndicatorLabel.setText(ActivityshelfPlugin.getResourceString("str.ae.sync.zero.percent.complete"));
                }
                _footerArea.getParent().layout(true);
                return Status.OK_STATUS;
            }

        };
        showProgress.schedule();
    }

    /**
     * This touches widgets directly, so it must run on the UI thread, as it does from the close
     * link.
     */
    public void hideSyncProgressBar() {
        _syncProgressBarVisible = false;
        _syncProgressBarComposite.setVisible(false);   
        ((GridData)_syncProgressBarComposite.getLayoutData()).exclude = true;
        _footerArea.getParent().layout();
        
    }

    /**
     * This does nothing while the bar is hidden. Otherwise it re-enables the cancel link that a
     * cancel grayed out and resets the indicator to zero.
     */
    public void restartProgressIndicatorIfVisible() {
        if (_syncProgressBarVisible == false) {
            return;
        }
        // Display.getCurrent returns null off the UI thread, so the default display is used
        // instead, and asyncExec moves the work onto the UI thread.
        Display td = Display.getCurrent();
        if (td == null) {
            td = Display.getDefault();
        }
        td.asyncExec(new Runnable() {

            public void run() {
                // enable the cancel link again and restart the indicator
                _cancelProgressIndicatorLink.setEnabled(true);
                setForegroundForLink(_cancelProgressIndicatorLink, _blue);
                _syncProgressIndicator.beginTask(10);
                _progIndicatorLabel.setText(ActivityshelfPlugin.getResourceString("str.ae.sync.zero.percent.complete"));
                _footerArea.getParent().layout(true);
            }

        });
    }

    boolean _conflictBarVisible = false;

    public void createSyncConflictBar(Composite parent) {

        _barComposite = new Composite(parent, SWT.NONE);
        GridData barGd = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        _barComposite.setLayoutData(barGd);
        _barComposite.setBackground(_white);
        GridLayout gl = new GridLayout(2, false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        gl.marginRight = 0;
        gl.marginLeft = 0;
        gl.horizontalSpacing = 0;
        _barComposite.setLayout(gl);
       

        // The link is disabled and not underlined, so until the bar is shown it acts as a plain
        // warning label with the initial counter text.
        _syncProblemLink = _form.createImageHyperlink(_barComposite, SWT.NONE);
        setForegroundForLink(_syncProblemLink, _blue);
        int count = _conflictCounter;
        String countText = new Integer(count).toString();
        _syncProblemLink.setText(ActivityshelfPlugin.getResourceString("str.ae.sync.problems", countText)); //$NON-NLS-1$
        _syncProblemLink.setUnderlined(false);
        _syncProblemLink.setEnabled(false);
        GridData gd = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
        _syncProblemLink.setLayoutData(gd);
        Image syncIm = ActivityshelfPlugin.getImage("image.sync.warning"); //$NON-NLS-1$
        _syncProblemLink.setImage(syncIm);
        ImageHyperlink close = _form.createImageHyperlink(_barComposite, SWT.NONE);
        Image sc = ActivityshelfPlugin.getImage("image.closeButton");
        close.setImage(sc);
        close.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1)); // grab, align on the right
        close.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            public void linkActivated(HyperlinkEvent e) {
                try {
                   ActivityPanel.this.hideConflictBar();
                } catch (Exception ex) {
                    Logger logger = ActivityshelfPlugin.getLogger();
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "err.generic", ex);
                    }
                }
            }
        });
        Label sep = new Label(_barComposite, SWT.HORIZONTAL | SWT.SEPARATOR);
        sep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        
        _barComposite.setVisible(false);
        ((GridData)_barComposite.getLayoutData()).exclude = true;
    }

    /**
     * Nothing is shown unless at least one count is 1 or more. Zero or negative counts in both
     * leave the bar as it is.
     */
    public void showConflictBar(int numberConflict, int numberAclIssues) {
        if(numberConflict < 1 && numberAclIssues < 1) {
            return;
        }
        // The flag is set right away, before the UI job runs, so readers see the bar as visible
        // while it is still being shown.
        _conflictBarVisible = true;
        UIJob showConflictBar = new UIJob("ActivityPanel:ShowConflictBar") {

            @Override
            public IStatus runInUIThread(IProgressMonitor monitor) {
                    _barComposite.setVisible(true);
                    ((GridData) _barComposite.getLayoutData()).exclude = false;
                    String conflictText = getConflictText(numberConflict, numberAclIssues);
                    _syncProblemLink.setText(conflictText);
                _barComposite.layout();
                _footerArea.getParent().layout();
                return Status.OK_STATUS;
            }

            // Builds the bar text from both counts. Each count above 1 uses the plural key with
            // the count, exactly 1 uses the singular key, and below 1 adds nothing. When both give
            // text they are joined by the connector key. For example, conflicts=2 and aclIssues=1
            // gives the "str.ae.sync.problems" text with "2", joined to the
            // "str.ae.sync.acl.problem" text. The singular ACL key takes no count argument. This
            // returns null only when both counts are below 1, which showConflictBar already rules
            // out.
            private String getConflictText(int conflicts, int aclIssues) {
                String conflictsText = null;
                String aclText = null;
                if (conflicts > 1) {
                    conflictsText = ActivityshelfPlugin.getResourceString("str.ae.sync.problems", new Integer(conflicts).toString());
                } else if(conflicts == 1) {
                    conflictsText = ActivityshelfPlugin.getResourceString("str.ae.sync.problem", new Integer(conflicts).toString());
                }
                if (aclIssues > 1) {
                    aclText = ActivityshelfPlugin.getResourceString("str.ae.sync.acl.problems", new Integer(aclIssues).toString());
                } else if(aclIssues == 1) {
                    aclText = ActivityshelfPlugin.getResourceString("str.ae.sync.acl.problem");
                }
                
                if(conflictsText != null && aclText != null) {
                    return ActivityshelfPlugin.getResourceString("str.ae.sync.phrase.connector", conflictsText, aclText);
                } else if(conflictsText != null) {
                    return conflictsText;
                } else if(aclText != null) {
                    return aclText;
                }
                return null;
            }
        };
        // The Jobs API calls done once the job finishes, whether it succeeded, failed or was
        // canceled, so the alert pops up after the bar has been updated.
        showConflictBar.addJobChangeListener(new JobChangeAdapter() {
            public void done(IJobChangeEvent event) {
                ActivityPanel.this.popupSyncProblemAlert();
            }
        });
        showConflictBar.schedule();
        

    }
    /**
     * If the footer was never built there is nothing to hide, and the flag is left unchanged.
     */
    private void hideConflictBar() {
        if(_footerArea == null) return;
        _conflictBarVisible = false;
        _barComposite.setVisible(false);
        ((GridData) _barComposite.getLayoutData()).exclude = true;
        _footerArea.getParent().layout();
    }

    /**
     * Only a horizontal separator gets layout data that fills the row. Other types keep the
     * default.
     */
    public void createSeparator(Composite parent, int type) {

        Label l = new Label(parent, SWT.SEPARATOR | type);
        if (type == SWT.HORIZONTAL) {
            l.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        }

    }

    private void createViewer() {
        //view area container
        Composite viewerArea = _titleAndViewerComposite; 
        
        // With a preview area, a sash form splits the space between the viewers and the preview.
        // Without one, the viewers go straight into the title and viewer composite.
        if(_viewConfig.isShowPreviewArea()) {
            SashForm sForm = new SashForm(_titleAndViewerComposite, SWT.HORIZONTAL|SWT.SMOOTH);
            viewerArea = new Composite(sForm, SWT.BORDER);
            final GridLayout viewerAreaLayout = new GridLayout();
            viewerAreaLayout.marginHeight = 0;
            viewerAreaLayout.marginWidth = 0;
            viewerArea.setLayout(viewerAreaLayout);
            viewerArea.setBackground(getPanelBackgroundColor());
            
            //previewer area
            Composite previewerArea = new Composite(sForm, SWT.BORDER);
            previewerArea.setBackground(getPanelBackgroundColor());
            final GridLayout previewerAreaLayout = new GridLayout();
            previewerAreaLayout.marginHeight = 0;
            previewerAreaLayout.marginWidth = 0;
            previewerArea.setLayout(previewerAreaLayout);
            Control previewC = _viewConfig.getPreviewContainer().createControl(previewerArea);
            previewC.setBackground(getPanelBackgroundColor());
            previewC.setLayoutData(new GridData(GridData.FILL_BOTH));
            
            // The weights are relative. In a 500-pixel-wide sash, the viewers get 200 pixels and
            // the preview gets 300.
            sForm.setWeights(new int[]{40, 60});
            sForm.setLayoutData(new GridData(GridData.FILL_BOTH));
        }
        
        // Expanding both ways makes the content fill the viewport when it is smaller than the
        // viewport, and scroll bars appear only when it is larger.
        _scrollBody = new ScrolledComposite(viewerArea, SWT.H_SCROLL | SWT.V_SCROLL);
        _scrollBody.setExpandHorizontal(true);
        _scrollBody.setExpandVertical(true);
        _infoBody = new Composite(_scrollBody, SWT.FLAT);
        _infoBody.setBackground(getPanelBackgroundColor());
        final GridLayout infoBodyLayout = new GridLayout();
        infoBodyLayout.marginHeight = 0;
        infoBodyLayout.marginWidth = 0;
        infoBodyLayout.verticalSpacing = 0;
        _infoBody.setLayout(infoBodyLayout);
        _scrollBody.setLayoutData(new GridData(GridData.FILL_BOTH));
        _scrollBody.setLayout(new GridLayout());
        _scrollBody.setContent(_infoBody);
        _scrollBody.layout();

        _viewerRoot = new Composite(_infoBody, SWT.NONE);
        _viewerRoot.setLayoutData(new GridData(GridData.FILL_BOTH));
        _viewerRoot.setBackground(getPanelBackgroundColor());
        // With a StackLayout only the top control is visible, so the three viewers share the same
        // space and are switched rather than shown side by side.
        _stackWithTitleArea = new StackLayout();
        _viewerRoot.setLayout(_stackWithTitleArea);
   
  
        _listViewer = new AEShelfActivityListViewer(_viewerRoot, false, true, this);
        _outlineViewer = new AEShelfActivityThreadViewer(_viewerRoot, true, false, this);
        _sectionsViewer = new SectionsViewer(_viewerRoot, true, false, this);
        
        // Each viewer gets its own content provider, and all three report page content updates
        // back to this panel.
        ActivityShelfContentProvider cProvider = new ActivityShelfContentProvider();
        _listViewer.setActivityShelfContentProvider(cProvider);
        ActivityShelfContentProvider cProvider2 = new ActivityShelfContentProvider();
        _outlineViewer.setActivityShelfContentProvider(cProvider2);
        ActivityShelfContentProvider cProvider3 = new ActivityShelfContentProvider();
        _sectionsViewer.setActivityShelfContentProvider(cProvider3);
        
        cProvider.setPageContentUpdateListener(this);
        cProvider2.setPageContentUpdateListener(this);
        cProvider3.setPageContentUpdateListener(this);
        
        if(_viewConfig.isShowContextMenu()) {
            new  ContextMenu(this, _viewerRoot, _listViewer.getViewer());
            new  ContextMenu(this, _viewerRoot, _outlineViewer.getViewer());
            new  ContextMenu(this, _viewerRoot, _sectionsViewer.getViewer());
        }
        
        if(_viewConfig.isShowPopupPreivew()) {
            _listViewer.enablePopupPreview();
            _outlineViewer.enablePopupPreview();
            _sectionsViewer.enablePopupPreview();
        }
        _outlineViewer.getViewer().getTable().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // If the clicked row carries no NodeSummary, the selection falls back to the
                // activity shown in the outline. The preview and the listeners are then told about
                // that activity.
                _currentActivity = _soForThreadView; // defaults to the activity shown in the outline
                STableItem item = (STableItem) (Object)e.item;
                if (item.getData() instanceof NodeSummary) {
                    _currentActivity = (NodeSummary) item.getData();
                }
                 
                if (_viewConfig.isShowPreviewArea()) {
                    _viewConfig.getPreviewContainer().selectionChanged(_currentActivity);
                }
                notifySelectionChangedListeners();
            }
        });
        

        // Entry, task and reply nodes are marked as opened by double click before the open, so the
        // handler sees the flag. Other types, and empty selections, are opened without the flag.
        _outlineViewer.getViewer().addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                if (event.getSelection() instanceof StructuredSelection) {
                    StructuredSelection sel = (StructuredSelection) event.getSelection();
                    if (sel.getFirstElement() instanceof NodeSummary) {
                        NodeSummary node = (NodeSummary) sel.getFirstElement();
                        String type = node.getType();
                        if ("activities/entry".equals(type) || "activities/task".equals(type)
                                || "activities/reply".equals(type)) {
                            ObjectHandlerDelegate.setOpenByDoubleClick(true);
                        }
                    }
                }
                openCurrentSelection();
            }
        });

        _listViewer.getViewer().addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                if (event.getSelection() instanceof StructuredSelection) {
                    StructuredSelection sel = (StructuredSelection) event.getSelection();
                    if (sel.getFirstElement() instanceof NodeSummary) {
                        NodeSummary node = (NodeSummary) sel.getFirstElement();
                        String type = node.getType();
                        if ("activities/entry".equals(type) || "activities/task".equals(type)
                                || "activities/reply".equals(type)) {
                            ObjectHandlerDelegate.setOpenByDoubleClick(true);
                        }
                    }
                }
                openCurrentSelection();
            }
        });

        // Only a selection of exactly one element changes the current activity. Empty or multiple
        // selections keep the previous one, but the preview and the listeners are still notified.
        _listViewer.getViewer().addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent e) {
                IStructuredSelection sel = (IStructuredSelection) e.getSelection();
                if (sel.size() == 1) {
                    _currentActivity = (NodeSummary) sel.getFirstElement();
                }
                
                if (_viewConfig.isShowPreviewArea()) {
                    _viewConfig.getPreviewContainer().selectionChanged(_currentActivity);
                }
                notifySelectionChangedListeners();
            }
        });

        _sectionsViewer.getViewer().addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                if (event.getSelection() instanceof StructuredSelection) {
                    StructuredSelection sel = (StructuredSelection) event.getSelection();
                    if (sel.getFirstElement() instanceof NodeSummary) {
                        NodeSummary node = (NodeSummary) sel.getFirstElement();
                        String type = node.getType();
                        if ("activities/entry".equals(type) || "activities/task".equals(type)
                                || "activities/reply".equals(type)) {
                            ObjectHandlerDelegate.setOpenByDoubleClick(true);
                        }
                    }
                }
                openCurrentSelection();
            }
        });
        
        _sectionsViewer.getViewer().addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent e) {
                IStructuredSelection sel = (IStructuredSelection) e.getSelection();
                if (sel.size() == 1) {
                    _currentActivity = (NodeSummary) sel.getFirstElement();
                }
                
                if (_viewConfig.isShowPreviewArea()) {
                    _viewConfig.getPreviewContainer().selectionChanged(_currentActivity);
                }
                notifySelectionChangedListeners();
            }
        });
        
        // One key listener instance is shared by the bodies of all three tables.
        ActivityPanelKeyListener listener = new ActivityPanelKeyListener(this);
        _outlineViewer.getViewer().getTable().getBody().addKeyListener(listener);
        _listViewer.getViewer().getTable().getBody().addKeyListener(listener);
        _sectionsViewer.getViewer().getTable().getBody().addKeyListener(listener);
    }
}
