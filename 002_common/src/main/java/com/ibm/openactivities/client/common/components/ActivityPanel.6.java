package com.ibm.openactivities.client.common.components;

import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.lconn.client.base.common.platform.PolicyHelper;
import com.ibm.lconn.client.base.common.platform.PreferenceHelper;
import com.ibm.lconn.client.service.LCDelegate;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.eventmanagers.AMObjectUIEventManager;
import com.ibm.openactivities.client.common.offline.OfflineSyncScheduler;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.ui.AEShelfTableViewer;
import com.ibm.openactivities.client.common.ui.ActivityShelfContentProvider;
import com.ibm.openactivities.client.common.ui.WidgetFactory;
import com.ibm.openactivities.client.common.util.FontHelper;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.exception.OpenActivitiesSecurityException;

import java.net.ConnectException;
import java.util.Hashtable;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.progress.UIJob;

/**
 * Panel that switches between several displays, one per DisplayType, under a shared viewer root.
 * It also listens for property changes and page content updates.
 */
public class ActivityPanel implements IPropertyChangeListener, ActivityShelfContentProvider.IPageContentUpdateListener {

    /**
     * One entry per display type. display is the control shown for that type. activityViewer is
     * null for the message-only displays, so readers must check it.
     */
    private class DisplayTypeRecord {
        public DisplayType type;
        public AEShelfTableViewer activityViewer;
        public Viewer viewer;
        public Control display;
    }

    /**
     * Static, so every panel shares the exception last seen by a failed retry. It is written from
     * the UI job in the retry handler.
     */
    private static Exception _ExceptionInit = null;

    // Panel root and any objects whose lifetime are tied with this one.
    private Composite _rootPanel = null;
    FormToolkit _form = null;
    ScrolledComposite _scrollBody = null;
    private DisplayType _currentViewType = null;

    // Colors used throughout.
    Color _white;
    Color _blue;

    private Composite _viewerRoot;

    private NodeSummary _soForThreadView;
    private NodeSummary _currentActivity;

    private ActivitiesPreferences preferences = null;

    /**
     * Keyed by DisplayType. A second put for the same type replaces the earlier record, and only
     * the newest control is then found by lookups.
     */
    private Hashtable<DisplayType, DisplayTypeRecord> _displayList = new Hashtable<DisplayType, DisplayTypeRecord>();

    private AMObjectUIEventManager _eventManager;

    /**
     * Set to true by each of the message-view builders below.
     */
    boolean _creatingNoServiceView  = false;

