package com.ibm.openactivities.extension.chat.handler;

import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.lconn.client.service.LCDelegate;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.service.OAService;
import com.ibm.openactivities.client.common.service.OAServiceManager;

import org.junit.rules.ExternalResource;

import stubs.server.ActivitiesServer;

/**
 * The sidebar plug-in as the platform would load it (its state folder the JVM's temp folder), and the
 * first of the users (login:password:email) signed in to a server stand-in started for the test;
 * signed out and stopped after. (The uim plug-in's tests use it too, through this module's test jar.)
 */
public final class SignedIn extends ExternalResource {

	private final String[] users;

	private ActivitiesServer server;

	private OAService service;

	public SignedIn(String... users) {
		this.users = users;
	}

	public OAService service() {
		return service;
	}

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
		server = ActivitiesServer.start(0, users);
		String url = server.getUrl();
		String[] login = users[0].split(":");
		AccountsHelper.getDefault().setServerNameUsernameAndPassword(url.substring(0, url.lastIndexOf('/')), login[0], login[1]);
		LCDelegate.getInstance().reloginActivities();
		service = OAServiceManager.initializeService(url, login[0], login[1]);
	}

	@Override
	protected void after() {
		OAServiceManager.dispose();
		server.stop();
	}
}
