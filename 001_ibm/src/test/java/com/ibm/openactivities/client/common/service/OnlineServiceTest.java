/*
 * Runs every test twice through JUnit's Parameterized runner, once with useHttpClient "true" and
 * once with "false", against one ActivitiesServer that serves the users alice and bob for the
 * whole class. Before each test the value goes into the oa.junit4.http.client property and a new
 * OAService is opened as alice, and serverUrl picks the address for that run. Activity names, and
 * the URI in the related-URI test, carry the parameter value, so the two runs on the shared server
 * create distinct names. The helpers find, contains and hasMember search what the service returns
 * by uuid or by member email.
 */
package com.ibm.openactivities.client.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeFalse;

import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.Activity;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.data.Field;
import com.ibm.openactivities.data.FieldFileValue;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.data.EventLogEntry;
import com.ibm.openactivities.exception.NotFoundException;
import com.ibm.rcp.accounts.Account;
import com.ibm.rcp.accounts.AccountsManagerFactory;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

import stubs.server.ActivitiesServer;

/**
 * The online service calls, through OAServiceManager as the sidebar drives it, against the server stand-in,
 * over both connectors: commons-httpclient (use.http.client on) and java.net (off).
 */
@RunWith(Parameterized.class)
public class OnlineServiceTest {

	/**
	 * Outside the platform the java.net connector drops port numbers from its URLs (the bundle's
	 * strip.portnumbers.from.urls is not readable, so its default applies). It therefore reaches
	 * the stand-in as the HTTP proxy of these host names, and the host's accounts answer the
	 * password challenges as they do in the program.
	 */
	private static final String JAVA_NET_HOST = "http://activities.test";

	/**
	 * Host whose account holds the wrong password for alice; only refusesWrongCredentials connects
	 * through it.
	 */
	private static final String INTRUDER_HOST = "http://intruder.test";

	/**
	 * One server for the class and both parameter values, so data created by earlier tests stays
	 * on it.
	 */
	private static ActivitiesServer server;

	/**
	 * The name pattern puts the connector value into each test's reported name.
	 */
	@Parameters(name = "use.http.client={0}")
	public static Object[] connectors() {
		// Strings rather than booleans because the value is written as it is into a system
		// property and appended to activity names.
		return new Object[] { "true", "false" };
	}

	/**
	 * Index 0 by default: the runner sets this field from connectors() before each test.
	 */
	@Parameter
	public String useHttpClient;

	private OAService oa;

	@BeforeClass
	public static void startServer() throws Exception {
		// The two users are given as name:password pairs; the port the server reports is read back
		// just below for the proxy settings.
		server = ActivitiesServer.start(0, "alice:pw", "bob:pw");
		// java.net honours the standard http.proxyHost and http.proxyPort properties, so requests
		// to the test host names are sent to this local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		addAccount("Connections", JAVA_NET_HOST, "pw");
		addAccount("Intruder", INTRUDER_HOST, "wrong");
	}

	/**
	 * Both accounts use the user name alice; only the server and the password differ between them.
	 */
	private static void addAccount(String name, String server, String password) {
		Account account = new Account(name);
		account.setProperty("server", server);
		account.setProperty("username", "alice");
		account.setPassword(password);
		AccountsManagerFactory.getAccountsManager().addAccount(account);
	}

	@AfterClass
	public static void stopServer() {
		// Runs once after all tests of both parameter values, since class-level methods run once
		// for a Parameterized class.
		server.stop();
	}

	@Before
	public void connect() throws Exception {
		// Written before initializeService so the service opened on the next line sees this run's
		// value.
		System.setProperty("oa.junit4.http.client", useHttpClient);
		oa = OAServiceManager.initializeService(serverUrl(JAVA_NET_HOST), "alice", "pw");
	}

	private String serverUrl(String javaNetHost) {
		return Boolean.parseBoolean(useHttpClient) ? server.getUrl() : javaNetHost + "/activities";
	}

