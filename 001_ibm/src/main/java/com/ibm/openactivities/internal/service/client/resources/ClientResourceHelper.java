package com.ibm.openactivities.internal.service.client.resources;

import com.ibm.openactivities.util.ResourceBundleHelper;

public class ClientResourceHelper {
	private static ResourceBundleHelper _helper = null;

	/**
	 * Return resource helper to get language specific error messages from the resource bundle. 
	 * If resource bundle cannot be characterized into language specific file, default is created.
	 * @return the lazily created client resource helper
	 */
	public static ResourceBundleHelper getResourceHelper() {
		// Built on the first call and shared by every later caller. The null check and assignment
		// are not synchronized.
		if (_helper == null) {
			_helper = new ResourceBundleHelper("com.ibm.openactivities.internal.service.client.resources.clientresources");
		}
		return _helper;
	}

}
