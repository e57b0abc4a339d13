/*
 * Builds and drives an online/offline indicator for an activity panel: a stack of three composites
 * (the on/off link with its icon, a sync-progress animation with a link, and a go-offline busy
 * animation), only one of which is shown at a time. createToggleOfflineLinkAction must run first,
 * because it stores the form, colours and panel that the other methods use and builds the stack
 * through getIndicatorStack. When the instance is constructed disabled, most public methods return
 * at once. Clicking the link opens a menu whose items depend on the offline preference and on
 * whether a local copy exists. The menu items either call back into the panel to toggle or sync,
 * or open settings dialogs. Flags set through setSyncInProgress and setChangingToOfflineMode are
 * used up by showProgressAnimation to choose the visible layer, and several updates reach the UI
 * thread through UIJobs.
 */
package com.ibm.openactivities.client.common.offline;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.actions.MenuCreator;
import com.ibm.openactivities.client.common.components.ActivityPanel;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.openactivities.client.common.service.OAService;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.ui.AnimatedGif;
import com.ibm.openactivities.client.common.ui.WidgetFactory;
import com.ibm.openactivities.client.common.util.FontHelper;

import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.progress.UIJob;

public class OfflineUIComponents {

    private Hyperlink _offlineLink = null;
    private Hyperlink _openSyncProgressIndicatorLink;
    private FormToolkit _form;
    private ActivityPanel _activityPanel;
    private Color _blue;
    private ActivitiesPreferences _preferences = ActivitiesPreferences.getDefault();
    private Composite _onOffIndicatorComposite;
    private CLabel _offlineIndicatorIcon;
    /**
     * Set to true only by the "sync now" menu listener and cleared only through setManualSync, so
     * it stays true until someone resets it.
     */
    private boolean _manualSync = false;
    /**
     * Fixed at construction. Most methods check it first, but externalSync, the flag setters,
     * widgetsAreDisposed and isEnabled do not.
     */
    private boolean _enabled = true;
    /**
     * Parent of the three indicator layers; _stackLayout.topControl selects which one is visible.
     */
    private Composite _stack;
    private Composite _syncProgressIndicator;
    private Composite _goOfflineProgressIndicator;
    private StackLayout _stackLayout;
    private Color _white;
    private Control _busyIcon;
    private Control _syncProgressIcon;

    /**
     * With enabled false, no widgets are ever created, so the fields that hold widgets stay null.
     */
    public OfflineUIComponents(boolean enabled) {
        _enabled = enabled;
    }

    public OfflineUIComponents() {
        _enabled = true;
    }

