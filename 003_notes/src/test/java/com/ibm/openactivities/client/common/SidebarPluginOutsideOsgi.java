package com.ibm.openactivities.client.common;

/**
 * The sidebar plug-in as the platform would load it, for plain unit tests: its state (temp) folder
 * is the JVM's. (In the plug-in's own package: its logger is named after the instance's package.)
 */
public final class SidebarPluginOutsideOsgi {

	private SidebarPluginOutsideOsgi() {
	}

	public static void load() {
		if (ActivityshelfPlugin.getDefault() == null) {
			try {
				new ActivityshelfPlugin() {
					@Override
					public String getTempDirectory() {
						return System.getProperty("java.io.tmpdir");
					}
				};
			} catch (NullPointerException outsideOsgi) {
				// no bundle to read plugin.properties from; the instance is registered all the same
			}
		}
	}
}
