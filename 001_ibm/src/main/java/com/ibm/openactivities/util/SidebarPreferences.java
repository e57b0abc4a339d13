package com.ibm.openactivities.util;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.DefaultScope;

/**
 * Settings of the sidebar plug-in. Preferences are looked up in every preference scope (instance,
 * configuration, default); customization settings are the ones an administrator sets through the
 * plug-in customization file, the default scope. Outside the platform the defaults apply.
 */
public class SidebarPreferences {

	private static final String QUALIFIER = "com.ibm.openactivities.client.common";

	public static boolean getBooleanPreference(String key, boolean defaultValue) {
		try {
			return Platform.getPreferencesService().getBoolean(QUALIFIER, key, defaultValue, null);
		} catch (Throwable t) {
			return defaultValue;
		}
	}

	public static String getCustomizationSetting(String key, String defaultValue) {
		try {
			return DefaultScope.INSTANCE.getNode(QUALIFIER).get(key, defaultValue);
		} catch (Throwable t) {
			return defaultValue;
		}
	}

	public static boolean getBooleanCustomizationSetting(String key, boolean defaultValue) {
		return Boolean.parseBoolean(getCustomizationSetting(key, Boolean.toString(defaultValue)));
	}

	/**
	 * A value that is no whole number gives the default.
	 */
	public static int getIntCustomizationSetting(String key, int defaultValue) {
		try {
			return Integer.parseInt(getCustomizationSetting(key, Integer.toString(defaultValue)).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
