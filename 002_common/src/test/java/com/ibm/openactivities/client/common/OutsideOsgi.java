package com.ibm.openactivities.client.common;

import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.openactivities.client.common.service.OAService;
import com.ibm.openactivities.client.common.service.OAServiceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.PropertyResourceBundle;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.resource.DeviceResourceDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

import stubs.server.ActivitiesServer;

/**
 * The sidebar plug-in as the platform would load it, for plain unit tests: its bundle is this
 * module's folder (plugin.properties, icons, mimemap), its state folder the JVM's temp folder, and
 * with no display its images are none. And a user signed in to the server stand-in as the sidebar
 * does at start.
 */
public final class OutsideOsgi {

	private OutsideOsgi() {
	}

	public static void loadPlugin() throws Exception {
		if (ActivityshelfPlugin.getDefault() != null) {
			return;
		}
		ActivityshelfPlugin plugin = null;
		try {
			new ActivityshelfPlugin() {
				@Override
				public String getTempDirectory() {
					return System.getProperty("java.io.tmpdir");
				}

				@Override
				protected ImageRegistry createImageRegistry() {
					return new ImageRegistry(new NoDisplay());
				}
			};
		} catch (NullPointerException outsideOsgi) {
			// no framework to find the bundle in; the instance is registered all the same
		}
		plugin = ActivityshelfPlugin.getDefault();
		File folder = new File("").getAbsoluteFile();
		try (InputStream in = new FileInputStream(new File(folder, "plugin.properties"))) {
			set(ActivityshelfPlugin.class, plugin, "resourceBundle", new PropertyResourceBundle(in));
		}
		set(Plugin.class, plugin, "bundle", Proxy.newProxyInstance(Bundle.class.getClassLoader(),
				new Class<?>[] { Bundle.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getEntry":
						File entry = new File(folder, (String) args[0]);
						return entry.exists() ? entry.toURI().toURL() : null;
					case "getSymbolicName":
						return ActivityshelfPlugin.PLUGIN_ID;
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					default:
						return method.getReturnType() == boolean.class ? Boolean.FALSE
								: method.getReturnType().isPrimitive() ? 0 : null;
					}
				}));
	}

	/** Sets the field of the type in the target (null for a static field); gives the target. */
	static Object set(Class<?> type, Object target, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
		return target;
	}

	/** Images for no device: none is made. */
	private static final class NoDisplay extends ResourceManager {
		public Device getDevice() {
			return null;
		}

		public <R> R create(DeviceResourceDescriptor<R> descriptor) {
			return null;
		}

		public <R> void destroy(DeviceResourceDescriptor<R> descriptor) {
		}

		protected Image getDefaultImage() {
			return null;
		}

		public <R> R find(DeviceResourceDescriptor<R> descriptor) {
			return null;
		}
	}

	/**
	 * Signs the user (login:password) in, in place of whoever was signed in. Outside the platform
	 * the java.net connector drops port numbers from download URLs (the bundle's
	 * strip.portnumbers.from.urls is not readable), so the server is named by a host name that
	 * reaches the stand-in as its HTTP proxy.
	 */
	public static OAService signIn(ActivitiesServer server, String user) throws Exception {
		OAServiceManager.dispose();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		String[] login = user.split(":");
		// a host name per user, as java.net keeps the credentials that a host once took
		String host = "http://activities-" + login[0] + ".test";
		AccountsHelper.getDefault().setServerNameUsernameAndPassword(host, login[0], login[1]);
		return OAServiceManager.initializeService(host + "/activities", login[0], login[1]);
	}
}
