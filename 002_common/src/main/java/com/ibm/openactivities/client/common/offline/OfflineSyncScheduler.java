/*
 * Runs a recurring Eclipse Job that pulls activities from the server into local storage while the
 * clock is inside a configured sync window. One shared instance holds the panel to sync, the
 * preferences and an inner settings object. startSynchronizer creates the job and schedules its
 * first run one interval ahead. Each run checks the window, the offline flag and the schedule
 * preference, syncs if all pass, then reschedules itself. notifySynchronizer restarts the job when
 * the frequency preference no longer matches the one recorded at the last scheduling.
 */
package com.ibm.openactivities.client.common.offline;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.components.ActivityPanel;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;

import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

public class OfflineSyncScheduler {

  /**
   * Created by the first getInstance(panel) call; panels passed to later calls are ignored.
   */
  private static OfflineSyncScheduler _offlineScheduler = null;

  private ActivityPanel _activityPanel;

  private ActivitiesPreferences _prefs;

  private SyncScheduleSettings _settings;
  
  /**
   * Interval in milliseconds used for the last scheduling; notifySynchronizer compares the current
   * preference against it.
   */
  int _currentFrequency;

  /**
   * Stays null until startSynchronizer runs with sync not driven by the Notes schedule.
   */
  Job _syncScheduleJob;

  public static OfflineSyncScheduler getInstance(ActivityPanel panel) {
    if (_offlineScheduler == null)
      _offlineScheduler = new OfflineSyncScheduler(panel);
    return _offlineScheduler;
  }

  /**
   * Returns null until getInstance(panel) has created the instance.
   */
  public static OfflineSyncScheduler getInstance() {
    if (_offlineScheduler == null)
      return null;
    return _offlineScheduler;
  }

  protected OfflineSyncScheduler(ActivityPanel panel) {
    this._activityPanel = panel;
    _prefs = ActivitiesPreferences.getDefault();
    this._settings = new SyncScheduleSettings();
  }

  /**
   * Works in whole hours read from resource strings, with both ends inclusive: with start 8 and
   * end 22, 22:45 counts as inside. The job uses isWithinSyncTimePeriod2 instead.
   */
  public boolean isWithinSyncTimePeriod() {
    boolean result = false;
    int startTime = this._settings.getStartTime();
    int endTime = this._settings.getEndTime();
    Calendar calendar = Calendar.getInstance();
    int hour24 = calendar.get(Calendar.HOUR_OF_DAY);

    if (!_settings.isSyncDay())
      return false;
    if (hour24 >= startTime && hour24 <= endTime)
      result = true;
    return result;
  }
  
  /**
   * Minute-precise window read from preferences; the start is inclusive and the end exclusive in
   * the same-day case.
   */
  public boolean isWithinSyncTimePeriod2() {

    boolean result = false;

    // only sync on selected days
    if (!_settings.isSyncDay())
      return false;

    int defaultStartHour = 8;
    int defaultStartMinute = 0;
    int defaultEndHour = 22;
    int defaultEndMinute = 0;

    int syncScheduleStartTimeHour = _prefs.getSyncScheduleStartTimeHour();
    int syncScheduleStartTimeMin = _prefs.getSyncScheduleStartTimeMin();
    int syncScheduleEndTimeHour = _prefs.getSyncScheduleEndTimeHour();
    int syncScheduleEndTimeMin = _prefs.getSyncScheduleEndTimeMin();

    Calendar calendar = Calendar.getInstance();

    boolean spansOverMidnight = false;

    // first check if the start hour is greater than the end hour
    if (syncScheduleStartTimeHour > syncScheduleEndTimeHour) {
      spansOverMidnight = true;
    }
    else if (syncScheduleStartTimeHour == syncScheduleEndTimeHour) {
      if (syncScheduleStartTimeMin > syncScheduleEndTimeMin)
        spansOverMidnight = true;
    }

    int currentHour = calendar.get(Calendar.HOUR_OF_DAY); // 0-23
    int currentMinute = calendar.get(Calendar.MINUTE); // 0 - 59

    if (spansOverMidnight) {
      // it spans over midnight, so we are in the sync time period
      // if we are after the start time OR before the stop time
      if ((syncScheduleStartTimeHour < currentHour) && (syncScheduleEndTimeHour < currentHour)) {
        result = true;
      }
      else if ((syncScheduleStartTimeHour > currentHour) && (syncScheduleEndTimeHour > currentHour)) {
        result = true;
      }
      else if ((syncScheduleStartTimeHour == currentHour) && (syncScheduleEndTimeHour == currentHour)) {
        if (currentMinute < syncScheduleStartTimeMin && currentMinute > syncScheduleEndTimeMin)
          result = false;
        else
          result = true;
      }
      else if ((syncScheduleStartTimeHour == currentHour) && (syncScheduleStartTimeMin <= currentMinute)) {
        result = true;
      }
      else if ((syncScheduleEndTimeHour == currentHour) && (syncScheduleEndTimeMin > currentMinute)) {
        result = true;
      }
      return result;
    }

    // it spans from e.g. 0900 to 1700 on the same day
    // so we are in the sync time period if we are after the start time
    // AND
    // before the stop time
    if (syncScheduleStartTimeHour < currentHour && currentHour < syncScheduleEndTimeHour) {
      result = true;
    }
    else if (syncScheduleStartTimeHour == currentHour && syncScheduleEndTimeHour == currentHour) {
      if (currentMinute >= syncScheduleStartTimeMin && currentMinute < syncScheduleEndTimeMin)
        result = true;
      else
        result = false;
    }
    else if (syncScheduleStartTimeHour == currentHour) {
      if (syncScheduleStartTimeMin <= currentMinute)
        result = true;
    }
    else if (syncScheduleEndTimeHour == currentHour) {
      if (currentMinute < syncScheduleEndTimeMin)
        result = true;
    }

    return result;

  }