    /**
     * Must be called once, on the UI thread, before any method that touches _offlineLink or
     * _stack, because those fields are only assigned here and in getIndicatorStack.
     */
    public void createToggleOfflineLinkAction(Composite parent, FormToolkit form, ActivityPanel activityPanel) {

        if (!_enabled) {
            return;
        }

        // The form and both colours must be stored before getIndicatorStack runs, since it builds
        // its hyperlink with _form and colours its composites with _white and _blue.
        _form = form;
        _white = FontHelper.getColor(FontHelper.FONT_COLOR_WHITE);
        _blue = FontHelper.getColor(FontHelper.FONT_COLOR_BLUE);

        // The returned composite is ignored; the stack is kept in _stack and _stackLayout, which
        // the following lines use.
        getIndicatorStack(parent);

        _activityPanel = activityPanel;

        // Added as the third child of the stack, after the sync and go-offline indicators that
        // getIndicatorStack created.
        _onOffIndicatorComposite = new Composite(_stack, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginLeft = 0;
        layout.horizontalSpacing = 0;
        layout.marginHeight = 0;
        _onOffIndicatorComposite.setLayout(layout);
        _onOffIndicatorComposite.setBackground(_white);

        // Two-column row: the icon sits right-aligned in the first cell and the link left-aligned
        // in the second, so the two meet in the middle.
        _offlineIndicatorIcon = WidgetFactory.createImageLabel(_onOffIndicatorComposite, SWT.NONE, FontHelper.NO_STYLE, true);
        GridData iconData = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
        _offlineIndicatorIcon.setLayoutData(iconData);

        _offlineLink = form.createImageHyperlink(_onOffIndicatorComposite, SWT.NONE);
        
        ActivityPanel.setForegroundForLink(_offlineLink, _blue);
        
        _offlineLink.setUnderlined(true);
        GridData linkData = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
        _offlineLink.setLayoutData(linkData);
        // The panel also keeps a reference to the same link.
        _activityPanel.setOfflineLink(_offlineLink);

        // set whether we are in offline mode or not, and set the text and the tooltip
        // appropriately.
        boolean isOffline = _preferences.getOffline();

        // Only schedules a background job, so the tooltip appears some time after this method
        // returns, not before the text below is set.
        setTooltip();

        // .. and the link text
        if (isOffline) {
            _offlineLink.setText(ActivityshelfPlugin.getResourceString("str.ae.client.offline.local"));
            _offlineIndicatorIcon.setImage(ActivityshelfPlugin.getImage("image.local.icon"));
        } else {
            _offlineLink.setText(ActivityshelfPlugin.getResourceString("str.ae.client.offline.online"));
            _offlineIndicatorIcon.setImage(ActivityshelfPlugin.getImage("image.online.icon"));
        }

        // Makes the on/off row the initially visible layer instead of one of the progress
        // indicators.
        _stackLayout.topControl = _onOffIndicatorComposite;

        // Installs the click listener that builds the menu; the link serves as its own menu
        // anchor.
        createOfflineMenu(_offlineLink);

    }

    /**
     * Chooses the tooltip off the UI thread, because isThisFirstTimeOffline queries the service
     * manager, and then applies it inside a UIJob.
     */
    public void setTooltip() {

        if (!_enabled) {
            return;
        }

        // Run the following in a job, to decouple it from the UI thread. We're using a UI job to get
        // back into the UI thread though.
        Job job = new Job("Offline Link tool tip") {
            // This job reads the current on/off status, and then updates the tooltip of the link
            protected IStatus run(IProgressMonitor monitor) {
                // Read inside the job, so the tooltip reflects the preference at the time the job
                // runs, not at the time it was scheduled.
                final boolean isOffline = _preferences.getOffline();

                // Check if we are online and don't yet have a local copy. If so,
                // indicate that the user can click here to make data available also in offline mode.
                // If not, if we are offline, indicate that the link will take us back to online, and
                // if we are online, that it will take us to offline.
                final String res_key;
                // Three outcomes. Online with no local copy gives the make-available text; online
                // with a copy gives toggle-to-local; offline gives toggle-to-online. A failed
                // status lookup counts as "has a copy".
                if (isThisFirstTimeOffline() && !isOffline) {
                    // If we are online and there's no cache, do "Make Data Available Offline"
                    res_key = "str.ae.client.click.to.make.offline.available";
                } else if (!isOffline) {
                    // If we are online, and have data, or we're offline, toggle the status
                    res_key = "str.ae.client.toggle.to.local";
                } else {
                    res_key = "str.ae.client.toggle.to.online";
                }

                // .. and set it
                final UIJob uiJob = new UIJob("set tool tip") {
                    public IStatus runInUIThread(IProgressMonitor monitor) {
                        // The string key is resolved here on the UI thread. res_key is final so
                        // the anonymous class can capture it.
                        _offlineLink.setToolTipText(ActivityshelfPlugin.getResourceString(res_key));
                        return Status.OK_STATUS;
                    }
                };
                uiJob.schedule();
                try {
                    // Blocks this background job until the tooltip has been set, so the outer job
                    // does not report OK before the UI update. An interrupt is only logged.
                    uiJob.join();
                } catch (InterruptedException e) {
                    ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic", e);
                }
                return Status.OK_STATUS;
            }
        };
        // Run at low priority.
        job.setPriority(Job.DECORATE);
        // Execute the job.
        job.schedule();
    }

    /**
     * Show/Hide the progress animation. This is used when you are changing to offline
     * mode, and when making data available that takes a long time to complete
     */
    public void showProgressAnimation(boolean showSyncProgress) {
        if (!_enabled) {
            return;
        }

        try {
            // The sync indicator takes precedence over the go-offline indicator, and each flag is
            // cleared once shown. For example, with both flags true, call(true) shows the sync
            // layer; a second call(true) then shows the go-offline layer. Calling with false shows
            // the on/off row and leaves both flags untouched.
            if (showSyncProgress && _syncInProgress) {
                _stackLayout.topControl = _syncProgressIndicator;
                _stack.layout();
                _syncInProgress = false;
            } else if (showSyncProgress && _changeToOfflineMode) {
                _stackLayout.topControl = _goOfflineProgressIndicator;
                _stack.layout();
                _changeToOfflineMode = false;
            } else {
                _stackLayout.topControl = _onOffIndicatorComposite;
                _stack.layout();
            }

        } catch (Exception ex) {
            // If any step above throws, both flags are reset and the on/off row is chosen again,
            // but no layout() call follows to apply it.
            _syncInProgress = false;
            _changeToOfflineMode = false;
            _stackLayout.topControl = _onOffIndicatorComposite;
        }
    }

    /**
     * Returns null when disabled. Each call creates a new stack and overwrites the indicator
     * fields, so the earlier widgets are no longer referenced.
     */
    public Composite getIndicatorStack(Composite parent) {
        if (!_enabled) {
            return null;
        }

        _stack = new Composite(parent, SWT.NONE);

        GridData stackData = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
        _stack.setLayoutData(stackData);
        _stack.setBackground(_white);
        _stackLayout = new StackLayout();
        _stackLayout.marginHeight = 0;
        _stack.setLayout(_stackLayout);

        // Two columns: the loading animation right-aligned, followed by a "synchronizing" link.
        _syncProgressIndicator = new Composite(_stack, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        _syncProgressIndicator.setLayout(layout);
        _syncProgressIndicator.setBackground(_white);

        _syncProgressIcon = new AnimatedGif(_syncProgressIndicator, "image.loading");
        // moveAbove(null) places the animation at the top of its siblings' z-order.
        _syncProgressIcon.moveAbove(null);
        GridData syncIconData = new GridData(SWT.END, SWT.CENTER, true, false, 1, 1);
        _syncProgressIcon.setLayoutData(syncIconData);

        _openSyncProgressIndicatorLink = _form.createImageHyperlink(_syncProgressIndicator, SWT.NONE);
        ActivityPanel.setForegroundForLink(_openSyncProgressIndicatorLink, _blue);
        
        _openSyncProgressIndicatorLink.setUnderlined(true);
        _openSyncProgressIndicatorLink.setText(ActivityshelfPlugin.getResourceString("str.ae.sync.sychronizing"));

        _openSyncProgressIndicatorLink.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            public void linkActivated(HyperlinkEvent e) {
                // Clicking the synchronizing text asks the panel to show its sync progress bar;
                // this relies on _activityPanel being set by createToggleOfflineLinkAction.
                _activityPanel.showSyncProgressBar();

            }
        });

        // Single column holding only the busy animation, centred, with no link.
        _goOfflineProgressIndicator = new Composite(_stack, SWT.NONE);
        GridLayout goOfflineLayout = new GridLayout(1, false);
        goOfflineLayout.marginHeight = 0;
        _goOfflineProgressIndicator.setLayout(goOfflineLayout);
        _goOfflineProgressIndicator.setBackground(_white);
        // Ensure the animated icon is moved above
        _busyIcon = new AnimatedGif(_goOfflineProgressIndicator, "image.progressIcon");
        _busyIcon.moveAbove(null);
        GridData busyIconData = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
        _busyIcon.setLayoutData(busyIconData);

        return _stack;
    }

