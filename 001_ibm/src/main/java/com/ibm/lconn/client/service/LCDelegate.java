package com.ibm.lconn.client.service;

import com.ibm.lconn.client.base.common.platform.AccountData;
import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.lconn.client.base.common.platform.ConnectionsAccountLoginListener;
import com.ibm.lconn.client.service.data.FileSizeConfig;
import com.ibm.lconn.client.service.helper.ActivitiesAccountsHelper;
import com.ibm.lconn.client.service.helper.ServiceFeedUtil;
import com.ibm.openactivities.client.OpenActivitiesServer;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.exception.OpenActivitiesSecurityException;
import com.ibm.rcp.accounts.AccountsManagerFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The client's entry to the Connections services: their URLs, the login to the activities
 * server, the state of the last connection and the server's file limits.
 */
public class LCDelegate {

	private static final String FILE_SIZE_LIMIT_KEY = "file.size.limit"; //$NON-NLS-1$
	private static final String BLOCKED_EXTENSIONS_KEY = "file.blocked.extensions"; //$NON-NLS-1$

	private static final LCDelegate instance = new LCDelegate();

	private static volatile boolean bootStrapCallSucceded = true;
	private static volatile boolean bootStrapped = false;
	private static volatile Exception lastConnectionException = null;

	private boolean cancelListenerSet = false;

	public static LCDelegate getInstance() {
		return instance;
	}

	public static String getUserAgent() {
		return "ActivitiesClient/1.0 (Java " + System.getProperty("java.version") + "; " + System.getProperty("os.name") + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	/** @return whether the last start of the activities API succeeded (true until it fails) */
	public static boolean get_bootStrapCallSucceded() {
		return bootStrapCallSucceded;
	}

	public void set_bootStrapCallSucceded(boolean succeeded) {
		bootStrapCallSucceded = succeeded;
	}

	/** @return whether the login to the activities server succeeded, or the user cancelled it */
	public static boolean bootStrapSucceededorCancelled() {
		return (bootStrapped && bootStrapCallSucceded) || ConnectionsAccountLoginListener.didUserHitCancel();
	}

	public static Exception get_lastConnectionException() {
		return lastConnectionException;
	}

	public static void set_lastConnectionException(Exception e) {
		lastConnectionException = e;
	}

	/** Listens, once, for a new login of the Connections account after a cancelled one. */
	public synchronized void setCancelEventListener() {
		if (!cancelListenerSet) {
			AccountsManagerFactory.getAccountsManager().addAccountChangeListener(new ConnectionsAccountLoginListener(), null);
			cancelListenerSet = true;
		}
	}

	/**
	 * Logs in to the activities server now in use: its version resource must answer with the
	 * account's credentials. A refused login records a security exception, an unreachable server
	 * the I/O exception, as the last connection exception.
	 */
	public void reloginActivities() throws LoginException {
		String url = getActivityService().getBaseUrl();
		if (url == null) {
			throw new LoginException("No activities server configured"); //$NON-NLS-1$
		}
		if (ConnectionsAccountLoginListener.didUserHitCancel()) {
			throw new LoginException("Login cancelled"); //$NON-NLS-1$
		}
		int code;
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url + "/service/atom2/version").openConnection(); //$NON-NLS-1$
			c.setRequestProperty("User-Agent", getUserAgent()); //$NON-NLS-1$
			AccountsHelper.addOAuthToken(c);
			code = c.getResponseCode();
			c.disconnect();
		} catch (IOException e) {
			set_lastConnectionException(e);
			LoginException le = new LoginException(e.toString());
			le.initCause(e);
			throw le;
		}
		if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
			set_lastConnectionException(new OpenActivitiesSecurityException("LoginException")); //$NON-NLS-1$
			throw new LoginException("Login refused: " + code); //$NON-NLS-1$
		}
		bootStrapped = true;
	}

	public LCService getActivityService() {
		return new ActivitiesService();
	}

	public DogearService getDogearService() {
		return new DogearService();
	}

	public BlogService getBlogService() {
		return new BlogService();
	}

	public LCService getProfileService() {
		return new LCService(ServiceFeedUtil.PROFILES);
	}

	public LCService getCommunitiesService() {
		return new LCService(ServiceFeedUtil.COMMUNITIES);
	}

	/** Reads the service URLs again from the account and the preferences. */
	public void reloadServiceUrls() {
		ServiceFeedUtil.loadServiceMap();
		ActivitiesAccountsHelper.reset(true);
	}

	/** @return the server URL as entered, trimmed, with "http://" when no scheme is given and no trailing slash */
	public String rectifyConnectionsUrl(String url) {
		if (url == null) {
			return null;
		}
		String s = url.trim();
		if (s.length() > 0 && !s.contains("://")) { //$NON-NLS-1$
			s = "http://" + s; //$NON-NLS-1$
		}
		while (s.endsWith("/")) { //$NON-NLS-1$
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	/** Makes the given account the Connections account and stores its settings. */
	public void updateAccount(AccountData data) {
		AccountsHelper.createAccount(data.getAccountName());
		AccountsHelper.switchToAccount(data.getAccountName());
		if (data.getAuthType() != null) {
			AccountsHelper.getDefault().setAuthType(data.getAuthType());
		}
		AccountsHelper.getDefault().setServerNameUsernameAndPassword(rectifyConnectionsUrl(data.getServer()),
				data.getUserName(), data.getPassword());
	}

	/** @return the file limits last read from the server (no limit until then) */
	public FileSizeConfig getFileSizeConfig() {
		IPreferenceStore pref = AccountsHelper.getPref();
		long limit = pref.contains(FILE_SIZE_LIMIT_KEY) ? pref.getLong(FILE_SIZE_LIMIT_KEY) : -1;
		String blocked = pref.getString(BLOCKED_EXTENSIONS_KEY);
		List<String> extensions = new ArrayList<String>();
		if (blocked.trim().length() > 0) {
			extensions.addAll(Arrays.asList(blocked.trim().split("\\s*,\\s*"))); //$NON-NLS-1$
		}
		return new FileSizeConfig(limit, extensions);
	}

	/**
	 * Keeps the file limits of the activities server's configuration (properties FileSizeLimit,
	 * in bytes, and BlockedExtensions, a comma list); a server that names none sets no limit.
	 */
	public static void persistFileSizeConfigFromServer() {
		OpenActivitiesServer details = OAServiceManager.getOAService().getServerDetails();
		clearFileSizeConfig();
		if (details == null) {
			return;
		}
		IPreferenceStore pref = AccountsHelper.getPref();
		String limit = details.getServerProperty("FileSizeLimit"); //$NON-NLS-1$
		if (limit != null) {
			pref.setValue(FILE_SIZE_LIMIT_KEY, Long.parseLong(limit.trim()));
		}
		String blocked = details.getServerProperty("BlockedExtensions"); //$NON-NLS-1$
		if (blocked != null) {
			pref.setValue(BLOCKED_EXTENSIONS_KEY, blocked);
		}
	}

	public static void clearFileSizeConfig() {
		IPreferenceStore pref = AccountsHelper.getPref();
		pref.setToDefault(FILE_SIZE_LIMIT_KEY);
		pref.setToDefault(BLOCKED_EXTENSIONS_KEY);
	}
}
