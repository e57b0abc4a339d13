/*
 * Holds process-wide static references to one online and one offline OAService chain and chooses
 * between them by the current mode. Each chain is built once, inside a synchronized factory, from
 * an OAServiceImplementation wrapped in decorators chosen by configuration. Later initialize calls
 * reset the credentials on the existing chain instead of rebuilding it. getOAService fails until a
 * chain exists, while getSafeOAService builds one with null credentials on demand. dispose and
 * deleteLocalData drop references so that the next call builds a fresh chain.
 */
package com.ibm.openactivities.client.common.service;

import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.openactivities.internal.service.client.OapConnectorPOJO;
import com.ibm.openactivities.internal.service.client.SynchDriver;
import com.ibm.openactivities.util.LogUtil;
import com.ibm.openactivities.util.SidebarPreferences;

import java.util.logging.Level;

import javax.security.auth.login.LoginException;

import org.eclipse.core.runtime.Platform;

public class OAServiceManager {
	public static final int MODE_ONLINE = 1;
	public static final int MODE_OFFLINE = 2;

	private static volatile OAService instance = null;
	private static volatile OAService offlineInstance = null;
	private static volatile String offlineServer = null;
	private static volatile String offlineUser = null;
	/**
	 * This reference is set only when caching is on at build time, and forceSyncCache works
	 * through it.
	 */
	private static CachedOAService2 cachedOAService;
	private static boolean isInitialized = false;
	private static boolean isOfflineInitialized = false;

	private static int _mode = MODE_ONLINE;

	/**
	 * Only MODE_ONLINE and MODE_OFFLINE are accepted. The previous mode is returned so the caller
	 * can restore it; for example, setMode(MODE_OFFLINE) while online returns 1.
	 */
	public static int setMode(int mode) {
		int previousMode = _mode;
		switch (mode) {
		case MODE_ONLINE:
		case MODE_OFFLINE:
			_mode = mode;
			return previousMode;
		default:
			throw new IllegalArgumentException("Invalid OAService mode!");
		}
	}

	public static int getMode() {
		return _mode;
	}

	public static OAService getOAService() {
		return getOAService(_mode);
	}

	/**
	 * Throws IllegalArgumentException instead of returning null when no chain has been built yet
	 * for that mode.
	 */
	public static OAService getOAService(int mode) {
		OAService ret = getOAServiceInternal(mode);
		if (ret == null)
			throw new IllegalArgumentException(
					"You must initialize the server before using it!");
		return ret;
	}

	private static OAService getOAServiceInternal(int mode) {
		if (mode == MODE_ONLINE)
			return instance;
		return offlineInstance;
	}

	public static OAService getSafeOAService() {
		return getSafeOAService(_mode);
	}

	/**
	 * Builds a missing chain with null server, user and password, so a caller always gets an
	 * object, though not a logged-in one.
	 */
	public static OAService getSafeOAService(int mode) {
		if (getOAServiceInternal(mode) == null) {
			if (mode == MODE_ONLINE)
				makeInstance(null, null, null);
			else
				makeOfflineInstance(null, null, null);
		}
		return getOAServiceInternal(mode);
	}
	
	// sync operations

	/**
	 * Deletes the local data for the given server and user and drops the
	 * offline service instance.
	 * 
	 * @return true if the local data was deleted, false if not in online mode
	 *         or a sync is in progress
	 */
	public static boolean deleteLocalData(String server, String userId) {
		if(getMode() != MODE_ONLINE) {
			// only allowed while in online mode
			return false;
		}
		// cannot delete the data if sync operations are in progress
		if(SynchDriver.getSyncStatus() != SynchDriver.SYNC_STATUS_STOPPED) {
			return false;
		}
		OapConnectorPOJO.deleteLocalData(server, userId);
		// Dropping the offline reference forces the next offline request to build a new chain over
		// the now-empty local data.
		offlineInstance = null;
		isOfflineInitialized = false;
		return true;
	}
	
	// end sync operations

	public static void clearService() {
		// Passing nulls resets credentials on both chains but keeps the objects. The last flag is
		// false for the online chain and true for the offline one.
		if (instance != null)
			instance.resetService(null, null, null, false);
		if (offlineInstance != null)
			offlineInstance.resetService(null, null, null, true);
	}