    /**
     * The panel performs the actual switch; this class only forwards the request.
     */
    public void toggleOfflineStatus() {

        if (!_enabled) {
            return;
        }

        _activityPanel.processToggleOnLineOffLine();
    }

    /**
     * Unlike toggleOfflineStatus, this flips the stored preference directly and refreshes only
     * this indicator, without involving the panel.
     */
    public void toggleMenu() {

        if (!_enabled) {
            return;
        }

        boolean isOffline = _preferences.getOffline();

        // Since we are toggling, set the opposite of what it currently is
        _preferences.setOffline(!isOffline);

        // update the visual representation
        updateOnLineOffLineStatus();

    }

    /**
     * Unlike setTooltip, this picks one of the two toggle tooltips from the offline flag alone and
     * never shows the make-available text. It runs synchronously, so it must be called on the UI
     * thread.
     */
    public void updateOnLineOffLineStatus() {
        if (!_enabled) {
            return;
        }

        // update the tooltip, the label text and the icon
        if (_preferences.getOffline()) {
            _offlineLink.setToolTipText(ActivityshelfPlugin.getResourceString("str.ae.client.toggle.to.online"));
            _offlineLink.setText(ActivityshelfPlugin.getResourceString("str.ae.client.offline.local"));
            _offlineIndicatorIcon.setImage(ActivityshelfPlugin.getImage("image.local.icon"));
            // Resize the link
            _offlineLink.pack();
        } else {
            _offlineLink.setToolTipText(ActivityshelfPlugin.getResourceString("str.ae.client.toggle.to.local"));
            _offlineLink.setText(ActivityshelfPlugin.getResourceString("str.ae.client.offline.online"));
            _offlineIndicatorIcon.setImage(ActivityshelfPlugin.getImage("image.online.icon"));
            // Resize the link
            _offlineLink.pack();
        }

    }

