package com.ibm.openactivities.internal.config;

import com.ibm.openactivities.exception.OpenActivitiesRuntimeException;
import com.ibm.openactivities.util.LogUtil;
import com.ibm.openactivities.util.ResourceBundleHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Configuration access for Open Activities.
 * 
 *
 */ 
public class OpenActivitiesConfig
{
    /**
     * Path that shows where the data content is stored.
     */
    public static final String PROP_DATA_PATH = "activities.data.path";

    /**
     * The name of the command set file.
     */
    public static final String COMMAND_FILE_NAME = "commandSet.xmi";

    /**
     * The instance of OpenActivitiesConfig.
     */
    public static final OpenActivitiesConfig INSTANCE = new OpenActivitiesConfig();
    
    /**
     * The name of the local properties file.
     */
    private static final String ACTIVITIES_CONFIG_FILE = ".oa-local";

    /**
     * The properties cache for the file system properties.
     */
    private Properties _props = null;
    
    private ResourceBundleHelper _rbh = null;
    
    /**
     * Default constructor.
     */
    private OpenActivitiesConfig()
    {
        // Runs once, while INSTANCE is created during class initialization. An exception here
        // becomes ExceptionInInitializerError, and later uses of the class fail.
        try 
        {
            // Created before any file access so that setProperty and getString have a map even
            // when loading fails.
            _props = new Properties();
            
            /*
             * First check for the oa.local.config.file system property,
             * if present, load those properties and get out.
             */
            String activityConfigFile = System.getProperty("oa.local.config.file", null);
            // When this system property is set it replaces the bundle entirely. On success or on
            // an IOException the constructor returns with _rbh still null, so lookups use the
            // file's properties, then the standard and caller defaults.
            if(activityConfigFile != null) {
                try {
                    InputStream is = new FileInputStream(activityConfigFile);
                    // Try to load configuration from the specified file.
                    try {
                        _props.load(is);
                    } finally {
                        is.close();
                    }
                    LogUtil.getLogger().info("Loaded local config info from " + activityConfigFile);
                    return;
                }
                catch (IOException ioe)
                {
                    LogUtil.getLogger()
                            .info("Unable to load local config info from "
                                    + activityConfigFile);
                    return;
                }    
            }
            
            if (LogUtil.isTraceEnabled())
                LogUtil.traceMessage("OpenActivitiesConfig", "OpenActivitiesConfig", 
                        "Loading Activites configuration resources from " + ACTIVITIES_CONFIG_FILE);
            
            // Reached only when the oa.local.config.file property is not set.
            _rbh = new ResourceBundleHelper(ACTIVITIES_CONFIG_FILE);
            LogUtil.getLogger().info(
                    LogUtil.getString("info.config.loaded", _rbh.getBundleName(), ACTIVITIES_CONFIG_FILE));
        }
        catch (Exception e)
        {
            throw new OpenActivitiesRuntimeException(e);
        }
    }

    /**
     * Sets the property to specific values.
     * 
     * @param key
     *            A key, key.
     * @param value
     *            A value,
     */
    public void setProperty(String key, String value)
    {
        // Values set here override the bundle and all defaults, because getString checks _props
        // first.
        _props.setProperty(key, value);
    }

    /**
     * Get a configuration resource for the passed in key.
     * 
     * @param key
     *            The key to get the resource for.
     * @param defaultValue2
     *            A default value, used when no value is found.
     * @return The string that corresponds to the resource in the config file
     *         for the key.
     */
    public String getString(String key, String defaultValue2)
    {
        // Lookup order is _props, then the bundle, then the standard defaults, then defaultValue2.
        // A value found earlier is never replaced by a later one.
        String value = null;
        if (_props.containsKey(key))
        {
            value = _props.getProperty(key);
            if (LogUtil.isDebugEnabled())
                LogUtil.debugMessage("OpenActivitiesConfig", "getString",
                        "Property: " + key + " returns " + loggableValue(key, value));
        } else
        {
            try
            {
                // Any exception from the bundle, such as a missing key, is ignored and the
                // defaults are tried.
                if (_rbh != null)
                    value = _rbh.getString(key);
            } catch (Exception ex)
            {
                // Default below
            }
            
            // A standard default takes priority over the caller's, so defaultValue2 has no effect
            // for keys listed in defaultKeys.
            if (value == null)
                value = getStandardDefault(key);
            
            if (value == null)
                value = defaultValue2;

            if (LogUtil.isDebugEnabled())
                LogUtil.debugMessage("OpenActivitiesConfig", "getString",
                        "Configuration: " + key + " returns " + loggableValue(key, value));
        }
        return value;
    }

