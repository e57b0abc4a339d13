/*
 * Builds the server settings area of a preferences page: a group listing the configured accounts,
 * the URL, display name and user ID of the chosen one, and buttons for sync settings and deleting
 * the local copy. getServerData turns the stored server tags into ActivitiesDisplayServer rows.
 * makeServerList picks the current row and lets the user switch rows. setServerData copies the
 * chosen row into the widgets and enables the local-copy buttons. Display-name edits stay in the
 * rows until performOk writes changed tags to the accounts, and the last constructed page is kept
 * in a static so resetData and isDisposed can reach it.
 */
package com.ibm.openactivities.client.common.preferences;

import com.ibm.lconn.client.service.helper.ActivitiesAccountsHelper;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.offline.SyncSettingsSummaryDialog;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.util.SidebarPreferences;
import com.ibm.rcp.accounts.Account;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

/**
 * @class ServerSettingsPage - implementation of server settings pref page<br>
 */
public class ServerSettingsPage {

	/**
	 * Last page constructed; each new constructor call replaces it and nothing here sets it back
	 * to null, so after disposal it still refers to the old page.
	 */
	private static ServerSettingsPage _instance = null;
	
    /**
     * True when no page has been built yet or the last page's parent composite is gone; expects
     * createSettingsPrefArea to have run on that page so _parent is set.
     */
    public static boolean isDisposed() {
    	if (_instance == null) {
    		return true;
    	}
    	return _instance._parent.isDisposed();	
	}
	
	/**
	 * Registers itself as the static instance at construction, before any widgets exist.
	 */
	protected ServerSettingsPage() {
	    super();
		_instance = this;
	}

    /**
     * Create the server settings pref area.
     * @param parent the parent Composite in which the settings are displayed
     */
    protected void createSettingsPrefArea(Composite parent) {

    	// Kept so isDisposed and resetData can tell whether the widgets are still alive.
    	_parent = parent;
		
		ActivitiesDisplayPreferences.setGridLayout(parent, 1);
			
		// make the main server settings group
		Group settingsGroup = new Group(parent, SWT.NONE);
		ActivitiesDisplayPreferences.setGridLayout(settingsGroup, 1); 
		settingsGroup.setText(ActivityshelfPlugin.getResourceString("str.ae.client.preference.serverSettingsTitle"));
        // Order matters: makeServerList loads _servers and picks _currentServer, which
        // makeServerSettingsPref then displays through setServerData.
        makeServerList(settingsGroup);
        makeServerSettingsPref(settingsGroup);
        
        // Done with servers
        
        // If we are extending the service, we have a button here to add a secondary account
        if (SidebarPreferences.getBooleanPreference("new.service.button", false)) {
        	Group helperGroup = new Group(parent, SWT.NONE);
    	    ActivitiesDisplayPreferences.setGridLayout(helperGroup, 1); 
    	    helperGroup.setText("For testing purposes only...");
    	    makeServerHelper(helperGroup);
        }
	}
    
	/**
	 * Reloads server data on the calling thread, then refreshes the widgets from a UIJob, because
	 * SWT widgets may only be touched on the UI thread. Does nothing before any page exists, and
	 * skips the refresh once the page is disposed, also when it goes before the UIJob runs.
	 */
	public static void resetData() {
		
		if (_instance == null) {
	    	return;
		}

		_instance.getServerData();		
		// Re-picks the shown row by its old index in the freshly loaded array and drops it when
		// the array got shorter, e.g. with _selectedServer 2 and only two servers left it becomes
		// null. A null current server stays null even if servers now exist.
		if (_instance._currentServer != null) {
			_instance._currentServer = _instance._selectedServer < _instance._servers.length
					? _instance._servers[_instance._selectedServer] : null;
		}
		
		if (!_instance._parent.isDisposed()) {
	        UIJob resetJob = new UIJob("ServerSettingsPage::resetData") {
		        public IStatus runInUIThread(IProgressMonitor monitor) {
		        	if (!ServerSettingsPage._instance._parent.isDisposed())
		        		ServerSettingsPage._instance.setServerData();
		        	return Status.OK_STATUS;
		        }
	        };
	        resetJob.schedule();
		}
	}
	
