package com.ibm.openactivities.client.notes;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 * 
 */
public class Activator extends AbstractUIPlugin
{

    // The plug-in ID
    public static final String            PLUGIN_ID = "com.ibm.openactivities.client.notes"; //$NON-NLS-1$                

    // The shared instance
    private static Activator         plugin;

    /**
     * The constructor
     */
    public Activator()
    {
        // The workbench creates this instance; storing it here lets the static helpers reach it
        // through getDefault().
        plugin = this;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception
    {
        super.start(context);
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception
    {
        // Cleared before super.stop so that getImage returns null, rather than using the registry,
        // while the plug-in is stopping.
        plugin = null;
        super.stop(context);
    }

    /**
     * Returns the shared instance
     * 
     * @return the shared instance
     */
    public static Activator getDefault()
    {
        return plugin;
    }

    /**
     * Return a string of a resource bundle
     * 
     * @param key
     *            string key
     * @return value of key
     */
    public static String getResourceString(String key)
    {
        // Strings come from the shared ActivityshelfPlugin bundle, not from this plug-in. With no
        // bundle, or no entry for the key, the key itself is returned.
        ResourceBundle rb = ActivityshelfPlugin.getDefault().getResourceBundle();
        try
        {
            return (rb != null) ? rb.getString(key) : key;
        }
        catch (MissingResourceException e)
        {
            return key;
        }
    }

    /**
     * Returns an image given the image name, creating and caching it in the
     * image registry on first use. Returns <code>null</code> if the plug-in
     * is not active. Images are maintained by the framework and do not need
     * to be disposed.
     * 
     * @param key
     *            a key in the image registry
     * @return the image associated with the key, or <code>null</code>
     */
    public static Image getImage(String key)
    {
        // Null before the constructor has run and after stop.
        if (plugin == null)
            return null;

        ImageRegistry reg = plugin.getImageRegistry();
        Image img = reg.get(key);
        if (img == null)
        {
            // Each key is created once and kept in the registry, so later calls return the same
            // Image instance.
            img = getImageDescriptor(key).createImage();
            reg.put(key, img);
        }
        return img;
    }

    /**
     * Returns an image descriptor for the given image path in this plug-in.
     * 
     * @param key
     *            an image name, prefixed with this plugin's path
     * @return the image descriptor
     */
    public static ImageDescriptor getImageDescriptor(String key)
    {
        // The key is a path relative to this plug-in's bundle root.
        return AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID, key);
    }
}
