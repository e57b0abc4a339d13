package com.ibm.openactivities.internal.service.client;

import static org.junit.Assert.assertEquals;

import com.ibm.openactivities.client.command.CommandProcessor;
import com.ibm.openactivities.data.Activity;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OfflineStoreTest {
	private static final String SERVER = "http://localhost";
	private static final String USER = "amy@example.org";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The local connector creates the Derby store in the data folder, keeps an activity made
	 * offline, queues its command for replay, and deleteLocalData removes the store.
	 */
	@Test
	public void createsStoreKeepsActivityAndQueuesItsCommand() throws Exception {
		System.setProperty("oa.junit4", "true");
		System.setProperty("derby.stream.error.file", new File(tmp.getRoot(), "derby.log").getPath());
		System.setProperty("activities.data.folder", tmp.getRoot().getPath());
		System.setProperty("oa.junit4.mpCreate", "yes");
		System.setProperty("oa.junit4.mpName", "Amy Lee");
		System.setProperty("oa.junit4.mpID", "member-amy");

		OapConnectorPOJO local = new OapConnectorPOJO(SERVER, USER);
		assertEquals(1, OapConnectorPOJO.getOfflineStatus(SERVER, USER));

		Activity activity = new Activity();
		activity.setName("Offline plan");
		String uuid = local.createActivity(activity);

		assertEquals("Offline plan", local.getActivityByUuid(uuid).getName());
		CommandProcessor commands = SynchDriver.getCommandProcessor();
		assertEquals("createActivity", commands.getCommand().getName());

		OapConnectorPOJO.deleteLocalData(SERVER, USER);
		assertEquals(0, OapConnectorPOJO.getOfflineStatus(SERVER, USER));
	}
}