    private void makeServerList(Group settingsGroup) {
    	
        getServerData();
    
        // With zero or one server no list is drawn; a single server becomes current whatever its
        // current flag, and with none _currentServer keeps its value so setServerData shows empty
        // fields.
        if (_servers.length < 2) {
                if (_servers.length == 1) {
                        _currentServer = _servers[0];
                }
                return;
        }
    
        Label label = new Label(settingsGroup, SWT.NONE);
        label.setText(ActivityshelfPlugin.getResourceString("str.ae.client.preference.configuredServersTitle"));
    
        final List list = new List(settingsGroup, SWT.BORDER | SWT.SINGLE);
        // Each entry shows the server URL; if several rows are flagged current, the last one
        // becomes the selection.
        for (int i = 0; i < _servers.length; i++) {
        	list.add(_servers[i]._url);
            if (_servers[i].isCurrentServer()) {
                    _selectedServer = i;
                    _currentServer = _servers[_selectedServer];
            }
        }
        // When no row is flagged current, _selectedServer keeps its earlier value (0 at first)
        // while _currentServer stays null, so the fields start empty.
        list.select(_selectedServer);
    
        list.addSelectionListener(new SelectionListener() {
    
                @Override
                public void widgetDefaultSelected(SelectionEvent arg0) {
                        
                }
    
                @Override
                public void widgetSelected(SelectionEvent arg0) {
                        
                        // Saves any display-name edit into the row being left before switching,
                        // otherwise setServerData would overwrite the name field and the edit
                        // would be lost.
                        if (_currentServer != null) {
                                _currentServer.updateTag(_name._text.getText());
                        }
                        
                        int[] selected = list.getSelectionIndices();
                        if (selected != null && selected.length > 0) {
                                _selectedServer = selected[0];
                                _currentServer = _servers[_selectedServer];
                        }
                        setServerData();
                }
            
        });
        
    }

    /**
     * Rebuilds _servers from the stored server tags, replacing all rows and discarding unsaved
     * name edits; does not touch _currentServer or _selectedServer, which callers re-pick.
     */
    private void getServerData() {
    
        ActivitiesPreferences prefs = ActivitiesPreferences.getDefault();
    
        String[] settingsKeys = prefs.getAllServerTags();
    
        // No tags yields an empty array so callers can use _servers.length without a null check.
        if (settingsKeys == null) {
                _servers = new ActivitiesDisplayServer[0];
                return;
        }
    
        String currentServerName = prefs.getCurrentServerTag();
        // Replaced so the equals call below cannot throw when no current tag is stored.
        if (currentServerName == null) {
                currentServerName = "";
        }
    
        _servers = new ActivitiesDisplayServer[settingsKeys.length];
    
        for (int i = 0; i < settingsKeys.length; i++) {
    
                String serverName = settingsKeys[i];
                Account a = ActivitiesAccountsHelper.getAccountByTag(serverName);
                String url = ActivitiesAccountsHelper.getServerForAccount(a);
                // A tag without an account still gets a row, with blank URL and user, so
                // setServerData treats it as having no server and disables its fields.
                if (a != null) {
                        _servers[i] = new ActivitiesDisplayServer(url, serverName, a.getProperty("username"));
                        // The display name can only be edited on the page when the account allows
                        // changing its ConnDispName property.
                        if (!ActivitiesAccountsHelper.isAccountPropertyEditable(a, "ConnDispName")) {
                            _servers[i].setTagEditable(false);
                        }
                } else {
                        _servers[i] = new ActivitiesDisplayServer("", serverName, "");
                }
    
                // Only rows whose tag equals the stored current tag are flagged; the flag drives
                // both the list selection and whether the local-copy buttons may be enabled.
                _servers[i].setCurrentServer(currentServerName.equals(serverName));
        }
    }