    /**
     * Builds the warning view shown when no service is reachable. With isServerUnsupportedView it
     * is stored as UNSUPPORTED_SERVICE instead of NO_SERVICE, uses the unsupported-server text,
     * drops the local-copy button, and shows the retry link only if an activity account exists.
     */
    private void createNoServiceView(boolean isServerUnsupportedView) {
        _creatingNoServiceView = true;
        
        final ScrolledComposite scroll = new ScrolledComposite(_viewerRoot, SWT.V_SCROLL);
        final Composite display = new Composite(scroll, SWT.NONE);

        scroll.setContent(display);
        scroll.setExpandHorizontal(true);
        scroll.setExpandVertical(true);

        display.setBackground(getPanelBackgroundColor());

        // We'll have an SWT.WRAP label that will span our panel laterally.
        // It'll appear next to an image that alerts/warns the user to the condition.
        final GridLayout glNoWarn = new GridLayout(2, false);
        glNoWarn.verticalSpacing = 0;
        display.setLayout(glNoWarn);

        final Label imageWarn = WidgetFactory.createLabel(display, SWT.NONE, FontHelper.NO_STYLE, true);
        imageWarn.setImage(ActivityshelfPlugin.getImage("image.sync.warning")); //$NON-NLS-1$
        imageWarn.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
        final Label labelWarn = WidgetFactory.createLabel(display, SWT.WRAP, FontHelper.FONT_COLOR_GRAY, true);

        // If we are configured against a cloud server, display the connect failure message.
        // Else, if we are configured for a local server, display the no service message.
        boolean isCloudService = preferences.isCloudService();
        // A missing server tag becomes an empty string, so the unsupported message is still
        // formatted with an argument.
        String tag = preferences.getCurrentServerTag(); 
        if ( tag == null )
            tag = ""; //$NON-NLS-1$
        if ( isServerUnsupportedView)
        {
            labelWarn.setText(ActivityshelfPlugin.getResourceString("str.ae.client.unsupported.connectFailed", tag)); //$NON-NLS-1$
        }
        else
        {
            // Cloud setups show the stored connect failure message. Local setups pick between the
            // auth and connectivity messages in getNoServiceMessage.
            if (isCloudService)
                labelWarn.setText(preferences.getConnectFailureMessage());
            else
                labelWarn.setText(getNoServiceMessage());

        }
        final GridData gdWarn = new GridData();
        // Reserves two scrollbar widths so the wrapped text still fits if the bar appears later.
        // For example, a client width of 300 and a bar width of 17 give a hint of 266.
        gdWarn.widthHint = _rootPanel.getClientArea().width - (_scrollBody.getVerticalBar().getSize().x * 2); // HACK: There is no listener for when the scrollbar is drawn.
        labelWarn.setLayoutData(gdWarn);
        // Added before the indent row, so the local-copy button, when present, sits between the
        // warning and the links.
        if (!isServerUnsupportedView)
            createWorkWithLocalLink(display, imageWarn);
        
        final Label labelIndent = _form.createLabel(display, ""); //$NON-NLS-1$
        final GridData gdIndent = new GridData();
        gdIndent.horizontalSpan = 2;
        labelIndent.setLayoutData(gdIndent);

        final GridData gdLink = new GridData();
        // The connection link only appears for non-cloud setups. gdLink stays a default GridData
        // otherwise, and the resize listener leaves it alone.
        if  (! isCloudService)
        {
            String linkletText = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.noServiceLink");
            final Hyperlink link = _form.createHyperlink(display, linkletText, SWT.WRAP);
            link.setForeground(_blue);
            link.addHyperlinkListener(new HyperlinkAdapter() {
                public void linkActivated(HyperlinkEvent e) {
                    promptConnection();
                }
            });
            
            gdLink.horizontalSpan = 2;
            // Indents by the icon width plus 3, so the link lines up with the warning text in the
            // second column. A 16-pixel icon gives an indent of 19.
            gdLink.horizontalIndent = imageWarn.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 3; // HACK: Softpedal hardcoded indent.
            gdLink.widthHint = _rootPanel.getClientArea().width - (_scrollBody.getVerticalBar().getSize().x * 2);
            link.setLayoutData(gdLink);
        }
        
        // If there are connections or an activity account, then display the retry link.
        final GridData gdRetry = new GridData();
        boolean isActivityAccountCreated = isActivityAccountCreated();
        // Retry shows when saved connections load, unless this is the unsupported view. It also
        // always shows once an activity account exists.
        if ((PreferenceHelper.getPreferenceHelper().loadConnections() && !isServerUnsupportedView) || isActivityAccountCreated)
        {
            final Label labelIndentRetry = _form.createLabel(display, ""); //$NON-NLS-1$
            final GridData gdIndentRetry = new GridData();
            gdIndentRetry.horizontalSpan = 2;
            labelIndentRetry.setLayoutData(gdIndentRetry);

            final String retryLinkText = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.noServiceRetryLink");
            final Hyperlink Retrylink = _form.createHyperlink(display, retryLinkText, SWT.WRAP);
            Retrylink.setForeground(_blue);
            Retrylink.addHyperlinkListener(new HyperlinkAdapter() {
                public void linkActivated(HyperlinkEvent e) {
                    // Try again . . 
                    new RetryJob().schedule();
                }
            });

            gdRetry.horizontalSpan = 2;
            gdRetry.horizontalIndent = imageWarn.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 3; // HACK: Softpedal hardcoded indent.
            gdRetry.widthHint = _rootPanel.getClientArea().width - (_scrollBody.getVerticalBar().getSize().x * 2);
            Retrylink.setLayoutData(gdRetry);
        }
        
        // Pack first, so the minimum height is the real content height. Scrolling then starts only
        // when the panel is shorter than that.
        display.pack();
        scroll.setMinHeight(display.getSize().y);
        DisplayTypeRecord rec = new DisplayTypeRecord();
        if ( isServerUnsupportedView )
        {
            rec.type = DisplayType.UNSUPPORTED_SERVICE;
        }
        else
        {
            rec.type = DisplayType.NO_SERVICE;
        }
        rec.display = scroll;
        _displayList.put(rec.type, rec);
        // Each call adds another resize listener to the root panel. Each listener updates the
        // GridData captured by its own call.
        _rootPanel.addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                gdWarn.widthHint = _rootPanel.getClientArea().width - (_scrollBody.getVerticalBar().getSize().x * 2); // HACK: There is no listener for when the scrollbar is drawn.
                if (! isCloudService)
                    gdLink.widthHint = gdWarn.widthHint;
                // gdRetry is updated even when no retry link was created. It is then unattached
                // and the write has no effect.
                if ( !isServerUnsupportedView )
                    gdRetry.widthHint = gdWarn.widthHint;
                // The repack step looks up the NO_SERVICE record by key. It skips the step if that
                // record is absent or its control has been disposed.
                DisplayTypeRecord rec = _displayList.get(DisplayType.NO_SERVICE);
                if (rec != null && !rec.display.isDisposed()) {
                    ScrolledComposite scroll = (ScrolledComposite)rec.display;
                    Composite display = (Composite)scroll.getContent();
                    display.pack();
                    scroll.setMinHeight(display.getSize().y);
                }
            }
        });
    }

    /**
     * Returns the auth failure message when the account is server-managed, when policy-mode is
     * FORCED, or when the last connection attempt failed with a security exception. Every other
     * case, including no recorded exception, gets the generic connectivity message.
     */
    private String getNoServiceMessage()
    {
        String msg = preferences.getAuthFailureMessage();
        String noServerConnectivityMsg = ActivityshelfPlugin.getResourceString("str.ae.client.no.server.connectivity.msg");
        // if the account is managed let the generic message display
        if (AccountsHelper.isAccountServerManaged())
        {
            return msg;
        }

        // if the policy mode of authentication being 'FORCED', display the appropriate message.
        
        final String policyMode = PolicyHelper.getPolicyHelper().getStringPolicyValue("policy-mode");
        // The null check covers an unset policy. The comparison is case-sensitive.
        if (policyMode != null && policyMode.equals("FORCED"))
        {
            return msg;
        }

        //if we have an authentication failure exception lastConnectionAttempt, we can display some other message for authentication than this.
        final Exception lastConnectionAttempt = LCDelegate.get_lastConnectionException();
        // The Object cast lets the instanceof check compile however the exception type relates to
        // Exception. A null exception fails the check and falls through to the connectivity
        // message.
        if ((Object) lastConnectionAttempt instanceof OpenActivitiesSecurityException){
            return msg;
        }
        else if (lastConnectionAttempt instanceof ConnectException)
        {
            // A ConnectException gets the same text as the default path below.
            return noServerConnectivityMsg;
        }

        return noServerConnectivityMsg;
    }


    /**
     * Adds a button for switching to the local copy. It appears only if the configuration is
     * enabled, the client is online, offline support is enabled, the offline database exists and
     * the offline status for this server and user is 1. Any failed check leaves the view without a
     * button.
     */
    private void createWorkWithLocalLink(Composite display, Label imageWarn)
    {
        if ( ! isCurrentConfigurationEnabled() )
            return;
        if ( preferences.getOffline() )
            return;
        if ( !Utilities.isOfflineEnabled() )
            return;
        if ( !Utilities.isOfflineDBCreated() )
            return;
        int status = OAServiceManager.getOfflineStatus(preferences.getServerName(), preferences.getUserName());
        if ( status != 1 )
            return;

        final Label labelIndentRetry = _form.createLabel(display, ""); //$NON-NLS-1$
        final GridData gdIndentRetry = new GridData();
        gdIndentRetry.horizontalSpan = 2;
        labelIndentRetry.setLayoutData(gdIndentRetry);

        Button button = new Button(display, SWT.PUSH);
        button.setText(ActivityshelfPlugin.getResourceString("str.ae.client.work.with.local.copy")); //$NON-NLS-1$
        button.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event) {
                processToggleOnLineOffLine();
            }
        });

        final GridData gdButton = new GridData();
        gdButton.horizontalSpan = 2;
        // Same icon-width-plus-3 indent as the links, so the button lines up with the text column.
        gdButton.horizontalIndent = imageWarn.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 3; // HACK: Softpedal hardcoded indent.
        button.setLayoutData(gdButton);
    }

    /**
     * Builds the view shown when no server is configured. The connection link always appears. The
     * retry link appears only once an activity account exists.
     */
    private void createNoServerConfiguredView() {
        _creatingNoServiceView = true;
        
        final ScrolledComposite scroll = new ScrolledComposite(_viewerRoot, SWT.V_SCROLL);
        final Composite display = new Composite(scroll, SWT.NONE);

        scroll.setContent(display);
        scroll.setExpandHorizontal(true);
        scroll.setExpandVertical(true);

        display.setBackground(getPanelBackgroundColor());

        final GridLayout glNoWarn = new GridLayout(2, false);
        glNoWarn.verticalSpacing = 0;
        display.setLayout(glNoWarn);
        
        final Label imageWarn = WidgetFactory.createLabel(display, SWT.NONE, FontHelper.NO_STYLE, true);
        imageWarn.setImage(ActivityshelfPlugin.getImage("image.information")); //$NON-NLS-1$      
        imageWarn.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

        final Label labelWarn = WidgetFactory.createLabel(display, SWT.WRAP, FontHelper.FONT_COLOR_GRAY, true);
        preferences.getCurrentServerTag();

        labelWarn.setText(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.noServerConfiguredText")); //$NON-NLS-1$

        final GridData gdWarn = new GridData();
        gdWarn.widthHint = _rootPanel.getClientArea().width - (_scrollBody.getVerticalBar().getSize().x * 2); // HACK: There is no listener for when the scrollbar is drawn.
        labelWarn.setLayoutData(gdWarn);

        final Label labelIndent = _form.createLabel(display, ""); //$NON-NLS-1$
        final GridData gdIndent = new GridData();
        gdIndent.horizontalSpan = 2;
        labelIndent.setLayoutData(gdIndent);

        String linkletText = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.noServiceLink");
        final Hyperlink link = _form.createHyperlink(display, linkletText, SWT.WRAP);
        link.setForeground(_blue);
        link.addHyperlinkListener(new HyperlinkAdapter() {
            public void linkActivated(HyperlinkEvent e) {
                promptConnection();
            }
        });

        final GridData gdLink = new GridData();
        gdLink.horizontalSpan = 2;
        gdLink.horizontalIndent = imageWarn.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 3; // HACK: Softpedal hardcoded indent.
        gdLink.widthHint = _rootPanel.getClientArea().width - (_scrollBody.getVerticalBar().getSize().x * 2);
        link.setLayoutData(gdLink);

        // If there is an activity account, then display the retry link.
        final GridData gdRetry = new GridData();
        boolean isActivityAccountCreated = isActivityAccountCreated();
        if (isActivityAccountCreated)
        {
            final Label labelIndentRetry = _form.createLabel(display, ""); //$NON-NLS-1$
            final GridData gdIndentRetry = new GridData();
            gdIndentRetry.horizontalSpan = 2;
            labelIndentRetry.setLayoutData(gdIndentRetry);

            final String retryLinkText = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.noServiceRetryLink");
            final Hyperlink Retrylink = _form.createHyperlink(display, retryLinkText, SWT.WRAP);
            Retrylink.setForeground(_blue);
            Retrylink.addHyperlinkListener(new HyperlinkAdapter() {
                public void linkActivated(HyperlinkEvent e) {
                    // Try again . . 
                    new Job(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.initservice")) {
                        @Override
                        protected IStatus run(IProgressMonitor monitor) {
                            Exception exc = null;
                            boolean bExc = false;
                            
                            try {
                                // Mark the bootstrap call as succeeded if it was not already.
                                if(!LCDelegate.get_bootStrapCallSucceded()){
                                	LCDelegate.getInstance().set_bootStrapCallSucceded(true);
                                }
                                
                                // Each branch sets its mode only after its service call returns. A
                                // thrown init therefore leaves the mode as it was.
                                if ( preferences.getOffline() )
                                {
                                    OAServiceManager.initializeOfflineService(preferences.getServerName(), preferences.getUserName(), preferences.getUserPassword());
                                    OAServiceManager.setMode(2);
                                }
                                else
                                {
                                    // If reloading the URLs fails to connect, the last connection exception is recorded.
                                    // We'll display it, if any, after this workflow completes.
                                    LCDelegate.getInstance().reloadServiceUrls();
                                   
                                    OAServiceManager.initializeService(preferences.getServerWithContextRootUrl(), 
                                                                       preferences.getUserName(), 
                                                                       preferences.getUserPassword());
                                   
                                    // The UI listener is attached only when an event manager
                                    // exists. Otherwise the service starts without one.
                                    if (_eventManager != null)
                                        OAServiceManager.getOAService().addUIListener(_eventManager);
                                    OAServiceManager.setMode(1);
                                }

                                // Start the sync scheduler if needed
                                if (Utilities.isOfflineEnabled() && OfflineSyncScheduler.getInstance() == null)
                                {
                                    OfflineSyncScheduler.getInstance(ActivityPanel.this).startSynchronizer();
                                    traceMessage("Sync Scheduler initialized");
                                }                       
                            } catch (Exception e1) {
                                exc = e1;
                                bExc = true;
                                LCDelegate.getInstance().set_bootStrapCallSucceded(false);
                            }
                            // Success needs both no exception and hasService() returning 1. A call
                            // that returns normally but reports another value still counts as a
                            // failure.
                            if (exc != null || OAServiceManager.getOAService().hasService() != 1)
                            {
                                bExc = true;    
                            }
                            if (!bExc)
                            {
                                // Called from the job thread, and only on success.
                                updateConnectionChanged(false);
                            }
                            else
                            {
                                // The dialogs must be opened on the UI thread, hence the UIJob.
                                new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.initservice")) {
                                    @Override
                                    public IStatus runInUIThread(IProgressMonitor monitor) {
                                        //Check if an exception has been recorded during the retry .
                                        _ExceptionInit = LCDelegate.get_lastConnectionException();
                                        // A security exception shows the auth failure message.
                                        // Every other case, including no recorded exception, shows
                                        // the connectivity message.
                                        if((Object) _ExceptionInit instanceof OpenActivitiesSecurityException){
                                            MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), ActivityshelfPlugin.getResourceString("str.ae.client.auth.failure.title"), preferences.getAuthFailureMessage());
                                        }
                                        else if(_ExceptionInit instanceof ConnectException){
                                            //otherwise display no server connectivity
                                            MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), ActivityshelfPlugin.getResourceString("str.ae.client.no.server.connectivity.title"), ActivityshelfPlugin.getResourceString("str.ae.client.no.server.connectivity.msg"));
                                        }
                                        else{
                                            MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), ActivityshelfPlugin.getResourceString("str.ae.client.no.server.connectivity.title"), ActivityshelfPlugin.getResourceString("str.ae.client.no.server.connectivity.msg"));
                                        }
                                        return Status.OK_STATUS;
                                    }
                                }.schedule();
                            }
                            // Always returns OK. Failures are reported only through the warning
                            // dialog, never through the job status.
                            return Status.OK_STATUS;
                           }
                    }.schedule();
                }
            });
            gdRetry.horizontalSpan = 2;
            gdRetry.horizontalIndent = imageWarn.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 3; // HACK: Softpedal hardcoded indent.
            gdRetry.widthHint = _rootPanel.getClientArea().width - (_scrollBody.getVerticalBar().getSize().x * 2);
            Retrylink.setLayoutData(gdRetry);
        }
        
        // As in the other views, pack before setting the minimum height so scrolling matches the
        // real content.
        display.pack();
        scroll.setMinHeight(display.getSize().y);
        DisplayTypeRecord rec = new DisplayTypeRecord();
        rec.type = DisplayType.NO_SERVER_CONFIGURED;
        rec.display = scroll;
        _displayList.put(rec.type, rec);
        // Unlike the no-service listener, this one does not check the record for null before using
        // it.
        _rootPanel.addControlListener(new ControlAdapter()
        {
            public void controlResized(ControlEvent e) {
                gdWarn.widthHint = _rootPanel.getClientArea().width - (_scrollBody.getVerticalBar().getSize().x * 2); // HACK: There is no listener for when the scrollbar is drawn.
                gdLink.widthHint = gdWarn.widthHint;
           DisplayTypeRecord rec = (DisplayTypeRecord)_displayList.get(DisplayType.NO_SERVER_CONFIGURED);
                ScrolledComposite scroll = (ScrolledComposite)rec.display;
                if (!scroll.isDisposed())
                {
                Composite display = (Composite)scroll.getContent();
                display.pack();
                scroll.setMinHeight(display.getSize().y);
           }
            }
        });
    }

    /**
     * Builds the view shown when the service is disabled. It has an information icon and the
     * connection link, but no retry link.
     */
    private void createServiceDisabledView() {
        _creatingNoServiceView = true;
        
        final ScrolledComposite scroll = new ScrolledComposite(_viewerRoot, SWT.V_SCROLL);
        final Composite display = new Composite(scroll, SWT.NONE);

        scroll.setContent(display);
        scroll.setExpandHorizontal(true);
        scroll.setExpandVertical(true);

        display.setBackground(getPanelBackgroundColor());
        
        final GridLayout glNoWarn = new GridLayout(2, false);
        glNoWarn.verticalSpacing = 0;
        display.setLayout(glNoWarn);
        
        final Label imageWarn = WidgetFactory.createLabel(display, SWT.NONE, FontHelper.NO_STYLE, true);
        imageWarn.setImage(ActivityshelfPlugin.getImage("image.information")); //$NON-NLS-1$      
        imageWarn.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

        final Label labelWarn = WidgetFactory.createLabel(display, SWT.WRAP, FontHelper.FONT_COLOR_GRAY, true);
        labelWarn.setText(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.serviceDisabledText")); //$NON-NLS-1$
        final GridData gdWarn = new GridData();
        gdWarn.widthHint = _rootPanel.getClientArea().width - (_scrollBody.getVerticalBar().getSize().x * 2); // HACK: There is no listener for when the scrollbar is drawn.
        labelWarn.setLayoutData(gdWarn);

        final Label labelIndent = _form.createLabel(display, ""); //$NON-NLS-1$
        final GridData gdIndent = new GridData();
        gdIndent.horizontalSpan = 2;
        labelIndent.setLayoutData(gdIndent);

        String linkletText = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.noServiceLink");
        final Hyperlink link = _form.createHyperlink(display, linkletText, SWT.WRAP);
        link.setForeground(_blue);
        link.addHyperlinkListener(new HyperlinkAdapter() {
            public void linkActivated(HyperlinkEvent e) {
                promptConnection();
            }
        });

        final GridData gdLink = new GridData();
        gdLink.horizontalSpan = 2;
        // Same icon-width-plus-3 indent, so the link lines up with the message text.
        gdLink.horizontalIndent = imageWarn.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 3; // HACK: Softpedal hardcoded indent.
        gdLink.widthHint = _rootPanel.getClientArea().width - (_scrollBody.getVerticalBar().getSize().x * 2);
        link.setLayoutData(gdLink);
        
        display.pack();
        scroll.setMinHeight(display.getSize().y);
        DisplayTypeRecord rec = new DisplayTypeRecord();
        rec.type = DisplayType.SERVICE_DISABLED;
        rec.display = scroll;
        _displayList.put(rec.type, rec);
        _rootPanel.addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                gdWarn.widthHint = _rootPanel.getClientArea().width - (_scrollBody.getVerticalBar().getSize().x * 2); // HACK: There is no listener for when the scrollbar is drawn.
                gdLink.widthHint = gdWarn.widthHint;
                DisplayTypeRecord rec = (DisplayTypeRecord)_displayList.get(DisplayType.SERVICE_DISABLED);
                ScrolledComposite scroll = (ScrolledComposite)rec.display;
                if (!scroll.isDisposed()){
                    Composite display = (Composite)scroll.getContent();
                    display.pack();
                    scroll.setMinHeight(display.getSize().y);
                }
            }
        });
    }

    // Return the background color for the panel.
    // Used by content views to set their background.
    Color getPanelBackgroundColor() {
        return _white;
    }
    
    /**
     * @return the _currentActivity
     */
    public NodeSummary getCurrentActivity() {
        return _currentActivity;
    }

    /**
     * @return the _rootActivity
     */
    public NodeSummary getRootActivity() {
        // Returns null when the current display has no record or no activity viewer, as on the
        // message-only views.
        DisplayTypeRecord rec = (DisplayTypeRecord)_displayList.get(_currentViewType);
        if (rec != null && rec.activityViewer != null)
            return rec.activityViewer.getRoot();
        else
            return null;
    }

    /**
     * @return the so for the expanded panel
     */
    public NodeSummary getActivityExpanded() {
        // Only the ACTIVITY_CONTENT display exposes the expanded node. Every other display type
        // returns null.
        if (getDisplayType() == DisplayType.ACTIVITY_CONTENT)
            return _soForThreadView;
        else
            return null;
    }
}
