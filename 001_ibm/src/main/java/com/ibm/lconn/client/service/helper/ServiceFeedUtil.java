package com.ibm.lconn.client.service.helper;

import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.lconn.client.service.LCDelegate;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The service registry: the base URL of each Connections service. A service's URL is the
 * preference "SERVICE.url" when set, else the Connections account's server followed by the
 * service's context root (activities, dogear, profiles, communities, blogs). The preference
 * named after each service records whether it is available.
 */
public class ServiceFeedUtil {

	public static final String ACTIVITIES = "activities"; //$NON-NLS-1$
	public static final String DOGEAR = "dogear"; //$NON-NLS-1$
	public static final String PROFILES = "profiles"; //$NON-NLS-1$
	public static final String COMMUNITIES = "communities"; //$NON-NLS-1$
	public static final String BLOGS = "blogs"; //$NON-NLS-1$

	private static final String[] SERVICES = { ACTIVITIES, DOGEAR, PROFILES, COMMUNITIES, BLOGS };

	private static Map<String, String> serviceMap = null;

	private static boolean cloud = false;

	/** Builds the service map from the current account and the preferences. */
	public static synchronized void loadServiceMap() {
		Map<String, String> map = new HashMap<String, String>();
		IPreferenceStore pref = AccountsHelper.getPref();
		String server = AccountsHelper.getDefault().getServerName();
		for (String service : SERVICES) {
			String url = pref.getString(service + ".url"); //$NON-NLS-1$
			if (url.length() == 0 && server != null && server.length() > 0) {
				url = trim(server) + '/' + service;
			}
			if (url.length() > 0) {
				map.put(service, trim(url));
			}
			pref.setValue(service, map.containsKey(service));
		}
		serviceMap = map;
	}

	/** Forgets the service map; it is built again when next asked. */
	public static synchronized void clearServiceMap() {
		serviceMap = null;
	}

	/** @return the service's base URL (no trailing slash), or null when it is not available */
	public static synchronized String getServiceUrl(String service) {
		if (serviceMap == null) {
			loadServiceMap();
		}
		return serviceMap.get(service);
	}

	private static String trim(String url) {
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url; //$NON-NLS-1$
	}

	/** @return the server URL with the context root appended, unless it already has a path */
	public static String withContextRoot(String server, String contextRoot) {
		String s = trim(server);
		int hostStart = s.indexOf("://"); //$NON-NLS-1$
		return s.indexOf('/', hostStart < 0 ? 0 : hostStart + 3) > 0 ? s : s + '/' + contextRoot;
	}

	public static boolean isActivitiesServiceAvailable() {
		return getServiceUrl(ACTIVITIES) != null;
	}

	/** The activities service with its Atom 2 API: available, and its version probe answered. */
	public static boolean isActivitiesService2Available() {
		return isActivitiesServiceAvailable() && LCDelegate.get_bootStrapCallSucceded();
	}

	public static boolean isDogearServiceAvailable() {
		return getServiceUrl(DOGEAR) != null;
	}

	public static boolean isProfilesServiceAvailable() {
		return getServiceUrl(PROFILES) != null;
	}

	public static boolean isCommunitiesServiceAvailable() {
		return getServiceUrl(COMMUNITIES) != null;
	}

	public static boolean isBlogsServiceAvailable() {
		return getServiceUrl(BLOGS) != null;
	}

	/**
	 * Records the server's configuration. Whether e-mail addresses are hidden is kept by the
	 * client's server details themselves; the cloud setting marks the account as a cloud one.
	 */
	public static void setHiddenEmailAndCloudConfig(boolean hiddenEmail, boolean cloudBased) {
		cloud = cloudBased;
	}

	public static boolean isCloud() {
		return cloud;
	}
}
