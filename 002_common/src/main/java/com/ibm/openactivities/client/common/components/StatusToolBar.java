/*
 * Builds a two-part SWT tool bar: a push button that opens the server URL in a browser, and a
 * drop-down button whose text, icon and menu show the current server and whether the client is
 * working from the local copy. The bar listens on the plugin preference store, and a change to
 * "Activity.status_prop" schedules a UI job that disposes the drop-down menu and rebuilds it from
 * ActivitiesPreferences. Other code calls externalEvent to show passing states (synchronising,
 * switching, connecting) or to restore or rebuild the display; those UI jobs share one scheduling
 * rule, so they never run at the same time. A server switch runs in background jobs that either
 * reset the server tag and notify the preferences, or show an error and put the previous menu
 * selection back. Preference and selection listeners are removed when the widget is disposed.
 */
package com.ibm.openactivities.client.common.components;

import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.lconn.client.service.LCDelegate;
import com.ibm.lconn.client.service.helper.ActivitiesAccountsHelper;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.actions.MenuCreator;
import com.ibm.openactivities.client.common.offline.SyncProblemPopup;
import com.ibm.openactivities.client.common.offline.SyncSettingsSummaryDialog;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.openactivities.client.common.service.OAService;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.util.SidebarPreferences;

import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

/**
 * Tool bar showing the current server location and the online/offline
 * status, with a drop down menu for switching servers and managing the
 * local copy.
 */
