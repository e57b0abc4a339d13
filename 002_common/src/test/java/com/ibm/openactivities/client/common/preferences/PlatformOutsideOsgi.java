/*
 * Sets up what plain unit tests need from the Eclipse platform: a standalone extension registry,
 * made the default and filled from three plugin.xml files, and an in-memory preference store
 * swapped into the sidebar plug-in. load is the single entry point, and tests call it before
 * touching preferences or the registry. The registry setup runs only once, guarded by the static
 * field and the synchronized method. InMemory forwards every read, write and listener call it
 * overrides to a JFace PreferenceStore, so values live only for the run and listeners still hear
 * each change.
 */
package com.ibm.openactivities.client.common.preferences;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.OutsideOsgi;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * What the platform gives the sidebar and that plain unit tests lack: an extension registry holding
 * this plug-in's, the service plug-in's and the host's plugin.xml, and the sidebar's preferences
 * (the platform's preferences service is not there: they are kept in memory, and their listeners
 * are told of each change).
 */
public final class PlatformOutsideOsgi {

	/**
	 * One object serves as both master and user token; addContribution must be given the same
	 * object, or the registry rejects the contribution.
	 */
	private static final Object TOKEN = new Object();

	private static IExtensionRegistry registry;

	private PlatformOutsideOsgi() {
	}

	/** The plug-in's preference store, kept in memory. */
	private static final class InMemory extends ScopedPreferenceStore {
		private final PreferenceStore values = new PreferenceStore();

		InMemory() {
			super(InstanceScope.INSTANCE, ActivityshelfPlugin.PLUGIN_ID);
		}

		public boolean contains(String name) {
			return values.contains(name);
		}

		public boolean getBoolean(String name) {
			return values.getBoolean(name);
		}

		public int getInt(String name) {
			return values.getInt(name);
		}

		public long getLong(String name) {
			return values.getLong(name);
		}

		public String getString(String name) {
			return values.getString(name);
		}

		public void setValue(String name, boolean value) {
			values.setValue(name, value);
		}

		public void setValue(String name, int value) {
			values.setValue(name, value);
		}

		public void setValue(String name, long value) {
			values.setValue(name, value);
		}

		public void setValue(String name, String value) {
			values.setValue(name, value);
		}

		public void setToDefault(String name) {
			values.setToDefault(name);
		}

		public void addPropertyChangeListener(IPropertyChangeListener listener) {
			values.addPropertyChangeListener(listener);
		}

		public void removePropertyChangeListener(IPropertyChangeListener listener) {
			values.removePropertyChangeListener(listener);
		}
	}

	public static synchronized void load() throws Exception {
		// The plug-in is loaded on every call, before the early return.
		OutsideOsgi.loadPlugin();
		if (registry != null) {
			return;
		}
		// A null storage location means nothing is cached on disk.
		registry = RegistryFactory.createRegistry(null, TOKEN, TOKEN);
		// Made the default so that code asking RegistryFactory or Platform for the extension
		// registry gets this one.
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		// Paths are relative to the working directory; the host stub is added first and this
		// plug-in last.
		String[][] plugins = { { "stubs.host", "../stubs/host/plugin.xml" }, { "com.ibm.openactivities.client.common.service", "../001_ibm/plugin.xml" },
				{ "com.ibm.openactivities.client.common", "plugin.xml" } };
		for (String[] plugin : plugins) {
			try (InputStream in = new FileInputStream(new File(plugin[1]))) {
				// Contributions are not persisted; each is named by its file path and has no
				// translation bundle.
				registry.addContribution(in, ContributorFactorySimple.createContributor(plugin[0]), false, plugin[1], null, TOKEN);
			}
		}
		// AbstractUIPlugin keeps its store in a private field; setting it by reflection makes
		// getPreferenceStore return the in-memory store.
		Field store = AbstractUIPlugin.class.getDeclaredField("preferenceStore");
		store.setAccessible(true);
		store.set(ActivityshelfPlugin.getDefault(), new InMemory());
		// Clearing the singleton before getDefault rebuilds ActivitiesPreferences on the new
		// store; in the other order it would keep the old one.
		ActivitiesPreferences._instance = null;
		ActivitiesPreferences.getDefault();
	}
}
