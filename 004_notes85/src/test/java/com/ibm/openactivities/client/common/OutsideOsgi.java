package com.ibm.openactivities.client.common;

import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.openactivities.client.common.service.OAService;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.notes85.Activator;

import java.nio.file.Paths;

import org.junit.rules.ExternalResource;

import stubs.server.ActivitiesServer;

/**
 * The plug-ins as the platform would load them, for plain unit tests, and the user signed in to the
 * server stand-in, seeded from seed.xml, around the test class that holds this as its @ClassRule.
 * The sidebar plug-in is made in its own package (its logger is named after the instance's package)
 * with the JVM's temp folder as its state folder. Outside the platform the connector drops port
 * numbers from its URLs, so the client is given a host name without port, and reaches the stand-in
 * as that host's HTTP proxy.
 */
public class OutsideOsgi extends ExternalResource {

	private static final String HOST = "http://activities.test";

	private ActivitiesServer server;

	@Override
	protected void before() throws Exception {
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
		try {
			new Activator();
		} catch (NullPointerException outsideOsgi) {
			// the same for the notes85 plug-in
		}
		server = ActivitiesServer.start(0, Paths.get(OutsideOsgi.class.getResource("/seed.xml").toURI()));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		AccountsHelper.getDefault().setServerNameUsernameAndPassword(HOST, "alice", "pw");
		OAServiceManager.initializeService(HOST + "/activities", "alice", "pw");
	}

	@Override
	protected void after() {
		OAServiceManager.dispose();
		server.stop();
	}

	public static OAService service() {
		return OAServiceManager.getOAService();
	}
}
