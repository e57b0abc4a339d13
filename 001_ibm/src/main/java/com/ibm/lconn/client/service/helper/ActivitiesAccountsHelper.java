package com.ibm.lconn.client.service.helper;

import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.lconn.client.base.common.platform.ConnectionsXpdAccounts;
import com.ibm.lconn.client.service.LCDelegate;
import com.ibm.rcp.accounts.Account;
import com.ibm.rcp.accounts.AccountEvent;
import com.ibm.rcp.accounts.AccountsManagerFactory;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The activities servers the client can switch between, each known by its tag (display name,
 * account property "ConnDispName"): index 0 is the Connections account, the others are secondary
 * accounts of type "activities".
 */
public class ActivitiesAccountsHelper {

	public static final String ACTIVITIES_TYPE = "activities"; //$NON-NLS-1$
	private static final String TAG = "ConnDispName"; //$NON-NLS-1$
	private static final String MANAGED_ACCOUNT_KEY = "managed.account.applied"; //$NON-NLS-1$

	private static List<Account> accounts = null;
	private static int current = 0;

	/** Index 0 holds the Connections account, or null when there is none. */
	private static synchronized List<Account> accounts() {
		if (accounts == null) {
			List<Account> list = new ArrayList<Account>();
			list.add(AccountsHelper.getAccount());
			for (Account a : AccountsManagerFactory.getAccountsManager().getAccounts()) {
				if (ACTIVITIES_TYPE.equalsIgnoreCase(a.getProperty("accounttype")) && a.getProperty("parent") == null //$NON-NLS-1$ //$NON-NLS-2$
						&& !a.getName().equals(ConnectionsXpdAccounts.getAccountName())) {
					list.add(a);
				}
			}
			accounts = list;
		}
		return accounts;
	}

	private static Account account(int index) {
		if (index == 0) {
			return AccountsHelper.getAccount();
		}
		List<Account> list = accounts();
		return index > 0 && index < list.size() ? list.get(index) : null;
	}

	private static String tag(Account a) {
		if (a == null) {
			return AccountsHelper.getDefaultAccountTag(null);
		}
		String tag = a.getProperty(TAG);
		return tag != null ? tag : AccountsHelper.getDefaultAccountTag(host(a.getProperty("server"))); //$NON-NLS-1$
	}

	private static String host(String server) {
		try {
			return new URL(server).getHost();
		} catch (Exception e) {
			return null;
		}
	}

	public static int getTagsCount() {
		return accounts().size();
	}

	public static String[] getAllTags() {
		String[] tags = new String[getTagsCount()];
		for (int i = 0; i < tags.length; i++) {
			tags[i] = tag(account(i));
		}
		return tags;
	}

	public static String getTagByIndex(int index) {
		return index >= 0 && index < getTagsCount() ? tag(account(index)) : null;
	}

	/** @return the index of the tag, or -1 */
	public static int getIndexForTag(String tag) {
		return Arrays.asList(getAllTags()).indexOf(tag);
	}

	public static Account getAccountByTag(String tag) {
		return account(getIndexForTag(tag));
	}

	public static String getServerForAccount(Account a) {
		return a == null ? null : a.getProperty("server"); //$NON-NLS-1$
	}

	public static String getServerNameByTagIndex(int index) {
		return index == 0 ? AccountsHelper.getDefault().getServerName() : getServerForAccount(account(index));
	}

	/** @return the activities service URL of the server (with its context root), or null */
	public static String getServerWithContextRootUrlByTagIndex(int index) {
		if (index == 0) {
			return ServiceFeedUtil.getServiceUrl(ServiceFeedUtil.ACTIVITIES);
		}
		String server = getServerForAccount(account(index));
		return server == null ? null : ServiceFeedUtil.withContextRoot(server, ServiceFeedUtil.ACTIVITIES);
	}

	public static String getUserNameByTagIndex(int index) {
		if (index == 0) {
			return AccountsHelper.getDefault().getUserName();
		}
		Account a = account(index);
		return a == null ? null : a.getProperty("username"); //$NON-NLS-1$
	}

	public static String getUserPasswordByTagIndex(int index) {
		if (index == 0) {
			return AccountsHelper.getDefault().getUserPassword();
		}
		Account a = account(index);
		return a == null ? null : a.getPassword();
	}

	public static String getCurrentUserName() {
		return getUserNameByTagIndex(current);
	}

	public static String getCurrentServerWithContextRootUrl() {
		return getServerWithContextRootUrlByTagIndex(current);
	}

	/** @return the index now current: the given one, or 0 when it is out of range */
	public static int setCurrentActivitiesAccount(int index) {
		current = (index > 0 && index < getTagsCount()) ? index : 0;
		return current;
	}

	public static int setCurrentActivitiesAccount(String tag) {
		int index = getIndexForTag(tag);
		return index >= 0 ? setCurrentActivitiesAccount(index) : current;
	}

