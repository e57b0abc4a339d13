package com.ibm.lconn.client.base.common.platform;

import com.ibm.lconn.client.service.helper.ActivitiesAccountsHelper;
import com.ibm.lconn.client.service.helper.ServiceFeedUtil;
import com.ibm.rcp.accounts.Account;
import com.ibm.rcp.accounts.AccountsManager;
import com.ibm.rcp.accounts.AccountsManagerFactory;

import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The Connections account of the host's accounts manager: its properties "server", "username",
 * "authtype", "authserver", "accounttype", "ConnDispName" and password give the server and the
 * credentials the client uses. Child accounts (property "parent") lend that account's credentials
 * to other hosts, such as the target of a redirect.
 */
public class AccountsHelper {

	public static final String CONNECTIONS_TYPE = "connections"; //$NON-NLS-1$

	/** Defaults for a new Connections account, set from the administrator's policy. */
	public static String defaultServer = null;
	public static String defaultAuthType = null;
	public static String defaultAuthUrl = null;

	private static final AccountsHelper instance = new AccountsHelper();

	public static AccountsHelper getDefault() {
		return instance;
	}

	static AccountsManager manager() {
		return AccountsManagerFactory.getAccountsManager();
	}

	public static IPreferenceStore getPref() {
		return PreferenceHelper.getPreferenceHelper().getPref();
	}

	// ---- the current Connections account ----

	public static Account getAccount() {
		return getAccount(ConnectionsXpdAccounts.getAccountName());
	}

	public static Account getAccount(String name) {
		return manager().getAccount(name);
	}

	public static void switchToAccount(String name) {
		ConnectionsXpdAccounts.setAccountName(name);
		ServiceFeedUtil.clearServiceMap();
	}

	public static void createAccount() {
		createAccount(ConnectionsXpdAccounts.getAccountName());
	}

	/** Creates the account if it is missing and fills its unset values from the defaults. */
	public static void createAccount(String name) {
		Account a = getAccount(name);
		if (a == null) {
			a = new Account(name);
			a.setProperty("accounttype", CONNECTIONS_TYPE); //$NON-NLS-1$
		}
		setIfEmpty(a, "server", defaultServer); //$NON-NLS-1$
		setIfEmpty(a, "authtype", defaultAuthType); //$NON-NLS-1$
		setIfEmpty(a, "authserver", defaultAuthUrl); //$NON-NLS-1$
		manager().addAccount(a);
	}

	private static void setIfEmpty(Account a, String key, String value) {
		if (isEmpty(a.getProperty(key)) && !isEmpty(value)) {
			a.setProperty(key, value);
		}
	}

	static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	private String get(String key) {
		Account a = getAccount();
		return a == null ? null : a.getProperty(key);
	}

	private void set(String key, String value) {
		if (getAccount() == null) {
			createAccount();
		}
		Account a = getAccount();
		a.setProperty(key, value);
		manager().updateAccount(a);
	}

	public String getAccountName() {
		return ConnectionsXpdAccounts.getAccountName();
	}

	public String getServerName() {
		return get("server"); //$NON-NLS-1$
	}

	public String getUserName() {
		return getUserName(true);
	}

	/** @param nullIfEmpty whether an unset user name is null rather than "" */
	public String getUserName(boolean nullIfEmpty) {
		String user = get("username"); //$NON-NLS-1$
		if (isEmpty(user)) {
			return nullIfEmpty ? null : ""; //$NON-NLS-1$
		}
		return user;
	}

	public String getUserPassword() {
		Account a = getAccount();
		return a == null ? null : a.getPassword();
	}

	public void setServerNameUsernameAndPassword(String server, String user, String password) {
		if (getAccount() == null) {
			createAccount();
		}
		Account a = getAccount();
		a.setProperty("server", server); //$NON-NLS-1$
		a.setProperty("username", user); //$NON-NLS-1$
		a.setProperty("enabled", null); //$NON-NLS-1$
		a.setPassword(password);
		manager().updateAccount(a);
		ServiceFeedUtil.clearServiceMap();
	}

	public String getAuthType() {
		return get("authtype"); //$NON-NLS-1$
	}

	public void setAuthType(String authType) {
		set("authtype", authType); //$NON-NLS-1$
	}

