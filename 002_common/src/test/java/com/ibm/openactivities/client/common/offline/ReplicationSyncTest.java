package com.ibm.openactivities.client.common.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.SignedIn;
import com.ibm.openactivities.client.common.components.SyncDriverExtension;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.openactivities.client.common.preferences.PlatformOutsideOsgi;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.Rule;
import org.junit.Test;

/**
 * "Synchronize with the replication schedule". The host makes and runs the driver that
 * plugin.xml contributes to its replication (com.ibm.notes.client.notesSync) each time it
 * replicates; the driver syncs only while the sidebar is set to follow that schedule.
 */
public class ReplicationSyncTest {

	@Rule
	public final SignedIn server = SignedIn.users("alice:pw");

	@Test
	public void theReplicationRunsTheSidebarsDriverWhichKeepsToTheSetting() throws Exception {
		PlatformOutsideOsgi.load();
		IConfigurationElement[] drivers = Platform.getExtensionRegistry().getConfigurationElementsFor("com.ibm.notes.client.notesSync");
		assertEquals(1, drivers.length);
		Job driver = (Job) drivers[0].createExecutableExtension("class");
		assertTrue(driver instanceof SyncDriverExtension);

		// set to the sidebar's own schedule: the replication's run does nothing
		ActivityshelfPlugin.getDefault().getPreferenceStore().setValue(ActivitiesPreferences.SYNC_VIA_NOTES_SCHEDULE, false);
		driver.schedule();
		driver.join();
		assertEquals(IStatus.CANCEL, driver.getResult().getSeverity());
	}
}
