package com.ibm.openactivities.resources;

/**
 * The message bundle helper as the data and Atom classes name it.
 */
public class ResourceBundleHelper extends com.ibm.openactivities.util.ResourceBundleHelper
{
    public ResourceBundleHelper(String bundleName)
    {
        super(bundleName);
    }
}
