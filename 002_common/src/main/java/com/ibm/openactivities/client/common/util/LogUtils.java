/*
 * Builds a plain-text, newline-separated report of the current Activities connection settings,
 * with each label taken from the logger's resource bundle.
 */
package com.ibm.openactivities.client.common.util;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;

public class LogUtils {

	public String getActivitiesConnectivityInfo() {

		StringBuffer sb = new StringBuffer();

		ActivitiesPreferences prefs = ActivitiesPreferences.getDefault();
		sb.append(getParamName("info.connectivity.title") + "\n"); //$NON-NLS-1$

		sb.append(getParamName("info.account.name") + prefs.getAccountName() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(getParamName("info.user.name") + prefs.getUserName() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(getParamName("info.server.name") + prefs.getServerName() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$

		String url = null;
		// Each lookup that may fail puts the exception text in place of the value, so one failing
		// setting does not stop the rest of the report.
		try {
			url = prefs.getServerWithContextRootUrl();
		} catch (Exception e) {
			url = e.toString();
		}
		sb.append(getParamName("info.server.url") + url + "\n"); //$NON-NLS-1$ //$NON-NLS-2$

		String authType = null;
		try {
			authType = ActivitiesPreferences.getAccount(prefs.getAccountName()).getAuthType();
		} catch (Exception e) {
			authType = e.toString();
		}
		sb.append(getParamName("info.authentication.type") + authType + "\n"); //$NON-NLS-1$ //$NON-NLS-2$

		String authServUrl;
		try {
			// The account is fetched again here, so a failure on either lookup shows up only in
			// this line of the report.
			authServUrl = ActivitiesPreferences.getAccount(prefs.getAccountName()).getProperty("authserver"); //$NON-NLS-1$
		} catch (Exception e) {
			authServUrl = e.toString();
		}
		sb.append(getParamName("info.authserver.url") + authServUrl + "\n"); //$NON-NLS-1$ //$NON-NLS-2$

		return sb.toString();
	}

	/**
	 * Resolves a message key to its localised label and appends a space when the label ends with a
	 * colon, so the value appended after it is separated from it.
	 */
	private String getParamName(final String paramName) {
		
		String modifiedParamName= ActivityshelfPlugin.getLogger().getResourceBundle().getString(paramName);
		if (modifiedParamName != null && modifiedParamName.endsWith(":")) {//$NON-NLS-1$
			modifiedParamName += " "; //$NON-NLS-1$
		}
		return modifiedParamName;
	}	

}