	private String newActivity(String name, String... tags) throws Exception {
		// The name gets the parameter as a suffix, e.g. "Launch true", so the two runs do not
		// collide on the shared server.
		String uuid = oa.createActivity(name + " " + useHttpClient, null, "about " + name, tags);
		assertNotNull(uuid);
		return uuid;
	}

	/**
	 * Linear scan that returns the first summary with the uuid, or null when none matches.
	 */
	private static NodeSummary find(NodeCollection nc, String uuid) {
		for (NodeSummary n : nc.getNodes())
			if (uuid.equals(n.getUuid()))
				return n;
		return null;
	}

	private static boolean contains(NodeCollection nc, String uuid) {
		return find(nc, uuid) != null;
	}

	private static boolean hasMember(AclEntry[] entries, String email) {
		for (AclEntry e : entries)
			if (email.equals(e.getMemberProfile().getEmail()))
				return true;
		return false;
	}

	@Test
	public void connectsAndReadsTheMemberProfile() throws Exception {
		// Checks the connection, the profile of the signed-in user and the version string the
		// server reports.
		assertEquals(OAService.HAS_SERVICE, oa.hasService());
		assertEquals("alice@example.com", oa.getMembershipProfile().getEmail());
		assertEquals("3.0", oa.getServerVersion());
	}

	@Test
	public void refusesWrongCredentials() throws Exception {
		// Replaces oa for this test only; the @Before method opens a new service for the next
		// test.
		oa = OAServiceManager.initializeService(serverUrl(INTRUDER_HOST), "alice", "wrong");
		// A refused login shows up here as a null list rather than as an exception.
		assertNull(oa.getActivities());
	}

	@Test
	public void reportsAMissingActivity() throws Exception {
		// Absence is reported two ways: a missing activity throws NotFoundException, while a
		// missing node comes back as null.
		try {
			oa.getActivity("no-such-activity");
			fail();
		} catch (NotFoundException e) {
			// expected
		}
		assertNull(oa.getActivityNode("no-such-entry"));
	}

	@Test
	public void createsAnActivityWithMembersAndTags() throws Exception {
		String uuid = newActivity("Launch", "alpha", "beta");
		// Bob is passed in the first array; the other two arrays are left empty.
		oa.addToACL(uuid, new String[] { "bob@example.com" }, new String[0], new String[0]);

		Activity a = oa.getActivity(uuid);
		assertEquals("Launch " + useHttpClient, a.getName());
		// The tags come back in the order they were given.
		assertEquals(Arrays.asList("alpha", "beta"), Arrays.asList(a.getTagNames()));
		assertTrue(hasMember(oa.getACLEntries(uuid), "bob@example.com"));
		assertTrue(contains(oa.getActivities(), uuid));
	}

	@Test
	public void createsEntriesOfEveryKindAndReadsThemBack() throws Exception {
		String act = newActivity("Kinds");
		String entry = oa.createActivityNode("Entry", "text", "activities/entry", null, act);
		String todo = oa.createActivityNode("To do", "task", "activities/task", null, act);
		String section = oa.createActivityNode("Section", null, "activities/section", null, act);
		// The reply's parent is the entry, not the activity, which the getParentUuid check below
		// relies on.
		String comment = oa.createActivityNode("Reply", "answer", "activities/reply", entry, act);

		assertEquals("text", oa.getActivityNode(entry).getDescription());
		assertEquals("activities/task", oa.getActivityNode(todo).getType());
		assertEquals("activities/section", oa.getActivityNode(section).getType());
		ActivityNode reply = oa.getActivityNode(comment);
		assertEquals("activities/reply", reply.getType());
		assertEquals(entry, reply.getParentUuid());
		// All four nodes are listed, including the reply nested under the entry; the activity
		// itself is not counted.
		assertEquals(4, oa.getNodesInActivity(act).getNodes().length);
	}

