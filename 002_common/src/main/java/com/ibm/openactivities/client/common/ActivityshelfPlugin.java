/*
 * Plug-in activator that keeps the single shared instance and gives the rest of the client
 * localized strings, cached images, a logger, bundle file locations, a temp folder and managed
 * settings. The constructor records the instance and loads the resource bundle. start() then reads
 * the theme switch, registers the activity handler extensions, registers a URL stream handler for
 * the activities protocol and schedules a background job that upgrades stored accounts. Most
 * static helpers reach the instance through getDefault(), so they need the constructor to have run
 * first. Image lookups share the plug-in's image registry as a cache keyed by resource key or file
 * extension. The switcher service reference is taken on first use and released in stop().
 */
package com.ibm.openactivities.client.common;

import com.ibm.openactivities.client.common.preferences.ConnectionsPreferencesImpl;
import com.ibm.openactivities.client.common.protocols.ActivitiesURLHandler;
import com.ibm.rcp.jface.launcher.SwitcherService;
import com.ibm.rcp.managedsettings.ManagedSettingsScope;
import com.ibm.rcp.swt.swidgets.StyleService;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.url.URLStreamHandlerService;

public class ActivityshelfPlugin extends AbstractUIPlugin {
    /**
     * Used both to find this bundle in the constructor and as the node name for the managed
     * settings read at the end of the class.
     */
    public static String PLUGIN_ID = "com.ibm.openactivities.client.common";

    //The logger
    private static Logger _logger = null;

    /**
     * Set in start() and cleared in stop(), so the switcher lookups that use it work only while
     * the plug-in is started.
     */
    private BundleContext context = null;
    private Bundle        bundle = null;

    /**
     * Read once in start(); style() does nothing while this is false.
     */
    private boolean       useCss;

    /**
     * Held only when it actually produced a service, so stop() ungets only references that were
     * got.
     */
    private ServiceReference switcherRef = null;
    private SwitcherService  switcher = null;

    /**
     * Assigned in the constructor; every static helper below dereferences it through getDefault().
     */
    private static ActivityshelfPlugin plugin;

    //Resource bundle.
    private ResourceBundle resourceBundle;