    // Synchronize the server to the local cache
    public void synchDownServerToLocal() {
        // Set the tooltip to reflect what action will happen
        if (!_enabled) {
            return;
        }
        // When no local copy exists yet, the tooltip is switched from the make-available wording
        // to the toggle-to-local wording before the panel is asked to sync.
        if (isThisFirstTimeOffline()) {
            _offlineLink.setToolTipText(ActivityshelfPlugin.getResourceString("str.ae.client.toggle.to.local"));
        }
        _activityPanel.synchDownFromServerToLocal();
    }

    // Popup settings window
    public void openSynchSummary() {
        if (!_enabled) {
            return;
        }

        // The dialog is parented on whichever shell is currently active on the default display.
        Display display = Display.getDefault();
        Shell activeShell = display.getActiveShell();

        SyncSettingsSummaryDialog dlg = new SyncSettingsSummaryDialog(activeShell);

        dlg.open();
    }

    /**
     * Set from outside through its setter and cleared by showProgressAnimation once the go-offline
     * indicator has been shown.
     */
    private boolean _changeToOfflineMode = false;

    public void setChangingToOfflineMode(boolean changingToOfflineMode) {
        _changeToOfflineMode = changingToOfflineMode;

    }

    /**
     * Set from outside through its setter and cleared by showProgressAnimation once the sync
     * indicator has been shown.
     */
    private boolean _syncInProgress = false;

    public void setSyncInProgress(boolean syncInProgress) {
        _syncInProgress = syncInProgress;

    }

    public void popupSyncProblemDialog() {
        if (!_enabled) {
            return;
        }

        SyncProblemPopup popup = new SyncProblemPopup();

        // The popup's position is derived from the link's bounds origin, mapped to display
        // coordinates through the link.
        Rectangle activityPanelbounds = _offlineLink.getBounds();

        Point syncPopupLocation = _offlineLink.toDisplay(activityPanelbounds.x, activityPanelbounds.y);

        // Display.getCurrent() is only non-null on a UI thread, so this method must run there.
        popup.open(Display.getCurrent().getActiveShell(), syncPopupLocation);
    }