	public void setAuthUrl(String url) {
		set("authserver", url); //$NON-NLS-1$
	}

	public boolean isAccountEnabled() {
		return !"false".equals(get("enabled")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void setAccountEnabled(boolean enabled) {
		if (getAccount() == null) {
			return;
		}
		set("enabled", enabled ? null : "false"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public boolean isSmartCloudAccount() {
		return "true".equalsIgnoreCase(get("iscloudaccount")) || ServiceFeedUtil.isCloud(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public boolean isConnectionsAccountAvailable() {
		return !isEmpty(getServerName());
	}

	public static boolean isConnectionsAccoutAvailable() {
		return instance.isConnectionsAccountAvailable();
	}

	public static boolean isAccountServerManaged() {
		Account a = getAccount();
		return a != null && isManaged(a);
	}

	public static boolean isManaged(Account a) {
		return "true".equalsIgnoreCase(a.getProperty("isservermanaged")) || "--managed--".equalsIgnoreCase(a.getDescription()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public static boolean useManagedSettings() {
		return !isEmpty(PolicyHelper.getPolicyHelper().getServer());
	}

	/** @return the display name of an account on the given host: the host, else the account name */
	public static String getDefaultAccountTag(String host) {
		return isEmpty(host) ? ConnectionsXpdAccounts.getAccountName() : host;
	}

	// ---- other accounts ----

	/** Removes the default "Connections" account when it names no server. */
	public static void deleteUnusedDefaultAccount() {
		Account a = getAccount(ConnectionsXpdAccounts.DEFAULT_ACCOUNT_NAME);
		if (a != null && isEmpty(a.getProperty("server"))) { //$NON-NLS-1$
			manager().removeAccount(a.getName());
		}
	}

	/** @return whether an account of another than the current user name ("Connections.NAME") exists */
	public boolean isParent(String name) {
		Account a = getAccount(name);
		return a != null && !name.equals(getAccountName()) && a.getProperty("parent") == null //$NON-NLS-1$
				&& !isEmpty(a.getProperty("server")); //$NON-NLS-1$
	}

	/** @return the name of the first "Connections.NAME" account, or "" */
	public String getUserSpecificAccount() {
		for (Account a : manager().getAccounts()) {
			if (a.getName().startsWith(ConnectionsXpdAccounts.DEFAULT_ACCOUNT_NAME + '.')) {
				return a.getName();
			}
		}
		return ""; //$NON-NLS-1$
	}

	/**
	 * Moves to the named account: a "Connections.NAME" account becomes the current one; any other
	 * (an older parent account) hands its server and credentials to the current one and is removed.
	 */
	public void upgradeAccounts(String name) {
		Account from = getAccount(name);
		if (from == null || name.equals(getAccountName())) {
			return;
		}
		if (name.startsWith(ConnectionsXpdAccounts.DEFAULT_ACCOUNT_NAME + '.')) {
			switchToAccount(name);
			return;
		}
		if (getAccount() == null) {
			createAccount();
		}
		Account to = getAccount();
		for (String key : new String[] { "server", "username", "authtype", "authserver" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			setIfEmpty(to, key, from.getProperty(key));
		}
		if (isEmpty(to.getPassword())) {
			to.setPassword(from.getPassword());
		}
		manager().updateAccount(to);
		manager().removeAccount(name);
		ServiceFeedUtil.clearServiceMap();
	}

	/**
	 * Creates (or replaces) a child account for a host the client is sent to, which lends it the
	 * Connections account's credentials.
	 * 
	 * @param onlyIfUncovered skip it when an account already serves that host and port
	 */
	public static void createChildAccount(boolean onlyIfUncovered, String name, String uri) {
		if (onlyIfUncovered && servingAccount(uri) != null) {
			return;
		}
		Account child = new Account(name);
		child.setProperty("server", uri); //$NON-NLS-1$
		child.setProperty("parent", ConnectionsXpdAccounts.getAccountName()); //$NON-NLS-1$
		child.setProperty("authtype", instance.getAuthType()); //$NON-NLS-1$
		manager().addAccount(child);
	}

	private static Account servingAccount(String uri) {
		try {
			URL url = new URL(uri);
			for (Account a : manager().getAccounts()) {
				String server = a.getProperty("server"); //$NON-NLS-1$
				if (!isEmpty(server)) {
					URL s;
					try {
						s = new URL(server);
					} catch (Exception e) {
						continue; // this account's server is not a URL: it serves nothing
					}
					if (s.getHost().equalsIgnoreCase(url.getHost()) && port(s) == port(url)) {
						return a;
					}
				}
			}
		} catch (Exception e) {
			// not a URL: nothing serves it
		}
		return null;
	}

	private static int port(URL url) {
		return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
	}

	/** Removes the child accounts and forgets the service URLs. */
	public static void deleteServicesAccounts() {
		for (Account a : manager().getAccounts()) {
			if (a.getProperty("parent") != null) { //$NON-NLS-1$
				manager().removeAccount(a.getName());
			}
		}
		ServiceFeedUtil.clearServiceMap();
	}

	public static void setAuthTypesforChildAccounts(String authType) {
		for (Account a : manager().getAccounts()) {
			if (a.getProperty("parent") != null) { //$NON-NLS-1$
				a.setProperty("authtype", authType); //$NON-NLS-1$
				manager().updateAccount(a);
			}
		}
	}

	/** @return whether a child account belongs to an account that is no longer current */
	public static boolean isAccountsResetNeeded() {
		for (Account a : manager().getAccounts()) {
			String parent = a.getProperty("parent"); //$NON-NLS-1$
			if (parent != null && !parent.equals(ConnectionsXpdAccounts.getAccountName())) {
				return true;
			}
		}
		return false;
	}

	/** Removes the child accounts of accounts that are no longer current. */
	public boolean resetAccounts() {
		boolean removed = false;
		for (Account a : manager().getAccounts()) {
			String parent = a.getProperty("parent"); //$NON-NLS-1$
			if (parent != null && !parent.equals(getAccountName())) {
				manager().removeAccount(a.getName());
				removed = true;
			}
		}
		return removed;
	}

	/** Removes the Connections and Activities accounts with their children. */
	public static void removeAllAccounts() {
		for (Account a : manager().getAccounts()) {
			String type = a.getProperty("accounttype"); //$NON-NLS-1$
			if (a.getProperty("parent") != null || CONNECTIONS_TYPE.equalsIgnoreCase(type) || ActivitiesAccountsHelper.ACTIVITIES_TYPE.equalsIgnoreCase(type)) { //$NON-NLS-1$
				manager().removeAccount(a.getName());
			}
		}
		ServiceFeedUtil.clearServiceMap();
	}

	// ---- network calls ----

	public static String getSslProtocol() {
		String protocol = getPref().getString("ssl.protocol"); //$NON-NLS-1$
		return isEmpty(protocol) ? "TLS" : protocol; //$NON-NLS-1$
	}

	/** Records whether the user cancelled the login; until cleared, no network calls are made. */
	public static void setOAUTH_USER_CANCEL_LOGIN(boolean cancelled) {
		ConnectionsAccountLoginListener.setUserHitCancel(cancelled);
	}

	public static boolean stopNetworkCalls() {
		return ConnectionsAccountLoginListener.didUserHitCancel();
	}

	public static void resumeNetworkCalls() {
		ConnectionsAccountLoginListener.setUserHitCancel(false);
	}

	public static boolean isOAuth() {
		return "OAUTH".equalsIgnoreCase(instance.getAuthType()); //$NON-NLS-1$
	}

	/** With OAuth, sends the account's access token (property "oauthtoken") as a bearer token. */
	public static void addOAuthToken(HttpURLConnection connection) {
		String token = isOAuth() ? instance.get("oauthtoken") : null; //$NON-NLS-1$
		if (token != null) {
			connection.setRequestProperty("Authorization", "Bearer " + token); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** Drops the account's access token after the server refused it. */
	public static void resetTokens() {
		if (instance.get("oauthtoken") != null) { //$NON-NLS-1$
			instance.set("oauthtoken", null); //$NON-NLS-1$
		}
	}

	/** The API endpoints are used as the server names them, whatever the login. */
	public static String adjustApiEndpoint(String endPoint) {
		return endPoint;
	}
}