	@Test
	public void attachesAFileAndDownloadsIt() throws Exception {
		String act = newActivity("Files");
		Content file = new Content();
		file.setFileName("notes.txt");
		file.setMimeType("text/plain");
		file.setInputStream(new ByteArrayInputStream("file body".getBytes("UTF-8")));
		// 9 is the byte length of "file body" in UTF-8.
		file.setSize(9);
		String uuid = oa.createActivityNode("Filed", "see file", "activities/entry", null, act,
				Collections.singletonList(file));

		// fileUri finds where the connector stored the file before it is downloaded.
		Content download = oa.getContentByUuid(fileUri(oa.getActivityNode(uuid)));
		assertEquals("notes.txt", download.getFileName());
		assertEquals("file body", new String(download.getInputStream().readAllBytes(), "UTF-8"));
		// Releases the download's stream once it has been read.
		download.dispose();
	}

	/**
	 * The java.net connector posts the entry and its files together, so the file is a field of the
	 * entry; the httpclient connector posts the file first, so it is the entry's content.
	 */
	private static String fileUri(ActivityNode node) {
		// The first field that is both a FieldFileValue and of type FILE wins; without one the
		// node's own content URI is used.
		for (Object f : node.getFields())
			if (f instanceof FieldFileValue && ((Field) f).getType() == Field.FieldType.FILE)
				return ((FieldFileValue) f).getContentUri();
		return node.getContentUri();
	}

	@Test
	public void updatesAnEntry() throws Exception {
		String act = newActivity("Edits");
		// The node is read back and edited so that updateActivityNode receives the whole node.
		ActivityNode node = oa.getActivityNode(oa.createActivityNode("Draft", "old", "activities/entry", null, act));
		node.setName("Final");
		node.setDescription("new");
		oa.updateActivityNode(node);

		ActivityNode read = oa.getActivityNode(node.getUuid());
		assertEquals("Final", read.getName());
		assertEquals("new", read.getDescription());
	}

	@Test
	public void listsMyActivitiesInEachView() throws Exception {
		String uuid = newActivity("Views");
		String todo = oa.createActivityNode("Task", null, "activities/task", null, uuid);
		assertTrue(contains(oa.getActivities(), uuid));
		// getMyTasks lists the task node by its own uuid, not the activity's.
		assertTrue(contains(oa.getMyTasks(0, 50), todo));
		// A new activity is neither a template nor public, so it must be absent from both lists.
		assertFalse(contains(oa.getTemplateActivities(0, 50), uuid));
		assertFalse(contains(oa.getPublicActivities(0, 50), uuid));
	}

	@Test
	public void marksAnActivityCompleteAndIncomplete() throws Exception {
		String uuid = newActivity("Done");
		oa.markActivityComplete(uuid);
		assertTrue(contains(oa.getCompletedActivities(0, 50), uuid));
		// After markActivityComplete the activity's completed state reads 1.
		assertEquals(1, oa.getActivity(uuid).getCompletedState());
		oa.markActivityIncomplete(uuid);
		assertFalse(contains(oa.getCompletedActivities(0, 50), uuid));
	}

	@Test
	public void changesThePriority() throws Exception {
		String uuid = newActivity("Urgent");
		// 3000 is the value this test expects to be listed under
		// NodeRetrievalOptions.Priority.HIGH.
		oa.changeActivityPriority(oa.getActivity(uuid), 3000);
		assertEquals(3000, oa.getActivity(uuid).getPriority());
		assertTrue(contains(oa.getActivitiesByPriority(0, 50, NodeRetrievalOptions.Priority.HIGH), uuid));
	}

	@Test
	public void tunesAnActivityOutAndIn() throws Exception {
		String uuid = newActivity("Noise");
		Activity a = oa.getActivity(uuid);
		// A tuned-out activity is dropped from the main list and shows only in the tuned-out view
		// until it is tuned back in.
		oa.tuneOutActivity(a);
		assertTrue(contains(oa.getTunedoutActivities(0, 50), uuid));
		assertFalse(contains(oa.getActivities(), uuid));
		oa.tuneInActivity(a);
		assertTrue(contains(oa.getActivities(), uuid));
	}

