/*
 * Implements the IPreference callbacks for the Connections server settings: it reads the stored
 * server, user and password and applies edits to the accounts through AccountsHelper and
 * LCDelegate. currentAuthType is shared state: advdPerformOK stages a new auth type, performOkay
 * applies it, and getConnectionSettingFromStore clears it so that advdGetAuthType loads it again.
 * Applying or updating an account reloads the service URLs, then notifies listeners that the
 * connection parameters changed.
 */
package com.ibm.openactivities.client.common.preferences;

import com.ibm.lconn.client.base.common.platform.AccountData;
import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.lconn.client.base.common.platform.ConnectionsXpdAccounts;
import com.ibm.lconn.client.base.common.preferences.ConnectionPreferencePage;
import com.ibm.lconn.client.base.preferences.extention.IPreference;
import com.ibm.lconn.client.service.LCDelegate;
import com.ibm.lconn.client.service.helper.ActivitiesAccountsHelper;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.components.StatusToolBar;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.util.SidebarPreferences;

import java.util.HashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ConnectionsPreferencesImpl implements IPreference {
	/**
	 * Auth type staged by the advanced settings; null means nothing is staged.
	 */
	private String currentAuthType;

	public int getType() {
		return 0;
	}

	public String advdGetAuthType() {
		// Loaded lazily from ActivitiesPreferences on first use, or again after
		// getConnectionSettingFromStore has cleared it.
		if (currentAuthType == null)
			currentAuthType = ActivitiesPreferences.getDefault().getAuthType();
		return currentAuthType;
	}

	public void advdPerformOK(String newAuthType) {
		currentAuthType = newAuthType;
	}

	public boolean performOkay(String newUserName, String newPassword, String newServerName) {
		return performOkay(newUserName, newPassword, newServerName, null);
	}

	public boolean performOkay(String newUserName, String newPassword, String newServerName, String smartCloudUrl) {
		ActivitiesPreferences pref = ActivitiesPreferences.getDefault();

		// Nulls become empty strings so the length and equals comparisons below cannot throw.
		newServerName = makeNullEmpty(newServerName);
		newUserName = makeNullEmpty(newUserName);
		newPassword = makeNullEmpty(newPassword);

		String oldServerName = makeNullEmpty(pref.getConnectionsServerName());
		String oldUserName = makeNullEmpty(pref.getConnectionsUserName());
		String oldPassword = makeNullEmpty(pref.getConnectionsUserPassword());
		String oldAuthType = pref.getConnectionsAuthType();

		boolean removeAllAccounts = false;
		boolean defaultServerNoUser = false;
		boolean noServerNoUser = false;

		if (newServerName.length() == 0) {
			// clear old file size config
			LCDelegate.clearFileSizeConfig();
		}

		// Example: server "", user "" and no staged auth type mean the user cleared everything, so
		// every account is removed.
		if (newServerName.length() == 0 && ((newUserName.length() == 0) || newUserName.equals(""))
				&& (currentAuthType == null || currentAuthType.equals(ConnectionPreferencePage.getDefaultAuthType()))) {
			removeAllAccounts = true;
		}

		// True when the stored settings had no server, no user and no auth type, which is the
		// first-time setup case.
		if (oldServerName.length() == 0 && ((oldUserName.length() == 0) || oldUserName.equals(""))
				&& (oldAuthType == null || oldAuthType.equals(""))) {
			noServerNoUser = true;
		}

		// default server selected without a user
		if (removeAllAccounts == false
				&& newServerName.equals(ConnectionPreferencePage.getDefaultServerUrl())
				&& ((newUserName.length() == 0) || newUserName.equals(""))
				&& (currentAuthType == null || currentAuthType.equals(ConnectionPreferencePage.getDefaultAuthType()))) {
			defaultServerNoUser = true;
		}

		// Because && binds tighter than ||, this goes ahead if server and user are unchanged, or
		// if connectionAboutToChange(true) approves the switch.
		if (newServerName.equals(oldServerName) && newUserName.equals(oldUserName)
				|| pref.connectionAboutToChange(true)) {

			if (removeAllAccounts) {
				AccountsHelper.removeAllAccounts();
				AccountsHelper.getPref().setValue("Connections", false);
			}

			boolean paramsHaveChanged = false;
			boolean accountUpdated = false;

			// Creates the account when none exists yet and a server name was given.
			if (removeAllAccounts == false && AccountsHelper.getAccount() == null && newServerName != null
					&& newServerName.length() > 0) {
				AccountsHelper.createAccount(ConnectionsXpdAccounts.getAccountName());
			}
			// A change in server, user, password or the staged auth type marks the parameters as
			// changed.
			if (newServerName.equals(oldServerName) == false || newUserName.equals(oldUserName) == false
					|| newPassword.equals(oldPassword) == false
					|| (currentAuthType != null && !currentAuthType.equals(oldAuthType))) {

				paramsHaveChanged = true;
				// store auth type and credentials unless all accounts were removed
				if (removeAllAccounts == false || defaultServerNoUser || noServerNoUser) {
					if (currentAuthType != null) {
						ActivitiesPreferences.getDefault().setAuthType(currentAuthType);
						AccountsHelper.setAuthTypesforChildAccounts(currentAuthType);
					} else if (noServerNoUser) {
						// On a first-time setup with no staged auth type, "J2EE-FORM" is stored
						// and pushed to the child accounts.
						currentAuthType = "J2EE-FORM";
						ActivitiesPreferences.getDefault().setAuthType(currentAuthType);
						AccountsHelper.setAuthTypesforChildAccounts(currentAuthType);

					}

					// The URL is normalized by rectifyConnectionsUrl before it is stored with the
					// credentials.
					newServerName = LCDelegate.getInstance().rectifyConnectionsUrl(newServerName);

					AccountsHelper.getDefault().setServerNameUsernameAndPassword(newServerName, newUserName, newPassword);
					AccountsHelper.getPref().setValue("Connections", true);

					newServerName.equals(ConnectionPreferencePage.getDefaultServerUrl());
					accountUpdated = true;

				}

			}

			// reload the service urls for the updated account
			boolean reload = true;
			// A failed reload leaves reload false, which skips the resets and notifications below.
			if (accountUpdated && !removeAllAccounts) {
				// try to load to see if login will work
				try {
					LCDelegate.getInstance().reloadServiceUrls();
				} catch (Exception e) {
					reload = false;
				}
			}

			// Resets the server index to 0, the server tag, the status and the cached
			// ServerSettingsPage data, then tells listeners that the connection parameters
			// changed.
			if (paramsHaveChanged && reload) {
				pref.resetCurrentServerIndex(0);
				ActivitiesAccountsHelper.resetConnectionsServerTag();
				ActivitiesPreferences.getDefault().notifyStatusChange();
				ServerSettingsPage.resetData();
				pref.notifyConnectionParamsChange();

			}

			return true;
		}

		// The result is true even when connectionAboutToChange declined, so callers cannot tell
		// from it whether anything was applied.
		return true;
	}

	private String makeNullEmpty(String val) {
		if (val == null)
			return "";
		else
			return val;
	}

	/**
	 * serverPref is always present, and may map to null; userPref and passwordPref are added only
	 * when the server name is non-empty.
	 */
	public HashMap<String, String> getConnectionSettingFromStore() {
		HashMap<String, String> connectionSetting = new HashMap<String, String>();

		ActivitiesPreferences preferences = ActivitiesPreferences.getDefault();

		String serverName = preferences.getConnectionsServerName();
		if (serverName != null && serverName.length() > 0) {
			String userName = preferences.getConnectionsUserName();
			String userPassword = preferences.getConnectionsUserPassword();
			connectionSetting.put("userPref", userName);
			connectionSetting.put("passwordPref", userPassword);
		}
		connectionSetting.put("serverPref", serverName);

		// Clearing the staged auth type makes the next advdGetAuthType read the stored value.
		currentAuthType = null;

		return connectionSetting;
	}

	public boolean isCredentialDisabled() {
		return Utilities.isOffline();
	}

	/**
	 * When edit.offline.password is true this returns false for every control; otherwise it
	 * returns true only for a Label whose text occurs in the localized password label, or for the
	 * given password field itself.
	 */
	public boolean displayControlOffline(Control control, Text passwordText) {
		if (SidebarPreferences.getBooleanPreference("edit.offline.password", false)) {
			return false;
		} else {
			String passWordLabel = ActivityshelfPlugin.getResourceString("str.ae.client.preference.passwordLabel");
			if (control instanceof Label) {
				if (passWordLabel.contains(((Label) control).getText())) {
					return true;
				}
			} else if (control instanceof Text) {
				if (passwordText.equals((Text) control)) {
					return true;
				}
			}
			return false;
		}
	}

	public void upgradeAccounts() {

	}

	public void upgradeActivityBasedAccounts() {
		// Check if Activities is the Parent Account
		if (AccountsHelper.getDefault().isParent("Activities")) {
			// check if userSpecificAccount is created or not
			String userSpecificAccount = AccountsHelper.getDefault().getUserSpecificAccount();
			// An empty user-specific account name means the Activities account itself is upgraded;
			// otherwise the named account is upgraded.
			if (userSpecificAccount.equals("")) {
				AccountsHelper.getDefault().upgradeAccounts("Activities");
			} else {
				AccountsHelper.getDefault().upgradeAccounts(userSpecificAccount);
			}

			// The service URLs are reloaded in a background job, so the caller does not wait for
			// the network.
			new Job("UpgradeAccounts") {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					LCDelegate.getInstance().reloadServiceUrls();
					return Status.OK_STATUS;
				}
			}.schedule();

		}

	}

	public void updateAccounts(AccountData accountData) {

		ActivitiesPreferences pref = ActivitiesPreferences.getDefault();
		StatusToolBar statusTb = null;
		if (pref.getActivityPanel() != null) {
			statusTb = pref.getActivityPanel().getStatusToolBar();
		}

		// The pseudo names DISABLE and NO_ACCOUNTS_UPDATE skip the account update and the URL
		// reload, but the resets and the notification still happen.
		if (!"DISABLE".equals(accountData.getAccountName())
				&& !"NO_ACCOUNTS_UPDATE".equals(accountData.getAccountName())) {
			LCDelegate.getInstance().updateAccount(accountData);
		}

		// reset Accounts
		pref.resetConnectionsAccount();
		ActivitiesAccountsHelper.resetConnectionsServerTag();
		ServerSettingsPage.resetData();
		try {
			if (statusTb != null) {
				statusTb.externalEvent(StatusToolBar.EXTERNAL_SWITCH_START);
			}

			if (!"DISABLE".equals(accountData.getAccountName())
					&& !"NO_ACCOUNTS_UPDATE".equals(accountData.getAccountName())) {
				// load URLs
				LCDelegate.getInstance().reloadServiceUrls();
			}
		} finally {
			if (statusTb != null) {
				statusTb.externalEvent(StatusToolBar.EXTERNAL_STATUS_RESET);
			}
		}

		// Notify
		pref.notifyConnectionParamsChange();

	}

	/**
	 * Removes every account, clears the Connections flag and notifies listeners, without any of
	 * the checks in performOkay.
	 */
	public void deleteAllAccounts() {
		AccountsHelper.removeAllAccounts();
		AccountsHelper.getPref().setValue("Connections", false);

		ActivitiesPreferences.getDefault().notifyConnectionParamsChange();
	}

}