    private void makeServerSettingsPref(Group settingsGroup) {
        
        Composite main = new Composite(settingsGroup, SWT.NONE);
    
        // Two columns: each labeled field takes one row, and the sync and delete buttons share the
        // last row.
        ActivitiesDisplayPreferences.setGridLayout(main, 2);
            
        // URL and user ID are read-only; only the display name accepts input.
        _url = createLabeledTextField(main, ActivityshelfPlugin.getResourceString("str.ae.client.preference.settingsFor"), false,
        		false);
        _name = createLabeledTextField(main, ActivityshelfPlugin.getResourceString("str.ae.client.preference.displayName"), true,
                false);
        _user = createLabeledTextField(main, ActivityshelfPlugin.getResourceString("str.ae.client.preference.userID"), false,
                false);
        createSyncButton(main);
        createDeleteLocalCopyBtn(main);
        // Must follow the button creation, because setServerData enables or disables both buttons.
        setServerData();     
    }

	
    private void createDeleteLocalCopyBtn(Composite main) {
        _deleteButton = new Button(main, SWT.PUSH);
        
        GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        _deleteButton.setLayoutData(gd);
        _deleteButton.setText(ActivityshelfPlugin.getResourceString("str.ae.client.delete.local.copy"));
        _deleteButton.addSelectionListener(new SelectionAdapter() { 
            @Override
            public void widgetSelected(SelectionEvent event) { 
                Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
                MessageBox mb = new MessageBox(shell, SWT.YES | SWT.NO);
                mb.setMessage(ActivityshelfPlugin.getResourceString("str.ae.client.are.you.sure.delete"));
                mb.setText(ActivityshelfPlugin.getResourceString("str.ae.client.delete.local.copy.title"));
                int result = mb.open();
                // On Yes while online, deletes the local data of the offline server and user and
                // turns off the sync schedule; while offline nothing is deleted, but both buttons
                // are still disabled and listeners are notified.
                if (result == SWT.YES) {
                    ActivitiesPreferences preferences = ActivitiesPreferences.getDefault();
                    if (!preferences.getOffline()) {
                    	OAServiceManager.deleteLocalData(
                                preferences.getServerNameOffline(), preferences.getUserNameOffline());
                        preferences.setSyncScheduleOn(false);	                        
                    }    
                    _deleteButton.setEnabled(false);
                    _syncSettingsButton.setEnabled(false);
                    ActivitiesPreferences.getDefault().notifyStatusChange();
                }
            } 
         });
    }


