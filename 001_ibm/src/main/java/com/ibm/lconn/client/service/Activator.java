package com.ibm.lconn.client.service;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * The logger and the messages of the Connections service layer (bundle
 * com.ibm.lconn.client.service.messages).
 */
public class Activator {

	public static final String PLUGIN_ID = "com.ibm.lconn.client.service"; //$NON-NLS-1$

	private static final Logger logger = Logger.getLogger(PLUGIN_ID);

	public static Logger getLogger() {
		return logger;
	}

	/** @return the message, or the key itself when the bundle lacks it */
	public static String getResourceString(String key) {
		try {
			return ResourceBundle.getBundle(PLUGIN_ID + ".messages").getString(key); //$NON-NLS-1$
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