public class StatusToolBar extends SensitivePanel
                    implements IPropertyChangeListener{

   /**
    * Left grid cell; fills the spare horizontal space and holds the web tool bar.
    */
   private Composite _webActionComp;
   private ToolBar _webActionToolBar;
   private ToolBar _statusActionToolBar;
   
   private ToolItem _webAction;
   /**
    * Makes sure the web button's images, tooltip and browser listener are set up once, even though
    * the status rebuild runs many times; the dispose listener also reads it.
    */
   private boolean _webActionInitialised = false;
   private ToolItem _statusAction;
   /**
    * Records whether selectionListenerStatusButton is attached, so that switching between the
    * no-server and server states adds or removes it at most once.
    */
   private boolean _statusActionListenerAdded = false;
   /**
    * A new creator and menu are built on each status rebuild, and the old pair is disposed first.
    */
   private MenuCreator _statusMenuCreator;
   private Menu _statusMenu;
   /**
    * Kept so setSwitchingEnabled can disable these entries; each is null when the current menu was
    * built without it.
    */
   private MenuItem _menuItemMakeAvailable; 
   private MenuItem _menuItemDeleteLocalCopy;
   private MenuItem _menuItemSyncSettings;
   
   /**
    * Last background colour applied; used for the child widgets when standout colours are off.
    */
   private Color _background;
   
   private final Composite _parent;
   
   private final ActivityPanel _activityPanel;
   private ActivitiesPreferences _preferences = ActivitiesPreferences.getDefault(); 
   
   /**
    * Read once in the constructor; when true, each area gets its own fixed colour instead of the
    * background.
    */
   private boolean useColours = false;
   /**
    * System colours belong to the Display and are not disposed by this class; they are fetched
    * when the class loads.
    */
   private static final Color MAGENTA = Display.getDefault().getSystemColor(SWT.COLOR_MAGENTA); 
   private static final Color BLUE = Display.getDefault().getSystemColor(SWT.COLOR_BLUE);
   private static final Color RED = Display.getDefault().getSystemColor(SWT.COLOR_RED);
   private static final Color YELLOW = Display.getDefault().getSystemColor(SWT.COLOR_YELLOW);
   
   /**
    * Constructor. Creates the StatusToolBar object. 
    * @param parent Composite corresponding to the parent container. 
    * @param panel ActivityPanel object. 
    * @param background Color representing the background colour. 
    */
   public StatusToolBar(Composite parent,
               ActivityPanel panel,
               Color background) { 
      
      super(parent, SWT.NONE);
      // Calls super directly because the overridden setBackground touches child widgets that do
      // not exist yet and would throw a NullPointerException.
      super.setBackground(background);
      
      _parent = parent;
      _activityPanel = panel;
      _background = background;
      
      // The store keeps a reference to this bar; the dispose listener below removes it so no
      // events reach a disposed widget.
      ActivityshelfPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(this);
      
      addDisposeListener(new DisposeListener() {
         public void widgetDisposed(DisposeEvent e) {
            ActivityshelfPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(StatusToolBar.this);
            }
         });
      
      // Must be read before createToolBar, which picks colours based on this flag.
      useColours = SidebarPreferences.getBooleanPreference("use.standout.colours", false);
      
      // Two columns: the web composite on the left and the status tool bar on the right, in the
      // order createToolBar creates them.
      GridLayout layout = new GridLayout(2, false);
      layout.marginHeight = 0;
      layout.horizontalSpacing = 0;
      setLayout(layout);
      
      // Only blanks the status text; real content appears after a status property change or an
      // EXTERNAL_STOP event.
      createToolBar(true);
     
      // Instance field initialisers have already run at this point, so selectionsDisposeListener
      // is not null.
      addDisposeListener(selectionsDisposeListener);
   }
   
   /**
    * Creates the web composite first and the status tool bar second; GridLayout places children in
    * creation order, so this order decides which one sits left and which sits right.
    */
   private void createToolBar(boolean forceStatus) { 
      if (useColours) {
         super.setBackground(MAGENTA);
      }
      _webActionComp = new Composite(this, SWT.NONE);
      GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
      gridData.grabExcessHorizontalSpace = true;
      gridData.verticalSpan = 1;
      gridData.horizontalSpan = 1;
      _webActionComp.setLayoutData(gridData);
      if (useColours) {
         _webActionComp.setBackground(YELLOW);
      }
      else {
         _webActionComp.setBackground(_background);
      }
      
      _webActionComp.setLayout(new GridLayout(1, false));   
      
      // The manager is used only to create the ToolBar control and is not kept.
      ToolBarManager toolbarMgr = new ToolBarManager(SWT.RIGHT | SWT.FLAT);
      _webActionToolBar = toolbarMgr.createControl(_webActionComp);
      
      if (useColours) {
         _webActionToolBar.setBackground(BLUE);
      }
      else {
         _webActionToolBar.setBackground(_background);
      }
      gridData = new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1);
      _webActionToolBar.setLayoutData(gridData);
      
      // Has no image or listener yet; updateOnlineOfflineStatusInternal sets these on its first
      // run.
      _webAction = new ToolItem(_webActionToolBar, SWT.PUSH);
     
      new ToolItem(_webActionToolBar, SWT.SEPARATOR);
      
      _webActionComp.layout();
      
      toolbarMgr = new ToolBarManager(SWT.RIGHT | SWT.FLAT);
      _statusActionToolBar = toolbarMgr.createControl(this);
      _statusActionToolBar.setEnabled(true);
      if (useColours) {
         _statusActionToolBar.setBackground(RED);
      }
      else {
         _statusActionToolBar.setBackground(_background);
      }
      gridData = new GridData(SWT.RIGHT, SWT.CENTER, false, true, 1, 1);
      _statusActionToolBar.setLayoutData(gridData);
      
      // DROP_DOWN gives the item an arrow part; its clicks arrive with detail SWT.ARROW, which the
      // status button listener checks.
      _statusAction = new ToolItem(_statusActionToolBar, SWT.DROP_DOWN);
      if (forceStatus) {
         initialiseStatus();
      }
   }
   
   /**
    * Returns true only when the offline store for the current server and user reports
    * OFFLINE_UNINITIALISED. Any exception gives false, so the menu then offers the local copy
    * entries instead of "make available".
    */
   private boolean isThisFirstTimeOffline() {
      boolean bFirstTimeOffline = false;
      try {
         int offlineAvailable = OAServiceManager.getOfflineStatus(_preferences.getServerName(), 
                                          _preferences.getUserName());
         if (offlineAvailable==OAServiceManager.OFFLINE_UNINITIALISED) {
            bFirstTimeOffline = true;
         }
         else {
            bFirstTimeOffline = false;
         }
      }
      catch (Exception e){
      }
      
      return(bFirstTimeOffline);
   }
   
   /**
    * SWT sends selection events to both the radio item being selected and the one being cleared;
    * the getSelection check keeps only the newly selected item. Its data is the server index
    * stored when the menu was built.
    */
   private SelectionAdapter selectionListenerSwitch = new SelectionAdapter() {
      public void widgetSelected(SelectionEvent event) {
         Object object = event.getSource();
         if (!(object instanceof MenuItem)) {
            return;
         }
         final MenuItem menuItem = (MenuItem)object;
         if (menuItem.getSelection()) {
            if (menuItem.getData() == null || !(menuItem.getData() instanceof Integer)) {
               return;
            }
            final Integer itemData = (Integer)menuItem.getData();
            // Runs off the UI thread. If the preferences veto the disconnect, the text and radio
            // selection go back to the current server; otherwise the bar shows "switching" and the
            // switch job starts.
            Job job = new Job("StatusToolBar:switchServers") {
               protected IStatus run(IProgressMonitor monitor) {
                  // Invoke a callback to check if we can disconnect. 
                  if ( !_preferences.connectionAboutToChange(true) ) {
                     externalEvent(EXTERNAL_STATUS_RESET, _preferences.getCurrentServerIndex());
                     return Status.CANCEL_STATUS;
                  }
                  externalEvent(EXTERNAL_SWITCH_START);
                  switchToLocation(itemData);
           
                  return Status.OK_STATUS;
               }
            };
            job.schedule();
         }
      }
   };
   
   /**
    * Takes the old index before anything changes so a failed switch can restore it. The index must
    * lie within getAllServerTags. Example: tags [A, B, C], current 0, user picks 2, newTag is "C";
    * if C is unavailable, an error is shown and radio item 0 is selected again.
    */
   private void switchToLocation(Integer indexObject) {
      int oldIndex = _preferences.getCurrentServerIndex();
      int index = indexObject.intValue();
      String newTag = _preferences.getAllServerTags()[index];
      Job job = new Job("MainToolBar::switchToLocation") {
         protected IStatus run(IProgressMonitor monitor) { 
            // On success, sets the bootstrap flag, then stores the new tag, then notifies
            // listeners of the new connection parameters.
            if ( ActivitiesAccountsHelper.isServerForTagAvailable(newTag)) {
               LCDelegate.getInstance().set_bootStrapCallSucceded(true);
               _preferences.resetCurrentServerTag(newTag);
               _preferences.notifyConnectionParamsChange();
            }
            else {
               String msg = ActivitiesPreferences.getDefault().getConnectFailureMessage(index);
               String title = ActivityshelfPlugin.getResourceString("str.ae.sync.switch.failed");
               ActivityPanel.displayUIMessage(title, msg, SWT.ICON_ERROR);
               
             //reset the menu
               externalEvent(EXTERNAL_STATUS_RESET, oldIndex);
             }
            return Status.OK_STATUS;
         }
      };
      job.schedule();
   }
   
   /**
    * Shared by the offline "work online" entry and the online "work with local copy" entry; the
    * activity panel decides which way to toggle.
    */
   private SelectionAdapter selectionListenerToggle = new SelectionAdapter() {
      public void widgetSelected(SelectionEvent event) {
         _activityPanel.processToggleOnLineOffLine();
      }
   };
   
   /**
    * The confirmation box opens before the offline check. Local data is deleted only when the user
    * answers Yes and the client is not offline. It uses the offline server and user names, then
    * turns the sync schedule off and announces a status change.
    */
   SelectionAdapter selectionListenerDeleteLocalCopy = new SelectionAdapter() {
      public void widgetSelected(SelectionEvent event) { 
         Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
         
         MessageBox messageBox = new MessageBox(shell, SWT.YES | SWT.NO);

         messageBox.setMessage(ActivityshelfPlugin.getResourceString("str.ae.client.are.you.sure.delete"));
         messageBox.setText(ActivityshelfPlugin.getResourceString("str.ae.client.delete.local.copy.title"));
         if ((messageBox.open() == SWT.YES) && !_preferences.getOffline()) { 
            OAServiceManager.deleteLocalData( _preferences.getServerNameOffline(),
                  _preferences.getUserNameOffline());
            _preferences.setSyncScheduleOn(false);
            _preferences.notifyStatusChange();
         }
      }
   };
   
   private SelectionAdapter selectionListenerSyncSettings = new SelectionAdapter() {
      public void widgetSelected(SelectionEvent event) {
         openSynchSummary();
      }
   };
   
   /**
    * Opens the sync settings summary in its normal mode, parented to the active shell.
    */
   private void openSynchSummary() {
      Shell shell = Display.getDefault().getActiveShell();
      SyncSettingsSummaryDialog dlg = new SyncSettingsSummaryDialog(shell);
      dlg.open();
   }
   
   private SelectionAdapter selectionListenerMakeAvailable = new SelectionAdapter() {
      public void widgetSelected(SelectionEvent event) {
         openFirstTimeSynchSummary();
      }
   };
   
   private SelectionAdapter selectionListenerOpenInBrowser = new SelectionAdapter() {
      public void widgetSelected(SelectionEvent event) {
         String serverUrl = ActivitiesPreferences.getDefault().getServerWithContextRootUrl();
         Utilities.openInBrowser(serverUrl);
      }
   };
   
   /**
    * For an arrow click the event coordinates are used as they are; for a click on the button body
    * the point is moved down by the item's height. Either way the menu is placed at that point and
    * shown.
    */
   private SelectionAdapter selectionListenerStatusButton = new SelectionAdapter() {
      public void widgetSelected(SelectionEvent event) {
         Point point;
         if (event.detail == SWT.ARROW) {
            point = new Point(event.x, event.y);
         }
         else {
            point = new Point(event.x, event.y + _statusAction.getBounds().height);
         }
         _statusMenuCreator.setMenuLocation(point);
         _statusMenu.setVisible(true);
      }
   };
   
   /**
    * Opens the Offline First Time Summary Dialog. 
    */
   public void openFirstTimeSynchSummary() {
      // Without a usable service the dialog is not opened; an information message is shown
      // instead.
      if ( OAServiceManager.getOAService().hasService() != OAService.HAS_SERVICE ) {
         showConnectError();
         return;
      }
      
      Shell shell = Display.getDefault().getActiveShell();
      // The three-argument form opens the dialog in first-time mode and passes this bar to it.
      SyncSettingsSummaryDialog dlg = new SyncSettingsSummaryDialog(shell, true, this);
      dlg.open();
   }
   
   private void showConnectError() {
      // Wrapped in a UIJob so the dialog opens on the UI thread, whatever thread calls this
      // method.
      new UIJob("AEShelfView.updateConnection.uiUpdate") {

         public IStatus runInUIThread(IProgressMonitor monitor) { 
            MessageDialog.openInformation(
               PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                        ActivityshelfPlugin.getResourceString("str.ae.client.make.activities.available.offline"),
                        ActivityshelfPlugin.getResourceString("str.ae.sync.could.not.connect.on.line"));
            return Status.OK_STATUS;
         };
      
      }.schedule();       
   }
   
   /**
    * Begins synch down from the server to the local cache. 
    */
   public void synchDownServerToLocal() {
      _activityPanel.synchDownFromServerToLocal();
   }

   /**
    * Updates the online and offline status in the UI depending on the 
    * current offline flag. 
    */
   private void updateOnlineOfflineStatus() {
      
      // Preference events may arrive on any thread, so the rebuild is moved to the UI thread. The
      // job runs later, so it checks first that the bar still exists.
      UIJob job = new UIJob("StatusToolBar:updateOnlineOfflineStatus") {
         
         public IStatus runInUIThread(IProgressMonitor monitor) {
            if (StatusToolBar.this.isDisposed()) {
               return Status.OK_STATUS;
            }
            updateOnlineOfflineStatusInternal();
            return Status.OK_STATUS;
         }
      };
      job.schedule();
   }

   /**
    * Must run on the UI thread. Disposes every item, then the menu, then its creator, and builds
    * everything again from the current preferences.
    */
   private void updateOnlineOfflineStatusInternal() { 
      if (_statusMenu != null && !_statusMenu.isDisposed()) {
         MenuItem[] menuItems = _statusMenu.getItems();
         for (MenuItem item : menuItems) {
            item.dispose();
         }
         _statusMenu.dispose(); 
      }
      if (null != _statusMenuCreator) {
         _statusMenuCreator.dispose();
      }
      
      boolean offline = _preferences.getOffline();
      String currentServerTag = _preferences.getCurrentServerTag();
      String currentServerName = _preferences.getServerHostName();
      // An empty or missing tag falls back to the default account tag for the host name.
      if (currentServerTag == null || currentServerTag.length()==0) {
         currentServerTag = AccountsHelper.getDefaultAccountTag(currentServerName);
      }
      
      if (!_webActionInitialised) {
         _webAction.setImage(ActivityshelfPlugin.getImage("image.web"));
         _webAction.setDisabledImage(ActivityshelfPlugin.getImage("image.web.disabled"));
         _webAction.setToolTipText(ActivityshelfPlugin.getResourceString("str.ae.client.open.dashboard"));
         _webAction.addSelectionListener(selectionListenerOpenInBrowser);
         _webActionInitialised = true;
      }
      
      String statusText = "";
      // No server, or the preference field's hint text, counts as unconfigured: the status button
      // is disabled, its click listener is removed and no new menu is created.
      if (currentServerName == null ||
         currentServerName.length() == 0 ||
         currentServerName.equalsIgnoreCase(ActivityshelfPlugin.getResourceString("str.ae.client.preference.serverFieldHint"))) {
         _statusAction.setText(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.no.server"));
         _statusAction.setEnabled(false);
         _statusAction.setDisabledImage(null);
         _webAction.setEnabled(false);
         if (_statusActionListenerAdded) {
            _statusAction.removeSelectionListener(selectionListenerStatusButton);
            _statusActionListenerAdded = false;
         }

      }
      else {
         // Offline: the text shows the local location, the tooltip names the server, and the web
         // button is disabled.
         if (offline) {
            statusText = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.location.local", 
                                                               currentServerTag);
            _statusAction.setText(statusText);
            _statusAction.setToolTipText(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.location.local.tooltip",
                                                                               currentServerName));
            _statusAction.setImage(ActivityshelfPlugin.getImage("image.local.icon"));
            _statusAction.setDisabledImage(ActivityshelfPlugin.getImage("image.local.icon"));
            _webAction.setEnabled(false);
         }
         else {
            // Online with a null tag leaves the text empty.
            if (currentServerTag != null) {
               statusText = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.location", currentServerTag);
            }
            _statusAction.setText(statusText);
            _statusAction.setToolTipText(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.location.tooltip", 
                                                                               currentServerName));
            _statusAction.setImage(ActivityshelfPlugin.getImage("image.online.icon"));
            _statusAction.setDisabledImage(ActivityshelfPlugin.getImage("image.online.icon"));
            _webAction.setEnabled(true);
         }
            
         // Each rebuild attaches a fresh menu to the status tool bar.
         _statusMenuCreator = new MenuCreator(_statusActionToolBar);          
         _statusMenu = _statusMenuCreator.getMenu();
         _statusAction.setEnabled(true);
         if (!_statusActionListenerAdded) {
            _statusAction.addSelectionListener(selectionListenerStatusButton);
            _statusActionListenerAdded = true;
         }
       
         // The offline menu holds a single entry for going back online.
         if (offline) {
            String label = ActivityshelfPlugin.getResourceString("str.ae.client.offline.work.online");
            _statusMenuCreator.addMenuItem(label, null, selectionListenerToggle, SWT.NONE, null);
         }
         else { 
            // Fill up switch pull down menu items. 
            String[] allServerTags = _preferences.getAllServerTags();
            // Server radio items appear only when there is more than one tag. Item positions 0 to
            // n-1 match server indices, which resetMenuSelection relies on. The current server's
            // item is checked and disabled so it cannot be picked again.
            if (null != allServerTags && allServerTags.length > 1) {
               int currentServerIndex = _preferences.getCurrentServerIndex();
               MenuItem item;
               for (int ii = 0; ii < allServerTags.length; ii++) {
                  item = _statusMenuCreator.addMenuItem(allServerTags[ii], 
                                            null, 
                                            selectionListenerSwitch, 
                                            SWT.RADIO, 
                                            new Integer(ii));
                  if (ii == currentServerIndex) {
                     item.setSelection(true);
                     item.setEnabled(false);
                  } 
               } // end for 
               _statusMenuCreator.addMenuSeparator();
            } // end if

            // Cleared so the fields refer only to items in the menu being built; the branch below
            // fills in the ones that exist.
            boolean isFirstTimeOffline = isThisFirstTimeOffline();
            _menuItemSyncSettings = null;
            _menuItemDeleteLocalCopy = null;
            _menuItemMakeAvailable = null; 
                
            // First time offline: a single "make available" entry. Otherwise: work with the local
            // copy, delete it, a separator, and the sync settings.
            if (isFirstTimeOffline) {
               String label = ActivityshelfPlugin.getResourceString("str.ae.client.make.activities.available"); 
               _menuItemMakeAvailable = _statusMenuCreator.addMenuItem(label, null, selectionListenerMakeAvailable, SWT.NONE, null);
            }
            else {
               String label = ActivityshelfPlugin.getResourceString("str.ae.client.work.with.local.copy");
               _statusMenuCreator.addMenuItem(label, null, selectionListenerToggle, SWT.NONE, null);
               label = ActivityshelfPlugin.getResourceString("str.ae.client.delete.local.copy");
               _menuItemDeleteLocalCopy = _statusMenuCreator.addMenuItem(label, null, selectionListenerDeleteLocalCopy, SWT.NONE, null);
               _statusMenuCreator.addMenuSeparator();
               label = ActivityshelfPlugin.getResourceString("str.ae.client.offline.sync.settings");
               _menuItemSyncSettings = _statusMenuCreator.addMenuItem(label, null, selectionListenerSyncSettings, SWT.NONE, null);
            }
         } 
      }
         
      // Text and images have changed size, so the widgets are packed and laid out again.
      _webActionToolBar.pack();
      _webActionComp.pack();
      _statusActionToolBar.pack();
      layout();
   }
   
   /**
    * Blank placeholder used at construction, before any preference state is shown.
    */
   private void initialiseStatus() {
      _statusAction.setText("");
      _webActionComp.pack();
      _statusActionToolBar.pack();
      _webActionToolBar.pack();
      layout();
   }
   
   // Indicates that the synch process is in execution. 
   public static final int EXTERNAL_SYNC_START     = 1;
   
   // Indicates that a server switch has started. 
   public static final int EXTERNAL_SWITCH_START   = 2;
   
   // Indicates that a connection to the server is being made. 
   public static final int EXTERNAL_CONNECTING     = 3;
   
   // Restores the location text of the status button.
   public static final int EXTERNAL_STATUS_RESET   = 8;

   // Rebuilds the status from the current preferences.
   public static final int EXTERNAL_STOP    = 9;
   
   /**
    * Notify the statusBar of an external (to the statusBar) event.
    * @param event - The type of event that occurred.
    */
   public void externalEvent(int event) {
      // -1 means no server menu selection is restored.
      externalEvent(event,-1);
   }

   /**
    * Notify the statusBar of an external (to the statusBar) event.
    * @param event - The type of event that occurred.
    * @param oldIndex - The server menu entry to select again on reset, or -1.
    */
   private void externalEvent(final int event,final int oldIndex) {
      if (null == _statusAction || _statusAction.isDisposed()) {
         ActivityshelfPlugin.getLogger().log(Level.INFO, "StatusToolBar::extenralEvent: Toolbar is disposed");
         return;
      }
      
      UIJob job = new UIJob("StatusToolBar:externalEvent") {
         public IStatus runInUIThread(IProgressMonitor monitor) {
            if (_statusAction.isDisposed()) {
               return Status.OK_STATUS;
            }
            switch (event) {
               // The three passing states each disable both buttons and show a progress text.
               case StatusToolBar.EXTERNAL_SYNC_START:
                  _webAction.setEnabled(false);
                  _statusAction.setText(ActivityshelfPlugin.getResourceString("str.ae.sync.sychronizing"));
                  _statusActionToolBar.pack();
                  _statusAction.setEnabled(false);
                  break;
               case StatusToolBar.EXTERNAL_SWITCH_START:
                  _webAction.setEnabled(false);
                  _statusAction.setText(ActivityshelfPlugin.getResourceString("str.ae.sync.switching"));
                  _statusActionToolBar.pack();
                  _statusAction.setEnabled(false);
                  break;
               case StatusToolBar.EXTERNAL_CONNECTING:
                  _webAction.setEnabled(false);
                  _statusAction.setText(ActivityshelfPlugin.getResourceString("str.ae.sync.connecting"));
                  _statusActionToolBar.pack();
                  _statusAction.setEnabled(false);
                  break;
               // Re-enables the web button and shows the location text again. When no tag is set,
               // the text is empty and the status button is disabled.
               case StatusToolBar.EXTERNAL_STATUS_RESET:
                  _webAction.setEnabled(true);
                  String currentServerTag = _preferences.getCurrentServerTag();
                  if (null != currentServerTag) {
                     if (_preferences.getOffline() == true) {
                        _statusAction.setText(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.location.local",
                                                                           currentServerTag));
                     } 
                     else {
                        _statusAction.setText(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.location",
                                                                                    currentServerTag));
                     }
                     resetMenuSelection(oldIndex);
                  } 
                  else {
                     _statusAction.setText(""); 
                  }
                  
                  _statusActionToolBar.pack();
                  _statusAction.setEnabled(currentServerTag != null);
                  break;
               // Full rebuild of the text, icons and menu from the preferences.
               case StatusToolBar.EXTERNAL_STOP:
                  updateOnlineOfflineStatusInternal();      
            }       
            
            layout();
            return Status.OK_STATUS;
         }
         
         // Acts only when more than one tag exists, which matches the menus that have server radio
         // items at the top, and only for an index of 0 or more, so -1 changes nothing. Example:
         // tags [A, B, C], oldIndex 0: item 0 is checked and items 1 and 2 are cleared.
         private void resetMenuSelection(int oldIndex) { 
            String[] allServerTags = _preferences.getAllServerTags();
            if (null != allServerTags && allServerTags.length > 1) { 
               if ( 0 <= oldIndex && oldIndex <= allServerTags.length) {
                  for (int ii = 0; ii < allServerTags.length; ii++) {
                     _statusMenu.getItem(ii).setSelection(ii == oldIndex);
                  } // end for 
               } // end inner if 
            } // end if
         }
      };
      job.setRule(_rule);
      job.schedule();
   }
   
   /**
    * Conflicts only with itself, so jobs that use this rule are run one at a time.
    */
   private ISchedulingRule _rule = new ISchedulingRule() {
      public boolean contains(ISchedulingRule rule) {
         if (rule == this) {
            return true;
         }
         return false;
      }
      
      public boolean isConflicting(ISchedulingRule rule) {
         if (rule == this) {
            return true;
         }
         return false;
      }
   };

   /**
    * Set the background color of the toolBar.
    */
   public void setBackground(Color color) {
      super.setBackground(color);
      if (useColours) {
         _webActionComp.setBackground(YELLOW);
         _webActionToolBar.setBackground(BLUE);
         _statusActionToolBar.setBackground(RED);
      }
      else {
         _webActionComp.setBackground(color);
         _webActionToolBar.setBackground(color);
         _statusActionToolBar.setBackground(color);
      }
      _background = color;
   }

   /**
    * Set the enabled status of the toolBar.
    */
   public void setEnabled(boolean enabled) { 
      super.setEnabled(enabled);   
   }
   
   /**
    * Enables the bar but disables the make available, delete local copy and sync settings entries
    * when they exist and are not disposed; server and toggle entries are left as they are.
    */
   public void setSwitchingEnabled() {
      if (isDisposed()){
         return;
      }
      setEnabled(true);
      if (null != _menuItemMakeAvailable && !_menuItemMakeAvailable.isDisposed()) {
         _menuItemMakeAvailable.setEnabled(false); 
      }
      if (null != _menuItemDeleteLocalCopy && !_menuItemDeleteLocalCopy.isDisposed()) {
         _menuItemDeleteLocalCopy.setEnabled(false);
      }
      if (null != _menuItemSyncSettings && !_menuItemSyncSettings.isDisposed()) {
         _menuItemSyncSettings.setEnabled(false);
      }
   }
   
   

   /**
    * Only "Activity.status_prop" triggers a rebuild; every other property is ignored.
    */
   public void propertyChange(PropertyChangeEvent event) { 
      if (isDisposed()) {
         return;
      }
      if ("Activity.status_prop".equals(event.getProperty())) {
         updateOnlineOfflineStatus();
      }
   }
   
   /**
    * Operation that is invoked when there is a need to popup the Synch problem dialog. 
    * @param msg String with the message to show in the popup. 
    */
   public void popupSyncProblemDialog(String msg) { 
      // Display.getCurrent is null off the UI thread, so this method must be called on the UI
      // thread.
      if (isDisposed()) {
         return;
      }
      SyncProblemPopup popup = new SyncProblemPopup(msg);
      Rectangle bounds = _parent.getBounds();
      // The popup is anchored at the origin of the parent's bounds, converted to display
      // coordinates.
      final Point cursorLocation = _parent.toDisplay(bounds.x, bounds.y); 
      popup.open(Display.getCurrent().getActiveShell(), cursorLocation);
   }
   
   /**
    * Removes only the listeners the flags show were attached, and skips items that are already
    * disposed.
    */
   private DisposeListener selectionsDisposeListener = new DisposeListener() { 
      public void widgetDisposed(DisposeEvent e) {
         if (_webActionInitialised && !_webAction.isDisposed()) {
            _webAction.removeSelectionListener(selectionListenerOpenInBrowser);
         }
         if (_statusActionListenerAdded && !_statusAction.isDisposed()) {
            _statusAction.removeSelectionListener(selectionListenerStatusButton);
         }
      }
   };

}
