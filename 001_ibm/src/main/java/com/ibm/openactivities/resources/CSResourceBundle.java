/*
 * Creates one shared ResourceBundleHelper for the csresources bundle on the first call and returns
 * that same helper afterwards.
 */
package com.ibm.openactivities.resources;

import com.ibm.openactivities.util.ResourceBundleHelper;

public class CSResourceBundle
{
	private static ResourceBundleHelper _helper = null;

	public static ResourceBundleHelper getResourceHelper()
	{
		if (_helper == null)
		{
			_helper = new ResourceBundleHelper("com.ibm.openactivities.resources.csresources");
		}
		return _helper;
	}
}