	/**
	 * Runs clearService first, so credentials are reset before the references are dropped;
	 * afterwards getOAService throws until initializeService is called again.
	 */
	public static void dispose() {
		clearService();
		isOfflineInitialized = false;
		isInitialized = false;
		offlineInstance = null;
		instance = null;
	}

	public static OAService initializeService(String server, String userid,
			String password) throws LoginException {
		return initializeService(server, userid, password, true);
	}

	public static OAService initializeService(String server, String userid,
			String password, boolean resetOffline)
			throws LoginException {
		return initializeService(server, userid, password, resetOffline, false);
	}

	private static volatile boolean initializationUnderway = false;
	
	public static final int OFFLINE_IN_USE = -2;
	public static final int OFFLINE_UNAVAILABLE = -1;
	public static final int OFFLINE_UNINITIALISED = 0;
	public static final int OFFLINE_AVAILABLE = 1;
	
	public static OAService initializeService(String server, String userid,
			String password, boolean resetOffline , boolean okToUseExisting)
			throws LoginException {

		AccountsHelper.setOAUTH_USER_CANCEL_LOGIN(false);
		if (server == null || server.length() == 0) {
			String msg = LogUtil.getString("err.no.server.provided");
			LogUtil.getLogger().logp(Level.SEVERE, "OAServiceManager",
					"initializeService", msg);
			throw new LoginException(msg);
		}
		traceService(server, userid, password, true);
		// If another thread is inside the OAServiceImplementation constructor and okToUseExisting
		// is true, this returns the still-null instance instead of starting a second build.
		if (instance == null){
			// have we been called while the instance is still being created?
			if ( initializationUnderway && okToUseExisting ) {
				// Yes, don't start another creation and return the current (not yet set) instance
				return instance;
			}
			// No, really create the "decorator" instance of the service
			makeInstance(server, userid, password);
		} else {
			// An existing chain is reused; only its credentials change, with the offline flag
			// false.
			instance.resetService(server, userid, password, false);
		}
		// The offline chain is reset only if it exists and the server differs, ignoring case, from
		// the one recorded by initializeOfflineService. While offlineServer is still null,
		// equalsIgnoreCase returns false, so the reset happens.
		if (resetOffline)
			if (offlineInstance != null)
				if(!server.equalsIgnoreCase(offlineServer))
					offlineInstance.resetService(server, userid, password, true);

		isInitialized = true;
		return instance;
	}

	private static synchronized void makeInstance(String server, String userid,
			String password) {
		// Checked again inside the synchronized method, so two threads that both saw null build
		// only one chain.
		if (instance == null) {
			OAService ret;
			String logging = null;
			String cacheing = null;
			String typeAheadUsingCache = null;
			try {
				// Any failure while reading settings is swallowed, leaving the value null.
				// Boolean.parseBoolean(null) is false, so that decorator is then left off.
				if (System.getProperty("oa.junit4", null) == null) {
					// grab stuff from global setting
					logging = Platform.getResourceBundle(Activator.getDefault().getBundle()).getString("service.logging.on");
					cacheing = SidebarPreferences.getCustomizationSetting("service.cacheing.on","true");
					typeAheadUsingCache = Platform.getResourceBundle(Activator.getDefault().getBundle()).getString("service.type.ahead.using.cache");
				}
				else {
					// for unit testing
					typeAheadUsingCache = "false";
					cacheing = "false";
					logging = "false";
				}
			} catch (Exception e) {
			}
			// Set only around the constructor; the finally clears it even if construction throws.
			initializationUnderway = true;
			try {
				ret = new OAServiceImplementation(server, userid, password, false);
			} finally {
				initializationUnderway = false;
			}	
			// Wrapping order is innermost first: implementation, optional logger, optional
			// template cacher plus CachedOAService2, the events notifier, and optional
			// find-from-cache. ArtificialActivitiesByPriorityDecorator is always outermost.
			if (Boolean.parseBoolean(logging)) {
				ret = new OAServiceLogger(ret);
			}
			if (Boolean.parseBoolean(cacheing)) {
				// we want client cacheing
				EntryTemplatesCacher entryTemplate = new EntryTemplatesCacher(ret);
				// new cacher
				cachedOAService = new CachedOAService2(entryTemplate);
				ret = cachedOAService;
			}
			OAServiceDecorator decorator = new OAServiceEventsNotifier(ret);
			// The find-from-cache layer needs caching on as well, since it sits above
			// CachedOAService2.
			if (Boolean.parseBoolean(typeAheadUsingCache) &&
					Boolean.parseBoolean(cacheing))
				decorator = new FindFromCacheDecorator(decorator);
			instance = new ArtificialActivitiesByPriorityDecorator(decorator);
		}
	}