    private void createSyncButton(Composite main) {
        _syncSettingsButton = new Button(main, SWT.PUSH);
    	
        _syncSettingsButton.setText(ActivityshelfPlugin.getResourceString("str.ae.client.offline.sync.settings"));

        GridData gd;
	    gd = new GridData();
        gd.horizontalSpan = 1;
        _syncSettingsButton.setLayoutData(gd);

        _syncSettingsButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Parents the dialog to whichever shell is active when the button is pressed.
                Shell shell = Display.getDefault().getActiveShell();
                
            	 new SyncSettingsSummaryDialog(shell).open();
            }
        });
    }    
    	
    /**
     * Area for adding a secondary account from a server URL and a user name; both fields are
     * editable.
     */
    private void makeServerHelper(Group settingsGroup) {
    
        Composite main = new Composite(settingsGroup, SWT.NONE);
        ActivitiesDisplayPreferences.setGridLayout(main, 2);
    
        _urlSecondary = createLabeledTextField(main, "Secondary server:", true, false);
        _nameSecondary = createLabeledTextField(main, "User name:", true, false);
        createAddButton(main);
    
    }

    private void createAddButton(Composite main) {
    
        _addSecondaryButton = new Button(main, SWT.PUSH);
        
        _addSecondaryButton.setText("Add secondary account");
        GridData gd;
        gd = new GridData();
        gd.horizontalSpan = 1;
        _addSecondaryButton.setLayoutData(gd);
        _addSecondaryButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                        
                        String server = _urlSecondary._text.getText();
                        String name = _nameSecondary._text.getText();
                        
                        // Both fields must be non-empty before an account is created.
                        if (server == null || server.length() == 0 || name == null || name.length() == 0) {
                                showErrorMessage("Create Secondary Account", "Provide a server URL and user name");
                        } else {
                        	Account a = ActivitiesAccountsHelper.createSecondaryAccount(server, name);
                                if (a != null) {
                                        // On success listeners are notified and the fields cleared
                                        // for the next entry; a null account means creation
                                        // failed.
                                        ActivitiesPreferences.getDefault().notifyStatusChange();
                                        
                                        _urlSecondary._text.setText("");
                                        _nameSecondary._text.setText("");
                                } else {
                                        showErrorMessage("Create Secondary Account", "Failed - check the log...");
                                }
                        }
                }
                
                // Shows the error from a UIJob, so the dialog opens asynchronously after this
                // listener returns.
                private void showErrorMessage(final String title, final String message) {
                        new UIJob("") {
                        
                                @Override
                                public IStatus runInUIThread(IProgressMonitor m) {
                                        MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title, message);
                                        return Status.OK_STATUS;
                                }
                        }.schedule();
                }
        });    
    }

    /**
     * Copies _currentServer into the three fields and sets both local-copy buttons; must run on
     * the UI thread after all widgets exist.
     */
    private void setServerData() {
    
            // A missing row or one with an empty URL clears all fields and disables the labels and
            // the name field; the URL and user text widgets are read-only in any case.
            if (_currentServer == null || _currentServer._url == null || _currentServer._url.length() == 0) {
			_url._text.setText("");
			_url._label.setEnabled(false);
            _name._text.setText("");
            _name._text.setEditable(false);
            _name._text.setEnabled(false);
            _name._label.setEnabled(false);
            _user._text.setText("");
            _user._label.setEnabled(false);
            } else {
            _url._text.setText(_currentServer._url);
            _url._label.setEnabled(true);
            _name._label.setEnabled(true);
            _user._label.setEnabled(true);
            _name._text.setText(_currentServer._tag);
            // The name field is editable only when the account allows it, as decided in
            // getServerData.
            _name._text.setEditable(_currentServer._editableTag);
            _name._text.setEnabled(_currentServer._editableTag);
            _user._text.setText(_currentServer._user);
            }
                        
            // Buttons are enabled only for the current server, while online, with a local copy
            // present.
            boolean newState = displayLocalButtons(_currentServer);
            _syncSettingsButton.setEnabled(newState);
            _deleteButton.setEnabled(newState);
    }
    
    /**
     * Example: a row not flagged current returns false without checking the database; the current
     * row while online with offline status 1 returns true.
     */
    private boolean displayLocalButtons(ActivitiesDisplayServer aServer) {
        boolean bRet = false;
        if (aServer !=null && aServer.isCurrentServer() ) {
            bRet = !Utilities.isOffline() && offlineDBExists();
        }
        return bRet;
    }
    
    /**
     * Applies display-name changes: first pulls the name field into the shown row, since the list
     * listener only does that on switching, then renames each modified account from its original
     * tag to the new one.
     */
    public void performOk() {
                
        if (_currentServer !=null) {
                _currentServer.updateTag(_name._text.getText());
        }
    
        boolean modified = false;
        for (ActivitiesDisplayServer server : _servers) {
                if (server._modified) {
                        ActivitiesAccountsHelper.updateAccountTag(server.getOriginalTag(), server._tag);
                        modified = true;
                        // Makes the new tag the original, so a second performOk does not rename
                        // again.
                        server.resetTag();
                }
        }
    
        // Listeners are notified once, and only if at least one account was renamed.
        if (modified) {
                ActivitiesPreferences.getDefault().notifyStatusChange();
        }
    }

    /**
     * Pairs a field's caption with its text widget so setServerData can enable and fill them
     * together.
     */
    class LabeledTextField {
    
        protected Label _label;
        protected Text _text;
        
        LabeledTextField(Label l, Text t) {
            _label = l;
            _text = t;
        }
    
    }
    
    /**
     * Adds a caption and a text widget as one row of the two-column grid. With addModifyListener
     * true the text gets a border and selects all on focus; otherwise it is read-only and
     * borderless. Every caller passes false for multiLine.
     */
    private LabeledTextField createLabeledTextField(Composite group,
                String labelTitle, boolean addModifyListener, boolean multiLine) {
        Label label = new Label(group, SWT.NONE);
        int multiLineStyle = multiLine ? SWT.LEFT_TO_RIGHT : SWT.NONE;
        int readOnlyStyle = addModifyListener ? SWT.BORDER : SWT.NONE;
        Text textField = new Text(group, multiLineStyle | readOnlyStyle);
        GridData gd;
    
        gd = new GridData();
        gd.horizontalSpan = 1;
        // Doubles each ampersand so SWT shows it literally instead of as a mnemonic marker: R&D
        // becomes R&&D and displays as R&D.
        label.setText(labelTitle.replaceAll("&", "&&"));
        label.setLayoutData(gd);
    
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 1;
        textField.setLayoutData(gd);
        if (addModifyListener) {
            textField.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                }
            });
            // Select all text content in this text widget when it get focus
            textField.addFocusListener(new FocusAdapter() {
                @Override
                public void focusGained(FocusEvent e) {
                    if (e.widget instanceof Text) {
                        Text text = (Text)e.widget;
                        // selects all text content
                        text.selectAll();
                    }
                }
            });
        }
        else {
            textField.setEditable(false);
        }
        return new LabeledTextField(label, textField);
    }

    /**
     * Asks about the names from getServerName and getUserName, which may differ from the offline
     * names the delete button uses; any exception counts as no local copy.
     */
    private boolean offlineDBExists() {
        try {
            ActivitiesPreferences prefs = ActivitiesPreferences.getDefault();
            String serverName = prefs.getServerName();
            String userName = prefs.getUserName();
            ActivitiesPreferences.getDefault();
            // status 1 means a local copy is present
            return OAServiceManager.getOfflineStatus(serverName, userName) == 1;
        } catch (Exception e) {
            return false;
        }
    }

    
    /**
     * One row of the server list. _tag holds the edited display name, _originalTag the name the account
     * is stored under until performOk applies the change.
     */
    class ActivitiesDisplayServer {
    
        /**
         * Set when updateTag stores a different name; cleared only by resetTag.
         */
        protected boolean _modified = false;
        protected String _url;
        protected String _tag;
        private String _originalTag;
        protected boolean _editableTag;
        protected String _user;
        
        /**
         * Defaults to true, but getServerData always sets it from the stored current tag.
         */
        private boolean _currentServer = true;
        
        ActivitiesDisplayServer(String url, String tag, String user) {
                _url = (url == null ? "" : url);
                _originalTag = tag;
                _tag = tag;
                _user = (user == null ? "" : user);
                _editableTag = true;
        }
        
        void setTagEditable(boolean editable) {
            _editableTag = editable;
        }
        
        /**
         * Null or empty input is ignored, so clearing the name field keeps the old name. The flag
         * stays set even if the name is typed back: A to B to A leaves _tag A and _modified true,
         * and performOk renames A to A.
         */
        void updateTag(String newTag) {
                if (newTag == null || newTag.length() == 0) {
                        return;
                }
                if (0 != newTag.compareTo(_tag)) {
                        _tag = newTag;
                        _modified = true;
                }
        }
        
        void resetTag() {
            	_originalTag = _tag;
            	_modified = false;
        }
        
        String getOriginalTag() {
            	return _originalTag;
        }
        
        void setCurrentServer(boolean currentServer) {
                _currentServer = currentServer;
        }
        
        boolean isCurrentServer() {
                return _currentServer;
        }
        
    }

    private Button _syncSettingsButton;
    private Button _deleteButton;
    
    private ActivitiesDisplayServer[] _servers;
    /**
     * Row shown in the fields; null when there are no servers or none is current.
     */
    private ActivitiesDisplayServer _currentServer = null;

    /**
     * Index into _servers of the shown row; not reset when _servers is reloaded.
     */
    private int _selectedServer = 0;

    private Composite _parent;
    
	private LabeledTextField _url;
    private LabeledTextField _name;
    private LabeledTextField _user;
    
    /**
     * Set only when the helper group was built.
     */
    private LabeledTextField _urlSecondary;
    private LabeledTextField _nameSecondary;
    private Button _addSecondaryButton;


}
