package com.ibm.openactivities.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads the texts of one resource bundle and fills their {0}, {1}... parameters.
 * A bundle that cannot be found leaves the helper empty: every lookup then throws
 * MissingResourceException, as a missing key does.
 */
public class ResourceBundleHelper
{
    private final String _bundleName;

    private ResourceBundle _bundle;

    /**
     * Uses the bundle of the given name, loaded by this plug-in.
     */
    public ResourceBundleHelper(String bundleName)
    {
        this(bundleName, ResourceBundleHelper.class.getClassLoader());
    }

    /**
     * Uses the bundle of the class's package, named like the package's logger bundle: the package
     * name followed by its last segment (for example com.ibm.openactivities.util.async.async).
     */
    public ResourceBundleHelper(Class<?> cls)
    {
        this(cls.getPackage().getName() + cls.getPackage().getName().substring(cls.getPackage().getName().lastIndexOf('.')),
             cls.getClassLoader());
    }

    private ResourceBundleHelper(String bundleName, ClassLoader loader)
    {
        _bundleName = bundleName;
        try
        {
            _bundle = ResourceBundle.getBundle(bundleName, java.util.Locale.getDefault(), loader);
        }
        catch (MissingResourceException e)
        {
            _bundle = null;
        }
    }

    public String getBundleName()
    {
        return _bundleName;
    }

    /**
     * @return the text of the key
     * @throws MissingResourceException
     *             when the bundle or the key is missing
     */
    public String getString(String key)
    {
        if (_bundle == null)
            throw new MissingResourceException("No bundle " + _bundleName, _bundleName, key);
        return _bundle.getString(key);
    }

    /**
     * @return the text of the key with its parameters filled from args
     */
    public String getString(String key, Object... args)
    {
        return MessageFormat.format(getString(key), args);
    }
}
