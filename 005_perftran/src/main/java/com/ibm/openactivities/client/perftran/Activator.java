package com.ibm.openactivities.client.perftran;

import java.io.File;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The activator for the performance transaction plugin.  Manages initialization 
 * of performance transaction logging for the plugin.
 */
public class Activator extends Plugin {
    
    private static Activator plugin;
    // The logger for the activator
    private static java.util.logging.Logger _logger = null;   
    // The identifier for the activator plugin
    public static String PLUGIN_ID = "com.ibm.openactivities.client.perftran";  
	
	protected Properties defaults;

    // The property bundle for the plugin containing keys such as:
    // the name of the log file; the option to enable the data capture
    private ResourceBundle properties = null;
        

	// Construct the plugin
	
	public Activator() {
		super();
		// getDefault returns null until this runs, and again after stop.
		Activator.plugin = this;
		defaults = new Properties();
	}
	
	/**
	 * Initialize the transaction logger and properties for this plugin.
	 * 
	 * @param context The execution context for the plugin
	 * @throws Exception Thrown in case of unexpected initialization errors 
	 */
	@Override
    public void start( BundleContext context ) throws Exception {
		
		super.start(context);   	

    	// Read properties for the plugin
		Bundle bundle = context.getBundle();
    	try {
    		properties = Platform.getResourceBundle( bundle );
    	} catch( Throwable e ) {
    		java.util.logging.Logger logger  = getLogger();
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "err.err.loadbundle", e);  //$NON-NLS-1$
			}
    	}
    	
    	// Start the performance log
    	final Job job = new Job("Start Perftran") {  //$NON-NLS-1$

			@Override
			protected IStatus run(IProgressMonitor progressmonitor) {
				// If the bundle failed to load, properties is null and the call below throws.
				// That, a missing key or any file error is caught and logged, and the job still
				// reports OK.
				try {
			    	// Determine whether data collection is requested
					if ( properties.getString( "CollectData" ).equals("yes") ) {  //$NON-NLS-1$ //$NON-NLS-2$
				    	// Find log specs
				    	String logname = properties.getString( "perftran.log" ); //$NON-NLS-1$
				    	// Determine pathname for the logfile   	
						String logfile = System.getProperty( "system.log.file" ); //$NON-NLS-1$
				    	File path;
				    	// Without a system.log.file setting the log is placed in the instance
				    	// location instead.
				    	if ( logfile != null && logfile.length() != 0 ) {
				    		// A log file with no parent directory gives a null dir, and the log
				    		// name then resolves against the working directory.
				    		String dir = (new File( logfile )).getParent();
				    		path = new File( dir, logname ); 
				    	} else {
							String instanceLocationPath = (Platform.getInstanceLocation().getURL()).getFile();
							path = new File( instanceLocationPath, logname ); 				    		
				    	}
				    	
				    	// Start monitoring
						Tran.startMonitor( path );
					}
				} catch (Throwable e) {
					java.util.logging.Logger l = getLogger();
					if (l.isLoggable(Level.SEVERE))
						l.log(Level.SEVERE, "err.generic", e);  //$NON-NLS-1$
        		}
				return Status.OK_STATUS;							
			}
		};
		// The job runs asynchronously, so start returns before the log file is opened.
		job.schedule();
    } 

    /**
     * Clears the shared plug-in instance as the plug-in is stopped
     * 
     * @param context The execution context for the plugin
     * @throws Exception Thrown in case of unexpected termination errors 
     */
	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		plugin = null;
	}
	
	/**
	 * Answer the single instance of the plug-in
	 * 
	 * @return The original plugin
	 */
	public static Activator getDefault() {
		return plugin;
	}	 
	
	/**
	 * Returns the logger of the plugin, creating it on first use. 
	 * 
	 * @return Logger The shared logger object
	 */
	public static java.util.logging.Logger getLogger() { 
		if (_logger == null) {
			// The logger also loads a resource bundle named after the package plus its last
			// segment, here com.ibm.openactivities.client.perftran.perftran, so message keys such
			// as err.generic are localized through it.
			String s = Activator.class.getPackage().getName();
			// Create and register the new logger
			_logger = java.util.logging.Logger.getLogger(s, s + "." + s.substring(s.lastIndexOf('.') + 1)); //$NON-NLS-1$
		}
	    return _logger;
	}
	
}
