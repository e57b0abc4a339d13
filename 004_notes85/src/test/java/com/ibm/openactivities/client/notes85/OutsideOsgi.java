package com.ibm.openactivities.client.notes85;

import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.openactivities.client.common.SidebarPluginOutsideOsgi;
import com.ibm.openactivities.client.common.service.OAService;
import com.ibm.openactivities.client.common.service.OAServiceManager;

import java.nio.file.Paths;

import stubs.server.ActivitiesServer;

/**
 * The plug-ins as the platform would load them, for plain unit tests, and the user signed in to the
 * server stand-in, seeded from seed.xml.
 */
public final class OutsideOsgi {

	private OutsideOsgi() {
	}

	public static ActivitiesServer startServerAndSignIn() throws Exception {
		SidebarPluginOutsideOsgi.load();
		try {
			new Activator();
		} catch (NullPointerException outsideOsgi) {
			// no bundle to read plugin.properties from; the instance is registered all the same
		}
		ActivitiesServer server = ActivitiesServer.start(0, Paths.get(OutsideOsgi.class.getResource("/seed.xml").toURI()));
		String url = server.getUrl();
		AccountsHelper.getDefault().setServerNameUsernameAndPassword(url.substring(0, url.lastIndexOf('/')), "alice", "pw");
		OAServiceManager.initializeService(url, "alice", "pw");
		return server;
	}

	public static OAService service() {
		return OAServiceManager.getOAService();
	}
}