    /**
     * The constructor.
     */
    public ActivityshelfPlugin() {
        super();
        // Set before anything else because getLogger(), called in the catch below, reaches the
        // instance through getDefault().
        plugin = this;
        bundle = Platform.getBundle(PLUGIN_ID);
        try {
            // When this fails the bundle stays null, getResourceString then returns keys unchanged
            // and getImage finds no icon names.
            resourceBundle = Platform.getResourceBundle(bundle);
        }
        catch(MissingResourceException mre) {
            final Logger logger = getLogger();
            if(logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "error.plugin.missingresource", mre);
            }
            resourceBundle = null;
        }
    }

    /**
     * This method is called upon plug-in activation
     */
    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        this.context = context;

        // A missing entry comes back as the key text "enable.theme", which is not "yes", so
        // theming stays off; the comparison ignores case.
        useCss = "yes".equalsIgnoreCase(ActivityshelfPlugin.getResourceString("enable.theme"));

        //Register activity handlers
        try {
            // Runs the extension processing at most once; a failure is only logged so the URL
            // handler and the account upgrade below still get registered.
            ProcessRegisteredHandlers.process();
        }
        catch(WorkbenchException we) {
            final Logger logger = getLogger();
            if(logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "error.plugin.processRegisteredHandlers", we);
            }
        }

        //Activities url handler
        Hashtable<String,String[]> properties = new Hashtable<String, String[]>(1);
        // OSGi URL handler service property naming the protocol, so URLs using
        // ActivitiesURLHandler.PROTOCOL are opened by the registered handler.
        properties.put("url.handler.protocol", new String[] { ActivitiesURLHandler.PROTOCOL });
        context.registerService(URLStreamHandlerService.class.getName(), new ActivitiesURLHandler(), properties);

        // Upgrade any activity-based accounts to be basic-based connections accounts
        Job upgradeJob = new Job("UpgradeAccounts") {
            // Runs on a worker thread after the delay given at scheduling and always reports OK,
            // whatever the upgrade did.
            protected IStatus run(IProgressMonitor monitor)
            {
                ConnectionsPreferencesImpl connPrefs = new ConnectionsPreferencesImpl();
                connPrefs.upgradeActivityBasedAccounts();
                return Status.OK_STATUS;
            }
        };
        // Delay the job
        upgradeJob.schedule(200);
    }

    /**
     * This method is called when the plug-in is stopped
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        // The reference is released while the context is still valid, before the superclass stops
        // the bundle.
        if (switcherRef != null) {
            context.ungetService(switcherRef);
            switcherRef = null;
            switcher = null;
        }
        super.stop(context);
        // Cleared last; after this the switcher can no longer be looked up until start() runs
        // again.
        this.context = null;
    }

    /**
     * Returns the shared instance
     */
    public static ActivityshelfPlugin getDefault() {
        return plugin;
    }

    /**
     * Returns the resource bundle of this plug in, which contains all resource strings
     */
    public ResourceBundle getResourceBundle() {
        return this.resourceBundle;
    }

    /**
     * Returns a localized string
     */
    public static String getResourceString(final String key) {
        //Find the resource from the resource bundle
        ResourceBundle resourceBundle = ActivityshelfPlugin.getDefault().getResourceBundle();
        // Callers always get text back: with no bundle or no entry the key itself is returned, so
        // a missing "str.x" shows as "str.x".
        try {
            if(resourceBundle == null) {
                return key;
            }
            String outStr = resourceBundle.getString(key);
            if(outStr == null){
                outStr = key;
            }
            return outStr;
        }
        catch(MissingResourceException mre) {
            return key;
        }
    }

    public static String getResourceString(final String key, final String arg1){
    	// The looked-up text is used as a MessageFormat pattern, so "{0}" is replaced by arg1 and
    	// single quotes act as quoting. For example, the pattern "{0} (done)" with "Plan" gives
    	// "Plan (done)".
    	return MessageFormat.format(getResourceString(key), arg1);
    }

    /**
     * Same as above, with arg1 and arg2 filling "{0}" and "{1}".
     */
    public static String getResourceString(final String key, final String arg1, final String arg2){
    	return MessageFormat.format(getResourceString(key), arg1, arg2);
    }

    /**
     * Same as above, with three arguments filling "{0}" to "{2}".
     */
    public static String getResourceString(final String key, final String arg1, final String arg2, final String arg3) {
        return MessageFormat.format(getResourceString(key), arg1, arg2, arg3);
    }

	/**
	 * Returns the image for the given file extension
	 */
	public static Image getImageByExtension(String fileExtension) {
		Image icon = null;
		// The registry is keyed by the extension string itself, so each extension's system icon is
		// built at most once and then reused.
		icon = ActivityshelfPlugin.getDefault().getImageRegistry().get(fileExtension);
		if (icon != null)
			return icon;
		
		// Asks the operating system for the program registered for this extension; its icon, if
		// any, becomes the file icon.
		Program program = Program.findProgram(fileExtension);
		if (program != null) {
			ImageData imageData = program.getImageData();
			if (imageData != null) {
				// Either side over 16 forces a 16x16 result without keeping the aspect ratio:
				// 32x32 becomes 16x16, 32x16 also becomes 16x16, while 16x8 is left as it is.
				if (imageData.width > 16 || imageData.height > 16) {
					imageData = imageData.scaledTo(16, 16);
				}
				ImageDescriptor id = ImageDescriptor.createFromImageData(imageData);
				icon = id.createImage();
				// Cached under the extension, so later calls return from the lookup at the top of
				// the method.
				ActivityshelfPlugin.getDefault().getImageRegistry().put(fileExtension, icon);
			}
		}
		//if no icon can be found, return the default icon file
		if (icon == null) {
			// With no registered program or icon data, the generic icon named by the "image.file"
			// resource key is used; this can still be null if that key has no entry.
			return ActivityshelfPlugin.getImage("image.file");
		}

		return icon;
	}

    /**
     * Returns the image by the given key.
     */
    public static Image getImage(String key) {
    	// The cache is checked first; both getImage variants and getImageByExtension share this
    	// registry.
    	Image img = ActivityshelfPlugin.getDefault().getImageRegistry().get(key);
    	if (img != null)
    		return img;
    	
        ResourceBundle rb = ActivityshelfPlugin.getDefault().resourceBundle;
        String iconName = null;
        try {
            // The resource bundle maps the key to an icon file name; a missing entry leaves the
            // name null and the method returns null.
            iconName = (rb == null) ? null : rb.getString(key); //lookup the icon filename
        }
        catch(MissingResourceException mre) {
            // no icon file name under this key
        }
        if(iconName != null) {
            // The icon is resolved against the bundle root, so an entry "task.gif" becomes the
            // bundle's "icons/task.gif" URL.
            String base = ActivityshelfPlugin.getDefault().getBundle().getEntry("/").toExternalForm();
            String targetstr = base + "icons/" + iconName;
            URL url;
            try {
                url = new URL(targetstr);
                if(url == null){
                    return null;
                }
                else{
                    ImageDescriptor id = ImageDescriptor.createFromURL(url);
                    // Only the descriptor is stored; the registry creates the Image on the get
                    // below and keeps it for later calls with the same key.
                    ActivityshelfPlugin.getDefault().getImageRegistry().put(key, id);
                    return ActivityshelfPlugin.getDefault().getImageRegistry().get(key);
                }
            }
            catch(MalformedURLException me) {
                final Logger logger = getLogger();
                if(logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "err.generic", me);
                }
                return null;
            }
        }
        return null;
    }

	/**
	 * Same caching as getImage(String), but the image comes from the given URL string, which is
	 * only parsed on a cache miss; a malformed URL is logged and gives null.
	 */
	public static Image getImage(String key, String url) {
    	Image img = ActivityshelfPlugin.getDefault().getImageRegistry().get(key);
    	if (img != null)
    		return img;
    	
        URL url1;
        try {
            url1 = new URL(url);
            if(url1 == null){
                return null;
            }
            else{
                ImageDescriptor id = ImageDescriptor.createFromURL(url1);
                ActivityshelfPlugin.getDefault().getImageRegistry().put(key, id);
                return ActivityshelfPlugin.getDefault().getImageRegistry().get(key);
            }
        }
        catch(MalformedURLException me) {
            final Logger logger = getLogger();
            if(logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "err.generic", me);
            }
            return null;
        }
	}

    /**
     * Logger object used by the components to log to trace file/console
     *
     * @return Logger instance defined of this class/bundle.
     */
    public static Logger getLogger() {
        // The logger is named after the package of the shared instance's class and uses the
        // "<package>.activityshelf" resource bundle, so messages such as "err.generic" are
        // resource keys.
        if(_logger == null) { //need to initialize logger
            String pkgName = ActivityshelfPlugin.getDefault().getClass().getPackage().getName();
            _logger = Logger.getLogger(pkgName, pkgName + "." + "activityshelf");
        }
        return _logger;
    }

    public static boolean getEnabled(boolean enabling) {
        return enabling;
    }

    /**
     * Returns the service reference used to obtain the SwitcherService.
     */
    private ServiceReference getSwitcherServiceReference() {
        return context.getServiceReference(SwitcherService.class.getName());
    }

    /**
     * Returns the SwitcherService.
     */
    public SwitcherService getSwitcherService() {
        // A reference whose service was unregistered has no bundle any more; it is released and
        // the service looked up again, so a re-registered switcher is found.
        if (switcherRef != null && switcherRef.getBundle() == null) {
            context.ungetService(switcherRef);
            switcherRef = null;
            switcher = null;
        }
        // Looks the service up again only when no usable reference is held, so repeated calls
        // return the cached switcher.
        if (switcherRef == null) {
            ServiceReference switcherServiceReference = getSwitcherServiceReference();
            switcher = (SwitcherService)context.getService(switcherServiceReference);
            // Only a reference that gave a service is kept (and ungot in stop()).
            switcherRef = (switcher != null) ? switcherServiceReference : null;
        }
        return switcher;
    }

    /**
     * Get the URL for a file and deal with nl issues.  This is so
     * we can retrieve any files contained within the plugin
     */
    public URL getResourceFileURL(final String original) throws IOException {
        //deal with localization
        String lang;
        String country;
        String variant;
        // Takes the default formatting locale from a throwaway MessageFormat.
        Locale locale = new MessageFormat("").getLocale();

        lang = locale.getLanguage();
        country = locale.getCountry();
        variant = locale.getVariant();
        // Only the first two dot-separated parts are used: "help.html" in locale en_US with no
        // variant tries "$nl$help_en_US_.html", then "$nl$help_en_US.html", "$nl$help_en.html" and
        // finally "$nl$help.html".
        String[] split = original.split("\\.");
        String rawURLName = split[0];
        String rawExt = split[1];

        URL url = getContentLocation("$nl$" + rawURLName + "_" + lang + "_" + country + "_" + variant + "." + rawExt);
        if (url == null){
            url = getContentLocation("$nl$" + rawURLName + "_" + lang + "_" + country + "." + rawExt);
            if (url == null){
                url = getContentLocation("$nl$" + rawURLName + "_" + lang + "." + rawExt);
                if (url == null){
                    url = getContentLocation("$nl$" + rawURLName + "." + rawExt);
                }
            }
        }

        return url;
    }

    /**
     * Get the URL for a file
     */
    private URL getContentLocation(final String file) {
        final Path path = new Path(file);
        // FileLocator expands the "$nl$" prefix into the locale-specific folders of the bundle and
        // its fragments; it returns null when nothing matches, which moves getResourceFileURL on
        // to the next candidate.
        URL url = FileLocator.find(getBundle(), path, null);
        if (url != null){
            try {
                // Converts the bundle URL to a local file URL, extracting the file if needed; on
                // failure the bundle URL found above is returned instead.
                url = FileLocator.toFileURL(url);
            }
            catch(IOException e) {
                final Logger logger = getLogger();
                if(logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "err.generic", e);
                }
            }
        }
        return url;
    }

    public String getTempDirectory() {
        // Temp folder under the plug-in's state location, created if absent; the returned path has
        // no trailing separator, e.g. ".../temp".
        IPath statePath = getStateLocation();
        statePath = statePath.addTrailingSeparator();
        String tempDir = statePath.toString() + "temp";
        File dirFile = new File(tempDir);
        if (!dirFile.exists() ){
            dirFile.mkdir();
        }
        return tempDir;
    }

    public void style(final Control control, final String cssClass) {
    	// The CSS class is stored as control data under "class", then the StyleService attached to
    	// the control, if any, restyles it; without theming the control is left untouched.
    	if (useCss) {
	        control.setData("class", cssClass);
	        StyleService styleService = (StyleService)control.getData(StyleService.class.getName());
	        if (styleService != null) {
	            styleService.style(control, false, true);
	        }
    	}
    }

    /**
     * Returns true if the sync service is enabled and false otherwise.
     */
    public boolean isSyncEnabled() {
        // Read from the managed settings node named by PLUGIN_ID; sync is on when the setting is
        // absent.
        final ManagedSettingsScope mss = new ManagedSettingsScope();
        return mss.getNode(PLUGIN_ID).getBoolean("enable.sync", true);
    }

    /**
     * Returns true if the sync service is allows more than maxActivitiesToSync activities
     * to be sync'ed and false otherwise.
     */
    public boolean isSyncAllActivitiesEnabled() {
        final ManagedSettingsScope mss = new ManagedSettingsScope();
        // Defaults to false when the setting is absent.
        return mss.getNode(PLUGIN_ID).getBoolean("enable.sync.all.activities", false);
    }
    
    /**
     * Returns the maximum number of activities to sync.
     */
    public int getMaxActivitiesToSync() {
        final ManagedSettingsScope mss = new ManagedSettingsScope();
        // Returns -1 when the setting is absent.
        return mss.getNode(PLUGIN_ID).getInt("sync.max.activities", -1);
    }
}