    public void createOfflineMenu(final Control anchor) {

        if (!_enabled) {
            return;
        }

        // The listener is always attached to _offlineLink, whatever anchor is passed; the anchor
        // only positions the menu and is handed to fillMenu.
        _offlineLink.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            public void linkActivated(HyperlinkEvent e) {

                // A new menu is built on every click, so its items reflect the preference and the
                // local-copy state at the moment of the click.
                MenuCreator menuCreator = new MenuCreator(anchor);

                fillMenu(anchor, menuCreator);

                // place the menu at the anchor's bounds
                Rectangle bounds = anchor.getBounds();
                // Uses the anchor's bounds x and y as they stand, which are relative to the
                // anchor's parent.
                Point location = new Point(bounds.x, bounds.y);

                menuCreator.setMenuLocation(location);
                menuCreator.getMenu().setVisible(true);
            }

        });
    }

    public void fillMenu(Control inMenu, MenuCreator menuCreator) {
        if (!_enabled) {
            return;
        }

        boolean isOffline = _preferences.getOffline();

        // No local copy overrides everything else: the menu gets the single make-available item
        // whether or not offline mode is set.
        if (isThisFirstTimeOffline()) {
            // If there is no local data, the only option should be to make data available
            // offline. Let's just bypass the rest of the menu stuff.
            menuCreator.addMenuItem(ActivityshelfPlugin.getResourceString("str.ae.client.make.activities.available"), ActivityshelfPlugin
                    .getImage("image.sync.now"), selectionListenerMakeAvailable, SWT.NONE, null);
            return;
        }

        // For example, offline gives one item, "work online". Online with Notes-schedule sync off
        // gives "work with local copy", "delete local copy", "sync now", a separator and
        // "settings". Online with Notes-schedule sync on gives the same list without "sync now".
        if (isOffline) {
            menuCreator.addMenuItem(ActivityshelfPlugin.getResourceString("str.ae.client.offline.work.online"), null, selectionListenerToggle,
                    SWT.NONE, null);
        } else {
            menuCreator.addMenuItem(ActivityshelfPlugin.getResourceString("str.ae.client.work.with.local.copy"), null,
                    selectionListenerToggle, SWT.NONE, null);
            menuCreator.addMenuItem(ActivityshelfPlugin.getResourceString("str.ae.client.delete.local.copy"), null,
                    selectionListenerDeleteLocalCopy, SWT.NONE, null);
        }
        if (!isOffline) {
            if (!_preferences.getSyncViaNotesSchedule()) {
                menuCreator.addMenuItem(ActivityshelfPlugin.getResourceString("str.ae.client.offline.sync.now"), ActivityshelfPlugin
                        .getImage("image.sync.now"), selectionListenerSyncdown, SWT.NONE, null);
            }
        }
        if (!isOffline)
            menuCreator.addMenuSeparator();
        if (!isOffline) {
            menuCreator.addMenuItem(ActivityshelfPlugin.getResourceString("str.ae.client.offline.sync.settings"), null,
                    selectionListenerOpenSettings, SWT.NONE, null);
        }

    }

    /**
     * Field initialisers like this one run before any constructor body, so the listeners exist
     * before fillMenu can be called.
     */
    private SelectionAdapter selectionListenerToggle = new SelectionAdapter() {

        public void widgetSelected(SelectionEvent e) {
            toggleOfflineStatus();
        }
    };

    /**
     * Asks for confirmation first. Only a YES answer deletes anything, and only while online.
     */
    private SelectionAdapter selectionListenerDeleteLocalCopy = new SelectionAdapter() {

        public void widgetSelected(SelectionEvent e) {
            Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
            MessageBox messageBox = new MessageBox(shell, SWT.YES | SWT.NO);
            messageBox.setMessage(ActivityshelfPlugin.getResourceString("str.ae.client.are.you.sure.delete"));
            messageBox.setText(ActivityshelfPlugin.getResourceString("str.ae.client.delete.local.copy.title"));
            int response = messageBox.open();
            if (response == SWT.YES) {
                ActivitiesPreferences preferences = ActivitiesPreferences.getDefault();
                // The preference is read again after the dialog closes, so if offline mode was
                // switched on in the meantime, nothing is deleted.
                if (preferences.getOffline())
                    return;
                // Call in to delete the local data for this server/user combination.
                OAServiceManager.deleteLocalData(preferences.getServerNameOffline(), preferences.getUserNameOffline());
                // Uses the offline server and user names, unlike isThisFirstTimeOffline, which
                // queries the regular names. The sync schedule is switched off after deletion.
                preferences.setSyncScheduleOn(false);
            }
        }
    };

    private SelectionAdapter selectionListenerSyncdown = new SelectionAdapter() {

        public void widgetSelected(SelectionEvent e) {

            // Marked before the sync starts, so code that later calls isManualSync sees it as
            // user-initiated.
            _manualSync = true;

            synchDownServerToLocal();
        }
    };

    private SelectionAdapter selectionListenerOpenSettings = new SelectionAdapter() {

        public void widgetSelected(SelectionEvent e) {

            openSynchSummary();

        }
    };

    private SelectionAdapter selectionListenerMakeAvailable = new SelectionAdapter() {

        public void widgetSelected(SelectionEvent e) {

            openFirstTimeSynchSummary();

        }
    };

    public void openFirstTimeSynchSummary() {

        if (!_enabled) {
            return;
        }

        // 1 means connected to the server
        if (OAServiceManager.getOAService().hasService() != OAService.HAS_SERVICE) {
            showConnectError();
            return;
        }

        Display display = Display.getDefault();
        Shell activeShell = display.getActiveShell();

        // Unlike openSynchSummary, this passes true and this instance to the dialog.
        SyncSettingsSummaryDialog dlg = new SyncSettingsSummaryDialog(activeShell, true, this);
        dlg.open();
    }

    /**
     * Shows a popup stating that there was a server connection problem.
     */
    private void showConnectError() {
        // Wrapped in a UIJob so the message box opens on the UI thread, whichever thread calls
        // this method.
        UIJob updateSummaryJob = new UIJob("AEShelfView.updateConnection.uiUpdate") {

            @Override
            public IStatus runInUIThread(IProgressMonitor monitor) {
                MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                        ActivityshelfPlugin.getResourceString("str.ae.client.make.activities.available.offline"), ActivityshelfPlugin
                                .getResourceString("str.ae.sync.could.not.connect.on.line"));

                return Status.OK_STATUS;
            }
        };
        updateSummaryJob.schedule();
    }

    public boolean isManualSync() {

        return _manualSync;
    }

    public void setManualSync(boolean manualSync) {

        this._manualSync = manualSync;
    }

    /**
     * Returns true only when the offline status lookup for the regular server and user names
     * returns 0. Any other value, an exception, or a disabled instance gives false.
     */
    public boolean isThisFirstTimeOffline() {
        if (!_enabled) {
            return false;
        }

        boolean _isThisFirstTimeOffline = false;

        try {
            int nSize = OAServiceManager.getOfflineStatus(_preferences.getServerName(), _preferences.getUserName());
            // 0 means no local copy exists yet
            if (nSize == 0) {
                _isThisFirstTimeOffline = true;
            } else {
                _isThisFirstTimeOffline = false;
            }
        } catch (Exception ex) {}

        return _isThisFirstTimeOffline;
    }

    public void goOfflineFromNoServerView() {

        if (!_enabled) {
            return;
        }

        // Called for its side effects only; the result is discarded.
        isThisFirstTimeOffline();

        // Always shows the same fixed message box on the UI thread.
        UIJob unavailableJob = new UIJob("") {

            @Override
            public IStatus runInUIThread(IProgressMonitor monitor) {
                Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
                MessageBox messageBox = new MessageBox(shell, SWT.ICON_WORKING | SWT.YES);
                messageBox.setMessage("This feature is currently unavailable.");
                messageBox.setText(ActivityshelfPlugin.getResourceString("Under Construction"));
                messageBox.open();
                return Status.OK_STATUS;

            }

        };

        unavailableJob.schedule();

    }

    public void hideOfflineMenu() {
        if (!_enabled) {
            return;
        }
        // Changes visibility only, and only when it differs. The link is packed after the change;
        // the icon is not.
        if (_offlineLink.isVisible()) {
            _offlineLink.setVisible(false);
            _offlineLink.pack();
        }
        if (_offlineIndicatorIcon.isVisible()) {
            _offlineIndicatorIcon.setVisible(false);
        }

    }

    public void showOfflineMenu() {
        if (!_enabled) {
            return;
        }
        if (!_offlineLink.isVisible()) {
            _offlineLink.setVisible(true);
            _offlineLink.pack();
        }
        if (!_offlineIndicatorIcon.isVisible()) {
            _offlineIndicatorIcon.setVisible(true);
        }
    }

    /**
     * Guards on the link instead of _enabled: a disabled instance never creates the link, so it is
     * null and the method returns. The disposed check happens on the calling thread, before the
     * job is scheduled.
     */
    public void externalSync(final boolean starting) {
        if (_offlineLink == null || _offlineLink.isDisposed()) {
            return;
        }
        UIJob updateSummaryJob = new UIJob("OfflineUIComponents.externalSync") {

            @Override
            public IStatus runInUIThread(IProgressMonitor monitor) {
                // Starting disables the link, removes its underline and shows the synchronizing
                // text packed to fit. Ending re-enables it and restores the text and underline
                // from the offline preference, without packing.
                if (starting) {
                    _offlineLink.setUnderlined(false);
                    _offlineLink.setText(ActivityshelfPlugin.getResourceString("str.ae.sync.sychronizing"));
                    _offlineLink.pack();
                    _offlineLink.setEnabled(false);
                } else {
                    _offlineLink.setEnabled(true);
                    if (_preferences.getOffline()) {
                        _offlineLink
                                .setText(ActivityshelfPlugin.getResourceString("str.ae.client.offline.local"));
                    } else {
                        _offlineLink
                        .setText(ActivityshelfPlugin.getResourceString("str.ae.client.offline.online"));
                    }
                    _offlineLink.setUnderlined(true);
                }
                return Status.OK_STATUS;
            }
        };
        updateSummaryJob.schedule();
    }

    /**
     * This method checks whether the widgets are still disposed.
     * 
     * @return boolean - returns true if they are null or disposed.
     */
    public boolean widgetsAreDisposed() {

        // Only _busyIcon is checked. It is null until getIndicatorStack runs, so both a disabled
        // instance and one never set up count as disposed.
        if (_busyIcon == null)
            return true;

        if (_busyIcon.isDisposed()) {
            return true;
        }

        return false;
    }

    public boolean isEnabled() {
        return _enabled;
    }

}
