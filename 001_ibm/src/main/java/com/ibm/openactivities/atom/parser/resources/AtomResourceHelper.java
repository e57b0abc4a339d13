/*
 * Lazily creates one shared ResourceBundleHelper for the Atom parser resource bundle on first
 * request, then returns that same instance on later calls.
 */
package com.ibm.openactivities.atom.parser.resources;

import com.ibm.openactivities.resources.ResourceBundleHelper;

public class AtomResourceHelper {

    private static ResourceBundleHelper _helper = null;

    static public ResourceBundleHelper getResourceHelper() {

        if (_helper == null) {
            _helper = new ResourceBundleHelper("com.ibm.openactivities.atom.parser.resources.atomresources");
        }
        return _helper;
    }
}