	@Test
	public void addsAndRemovesTags() throws Exception {
		String uuid = newActivity("Tagged", "alpha");
		// Adding gamma and then removing alpha must leave gamma as the only tag.
		oa.addTagsToNode(uuid, new String[] { "gamma" });
		oa.removeTagsFromNode(uuid, new String[] { "alpha" });
		assertEquals(Arrays.asList("gamma"), Arrays.asList(oa.getActivity(uuid).getTagNames()));
	}

	@Test
	public void addsAndRemovesMembers() throws Exception {
		String uuid = newActivity("Team");
		oa.addToACL(uuid, new String[] { "bob@example.com" }, new String[0], new String[0]);
		// removeACLEntries takes member ids, so bob's id is looked up from the ACL by his email
		// first.
		String bob = null;
		for (AclEntry e : oa.getACLEntries(uuid))
			if ("bob@example.com".equals(e.getMemberProfile().getEmail()))
				bob = e.getMemberId();
		assertNotNull(bob);
		oa.removeACLEntries(uuid, new String[] { bob });
		assertFalse(hasMember(oa.getACLEntries(uuid), "bob@example.com"));
	}

	@Test
	public void deletesAndRestoresAnEntry() throws Exception {
		String act = newActivity("Trash");
		String entry = oa.createActivityNode("Gone", null, "activities/entry", null, act);
		oa.remove(entry);
		assertTrue(contains(oa.getNodesInTrash(0, 50), entry));
		// undelete takes the summary as the trash lists it, so it is fetched from there rather
		// than built.
		oa.undelete(new NodeSummary[] { find(oa.getNodesInTrash(0, 50), entry) });
		assertFalse(contains(oa.getNodesInTrash(0, 50), entry));
		assertTrue(contains(oa.getNodesInActivity(act), entry));
	}

	@Test
	public void completesTypeAhead() throws Exception {
		String act = newActivity("Typeahead");
		oa.createActivityNode("Typed entry", null, "activities/entry", null, act);
		// The prefix "Typeah" must match the name with its parameter suffix, such as "Typeahead
		// false".
		assertTrue(Arrays.asList(oa.findActivityByName("Typeah")).contains("Typeahead " + useHttpClient));
		assertTrue(Arrays.asList(oa.findEntriesInActivityByName("Typed", act, null)).contains("Typed entry"));
		// The second argument is false here; the first display name must begin with Bob and his
		// email.
		assertTrue(oa.findMemberDisplayNames("bo", false)[0].startsWith("Bob <bob@example.com>"));
	}

	@Test
	public void findsActivitiesRelatedToAUri() throws Exception {
		String act = newActivity("Linked");
		// The URI includes the parameter so that each run only finds its own link.
		String uri = "http://example.com/doc-" + useHttpClient;
		// The URI appears only in the entry's description text.
		oa.createActivityNode("Link", "see " + uri, "activities/entry", null, act);
		assertTrue(contains(oa.getActivitiesRelatedToUri(uri, 0, 50), act));
		assertFalse(contains(oa.getActivitiesRelatedToUri("http://example.com/none", 0, 50), act));
	}

	@Test
	public void readsTheHistory() throws Exception {
		// Skipped when use.http.client is true.
		assumeFalse("the httpclient connector reads no history", Boolean.parseBoolean(useHttpClient));
		String act = newActivity("History");
		String entry = oa.createActivityNode("Event", null, "activities/entry", null, act);
		List<EventLogEntry> events = oa.getActivityHistory(act, null);
		// The events are checked newest first: the entry's creation is first in the list and the
		// activity's creation is last.
		assertEquals(entry, events.get(0).getObjectUuid());
		assertEquals(EventLogEntry.Type.CREATENODE, events.get(0).getType());
		assertEquals(act, events.get(events.size() - 1).getObjectUuid());
		assertEquals(EventLogEntry.Type.CREATEACTIVITY, events.get(events.size() - 1).getType());
		assertFalse(oa.getHistory(null).isEmpty());
	}
}