	public static OAService initializeOfflineService(String server,
			String userid, String password) throws LoginException {
		// Unlike initializeService, an empty user id is also rejected here.
		if (server == null || server.length() == 0 || userid == null || userid.length() == 0) {
			String msg = LogUtil.getString("err.no.server.provided");
			LogUtil.getLogger().logp(Level.SEVERE, "OAServiceManager",
					"initializeOfflineService", msg);
			throw new LoginException(msg);
		}
		traceService(server, userid, password, false);
		if (offlineInstance == null)
			makeOfflineInstance(server, userid, password);
		else
			offlineInstance.resetService(server, userid, password, true);
		isOfflineInitialized = true;
		// Recording is switched on after every initialize, whether the chain was new or reset.
		offlineInstance.setRecordingActive(true);
		
		offlineServer = server;
		offlineUser = userid;
		
		return offlineInstance;
	}

	private static synchronized void makeOfflineInstance(String server,
			String userid, String password) {
		if (offlineInstance == null) {
			OAService ret;
			String logging = null;
			try {
				logging = Platform
						.getResourceBundle(Activator.getDefault().getBundle())
						.getString("service.logging.on");
			} catch (Exception e) {
			}

			ret = new OAServiceImplementation(server, userid, password, true);
			// Boolean.valueOf(null) is false, so a missing logging setting leaves the logger out.
			// The offline chain never gets the caching or find-from-cache layers.
			if (Boolean.valueOf(logging)) {
				ret = new OAServiceLogger(ret);
			}
			OAServiceEventsNotifier notifier = new OAServiceEventsNotifier(ret);
			offlineInstance = new ArtificialActivitiesByPriorityDecorator(notifier);
		}
	}

	public static boolean isServiceInitialized() {
		return isInitialized;
	}

	public static boolean isOfflineServiceInitialized() {
		return isOfflineServiceInitialized(null,null);
	}

	public static boolean isOfflineServiceInitialized(String server, String userid) {
		// A null argument skips its check, so the no-argument form just reports the flag. Both
		// comparisons ignore case.
		if(server != null && !server.equalsIgnoreCase(offlineServer))
			return false;
		if(userid != null && !userid.equalsIgnoreCase(offlineUser))
			return false;
		return isOfflineInitialized;
	}

	public static void forceSyncCache() {
		if (cachedOAService != null)
			cachedOAService.syncNow();
	}

	public static boolean isConnected() {
		return isConnected(getMode());
	}

	/**
	 * Returns false without a network check when the chain for that mode was never built.
	 */
	public static boolean isConnected(int mode) {
		if (mode == MODE_ONLINE) {
			if (instance == null)
				return false;
			else
				return instance.checkServiceNow();
		} else {
			if (offlineInstance == null)
				return false;
			else
				return offlineInstance.checkServiceNow();
		}
	}

	public static int getOfflineStatus(String server, String userid) {
		return OAServiceImplementation.getOfflineStatus(server, userid);
	}

	private static void traceService(String server, String userid,
			String password, boolean online) {
		if (LogUtil.isTraceEnabled()) {
			StringBuffer buf = new StringBuffer();
			// The password is masked with one '*' per character: "abc" becomes "***", and null
			// becomes "NULL".
			if (password != null) {
				for (int i = 0; i < password.length(); i++) {
					buf.append('*');
				}
			} else {
				buf.append("NULL");
			}
			String method = (online) ? "initializeService"
					: "initializeOfflineService";
			// The server is non-null here because both callers reject a null or empty server
			// first. The traced line reads, for example, "host, user, ***, On-line".
			StringBuffer sb = new StringBuffer(server);
			sb.append(", " + userid);
			sb.append(", " + buf.toString());
			sb.append(", " + ((online) ? "On-line" : "Local"));
			LogUtil.traceMessage("OAServiceManager", method, sb.toString());
		}
	}
}
