package com.ibm.openactivities.client.notes85;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin { 
	public static final String PLUGIN_ID = "com.ibm.openactivities.client.notes85";
	private static Logger _logger = null;
	
	// The shared instance
	private static Activator plugin;
	
	private BundleContext context = null;
	
	private Bundle bundle = null;
	
	// Resource bundle.
	private ResourceBundle resourceBundle;
	
	/**
	 * The constructor
	 */
	public Activator() {
		// Set before start() so the catch below can call getLogger(), which goes through
		// getDefault().
		plugin = this;
		
		bundle = Platform.getBundle(PLUGIN_ID);
		
		try {
			// If this fails, the bundle stays null and getResourceString() returns each key
			// unchanged, as it also does for a missing key.
			resourceBundle = Platform.getResourceBundle(bundle);
		} catch (MissingResourceException x) {
			Logger logger = getLogger();
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "error.plugin.missingresource", x); //$NON-NLS-1$
			}
			resourceBundle = null;
		}
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		this.context = context;
	}

	public void stop(BundleContext context) throws Exception {
		// From here until the next start(), getDefault() returns null, so getResourceString() and
		// a first getLogger() call cannot be used.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Get a resource string.
	 * 
	 * @param key
	 *            The resource key
	 * @return String
	 */
	public static String getResourceString(String key) {
		ResourceBundle resourceBundle = getDefault().getResourceBundle();
		try {
			return (resourceBundle != null) ? resourceBundle.getString(key) : key;
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * Returns the resource bundle
	 * 
	 * @return the resource bundle
	 */
	public ResourceBundle getResourceBundle() {
		return resourceBundle;
	}

	/** Return the logger
	 * 
	 */
	public static Logger getLogger() {
		if (_logger == null) {
			String packageName = Activator.getDefault().getClass().getPackage().getName();
			// Created once and cached. The second argument names the resource bundle for the
			// message keys, here "com.ibm.openactivities.client.notes85.notes85".
			String resourceBundleName = packageName + "." + "notes85"; //$NON-NLS-1$ //$NON-NLS-2$
			_logger = Logger.getLogger(packageName, resourceBundleName);
		}
		return _logger;
	}
	
}