	/** Reads the accounts again; unless keepCurrent, the Connections account becomes current. */
	public static synchronized void reset(boolean keepCurrent) {
		accounts = null;
		if (!keepCurrent) {
			current = 0;
		}
	}

	public static synchronized void dispose() {
		accounts = null;
		current = 0;
	}

	/** Keeps the current server after a secondary account was added or deleted. */
	public static void notifySecondaryAccountChange(int event, String tag) {
		String currentTag = getTagByIndex(current);
		reset(true);
		current = Math.max(0, getIndexForTag(currentTag));
	}

	public static boolean isConnectionsAccountType(String accountType) {
		return AccountsHelper.CONNECTIONS_TYPE.equalsIgnoreCase(accountType) || ACTIVITIES_TYPE.equalsIgnoreCase(accountType);
	}

	public static boolean isConnectionsServiceAvailable() {
		return AccountsHelper.isConnectionsAccoutAvailable() && ServiceFeedUtil.isActivitiesServiceAvailable();
	}

	public static boolean isSecondaryServiceAvailable() {
		return getTagsCount() > 1;
	}

	/** @return whether the tag's server answers its version probe */
	public static boolean isServerForTagAvailable(String tag) {
		String url = getServerWithContextRootUrlByTagIndex(getIndexForTag(tag));
		if (url == null) {
			return false;
		}
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url + "/service/atom2/version").openConnection(); //$NON-NLS-1$
			c.setConnectTimeout(10000);
			c.setReadTimeout(10000);
			c.setRequestProperty("User-Agent", LCDelegate.getUserAgent()); //$NON-NLS-1$
			int code = c.getResponseCode();
			c.disconnect();
			return code < 500;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isServerManaged() {
		return AccountsHelper.isAccountServerManaged();
	}

	public static boolean managedAccountsPresent() {
		for (Account a : AccountsManagerFactory.getAccountsManager().getAccounts()) {
			if (AccountsHelper.isManaged(a)) {
				return true;
			}
		}
		return false;
	}

	private static String managedSignature() {
		Account a = AccountsHelper.getAccount();
		return (a == null || !AccountsHelper.isManaged(a)) ? null : a.getProperty("server") + '|' + a.getProperty("username"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** @return whether the server-managed Connections account changed since it was last applied */
	public static boolean checkForManagedAccountChange() {
		String signature = managedSignature();
		return signature != null && !signature.equals(AccountsHelper.getPref().getString(MANAGED_ACCOUNT_KEY));
	}

	/** Applies the managed account: drops the child accounts and reloads the service URLs. */
	public static boolean handleManagedAccountChange() {
		try {
			String signature = managedSignature();
			AccountsHelper.getPref().setValue(MANAGED_ACCOUNT_KEY, signature == null ? "" : signature); //$NON-NLS-1$
			AccountsHelper.deleteServicesAccounts();
			ServiceFeedUtil.loadServiceMap();
			reset(false);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** @return whether an added or updated managed account was applied */
	public static boolean handleManagedAccountChange(int event, Account account) {
		if ((event == AccountEvent.ADDED || event == AccountEvent.UPDATED) && checkForManagedAccountChange()) {
			return handleManagedAccountChange();
		}
		return false;
	}

	/** Gives the Connections account the default tag of its host. */
	public static void resetConnectionsServerTag() {
		Account a = AccountsHelper.getAccount();
		if (a != null) {
			a.setProperty(TAG, AccountsHelper.getDefaultAccountTag(host(a.getProperty("server")))); //$NON-NLS-1$
			AccountsManagerFactory.getAccountsManager().updateAccount(a);
		}
		reset(true);
	}

	/** @return whether the property is not locked by the account's "editableprops" list */
	public static boolean isAccountPropertyEditable(Account a, String property) {
		String editable = a.getProperty("editableprops"); //$NON-NLS-1$
		return editable == null || Arrays.asList(editable.split("\\s*,\\s*")).contains(property); //$NON-NLS-1$
	}

	/** @return the new secondary account, or null when the server is no URL */
	public static Account createSecondaryAccount(String server, String userName) {
		String host = host(server);
		if (host == null) {
			return null;
		}
		String tag = getIndexForTag(host) < 0 ? host : host + " (" + userName + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		Account a = new Account("Activities." + host + '.' + userName); //$NON-NLS-1$
		a.setProperty("accounttype", ACTIVITIES_TYPE); //$NON-NLS-1$
		a.setProperty("server", server); //$NON-NLS-1$
		a.setProperty("username", userName); //$NON-NLS-1$
		a.setProperty(TAG, tag);
		AccountsManagerFactory.getAccountsManager().addAccount(a);
		reset(true);
		return a;
	}

	public static void updateAccountTag(String oldTag, String newTag) {
		Account a = getAccountByTag(oldTag);
		if (a != null) {
			a.setProperty(TAG, newTag);
			AccountsManagerFactory.getAccountsManager().updateAccount(a);
		}
		reset(true);
	}
}
