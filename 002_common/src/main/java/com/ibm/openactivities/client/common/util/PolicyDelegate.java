/*
 * Reconciles the locally configured Connections accounts with centrally managed policy settings by
 * running Eclipse background jobs. Each public entry point returns at once, true only when jobs
 * were scheduled; the work happens later. Where accounts are deleted and rebuilt, a second job
 * polls the first every 1.5 seconds until it is no longer running or waiting, then reloads the
 * service map and resets the given panel so it reflects the new accounts.
 */
package com.ibm.openactivities.client.common.util;

import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.lconn.client.base.common.platform.PolicyHelper;
import com.ibm.lconn.client.service.helper.ActivitiesAccountsHelper;
import com.ibm.lconn.client.service.helper.ServiceFeedUtil;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.components.ActivityPanel;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class PolicyDelegate {


	public static boolean checkAccountsForPolicy (final ActivityPanel panel) {
		// Set on every call, including those that return false below.
		PolicyHelper.overwritenAccounts = true;
		Job deleteChildAccounts;
		
		if (ActivitiesAccountsHelper.isServerManaged()) {
			return false;
		}

		if (!com.ibm.lconn.client.base.common.platform.PolicyDelegate.didServerPoliciesChange()) {
			return false;
		}
			
			// Deletes the service accounts and recreates the account from the policy server and
			// auth settings, reusing the stored user name and password, or empty strings when they
			// are missing.
			deleteChildAccounts = new Job("deleteChildAccounts") {

				@Override
				protected IStatus run(IProgressMonitor monitor) {
					
					// i will recreate accounts.
					AccountsHelper.deleteServicesAccounts();
					
		 			String username = AccountsHelper.getDefault().getUserName();
		 			String password = AccountsHelper.getDefault().getUserPassword();
		 			username = username == null ? "" : username;
		 			password = password == null ? "" : password;
		 			
		 			String managedServer = PolicyHelper.getPolicyHelper().getServer();
		 			String managedAuthType = PolicyHelper.getPolicyHelper().getAuthType();
		 			String managedAuthServer = PolicyHelper.getPolicyHelper().getAuthServer();
		 			
		 			// A null or empty policy auth type leaves the current one in place; the auth
		 			// URL is set whenever it is non-null.
		 			if (managedAuthType != null && managedAuthType.length() > 0) {
		 				AccountsHelper.getDefault().setAuthType(managedAuthType);
		 			}
		 			AccountsHelper.getDefault().setServerNameUsernameAndPassword(managedServer, username, password);
		 			if (managedAuthServer != null) {							
							AccountsHelper.getDefault().setAuthUrl(managedAuthServer);
		 			}
					
					ActivitiesPreferences.getDefault().resetConnectionsAccount();
					return Status.OK_STATUS;
				}
				
			};
			
			deleteChildAccounts.setPriority(Job.SHORT);
			deleteChildAccounts.schedule();
			
			// Scheduled right alongside the delete job, so it must check that job's state before
			// touching the accounts.
			Job recreateChildAccounts = new Job("recreateChildAccounts") {

				@Override
				protected IStatus run(IProgressMonitor monitor) {
					
					boolean reschedule = true; 
					try {
						// wait until the delete job has finished
						if (deleteChildAccounts.getState() == Job.RUNNING ||
							deleteChildAccounts.getState() == Job.WAITING) {
							// Returning here still runs the finally block, which reschedules this
							// job 1500 ms later; once the delete job has finished, reschedule is
							// cleared and the job runs once to completion.
							return Status.CANCEL_STATUS;
						}
						reschedule = false;
						ServiceFeedUtil.loadServiceMap();
						ActivitiesPreferences.getDefault().resetConnectionsAccount();
						panel.resetService(false);

					} finally {
						if (reschedule) {
							schedule(1500);
						}
					}
					return Status.OK_STATUS;
				}
				
			};
			recreateChildAccounts.schedule();

			
			return true;
	}
	
	
	/**
	 * Returns false without scheduling when the managed account has not changed; otherwise one job
	 * applies the change and resets the panel even if it failed, reporting CANCEL_STATUS for a
	 * failed change.
	 */
	public static boolean checkAccountsForDominoPolicy (final ActivityPanel panel) {
		
		if (!ActivitiesAccountsHelper.checkForManagedAccountChange()) {
			return false;
		}
		
		Job recreateChildAccounts = new Job("recreateChildAccounts") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
			
				boolean ok = ActivitiesAccountsHelper.handleManagedAccountChange();
				ActivitiesPreferences.getDefault().notifyStatusChange();
				panel.resetService(false);
				return ok ? Status.OK_STATUS : Status.CANCEL_STATUS;
			}
			
		};
		recreateChildAccounts.schedule();

		
		return true;
}
	
	
	/**
	 * Always schedules the reload job and returns true.
	 */
	public static boolean resetConnectionsConfiguration(final ActivityPanel panel) {

		Job recreateChildAccounts = new Job("resetConnectionsConfiguration") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {

				ServiceFeedUtil.loadServiceMap();
				ActivitiesPreferences.getDefault().resetConnectionsAccount();
				panel.resetService(false);

				return Status.OK_STATUS;
			}
		};
		recreateChildAccounts.schedule();

		return true;
	}
	
	/**
	 * Applies policy values only when no Connections account exists yet: each non-empty value
	 * becomes an AccountsHelper default, and a non-empty server also triggers a rebuild and a true
	 * result. Any exception is logged at SEVERE and the flag as set so far is returned, so a
	 * failure inside rebuildAccounts still yields true.
	 */
	public static boolean initManagedSettings(ActivityPanel panel) {
		boolean isServerManaged = false;

		String server = "";
		String authtype = "";
		String authServer = "";

		try{
			server = PolicyHelper.getPolicyHelper().getServer();
			authtype = PolicyHelper.getPolicyHelper().getAuthType();
			authServer = PolicyHelper.getPolicyHelper().getAuthServer();

			if (!AccountsHelper.getDefault().isConnectionsAccountAvailable()) {


				if (server != null && server.length() != 0) {
					AccountsHelper.defaultServer = server;				
				}

				if (authtype != null && authtype.length() != 0) {
					AccountsHelper.defaultAuthType = authtype;				
				}		        	        		        	        
				
				if (authServer != null && authServer.length() != 0) {
					AccountsHelper.defaultAuthUrl = authServer;				
				}

				if (server != null && server.length() != 0 ) {
					// rebuild accounts of the managed environment 
					isServerManaged = true;
					rebuildAccounts(panel);
				}
			}
		}catch (Exception e){
			Logger logger = ActivityshelfPlugin.getLogger();
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "err.getting.managedsettings", e); //$NON-NLS-1$
			}
		}
		return isServerManaged;
	}

	/**
	 * Same delete-then-poll pair as checkAccountsForPolicy, except the delete job calls
	 * createAccount after deleting, and the second job notifies a status change instead of
	 * resetting the account.
	 */
	private static void rebuildAccounts(ActivityPanel aPanel) {
		Job deleteChildAccounts;
		deleteChildAccounts = new Job("deleteChildAccounts") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {

				AccountsHelper.deleteServicesAccounts();
				AccountsHelper.createAccount();
				ActivitiesPreferences.getDefault().resetConnectionsAccount();
				return Status.OK_STATUS;
			}

		};

		deleteChildAccounts.setPriority(Job.SHORT);
		deleteChildAccounts.schedule();

		Job recreateChildAccounts = new Job("recreateChildAccounts") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {

				boolean reschedule = true; 
				try {
					// wait until the delete job has finished
					if (deleteChildAccounts.getState() == Job.RUNNING ||
							deleteChildAccounts.getState() == Job.WAITING) {
						return Status.CANCEL_STATUS;
					}
					reschedule = false;
					ServiceFeedUtil.loadServiceMap();
					ActivitiesPreferences.getDefault().notifyStatusChange();
					aPanel.resetService(false);

				} finally {
					if (reschedule) {
						schedule(1500);
					}
				}
				return Status.OK_STATUS;
			}

		};
		recreateChildAccounts.schedule();

	}

}
