package com.ibm.openactivities.client.common.components;

import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.lconn.client.base.common.platform.PreferenceHelper;
import com.ibm.lconn.client.service.LCDelegate;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.rcp.accounts.Account;
import com.ibm.rcp.security.auth.SecurePlatform;
import com.ibm.rcp.security.auth.events.ILoginContextEventListener;
import com.ibm.rcp.security.auth.events.LoginContextEvent;

import java.security.Principal;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * This listener sets up the "Connections" account and its service accounts
 * when a user logs in.
 */
public class NotesIdSwitchListener implements ILoginContextEventListener {

	/**
	 * The panel controlling your activity. This is needed to change the
	 * activity.
	 */
	private ActivityPanel aPanel;
	
	/**
	 * Logged out, so switch the account when logged in again.
	 */
	private boolean logedOut = false;

	/**
	 * Create a new Notes Id Switch listener
	 * 
	 * @param aPanel
	 *            Panel used to show the currently selected account.
	 * 
	 */
	public NotesIdSwitchListener(ActivityPanel aPanel) {
		this.aPanel = aPanel;
	}

	/**
	 * Only events of type 1 act here. The first such login after a logout passes true for
	 * resetChildAccounts, so the service accounts are rebuilt, and preferences are told of the
	 * change first.
	 */
	public void handleLogin(LoginContextEvent oLoginContextEvent) {
		if (oLoginContextEvent.type == 1) {
			// After a logout, let the preferences know that the connection
			// is about to change.
			if (logedOut) {
				ActivitiesPreferences.getDefault().connectionAboutToChange(
						false);
			}
			setupActivitiesAccount(true, logedOut);
			// Cleared after use so that later logins without a logout in between do not reset the
			// child accounts again.
			logedOut = false;
		}
	}

	/**
	 * Called to setup accounts and top level lconn service endpoints, if not
	 * already setup - used in different situations.
	 * 
	 * resetService - if true will notify the panel of the change to endpoint
	 * and reset the service object.
	 * 
	 * resetChildAccounts - if true will set up the child accounts again
	 */
	public void setupActivitiesAccount(final boolean resetService,
			final boolean resetChildAccounts) {

		// The setup runs in a background job, so this method returns before the accounts are
		// loaded or the panel is reset.
		Job myJob = new Job("") {
			protected IStatus run(IProgressMonitor monitor) {

				// load the connections first
				if (!PreferenceHelper.getPreferenceHelper()
						.loadConnections()) {
					// the connections could not be loaded, so don't change
					// the panel
					return Status.OK_STATUS;
				}

				// remove the default account if it is unused
				AccountsHelper.deleteUnusedDefaultAccount();

				// builds the "Connections.USERNAME" name
				generateAccountName();

				// attempt to get the current account's password
				Account acct = ActivitiesPreferences
						.getAccount("Connections");
				if (null != acct) {
					try {
						// Any failure is logged and swallowed, so child account setup and the
						// panel reset still go ahead.
						acct.getLoginContext().getPassword();
					} catch (Exception loginException) {
						loginException.printStackTrace();
						Logger logger = ActivityshelfPlugin.getLogger();
						if (logger.isLoggable(Level.SEVERE))
							logger.log(Level.SEVERE, "err.generic",
									(Throwable) loginException);
					}
				}

				// if resetChildAccounts == true then we have initiated a switch
				// account so we must reset child accounts,
				// if they are using managed settings then whenever we go to login
				// we must reset the children accounts
				if (resetChildAccounts)
					setupChildAccounts();
				else if (AccountsHelper.useManagedSettings())
					setupChildAccounts();

				// Tell everyone the activity has changed.
				if (resetService)
					aPanel.resetService(false);

				return Status.OK_STATUS;
			}
		};

		// schedule to start the job
		myJob.schedule();

	}

	/**
	 * Reloads the service URLs of the current account, or deletes the service
	 * accounts when the account has no server set.
	 */
	private void setupChildAccounts() {

		// Without a current account there is nothing to reload or delete.
		if (AccountsHelper.getAccount() == null) {
			return;
		}

		String accountserver = AccountsHelper.getAccount().getProperty(
				"server");

		// A missing or empty "server" property removes the service accounts instead of reloading
		// their URLs.
		if (accountserver == null || accountserver.length() <= 0
				|| accountserver.equals("")) {
			// no server defined, so remove the service accounts
			AccountsHelper.deleteServicesAccounts();
		} else {
			// Reload and reset.
			LCDelegate.getInstance().reloadServiceUrls();
		}
	}

	/**
	 * Takes the Notes principal of the logged in user and builds an account
	 * name of the form "Connections." followed by the common name of the
	 * principal.
	 * 
	 * @return the account name, or null if there is no Notes principal
	 */
	public static String generateAccountName() {

		// always contains "Connections" and "." then the notes id
		String accountName = "Connections";
		// Example: "CN=A B/O=X" keeps "CN=A B", drops "CN=" and becomes "Connections.A_B". An
		// empty or missing principal returns null.
		String providername = getNotesPrincipal();
		if ((providername != null) && (providername.length() != 0)) {
			// Take the first part of the name before the first "/"
			String match = "/";
			String[] result = providername.split(match, -1);

			providername = result[0];

			// remove the CN= and spaces
			if (providername.regionMatches(true, 0, "CN=", 0, 3))
				providername = providername.substring(3);
			providername = providername.replaceAll(" ", "_");

			accountName += "." + providername;
		} else {
			// notes principal not returning anything
			return null;
		}

		return accountName;
	}

	/**
	 * Get the logged in user in principal form.
	 * 
	 * @return the name of the Notes principal, or an empty string
	 */
	private static String getNotesPrincipal() {
		// Stays empty when the secure platform is off, the subject cannot be read or no Notes
		// principal is found.
		String user = "";
		if (SecurePlatform.isEnabled()) {
			Subject subject = null;

			try {
				subject = SecurePlatform.getLoginContext().getSubject();

			} catch (LoginException e) {
				Logger logger = ActivityshelfPlugin.getLogger();
				if (logger.isLoggable(Level.SEVERE))
					logger.log(Level.SEVERE, "err.generic", e);

			}
			if (subject != null) {

				Iterator<Principal> it = subject.getPrincipals().iterator();

				while (it.hasNext()) {
					Principal e = it.next();

					// The match is made by class name, so this code needs no reference to that
					// class. The first matching principal wins.
					if (e.getClass().getName()
							.equals("com.ibm.workplace.notes.security.NotesPrincipal")) {
						user = e.getName();
						break;
					}

				}
			}
		}
		return user;
	}

	/**
	 * Only type 1 logouts set the flag that handleLogin checks on the next login.
	 */
	public void handleLogout(LoginContextEvent oLoginContextEvent) {
		if (oLoginContextEvent.type == 1) {
			logedOut = true;
		}
	}

}
