package com.ibm.lconn.client.base.preferences.extention;

import java.util.HashMap;

/**
 * A plug-in's part in the Connections preference page, contributed through the extension point
 * com.ibm.openactivities.client.common.service.connectionPreferences (element "preference",
 * attribute "class").
 */
public interface IPreference {

	/** @return the stored settings: "serverPref", and "userPref" and "passwordPref" with a server */
	HashMap<String, String> getConnectionSettingFromStore();

	/** Applies the settings the user entered; false keeps the page open. */
	boolean performOkay(String newUserName, String newPassword, String newServerName);
}