  /**
   * Reads whole-hour window bounds from resource strings and the sync priority from the enclosing
   * scheduler's preferences.
   */
  public class SyncScheduleSettings {
    public SyncScheduleSettings() {
      ActivityshelfPlugin.getResourceString("activities.enable.local.mode.sync.schedule");
    }

    public int getStartTime() {
      int startHour = 8;
      String startX = ActivityshelfPlugin.getResourceString("activities.sync.schedule.start.time");
      // new Integer throws NumberFormatException if the resource string is not a decimal integer.
      startHour = new Integer(startX).intValue();
      return startHour;
    }

    public int getEndTime() {
      getPriority();
      int endHour = 22;
      String endX = ActivityshelfPlugin.getResourceString("activities.sync.schedule.end.time");
      endHour = new Integer(endX).intValue();
      return endHour;
    }

    /**
     * Gates both window checks: when it returns false, neither method reports the current time as
     * inside the window.
     */
    public boolean isSyncDay() {
      boolean result = false;
      result = true;
      String pri = this.getPriority();
      if (pri.equals("sync.priority.normal")) {
        // always sync
        result = true;
      }
      else {
        pri.equals("sync.priority.high");
      }
      Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
      return result;
    }

    public String getPriority() {
      return _prefs.getSyncSchedulePriority();
    }

    public int getTimeToSyncFrequency() {
      // Converts the preference from minutes to milliseconds, e.g. 15 becomes 900000.
      return 60000 * _prefs.getSyncScheduleFrequency();
    }
  }

  public int getTimeToSyncFrequency2() {
    return 60000 * _prefs.getSyncScheduleFrequency();
  }

  /**
   * Does nothing before a job exists. schedule() with no delay makes run fire at once, and run
   * stores the new frequency and reschedules with it.
   */
  public void notifySynchronizer() {
    if (getTimeToSyncFrequency2() != _currentFrequency) {
      if (this._syncScheduleJob != null) {
        _syncScheduleJob.cancel();
        _syncScheduleJob.schedule();
      }
    }
  }

  public void startSynchronizer() {
    boolean enabled = true;
    enabled = !_prefs.getSyncViaNotesSchedule();

    // if sync is not being done by Notes, run the timer
    if (!enabled)
      return;

    // start scheduled sync time
    _syncScheduleJob = new Job("Offline: synchScheduler") {

      // The three conditions are tested in order and only the first failing one is traced. A
      // skipped sync still returns OK and reschedules, so the job repeats until cancelled.
      protected IStatus run(IProgressMonitor monitor) {

        IStatus result = Status.OK_STATUS;

        // start of run executes the sync, end of run figures out if
        // a new sync
        // time should be set.
        boolean syncSchedulePref = _prefs.getSyncScheduleOn();
        boolean offline = _prefs.getOffline();

        if (!isWithinSyncTimePeriod2()) {
          traceMessage("Scheduled Sync canceled:not in scheduled time period"); //$NON-NLS-1$
        }
        else if (offline) {
          traceMessage("Scheduled Sync canceled:user is offline"); //$NON-NLS-1$
        }
        else if (!syncSchedulePref) {
          traceMessage("Scheduled Sync canceled: scheduling is off"); //$NON-NLS-1$
        }
        else {

          // execute the sync task!
          traceMessage("Scheduled Sync Job is running"); //$NON-NLS-1$

          Calendar calendar = Calendar.getInstance();
          int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
          int currentMinute = calendar.get(Calendar.MINUTE);

          // Minutes are not zero-padded, so 9:05 is traced as "9:5".
          traceMessage(ActivityshelfPlugin.getResourceString("str.ae.activities.sync.activities.now") + currentHour + ":" + currentMinute);

          _activityPanel.synchDownFromServerToLocal();
        }

        // set scheduler for next sync and return
        int timeToSyncFrequency = getTimeToSyncFrequency2();
        _currentFrequency = timeToSyncFrequency;
        this.schedule(timeToSyncFrequency);
        return result;
      }

    };
    _syncScheduleJob.addJobChangeListener(new JobChangeAdapter() {
      public void running(IJobChangeEvent e) {}

      public void aboutToRun(IJobChangeEvent event) {}

      public void done(IJobChangeEvent e) {}
    });
    _syncScheduleJob.setPriority(Job.INTERACTIVE);
    int timeToSyncFrequency = getTimeToSyncFrequency2();
    _currentFrequency = timeToSyncFrequency;
    // The first sync happens one full interval after start, not immediately.
    _syncScheduleJob.schedule(timeToSyncFrequency);

  }

  /**
   * Messages are written only when the plugin logger accepts FINER.
   */
  private void traceMessage(String message) {
    Logger theLogger = ActivityshelfPlugin.getLogger();
    if (theLogger.isLoggable(Level.FINER))
      theLogger.log(Level.FINER, message);
    return;
  }
}
