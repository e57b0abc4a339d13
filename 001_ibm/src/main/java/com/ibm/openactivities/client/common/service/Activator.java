package com.ibm.openactivities.client.common.service;

import java.util.logging.Logger;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 * 
 */
public class Activator extends Plugin {
	// The plug-in ID
	public static final String PLUGIN_ID = "com.ibm.openactivities.client.common.service";

	// The shared instance.
	private static Activator plugin;
	
	/**
	 * Logger
	 */
	private static Logger _logger = null;

	/**
	 * Bundle context for this plugin.
	 */
	private BundleContext context;
	
	/**
	 * The constructor.
	 */
	public Activator() {
		// The framework creates the instance, and that sets the shared instance that getDefault()
		// returns.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		this.context = context;
		super.start(context);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// After stop, getDefault() returns null, so getLogger() would fail on its first call
		// outside the test path.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 */
	public static Activator getDefault() {
		return plugin;
	}
	
	/**
	 * Get the logger for this plugin.
	 *
	 * @return The logger
	 */
	public static Logger getLogger() {
		if (_logger == null) {
			String name;
			// Under the test property there may be no plugin instance, so the fixed plugin ID is
			// used instead of getDefault().
			if (System.getProperty("oa.junit4") != null) {
				name = Activator.PLUGIN_ID;
			} else {
				name = getDefault().getClass().getPackage().getName();
			}
			// The bundle name is the logger name plus its last segment. For example,
			// "com.ibm.openactivities.client.common.service" gives the bundle
			// "com.ibm.openactivities.client.common.service.service".
			_logger =  Logger.getLogger(name, name + "." + name.substring(name.lastIndexOf('.') + 1));
		}
		return _logger;
	}

}
