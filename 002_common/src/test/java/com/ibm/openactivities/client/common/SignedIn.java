package com.ibm.openactivities.client.common;

import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeSummary;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.rules.ExternalResource;

import stubs.server.ActivitiesServer;

/**
 * The server stand-in for a test class (as a ClassRule) or for each test (as a Rule): started once
 * the plug-in is loaded, with its users or its seed, and a user signed in as the sidebar does at
 * start; signed out and stopped after.
 */
public final class SignedIn extends ExternalResource {

	private final String seed;

	private final String[] users;

	private ActivitiesServer server;

	private SignedIn(String seed, String... users) {
		this.seed = seed;
		this.users = users;
	}

	/** The stand-in with the given users (login:password), the first one signed in. */
	public static SignedIn users(String... users) {
		return new SignedIn(null, users);
	}

	/** The stand-in seeded with the document (its format is described in the stand-in's Store), alice signed in. */
	public static SignedIn seed(String xml) {
		return new SignedIn(xml);
	}

	/** The node of that name in the list; null when there is none. */
	public static NodeSummary named(NodeCollection list, String name) {
		for (NodeSummary node : list.getNodes()) {
			if (name.equals(node.getName())) {
				return node;
			}
		}
		return null;
	}

	/** Signs the user (login:password) in, in place of whoever was signed in. */
	public void signIn(String user) throws Exception {
		OutsideOsgi.signIn(server, user);
	}

	@Override
	protected void before() throws Exception {
		OutsideOsgi.loadPlugin();
		Path file = null;
		if (seed != null) {
			file = Files.createTempFile("seed", ".xml");
			Files.write(file, seed.getBytes(StandardCharsets.UTF_8));
		}
		server = ActivitiesServer.start(0, file, users);
		OutsideOsgi.signIn(server, seed == null ? users[0] : "alice:pw");
	}

	@Override
	protected void after() {
		OAServiceManager.dispose();
		server.stop();
	}
}