    /**
     * Masks the database password so that it is not written to the log.
     */
    private static String loggableValue(String key, String value)
    {
        // Only this key is masked; every other value is logged as it is.
        return KEY_DBPASSWORD.equals(key) ? "****" : value;
    }

    /**
     * Set of constants for the default values for those things for which it
     * makes sense to have fixed defaults.
     */
    private static volatile Map<String, String> defaultMap = null;
    public static final String KEY_DBUSERNAME = "activities.database.username";
    public static final String KEY_DBPASSWORD = "activities.database.password";
    public static final String KEY_DBDRIVER   = "activities.database.driver";
    public static final String KEY_DBPROTOCOL = "activities.database.protocol";
    
    /**
     * Index-matched with defaultvalues, so both arrays must keep the same length and order; index
     * 2, for example, pairs KEY_DBDRIVER with the Derby embedded driver. Both arrays and
     * defaultMap are assigned after INSTANCE is constructed, so the constructor must not reach
     * getStandardDefault.
     */
    private static final String[] defaultKeys = {
            KEY_DBUSERNAME, KEY_DBPASSWORD, KEY_DBDRIVER, KEY_DBPROTOCOL,
            "size.limits.mimeFilenameRegexs", "size.limits.limits",
            "acf.enabled", "acf.tags", "acf.mimeTypes",
            "oa.max.file.synch"
    };
    private static final String[] defaultvalues = {
            "oaadmin", "oaadmin", "org.apache.derby.jdbc.EmbeddedDriver", "jdbc:derby",
            ".*\\.exe,.*\\.bat,.*\\.sh,.*", "0,0,0,10485760",
            "true", "iframe,applet,script,object", "text/html,application/xhtml+xml",
            "3072000"
    };
    
    private String getStandardDefault(String key)
    {
        // Built on first use and kept for the life of the class.
        if (defaultMap == null)
        {   // Create default map
            Map<String, String> map = new HashMap<String, String>(defaultKeys.length);
            // The loop runs over defaultKeys, so a shorter defaultvalues array throws
            // ArrayIndexOutOfBoundsException and any extra values are ignored.
            for (int ii=0; ii<defaultKeys.length; ii++)
            {
                map.put(defaultKeys[ii], defaultvalues[ii]);
            }
            defaultMap = map;
        
        }
        
        return defaultMap.get(key);
    }
    
    /**
     * Get a configuration resource for the passed in key.
     * 
     * @param key
     *            The key to get the resource for.
     * @param defaultValue
     *            A default value, used when no value is found.
     * @return The boolean that corresponds to the resource in the config file
     *         for the key.
     */
    public boolean getStringAsBoolean(String key, boolean defaultValue)
    {
        String defaultValueString = null;
        
        // The default is passed as text so it goes through the same lookup as a configured value.
        if (defaultValue == true)
        {
            defaultValueString = "true";
        }
        else
        {
            defaultValueString = "false";
        }
        
        // Only "true", in any case, gives true. Any other text, such as "yes" or "1", gives false.
        return getString(key, defaultValueString).equalsIgnoreCase("true");
    }
    
    /**
     * Returns the bundle name even when the settings came from the oa.local.config.file system
     * property.
     */
    public String getName()
    {
        return ACTIVITIES_CONFIG_FILE;
    }
}
