package com.ibm.openactivities.client.common.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.openactivities.client.common.preferences.PlatformOutsideOsgi;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Synchronizing the local copy on the sidebar's own schedule (the schedule dialog's times and
 * interval, which the offline sync scheduler follows when the host's replication does not).
 */
public class OfflineSyncScheduleTest {

	private static ActivitiesPreferences prefs;

	@BeforeClass
	public static void load() throws Exception {
		PlatformOutsideOsgi.load();
		prefs = ActivitiesPreferences.getDefault();
	}

	/** The daily window from hours from to to (0-23, so it may pass midnight), whole hours. */
	private static boolean within(int from, int to) {
		prefs.setSyncSchedulePriority(ActivitiesPreferences.SYNC_SCHEDULE_PRIORITY_NORMAL);
		prefs.setSyncScheduleStartTimeHour((from + 24) % 24);
		prefs.setSyncScheduleStartTimeMin(0);
		prefs.setSyncScheduleEndTimeHour((to + 24) % 24);
		prefs.setSyncScheduleEndTimeMin(0);
		prefs.setSyncScheduleFrequency(15);
		return OfflineSyncScheduler.getInstance(null).isWithinSyncTimePeriod2();
	}

	@Test
	public void aScheduledSyncRunsOnlyWithinTheDailyWindow() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		assertTrue(within(hour - 1, hour + 1));
		assertFalse(within(hour + 2, hour + 3));
		// a window that passes midnight holds the hours after its start and before its end
		assertFalse(within(hour + 1, hour - 1));
		assertTrue(within(hour - 2, hour - 3));
		assertEquals(15 * 60000, OfflineSyncScheduler.getInstance().getTimeToSyncFrequency2());
	}
}
