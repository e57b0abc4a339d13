/*
 * Runs each test against an activities server started from a seed file in a temporary folder: two
 * users and one activity, owned by the first user with the second as member, holding two entries
 * and a to-do. syncDown initializes the online and offline services and copies everything into the
 * local store; tests then switch modes through OAServiceManager, work on the offline service and
 * replay the queued commands through the online one. The uuid maps in the SynchDriver's
 * CommandProcessor link both sides, so tests translate uuids through them. After each test, online
 * mode is set before the local data is deleted, then the manager is disposed and the server
 * stopped.
 */
package com.ibm.openactivities.client.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.openactivities.client.ISyncServiceListener;
import com.ibm.openactivities.client.command.CommandProcessor;
import com.ibm.openactivities.data.Activity;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.data.Field;
import com.ibm.openactivities.data.FieldFileValue;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.internal.config.OpenActivitiesConfig;
import com.ibm.openactivities.internal.service.client.ReplayDriver;
import com.ibm.openactivities.internal.service.client.SynchDriver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.server.ActivitiesServer;

public class OfflineStoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ActivitiesServer server;
	private String url;

	@Before
	public void startServer() throws Exception {
		// These settings are made before the server starts and before any service is initialized;
		// the Derby error log goes into the temporary folder.
		System.setProperty("derby.stream.error.file", new File(tmp.getRoot(), "derby.log").getPath());
		System.setProperty("oa.junit4.http.client", "true");
		OpenActivitiesConfig.INSTANCE.setProperty("oa.max.file.synch", "-1");
		Path seed = tmp.newFile("seed.xml").toPath();
		// The counts below rest on this seed: two ACL entries come from the owner and the member,
		// and the three seeded nodes come back by their titles.
		Files.write(seed, ("<seed><user login='alice' password='pw' email='alice@example.com' name='Alice Allen'/>"
				+ "<user login='bob' password='pw' email='bob@example.com' name='Bob Brown'/>"
				+ "<activity owner='alice' title='Launch' tags='rocket' members='bob'>"
				+ "<node type='entry' title='Agenda' tags='notes' description='first steps'/>"
				+ "<node type='todo' title='Book room' assignedto='alice' due='2030-01-01'/>"
				+ "<node type='entry' title='Old notes'/>"
				+ "</activity></seed>").getBytes(StandardCharsets.UTF_8));
		server = ActivitiesServer.start(0, seed);
		// The URL is read from the running server rather than fixed.
		url = server.getUrl();
	}

	@After
	public void stopServer() {
		// deleteLocalData is refused in offline mode, so the mode goes back to online first;
		// otherwise a test ending offline would leave its store behind.
		OAServiceManager.setMode(OAServiceManager.MODE_ONLINE);
		OAServiceManager.deleteLocalData(url, "alice");
		OAServiceManager.dispose();
		server.stop();
	}

	/**
	 * Needs the server running; it returns the online service so tests can call and replay through
	 * it, and asserts that processActivities reports success.
	 */
	private OAService syncDown() throws Exception {
		OAService online = OAServiceManager.initializeService(url, "alice", "pw");
		OAServiceManager.initializeOfflineService(url, "alice", "pw");
		SynchDriver synch = SynchDriver.getInstance();
		synch.setSyncMode(SynchDriver.SYNCMODE_ALL);
		synch.setSnapshotDays(-1);
		assertTrue(synch.processActivities(new Listener()));
		return online;
	}

	/** A sync copies the activity with its entries, members, tags and files into the local store. */
	@Test
	public void syncCopiesActivitiesIntoTheLocalStore() throws Exception {
		// a file entry as the program's connector posts it (multipart: the entry, then the file)
		String activity = OAServiceManager.initializeService(url, "alice", "pw").getActivities().getNodes()[0].getUuid();
		// A multipart body: first the Atom entry, then the file part, both split by boundary b.
		String body = "--b\r\nContent-Type: application/atom+xml\r\n\r\n<entry xmlns='http://www.w3.org/2005/Atom'><title>Plan file</title></entry>"
				+ "\r\n--b\r\nContent-Disposition: attachment; filename=\"plan.txt\"\r\n\r\nstep one\r\n--b--\r\n";
		// Posted straight over HTTP with the basic credentials of the seeded owner, so the file
		// entry exists on the server before the sync runs.
		HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/service/atom2/activity?activityUuid=" + activity))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:pw".getBytes()))
				.header("Content-Type", "multipart/related; boundary=b").POST(BodyPublishers.ofString(body)).build(), BodyHandlers.discarding());
		syncDown();
		// Everything after this reads the local store only.
		OAServiceManager.setMode(OAServiceManager.MODE_OFFLINE);
		OAService offline = OAServiceManager.getOAService();
		NodeSummary[] activities = offline.getActivities().getNodes();
		assertEquals(1, activities.length);
		Activity launch = offline.getActivity(activities[0].getUuid());
		assertEquals("Launch", launch.getName());
		assertEquals("rocket", launch.getTagNamesString(Locale.ENGLISH));
		// The owner and the seeded member.
		assertEquals(2, offline.getACLEntries(launch.getUuid()).length);
		Map<String, NodeSummary> entries = byName(offline.getNodesInActivity(launch.getUuid()));
		// A TreeSet sorts the names, so the check does not depend on the store's order; the three
		// seeded nodes plus the posted file entry.
		assertEquals("[Agenda, Book room, Old notes, Plan file]", new TreeSet<String>(entries.keySet()).toString());
		assertEquals("notes", entries.get("Agenda").getTagNamesString(Locale.ENGLISH));
		ActivityNode file = offline.getActivityNode(entries.get("Plan file").getUuid());
		String uri = ((FieldFileValue) file.getFields(Field.FieldType.FILE).get(0)).getContentUri();
		// The file field's content URI resolves through the offline store to the bytes the
		// multipart body carried.
		assertEquals("step one", new String(offline.getContentByUuid(uri).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/**
	 * Offline, an entry is created, one edited and tagged, the to-do completed, one deleted and a mail with
	 * an attachment added; the replay sends these commands to the server, which then holds the changes.
	 */
	@Test
	public void offlineChangesAreReplayedToTheServer() throws Exception {
		OAService online = syncDown();
		OAServiceManager.setMode(OAServiceManager.MODE_OFFLINE);
		OAService offline = OAServiceManager.getOAService();
		String launch = offline.getActivities().getNodes()[0].getUuid();
		ActivityNode entry = new ActivityNode();
		entry.setType("entry");
		entry.setName("Written offline");
		entry.setDescription("on the train");
		offline.createActivityNode(launch, entry);
		// Each node is changed by name: edited and tagged, completed, or removed; the rest are
		// left as they are.
		for (NodeSummary n : offline.getNodesInActivity(launch).getNodes()) {
			if (n.getName().equals("Agenda")) {
				ActivityNode agenda = offline.getActivityNode(n.getUuid());
				agenda.setName("Agenda v2");
				offline.updateActivityNode(agenda);
				offline.addTagsToNode(agenda.getUuid(), new String[] { "offline" });
			} else if (n.getName().equals("Book room"))
				offline.setNodeCompletion(n, 1);
			else if (n.getName().equals("Old notes"))
				offline.remove(n);
		}
		ActivityNode mail = new ActivityNode();
		mail.setName("Budget mail");
		mail.setType("email");
		Content eml = new Content();
		eml.setMimeType("message/rfc822");
		// A mail with one text part and one attachment part, split by boundary b.
		eml.setInputStream(new ByteArrayInputStream(("Subject: Budget mail\nContent-Type: multipart/mixed; boundary=b\n\n--b\n\nThe figures.\n"
				+ "--b\nContent-Disposition: attachment; filename=figures.txt\n\nten\n--b--\n").getBytes(StandardCharsets.UTF_8)));
		offline.createActivityNodeWithEmail(launch, mail, eml, true);

		// Replay runs in online mode, sending the queued offline commands to the server.
		OAServiceManager.setMode(OAServiceManager.MODE_ONLINE);
		Listener listener = new Listener();
		online.replayCommands(listener);
		assertEquals(0, listener.conflicts);
		Map<String, NodeSummary> onServer = byName(online.getNodesInActivity(online.getActivities().getNodes()[0].getUuid()));
		// Old notes is gone, and the mail's attachment became a node of its own named after its
		// file.
		assertEquals("[Agenda v2, Book room, Budget mail, Written offline, figures.txt]", new TreeSet<String>(onServer.keySet()).toString());
		assertEquals(1, onServer.get("Book room").getCompletedState());
		assertEquals(onServer.get("Budget mail").getUuid(), onServer.get("figures.txt").getParentUuid());
		// The seeded tag and the one added offline are both kept.
		assertEquals("notes, offline", onServer.get("Agenda v2").getTagNamesString(Locale.ENGLISH));
		assertEquals("on the train", online.getActivityNode(onServer.get("Written offline").getUuid()).getDescription());
	}

	/** The store's status is 1 after a sync; deleting it is refused offline and empties it online. */
	@Test
	public void deleteLocalDataEmptiesTheStore() throws Exception {
		syncDown();
		// After a sync the status is OFFLINE_AVAILABLE.
		assertEquals(OAServiceManager.OFFLINE_AVAILABLE, OAServiceManager.getOfflineStatus(url, "alice"));
		OAServiceManager.setMode(OAServiceManager.MODE_OFFLINE);
		assertFalse(OAServiceManager.deleteLocalData(url, "alice"));
		OAServiceManager.setMode(OAServiceManager.MODE_ONLINE);
		assertTrue(OAServiceManager.deleteLocalData(url, "alice"));
		assertEquals(OAServiceManager.OFFLINE_UNINITIALISED, OAServiceManager.getOfflineStatus(url, "alice"));
		// Initializing the offline service again gives an empty store.
		assertEquals(0, OAServiceManager.initializeOfflineService(url, "alice", "pw").getActivities().getNodes().length);
	}

	/**
	 * Synced objects are mapped both ways between their online and offline uuids; an entry made
	 * offline is mapped to the new uuid the server gives it on replay, so the next sync does not
	 * copy it back as another entry.
	 */
	@Test
	public void uuidsAreMappedBetweenOnlineAndOffline() throws Exception {
		OAService online = syncDown();
		CommandProcessor commands = SynchDriver.getCommandProcessor();
		// A sync by itself queues no commands.
		assertFalse(commands.hasCommands());
		String onlineLaunch = online.getActivities().getNodes()[0].getUuid();
		String offlineLaunch = commands.mapOnLineToOffLineUuid(onlineLaunch);
		assertEquals(onlineLaunch, commands.mapOffLineToOnLineUuid(offlineLaunch));

		ActivityNode entry = new ActivityNode();
		entry.setType("entry");
		entry.setName("Written offline");
		String offlineEntry = OAServiceManager.getOAService(OAServiceManager.MODE_OFFLINE).createActivityNode(offlineLaunch, entry);
		online.replayCommands(new Listener());
		String onlineEntry = commands.mapOffLineToOnLineUuid(offlineEntry);
		// The server gave the entry a new uuid, and the map now points the offline uuid to it.
		assertNotEquals(offlineEntry, onlineEntry);
		assertEquals("Written offline", online.getActivityNode(onlineEntry).getName());

		assertTrue(SynchDriver.getInstance().processActivities(new Listener()));
		// Four nodes: the three seeded ones plus the replayed entry, not five, since the map keeps
		// the sync from copying the entry back.
		assertEquals(4, OAServiceManager.getOAService(OAServiceManager.MODE_OFFLINE).getNodesInActivity(offlineLaunch).getNodes().length);
	}

	/**
	 * An entry changed offline and on the server since the sync is not overwritten: the replay
	 * reports the conflict and keeps the offline text in a private conflict entry beneath it.
	 */
	@Test
	public void aConflictingEditIsReportedAndKeptApart() throws Exception {
		OAService online = syncDown();
		// The pause puts the server's change at a later time than the sync.
		Thread.sleep(100);
		String launch = online.getActivities().getNodes()[0].getUuid();
		ActivityNode agenda = online.getActivityNode(byName(online.getNodesInActivity(launch)).get("Agenda").getUuid());
		agenda.setDescription("changed on the server");
		online.updateActivityNode(agenda);
		OAService offline = OAServiceManager.getOAService(OAServiceManager.MODE_OFFLINE);
		ActivityNode local = offline.getActivityNode(SynchDriver.getCommandProcessor().mapOnLineToOffLineUuid(agenda.getUuid()));
		local.setDescription("changed offline");
		offline.updateActivityNode(local);

		Listener listener = new Listener();
		online.replayCommands(listener);
		assertEquals(1, listener.conflicts);
		// The server text wins on the entry itself.
		assertEquals("changed on the server", online.getActivityNode(agenda.getUuid()).getDescription());
		NodeSummary[] replies = online.getChildren(agenda.getUuid(), 0, 10).getNodes();
		// The offline text survives only as the one child of the entry.
		assertEquals(1, replies.length);
		ActivityNode conflict = online.getActivityNode(replies[0].getUuid());
		assertEquals(ReplayDriver.CONFLICT_NAME_PREFIX + "Agenda", conflict.getName());
		assertEquals("changed offline", conflict.getDescription());
		// The conflict entry is private, named with the replay prefix and the original name.
		assertTrue(conflict.isPrivate());
	}

	/** An entry moved on the server into a section is moved beneath that section by the next sync. */
	@Test
	public void anEntryMovedOnlineIntoASectionIsMovedByTheNextSync() throws Exception {
		OAService online = OAServiceManager.initializeService(url, "alice", "pw");
		String launch = online.getActivities().getNodes()[0].getUuid();
		ActivityNode section = new ActivityNode();
		section.setType("activities/section");
		section.setName("Phase one");
		// The section exists before the sync, so both it and the entry have offline uuids before
		// the move.
		online.createActivityNode(launch, section);
		syncDown();
		Thread.sleep(100);
		Map<String, NodeSummary> nodes = byName(online.getNodesInActivity(launch));
		online.moveNode(nodes.get("Agenda"), nodes.get("Phase one"), false);

		assertTrue(SynchDriver.getInstance().processActivities(new Listener()));
		CommandProcessor commands = SynchDriver.getCommandProcessor();
		OAService offline = OAServiceManager.getOAService(OAServiceManager.MODE_OFFLINE);
		ActivityNode agenda = offline.getActivityNode(commands.mapOnLineToOffLineUuid(nodes.get("Agenda").getUuid()));
		// The move arrives as a new parent, given by the section's offline uuid, one level down.
		assertEquals(commands.mapOnLineToOffLineUuid(nodes.get("Phase one").getUuid()), agenda.getParentUuid());
		assertEquals(2, agenda.getLevel());
	}

	/**
	 * Keys by name; a later node with the same name would replace an earlier one, so the names
	 * used here are unique.
	 */
	private static Map<String, NodeSummary> byName(NodeCollection nodes) {
		Map<String, NodeSummary> map = new HashMap<String, NodeSummary>();
		for (NodeSummary n : nodes.getNodes())
			map.put(n.getName(), n);
		return map;
	}

	/**
	 * Counts events whose status is STATUS_CONFLICT and ignores every other callback.
	 */
	static class Listener implements ISyncServiceListener {
		int conflicts;

		public void syncEventCompleted(int status, int count, int total, String message) {
			if (status == STATUS_CONFLICT)
				conflicts++;
		}

		public void syncActivityCreated(String activityUuid) {
		}
	}
}
