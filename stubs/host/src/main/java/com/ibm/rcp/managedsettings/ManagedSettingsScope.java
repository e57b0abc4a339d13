/*
 * Stand-in for the host platform's API (mail client platform): the scope of the settings that an
 * administrator manages. Here they are the platform's default scope, which the product's
 * plugin_customization.ini (-pluginCustomization) fills.
 */
package com.ibm.rcp.managedsettings;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;

public class ManagedSettingsScope implements IScopeContext {

	public String getName() {
		return DefaultScope.SCOPE;
	}

	public IPath getLocation() {
		return null;
	}

	public IEclipsePreferences getNode(String qualifier) {
		return DefaultScope.INSTANCE.getNode(qualifier);
	}
}
