package com.ibm.openactivities.internal.service.client;

import com.ibm.openactivities.client.ISyncData;
import com.ibm.openactivities.client.ISyncServiceListener;
import com.ibm.openactivities.client.OpenActivitiesClient;
import com.ibm.openactivities.client.OpenActivitiesServer;
import com.ibm.openactivities.client.command.Command;
import com.ibm.openactivities.client.command.CommandFactory;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.Activity;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.data.Field;
import com.ibm.openactivities.data.FieldFileValue;
import com.ibm.openactivities.data.FieldUriValue;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.MemberStamp;
import com.ibm.openactivities.data.Node;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.data.helper.DateHelper;
import com.ibm.openactivities.data.helper.PermissionHelper;
import com.ibm.openactivities.exception.NodeNotFoundException;
import com.ibm.openactivities.exception.NotFoundException;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.internal.service.OpenActivitiesClientFactoryImpl;
import com.ibm.openactivities.util.GuidGenerator;
import com.ibm.openactivities.util.LogUtil;
import com.ibm.openactivities.util.OAStatus;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Class to replay recorded commands to an on-line server.
 * 
 * 
 */
public class ReplayDriver
  extends ASyncDriver {

  // Tag added to conflict entries created when a conflict was detected
  public static final String CONFLICT_TAG = LogUtil.getString("str.conflict.tag");
  // Name prefix used to identify an activity node that is a conflict message
  public static final String CONFLICT_NAME_PREFIX = LogUtil.getString("str.conflict.name.prefix");
  // ID of a special activity under which all "Sync Problems" are gathered
  static final String SYNC_PROBLEMS_ID = "SYNC_PROBLEMS_ACTIVITY_UUID";

  // Name of "Sync Problems" activity
  private static final String SYNC_PROBLEMS_NAME = LogUtil.getString("str.sync.problems.name");
  // Description of "Sync Problems" activity
  private static final String SYNC_PROBLEMS_DESC = LogUtil.getString("str.sync.problems.desc");
  // Name prefix for an activity saved in the "Sync Problems" activity
  private static final String ACTIVITY_PREFIX = LogUtil.getString("str.activity");
  // Name prefix for a section saved in the "Sync Problems" activity
  private static final String SECTION_PREFIX = LogUtil.getString("str.section");
  // Name prefix for a comment saved in the "Sync Problems" activity
  private static final String COMMENT_PREFIX = LogUtil.getString("str.comment");
  // Internal error key when trying to duplicate a node
  private static final String DUPLICATE_NODE_ERROR = "DUPLICATE_NODE_ERROR";
  // Off-line UUIDs of created nodes whose on-line parent reference must be fixed after replay
  private Set<String> _parentFixups;
  // Static instance of this driver class
  private static ReplayDriver _this = null;
  // Handle to the utility class used to retrieve and save UUID map information and other data
  private SyncDataManager _syncData;
  // Interface to the REST HTTP connector
  private IOapOnlineConnector _onlineClient;
  // Interface to the local client holding the off-line copy
  private OpenActivitiesClient _offlineClient;
  // Instance of the class used to notify activity updates
  private ISyncServiceListener _listener;
  // Skew of this workstation time relative to the server, in milliseconds
  private long _serverTimeSkew = 0;
  // Profile of on-line member
  private MemberProfile _onlineMemberProfile;
  // Keep track of node updates done by replay (used for date checking)
  private Map<String, Date> nodeUpdates;
  // A list of node UUIDs for which a response item has been created for a conflict
  private Map<String, String> conflictNodes;
  // Set of UUIDs of nodes that have already been processed
  private Set<String> _uuidsProcessed;

  /**
   * Method to get an instance of the driver.
   * 
   * @param synchClient - client instance used to reach the on-line copy of the activities.
   * 
   * @return this instance of the driver.
   */
  public static ReplayDriver getInstance(OpenActivitiesClient synchClient) {
    // One shared instance serves every caller. Each call overwrites its client fields, so callers
    // share that state.
    if (null == _this) {
      _this = new ReplayDriver();
    }

    // The on-line connector is taken only from an OpenActivitiesClientImpl whose connector is
    // on-line. Otherwise the connector from an earlier call is kept.
    if (synchClient instanceof OpenActivitiesClientImpl) {
      IOapConnector connector = ((OpenActivitiesClientImpl) synchClient).getConnector();
      if (connector instanceof IOapOnlineConnector) {
        _this._onlineClient = (IOapOnlineConnector) connector;
      }
    }

    _this._offlineClient = OpenActivitiesClientFactoryImpl.getLocalService();
    // Don't allow a null return from this service
    if (_this._onlineClient == null) {
      // Thrown only when no on-line connector has ever been set. The message carries the supplied
      // client's class name.
      throw new RuntimeException(synchClient.getClass().getName());
    }
    if (_this._offlineClient == null) {
      throw new RuntimeException("No local connector!");
    }

    return _this;
  }

  /**
   * Method to cancel the replay process.
   */
  @Override
  public void cancel() {
    // This only sets the flag. The command being replayed is finished first.
    _cancel = true;
  }

  /**
   * Method to ask the driver to replay the recorded commands.
   * 
   * @param listener - the instance of the class to call back when done.
   */
  public void replayCommands(ISyncServiceListener listener) {

    // Grab a pointer to the listener to give status back
    if (null == listener) {
      // A no-op listener lets the rest of the replay call the listener without null checks.
      _listener = new NullListener();
    } else {
      _listener = listener;
    }

    // Get the command processor for the target activities (online)
    _cancel = false;
    _commandProcessor = SynchDriver.getCommandProcessor();
    // Get the synchronizer data manager
    _syncData = new SyncDataManager("ReplayDriver",
      (ISyncData) _offlineClient, _commandProcessor);
    // Create the set for processing parent ID fix-ups
    _parentFixups = new HashSet<String>();
    // Null the locally cached on-line member profile
    _onlineMemberProfile = null;
    // Run through the commands in the command set
    int remaining = _commandProcessor.getCommandSet().getCommands().size();
    // Two extra steps cover the Fix-up and Done events fired after the loop, so 8 commands give 10
    // steps.
    int steps = remaining + 2;
    int step = 0;

    // Note the replay being performed
    if (LogUtil.isTraceEnabled()) {
      traceMessage("replayCommands", "Replaying " + remaining + " commands");
    }

    // Indicate replay initialisation step complete (status 1 = OK)
    _listener.syncEventCompleted(ISyncServiceListener.STATUS_OK, 1, 100, "Initialise");

    // Replay the commands
    while (_commandProcessor.hasCommands()) {
      Command nextCommand = _commandProcessor.getCommand();

      // isFirst and isLast come from the count taken before the loop. initReplay runs only on the
      // first command, and terminateReplay runs on the command whose step equals that count.
      ++step;
      OAStatus result = this.replayCommand(nextCommand, (step == 1), (step == remaining));

      // Handle the errors - normally we don't stop replaying, since user may need to
      // edit other off-line entries to resolve the error. No point blocking forwards
      // progress.
      if (OAStatus.ERROR.equals(result)) {
        // Remove the faulty command and move on (status 0 = failed)
        _commandProcessor.removeCommand(nextCommand);
        _listener.syncEventCompleted(ISyncServiceListener.STATUS_FAIL, step, steps, nextCommand.getName());
      } else if (OAStatus.CONNECT_ERROR.equals(result)) {
        // Cannot continue replay - fire event (status 3 = aborted) and terminate
        _listener.syncEventCompleted(ISyncServiceListener.STATUS_TERMINATE, step, steps, nextCommand.getName());
        // The failed command is not removed, so a later replay starts with it. The Fix-up and Done
        // events and the parent fix-ups are skipped.
        this.terminateReplay();
        // User can resume replay later
        return;
      } else {
        // Keep the command set snappy as it gets played back
        _commandProcessor.removeCommand(nextCommand);

        if (OAStatus.REPLAY_CONFLICT.equals(result)) {
          // Status 10 = conflict
          _listener.syncEventCompleted(ISyncServiceListener.STATUS_CONFLICT, step, steps, nextCommand.getName());
        } else if (OAStatus.REPLAY_ACL_ISSUE.equals(result)) {
          // Status 20 = permission issue
          _listener.syncEventCompleted(ISyncServiceListener.STATUS_ACL_FAILURE, step, steps, nextCommand.getName());
        }

        // Conflict and ACL results also report status 1, so a listener sees two events for those
        // steps.
        _listener.syncEventCompleted(ISyncServiceListener.STATUS_OK, step, steps, nextCommand.getName());
      }

      // Handle cancellation processing
      if (_cancel) {
        // Status 2 = cancelled
        _listener.syncEventCompleted(ISyncServiceListener.STATUS_CANCEL, step, steps, "Cancel");
        // Terminate replay immediately
        this.terminateReplay();
        // Cancel is checked only after a command completes. The loop is left, but the fix-up and
        // Done steps below still run.
        break;
      }
    }

    // Indicate replay fix-up step complete
    _listener.syncEventCompleted(ISyncServiceListener.STATUS_OK, ++step, steps, "Fix-up");
    // Do parent-id fix-ups
    this.doParentFixups();
    // Inhibit further access to the set of items for parent-id fix-ups - since replay
    // is complete, no point holding them.
    _parentFixups = null;

    // Indicate replay done
    _listener.syncEventCompleted(ISyncServiceListener.STATUS_OK, ++step, steps, "Done");
    // Tell user replay completed
    if (this.doTrace()) {
      StringBuffer buff = new StringBuffer("Command Replay completed");
      if (_forceCancel) {
        buff.append(" - FORCE CANCEL recognised");
      } else if (_cancel) {
        buff.append(" - CANCEL recognised");
      }
      this.traceMessage("replayCommands", buff.toString());
    }
  }

  /**
   * Method to manage the selection and execution of the replay method for a single recorded
   * command.
   * 
   * @param command - the recorded command to replay.
   * @param isFirst - if true this is the first command being replayed.
   * @param isLast - if true this is the last command being replayed.
   * 
   * @return an {@link OAStatus} to indicate a successful or unsuccessful completion.
   */
  private OAStatus replayCommand(Command command, boolean isFirst, boolean isLast) {

    Exception faultyReplayEx = null;
    boolean replayFailed = false;
    boolean replayConflict = false;
    boolean replayACLIssue = false;

    // Initialise if this is the first command being replayed
    if (isFirst) {
      this.initReplay();
    }

    // Flag the on-line connector as replaying
    _onlineClient.setReplayingActive(true, _this);

    // This method performs different actions according to the type of command being replayed
    String commandName = command.getName();
    if (this.doTrace()) {
      this.traceMessage("replayCommand", "Replaying command " + commandName);
    }

    // Start by checking for Activity create
    if ("createActivity".equals(commandName)) {
      // Command arguments are bytes decoded with the platform default charset. The retry below
      // re-encodes with the same charset, so the UUID survives the round trip.
      String offlineUuid = new String(command.getArg1());
      try {
        replayFailed = replayCreateActivity(offlineUuid);
      } catch (OpenActivitiesException oacEx) {
        // If Activity already exists, try updating it instead
        if (DUPLICATE_NODE_ERROR.equalsIgnoreCase(oacEx.getMessage())) {
          // Retry the same off-line UUID as an update. isFirst is false so initReplay does not
          // wipe the processed set. isLast is passed on so the inner call runs the final
          // terminateReplay. Returning here skips this call's own clean-up, which the inner call
          // has already done.
          Command newCommand = CommandFactory.eINSTANCE.createCommand();
          newCommand.setName("updateActivity");
          newCommand.setArg1(offlineUuid.getBytes());
          return this.replayCommand(newCommand, false, isLast);
        } else {
          faultyReplayEx = oacEx;
        }
      } catch (Exception ex) {
        faultyReplayEx = ex;
      }
    } else if ("createActivityNode".equals(commandName)) {
      // Now check for Activity Node create
      String offlineUuid = new String(command.getArg1());
      String parentUuid = new String(command.getArg2());
      try {
        // Pass false so that no stored Content is included
        OAStatus result = replayCreateActivityNode(offlineUuid, parentUuid, false);
        if (result.equals(OAStatus.REPLAY_ACL_ISSUE)) {
          replayACLIssue = true;
        } else if (result.equals(OAStatus.ERROR)) {
          replayFailed = true;
        }
      } catch (OpenActivitiesException oacEx) {
        // If node already exists, try updating it instead
        if (DUPLICATE_NODE_ERROR.equalsIgnoreCase(oacEx.getMessage())) {
          Command newCommand = CommandFactory.eINSTANCE.createCommand();
          newCommand.setName("updateActivityNode");
          newCommand.setArg1(offlineUuid.getBytes());
          return this.replayCommand(newCommand, false, isLast);
        } else {
          faultyReplayEx = oacEx;
        }
      } catch (Exception ex) {
        faultyReplayEx = ex;
      }
    } else if ("createActivityNodeContent".equals(commandName)) {
      // Also check for Activity Node create where the Content is supplied
      String offlineUuid = new String(command.getArg1());
      String parentUuid = new String(command.getArg2());
      try {
        OAStatus result = replayCreateActivityNode(offlineUuid, parentUuid, true);
        if (result.equals(OAStatus.REPLAY_ACL_ISSUE)) {
          replayACLIssue = true;
        } else if (result.equals(OAStatus.ERROR)) {
          replayFailed = true;
        }
      } catch (Exception ex) {
        faultyReplayEx = ex;
      }
    } else if ("updateActivity".equals(commandName)) {
      // Fetch off-line and on-line Activities and check for conflicts, save conflicting
      // items as comments.
      Activity localActivity = null;
      Activity onlineActivity = null;

      try {
        String offlineActivityUuid = new String(command.getArg1());

        // Check to see if this entry has already been updated (for duplicate commands)
        if (!_uuidsProcessed.contains(offlineActivityUuid)) {
          // Get the off-line copy of the activity
          localActivity = _offlineClient.getActivityByUuid(offlineActivityUuid);
          // A local activity that no longer exists is skipped, and the command still reports OK.
          if (localActivity != null) {
            // Map the off-line ID to the on-line one
            String onlineUuid = _syncData.mapOffLineToOnLineUuid(offlineActivityUuid);

            // Fetch the on-line copy of the activity
            try {
              onlineActivity = _onlineClient.getActivityByUuid(onlineUuid);
            } catch (NodeNotFoundException ex) {
              // Treat as create
              onlineActivity = null;
            } catch (NotFoundException ex) {
              // Treat as create
              onlineActivity = null;
            }

            // Check for conflicts
            if (onlineActivity != null) {
              // Without write permission no date check is made, so the Sync Problems path is taken
              // even when the on-line copy also changed.
              boolean isOK = true;
              boolean canWrite = this.canEditNode(onlineActivity);

              // Only bother with a date check if user can write to node
              if (canWrite) {
                // Check for time-based conflict
                isOK = !this.dateConflictExists(localActivity, onlineActivity);
              }

              if (isOK) {
                if (canWrite) {
                  // Copy off-line to on-line, update the activity
                  this.copyDataFromTo(localActivity, onlineActivity);
                  // The on-line object fetched above is sent back with the off-line values copied
                  // over it, so fields that are not copied keep their server values.
                  _onlineClient.updateActivity(onlineActivity);
                  // Tell watcher we updated
                  if (this.doTrace()) {
                    this.traceMessage("replayCommand", "..." + localActivity.getName() + " updated");
                  }
                } else {
                  // Save off-line entry in "Sync Problems"
                  this.createSyncProblemForActivity(localActivity);
                  // Reset off-line entry to on-line state to remove the problem
                  this.resetLocalActivity(localActivity, onlineActivity);
                  // Saving to Sync Problems and resetting the local copy makes the next sync start
                  // from the server state.
                  replayACLIssue = true;
                  // Tell watcher we updated
                  if (this.doTrace()) {
                    this.traceMessage("replayCommand", "..." + localActivity.getName()
                      + " saved to Sync Problems Activity");
                  }
                }

                // Record the replay time for the activity
                this.setReplayTimeStamp(offlineActivityUuid);
                // Note this UUID has been processed
                _uuidsProcessed.add(offlineActivityUuid);
              } else {
                if (LogUtil.isTraceEnabled()) {
                  this
                    .traceMessage("replayCommand", "Replay conflict detected on action " + commandName
                      + " on Activity " + onlineActivity.getName());
                }

                // The on-line activity becomes the parent of the conflict entry, so the entry
                // lands inside that activity.
                String actConflictNode = createConflictMessageFromActivity(onlineActivity,
                  // Pass on-line activity as source that detected a clash
                  localActivity);
                if (actConflictNode != null) {
                  if (this.doTrace()) {
                    this.traceMessage("replayCommand", "...conflict response entry created");
                  }
                }

                // Note this UUID has been processed - since response created, no point updating
                // activity. Doing so only wastes time.
                _uuidsProcessed.add(offlineActivityUuid);
                // Tell user about clash detection
                replayConflict = true;
              }
            } else {
              // If here, activity does not exist on-line, so create it instead
              replayFailed = replayCreateActivity(offlineActivityUuid);
            }
          }
        } else {
          // Inform user that change bypassed
          traceMessage("replayCommand", commandName + " bypassed for Activity "
            + offlineActivityUuid);
        }
      } catch (Exception ex) {
        LogUtil.getLogger().log(Level.WARNING, ex.toString());
        faultyReplayEx = ex;
      }
    } else if ("updateActivityNode".equals(commandName)) {

      // Fetch off-line and on-line Entries and check for conflicts, save conflicting
      // items as comments.
      ActivityNode localNode = null;
      ActivityNode onlineNode = null;

      try {
        String offlineUuid = new String(command.getArg1());

        if (!_uuidsProcessed.contains(offlineUuid)) {
          // Get the off-line copy of the activity node
          localNode = _offlineClient.getActivityNodeByUuid(offlineUuid);
          if (localNode != null) {
            // The parent ID if supplied is that of the on-line activity that the node
            // is in
            byte[] arg2 = command.getArg2();
            // arg2, when present, is used only by the update that is sent without new files.
            String strOnlineParentUuid = null;
            if (arg2 != null) {
              strOnlineParentUuid = new String(arg2);
            }

            // Map the off-line ID to the on-line one
            String onlineUuid = _syncData.mapOffLineToOnLineUuid(offlineUuid);

            // Fetch the on-line copy of the entry
            try {
              onlineNode = _onlineClient.getActivityNodeByUuid(onlineUuid);
            } catch (NodeNotFoundException ex) {
              // Treat as create
              onlineNode = null;
            } catch (NotFoundException ex) {
              // Treat as create
              onlineNode = null;
            }

            // Check for conflicts
            if (onlineNode != null) {
              boolean isOK = true;
              boolean canWrite = this.canEditNode(onlineNode);

              // Only bother with a date check if user can write to node
              if (canWrite) {
                // Check for time-based conflict
                isOK = !this.dateConflictExists(localNode, onlineNode);
              }

              if (isOK) {
                // Copy off-line to on-line, update the entry
                List<Content> files = this.copyDataFromTo(localNode, onlineNode);

                if (canWrite) {
                  // Only do parent mapping if user can write to node
                  if (!localNode.getParentUuid().equals(
                    _commandProcessor.mapOnLineToOffLineUuid("TODO_ACTIVITY_UUID"))) {
                    // Ensure the on-line entry is in the correct ActivityNode by mapping the
                    // parent node ID off-line to on-line
                    String ntfParentId = _syncData.mapOffLineToOnLineUuid(localNode.getParentUuid());
                    onlineNode.setParentUuid(ntfParentId);
                  }

                  // Send the update, with any new files
                  if (files.isEmpty()) {
                    // Without new files the update carries the on-line parent from the command.
                    // With files it does not.
                    _onlineClient.updateActivityNode(onlineNode, strOnlineParentUuid);
                  } else {
                    // The server gives uploaded files new UUIDs. fixUpFileUuidMapping records them
                    // so the next replay treats those files as existing.
                    _onlineClient.updateActivityNode(onlineNode, files);
                    // Ensure that any new files added now have the on-line UUID mapping
                    this.fixUpFileUuidMapping(localNode, onlineUuid);

                  }

                  // Tell watcher we updated
                  if (this.doTrace()) {
                    this.traceMessage("replayCommand", "..." + localNode.getName() + " updated");
                  }
                } else {
                  // Save entry in "Sync Problems"
                  String newCompoundUuid = this.fixUpForSyncProblems(onlineNode, localNode
                    .getActivityUuid());
                  // Create the cloned entry in the "Sync Problems" activity
                  if (files.isEmpty()) {
                    // fixUpForSyncProblems has re-parented onlineNode into Sync Problems, and may
                    // have renamed and retyped it. The node is therefore created there as a copy.
                    _onlineClient.createActivityNode(newCompoundUuid, onlineNode);
                  } else {
                    _onlineClient.createActivityNode(newCompoundUuid, onlineNode, files);
                  }
                  // Reset the off-line entry
                  try {
                    // The node is reloaded from the server because onlineNode now carries the
                    // off-line values and the Sync Problems parent.
                    ActivityNode reloadedNode = _onlineClient.getActivityNodeByUuid(onlineUuid);
                    this.resetLocalNode(localNode, reloadedNode);
                  } catch (Exception ex) {
                    // Ignore any problem resetting the local copy
                  }
                  replayACLIssue = true;
                  // Tell watcher we updated
                  if (this.doTrace()) {
                    this.traceMessage("replayCommand", "..." + localNode.getName()
                      + " saved to Sync Problems Activity");
                  }
                }

                // Record the replay time for the entry and its activity
                this.setReplayTimeStamp(offlineUuid);
                // The activity is stamped as well, so its own conflict check also sees this
                // replay.
                this.setReplayTimeStamp(localNode.getActivityUuid());
                // Note this UUID has been processed
                _uuidsProcessed.add(offlineUuid);
              } else {
                if (LogUtil.isTraceEnabled()) {
                  this
                    .traceMessage("replayCommand", "Conflict detected on action " + commandName
                      + " on entry " + onlineNode.getName());
                }
                // Note the activity UUID for the replay stamp
                String originalActivityId = localNode.getActivityUuid();
                // Create a response node, using the on-line node as base
                String actNodeConflictId = this.createConflictEntry(onlineNode, localNode, null,
                  "update");
                // The activity is stamped only when the conflict entry was created. The processed
                // mark below is set either way.
                if (actNodeConflictId != null) {
                  this.setReplayTimeStamp(originalActivityId);

                  if (this.doTrace()) {
                    this.traceMessage("replayCommand", "...conflict response entry created");
                  }
                }

                // Note this UUID has been processed - since response created, no point updating
                // activity. Doing so only wastes time.
                _uuidsProcessed.add(offlineUuid);
                // Tell user about clash detection
                replayConflict = true;
              }
            } else {
              // Node does not exist on-line - need to create it instead
              OAStatus result = replayCreateActivityNode(offlineUuid, localNode.getActivityUuid(),
                false);
              if (result.equals(OAStatus.REPLAY_ACL_ISSUE)) {
                replayACLIssue = true;
              } else if (result.equals(OAStatus.ERROR)) {
                replayFailed = true;
              }
            }
          }
        } else {
          if (this.doTrace()) {
            this.traceMessage("replayCommand", commandName + " bypassed for Activity node "
              + offlineUuid);
          }
        }
      } catch (Exception ex) {
        LogUtil.getLogger().log(Level.WARNING, ex.toString());
        faultyReplayEx = ex;
      }
    } else if ("updateActivityNodeContent".equals(commandName)) {

      // Fetch off-line and on-line Entries and check for conflicts, save conflicting
      // items as comments.
      ActivityNode localNode = null;
      ActivityNode onlineNode = null;
      Content localContent = null;

      try {
        String offlineEntryUuid = new String(command.getArg1());

        if (!_uuidsProcessed.contains(offlineEntryUuid)) {
          // Get the off-line copy of the activity node
          localNode = _offlineClient.getActivityNodeByUuid(offlineEntryUuid);
          if (localNode != null) {
            // Map the off-line ID to the on-line one
            String ntfonlineUuid = _syncData.mapOffLineToOnLineUuid(offlineEntryUuid);

            // Fetch the on-line copy of the entry
            try {
              onlineNode = _onlineClient.getActivityNodeByUuid(ntfonlineUuid);
            } catch (NodeNotFoundException ex) {
              // Treat as create
              onlineNode = null;
            } catch (NotFoundException ex) {
              // Treat as create
              onlineNode = null;
            }

            // Check for conflicts
            if (onlineNode != null) {
              boolean isOK = true;
              boolean canWrite = this.canEditNode(onlineNode);

              // Only bother with a date check if user can write to node
              if (canWrite) {
                // Check for time-based conflict
                isOK = !this.dateConflictExists(localNode, onlineNode);
              }

              // Get off-line copy of the associated Content
              localContent = _offlineClient.getContent(offlineEntryUuid);

              // The Content was fetched before this check because both the update and the conflict
              // entry carry it.
              if (isOK) {
                // Copy off-line to on-line, update the entry
                List<Content> files = this.copyDataFromTo(localNode, onlineNode);

                if (canWrite) {
                  // Only do parent mapping if user can write to node
                  if (!localNode.getParentUuid().equals(
                    _commandProcessor.mapOnLineToOffLineUuid("TODO_ACTIVITY_UUID"))) {
                    // Ensure the on-line entry is in the correct ActivityNode by mapping the
                    // parent node ID off-line to on-line
                    String ntfParentId = _syncData.mapOffLineToOnLineUuid(localNode.getParentUuid());
                    onlineNode.setParentUuid(ntfParentId);
                  }

                  // Send the update with the Content placed in a list
                  files = new ArrayList<Content>();
                  // The list from copyDataFromTo is replaced, so only the stored Content is
                  // uploaded, and no file UUID mapping is added here.
                  files.add(localContent);
                  _onlineClient.updateActivityNode(onlineNode, files);

                  // Tell watcher we updated
                  if (this.doTrace()) {
                    this.traceMessage("replayCommand", "..." + localNode.getName() + " updated");
                  }
                } else {
                  // Save entry in "Sync Problems"
                  String newCompoundUuid = this.fixUpForSyncProblems(onlineNode, localNode
                    .getActivityUuid());
                  // Create the cloned entry in the "Sync Problems" activity
                  files = new ArrayList<Content>();
                  files.add(localContent);
                  _onlineClient.createActivityNode(newCompoundUuid, onlineNode, files);
                  // Reset the off-line entry
                  try {
                    ActivityNode reloadedNode = _onlineClient.getActivityNodeByUuid(ntfonlineUuid);
                    this.resetLocalNode(localNode, reloadedNode);
                  } catch (Exception ex) {
                    // Ignore any problem resetting the local copy
                  }
                  replayACLIssue = true;
                  // Tell watcher we updated
                  if (this.doTrace()) {
                    this.traceMessage("replayCommand", "..." + localNode.getName()
                      + " saved to Sync Problems Activity");
                  }
                }

                // Record the replay time for the entry and its activity
                this.setReplayTimeStamp(offlineEntryUuid);
                this.setReplayTimeStamp(localNode.getActivityUuid());
                // Note this UUID has been processed
                _uuidsProcessed.add(offlineEntryUuid);
              } else {
                if (LogUtil.isTraceEnabled()) {
                  this.traceMessage("replayCommand", "Conflict detected on action " + commandName
                    + " on entry " + onlineNode.getName());
                }
                // Note the activity UUID for the replay stamp
                String originalActivityId = localNode.getActivityUuid();
                // Create a response node, using the on-line node as base
                String actNodeConflictId = this.createConflictEntry(onlineNode, localNode,
                  localContent, "update");
                if (actNodeConflictId != null) {
                  this.setReplayTimeStamp(originalActivityId);

                  if (this.doTrace()) {
                    this.traceMessage("replayCommand", "...conflict response entry created");
                  }
                }

                // Note this UUID has been processed - since response created, no point updating
                // activity. Doing so only wastes time.
                _uuidsProcessed.add(offlineEntryUuid);
                // Tell user about clash detection
                replayConflict = true;
              }
            } else {
              // Node does not exist on-line - need to create it instead, with its Content
              OAStatus result = replayCreateActivityNode(offlineEntryUuid,
                localNode.getActivityUuid(), true);
              if (result.equals(OAStatus.REPLAY_ACL_ISSUE)) {
                replayACLIssue = true;
              } else if (result.equals(OAStatus.ERROR)) {
                replayFailed = true;
              }
            }
          }
        } else {
          if (this.doTrace()) {
            this.traceMessage("replayCommand", commandName + " bypassed for Activity node "
              + offlineEntryUuid);
          }
        }
      } catch (Exception ex) {
        LogUtil.getLogger().log(Level.WARNING, ex.toString());
        faultyReplayEx = ex;
      }
    } else if ("changeActivityPriority".equals(commandName)) {
      String onlineUuid = null;
      int priority = -1;

      try {
        // Parse failures are only logged. The server call below still runs with whatever was
        // parsed, which may be a null UUID or a priority of -1.
        onlineUuid = new String(command.getArg1());
        // Map the off-line ID to the on-line one
        onlineUuid = _syncData.mapOffLineToOnLineUuid(onlineUuid);
        priority = getPriorityValue(command.getArg2());
      } catch (Exception ex) {
        LogUtil.getLogger().log(Level.WARNING, ex.toString());
      }

      try {
        _onlineClient.changeActivityPriority(onlineUuid, priority);
        // Tell watcher we updated
        if (this.doTrace()) {
          this.traceMessage("replayCommand", "...priority updated");
        }
      } catch (Exception ex) {
        LogUtil.getLogger().log(Level.WARNING, ex.toString());
        faultyReplayEx = ex;
      }

    } else if ("changeNodeCompletion".equals(commandName)) {
      String offlineUuid = null;
      String onlineUuid = null;
      int completion = -1;

      try {
        offlineUuid = new String(command.getArg1());
        // Map the off-line ID to the on-line one
        onlineUuid = _syncData.mapOffLineToOnLineUuid(offlineUuid);
        byte[] targetState = command.getArg2();
        // Only the first byte is used. Byte is signed, so stored values 128 to 255 arrive as -128
        // to -1.
        completion = (new Byte(targetState[0])).intValue();
      } catch (Exception ex) {
        LogUtil.getLogger().log(Level.WARNING, ex.toString());
      }

      try {
        _onlineClient.changeNodeCompletion(onlineUuid, completion);
        this.setReplayTimeStamp(offlineUuid);
        // Tell watcher we updated
        if (this.doTrace()) {
          this.traceMessage("replayCommand", "...completion updated");
        }
      } catch (Exception ex) {
        LogUtil.getLogger().log(Level.WARNING, ex.toString());
        faultyReplayEx = ex;
      }
    } else if ("duplicateActivity".equals(commandName)) {
      String onlineUuid = null;
      int copyFlags = -1;

      try {
        onlineUuid = new String(command.getArg1());
        // Map the off-line ID to the on-line one
        onlineUuid = _syncData.mapOffLineToOnLineUuid(onlineUuid);
        // Retrieve the duplication flags
        byte[] copyFlagsArg = command.getArg2();
        // The flags are a single signed byte.
        copyFlags = (new Byte(copyFlagsArg[0])).intValue();
      } catch (Exception ex) {
        LogUtil.getLogger().log(Level.WARNING, ex.toString());
      }

      try {
        _onlineClient.duplicateActivity(onlineUuid, copyFlags);
        // Tell watcher we duplicated
        if (this.doTrace()) {
          this.traceMessage("replayCommand", "...duplicated");
        }
      } catch (Exception ex) {
        LogUtil.getLogger().log(Level.WARNING, ex.toString());
        faultyReplayEx = ex;
      }
    } else if ("removeNode".equals(commandName)) {
      try {
        String offlineUuid = new String(command.getArg1());
        // Map the off-line ID to the on-line one
        String onlineUuid = _syncData.mapOffLineToOnLineUuid(offlineUuid);
        _onlineClient.removeNode(onlineUuid);
        // Record the replay time for the node
        this.setReplayTimeStamp(offlineUuid);
        // Also get the off-line entry and set the Activity replay date stamp.
        try {
          // The off-line node is read after the on-line removal only to stamp its activity. A
          // failed read leaves just the node stamp.
          ActivityNode deletedNode = _offlineClient.getActivityNodeByUuid(offlineUuid);
          // Set Activity stamp as well
          this.setReplayTimeStamp(deletedNode.getActivityUuid());
        } catch (OpenActivitiesException oa) {
          // Treat errors as no point in doing step
        }
        // Tell watcher we removed
        if (this.doTrace()) {
          this.traceMessage("replayCommand", "...removed");
        }
      } catch (Exception ex) {
        LogUtil.getLogger().log(Level.WARNING, ex.toString());
        faultyReplayEx = ex;
      }
    } else if ("undeleteNode".equals(commandName)) {
      try {
        String offlineUuid = new String(command.getArg1());
        // Map the off-line ID to the on-line one
        String onlineUuid = _syncData.mapOffLineToOnLineUuid(offlineUuid);
        _onlineClient.undeleteNode(onlineUuid);
        // Record the replay time for the node
        this.setReplayTimeStamp(offlineUuid);
        // Also get the off-line entry and set the Activity replay date stamp.
        try {
          ActivityNode undeletedNode = _offlineClient.getActivityNodeByUuid(offlineUuid);
          // Set Activity stamp as well
          this.setReplayTimeStamp(undeletedNode.getActivityUuid());
        } catch (OpenActivitiesException oa) {
          // Treat errors as no point in doing step
        }
        // Tell watcher we undeleted
        if (this.doTrace()) {
          this.traceMessage("replayCommand", "...undeleted");
        }
      } catch (Exception ex) {
        LogUtil.getLogger().log(Level.WARNING, ex.toString());
        faultyReplayEx = ex;
      }
    } else if ("setTagsForNode".equals(commandName)) {
      String onlineUuid = null;
      String offlineUuid = null;
      String[] tags = null;
      try {
        offlineUuid = new String(command.getArg1());
        // Map the off-line ID to the on-line one
        onlineUuid = _syncData.mapOffLineToOnLineUuid(offlineUuid);

        // Argument 1 is the node UUID, and the tags are arguments 2 up to the argument count. A
        // command with 4 arguments gives 3 tags.
        int args = command.getArgs().size() - 1;
        tags = new String[args];
        for (int i = 0; i < args; i++) {
          tags[i] = new String(command.getArg(i + 1));
        }
      } catch (Exception ex) {
        LogUtil.getLogger().log(Level.WARNING, ex.toString());
      }

      try {
        _onlineClient.setTagsForNode(onlineUuid, tags);
        // Record the replay time for the node
        this.setReplayTimeStamp(offlineUuid);
        // Tell watcher we tagged
        if (this.doTrace()) {
          this.traceMessage("replayCommand", "...tagged");
        }
      } catch (Exception ex) {
        LogUtil.getLogger().log(Level.WARNING, ex.toString());
        faultyReplayEx = ex;
      }
    } else if ("removeTagsFromNode".equals(commandName)) {
      String onlineUuid = null;
      String offlineUuid = null;
      String[] tags = null;
      try {
        offlineUuid = new String(command.getArg1());
        // Map the off-line ID to the on-line one
        onlineUuid = _syncData.mapOffLineToOnLineUuid(offlineUuid);
        // Get the target tags
        int args = command.getArgs().size() - 1;
        tags = new String[args];
        for (int i = 0; i < args; i++) {
          tags[i] = new String(command.getArg(i + 1));
        }
      } catch (Exception ex) {
        LogUtil.getLogger().log(Level.WARNING, ex.toString());
      }

      try {
        _onlineClient.removeTagsFromNode(onlineUuid, tags);
        // Record the replay time for the node
        this.setReplayTimeStamp(offlineUuid);
        // Tell watcher we untagged
        if (this.doTrace()) {
          this.traceMessage("replayCommand", "...untagged");
        }
      } catch (Exception ex) {
        LogUtil.getLogger().log(Level.WARNING, ex.toString());
        faultyReplayEx = ex;
      }
    } else if ("addTagsToNode".equals(commandName)) {
      String onlineUuid = null;
      String offlineUuid = null;
      String[] tags = null;
      try {
        offlineUuid = new String(command.getArg1());
        // Map the off-line ID to the on-line one
        onlineUuid = _syncData.mapOffLineToOnLineUuid(offlineUuid);
        // Build an array of tags to add (first command argument is the UUID)
        int args = command.getArgs().size() - 1;
        tags = new String[args];
        for (int i = 0; i < args; i++) {
          tags[i] = new String(command.getArg(i + 1));
        }
      } catch (Exception ex) {
        LogUtil.getLogger().log(Level.WARNING, ex.toString());
      }

      try {
        _onlineClient.addTagsToNode(onlineUuid, tags);
        // Record the replay time for the node
        this.setReplayTimeStamp(offlineUuid);
        // Tell watcher we tagged
        if (this.doTrace()) {
          this.traceMessage("replayCommand", "...tagged");
        }
      } catch (Exception ex) {
        LogUtil.getLogger().log(Level.WARNING, ex.toString());
        faultyReplayEx = ex;
      }
    } else if ("tuneIn".equals(commandName)) {
      String onlineUuid = null;
      try {
        onlineUuid = new String(command.getArg1());
        // Map the off-line ID to the on-line one
        onlineUuid = _syncData.mapOffLineToOnLineUuid(onlineUuid);
      } catch (Exception ex) {
        LogUtil.getLogger().log(Level.WARNING, ex.toString());
      }

      try {
        _onlineClient.tuneIn(onlineUuid);
        // Tell watcher we tuned in
        if (this.doTrace()) {
          this.traceMessage("replayCommand", "...tuned in");
        }
      } catch (Exception ex) {
        LogUtil.getLogger().log(Level.WARNING, ex.toString());
        faultyReplayEx = ex;
      }
    } else if ("tuneOut".equals(commandName)) {
      String onlineUuid = null;
      try {
        onlineUuid = new String(command.getArg1());
        // Map the off-line ID to the on-line one
        onlineUuid = _syncData.mapOffLineToOnLineUuid(onlineUuid);
      } catch (Exception ex) {
        LogUtil.getLogger().log(Level.WARNING, ex.toString());
      }

      try {
        _onlineClient.tuneOut(onlineUuid);
        // Tell watcher we tuned out
        if (this.doTrace()) {
          this.traceMessage("replayCommand", "...tuned out");
        }
      } catch (Exception ex) {
        LogUtil.getLogger().log(Level.WARNING, ex.toString());
        faultyReplayEx = ex;
      }
    } else if ("removeStatement".equals(commandName)) {
      String onlineUuid = null;

      try {
        onlineUuid = new String(command.getArg1());
        // Map the off-line ID to the on-line one
        onlineUuid = _syncData.mapOffLineToOnLineUuid(onlineUuid);
      } catch (Exception ex) {
        LogUtil.getLogger().log(Level.WARNING, ex.toString());
      }

      try {
        _onlineClient.removeStatement(onlineUuid);
        // Tell watcher we removed
        if (this.doTrace()) {
          this.traceMessage("replayCommand", "...removed");
        }
      } catch (Exception ex) {
        LogUtil.getLogger().log(Level.WARNING, ex.toString());
        faultyReplayEx = ex;
      }
    } else if ("setAclEntries".equals(commandName)) {
      // Get the off-line activity UUID
      String offlineUuid = new String(command.getArg1());
      // Map the off-line Activity UUID to the on-line one
      String onlineUuid = _syncData.mapOffLineToOnLineUuid(offlineUuid);
      int memberCount = command.getArgs().size() - 1;
      // Do for each member
      for (int i = 0; i < memberCount; i++) {
        // Get the off-line member ID that the ACL entry is for
        String memberId = new String(command.getArg(i + 1));
        // Each member is applied on its own. A failure is only traced, and the command still
        // reports OK.
        try {
          if (memberId != null) {
            // The off-line entry is re-pointed at the on-line activity and loses its UUID, so the
            // server stores it as a new entry.
            AclEntry anAclEntry = _offlineClient.getAclEntry(offlineUuid, memberId);
            // Set to fake "new" value as the entry is for an ON-LINE activity
            anAclEntry.setObjectUuid(onlineUuid);
            anAclEntry.setUuid(null);
            // Populate into the on-line ACL
            _onlineClient.setAclEntry(onlineUuid, anAclEntry);
          }
        } catch (Exception ex) {
          this.traceMessage("replayCommand", commandName + "Error for member ID " + memberId
            + ": " + ex.toString());
        }
      }
      // Record the replay time for the activity
      this.setReplayTimeStamp(offlineUuid);
      // Tell watcher ACL entries were updated
      if (this.doTrace()) {
        this.traceMessage("replayCommand", "...ACL entries updtaed from " + offlineUuid);
      }
    } else if ("removeAclEntries".equals(commandName)) {
      // Get the off-line activity UUID
      String offlineUuid = new String(command.getArg1());
      // Map the off-line Activity UUID to the on-line one
      String onlineUuid = _syncData.mapOffLineToOnLineUuid(offlineUuid);
      int memberCount = command.getArgs().size() - 1;
      // Do for each member
      for (int i = 0; i < memberCount; i++) {
        // Get the off-line member ID that the ACL entry is for
        String memberId = new String(command.getArg(i + 1));
        // As with setAclEntries, a failure for one member is traced and the others still run.
        try {
          if (memberId != null) {
            String[] ids = new String[] { memberId };
            // Remove all ACL entries for the ON-LINE activity that relate to the supplied member
            _onlineClient.removeAclEntries(onlineUuid, ids);
          }
        } catch (Exception ex) {
          this.traceMessage("replayCommand", commandName + "Error for member ID " + memberId
            + ": " + ex.toString());
        }
      }
      // Record the replay time for the activity
      this.setReplayTimeStamp(offlineUuid);
      // Tell watcher ACL entries were removed
      if (this.doTrace()) {
        this.traceMessage("replayCommand", "...ACL entries removed from " + offlineUuid);
      }
    } else {
      // Unknown command - note this
      if (LogUtil.isTraceEnabled()) {
        this.traceMessage("replayCommand", "Command " + commandName + " not recognised");
      }
    }

    if (LogUtil.isDebugEnabled()) {
      LogUtil.debugMessage("ReplayDriver", "replayCommand", "Command " + commandName
        + " replay completed");
    }

    // Clear the replaying flag once this command has been replayed
    _onlineClient.setReplayingActive(false, null);

    // Handle final replay step
    if (isLast) {
      // This runs after the command's own work, so the processed set is cleared on the last
      // command even when that command failed.
      this.terminateReplay();
    }

    // Resolve the return code
    if (replayConflict) {
      return OAStatus.REPLAY_CONFLICT;
    } else if (replayACLIssue) {
      return OAStatus.REPLAY_ACL_ISSUE;
    } else if (faultyReplayEx != null) {
      // Check for connect error - if so, terminate rest of replay
      boolean connectError = this.isConnectError(faultyReplayEx);
      if (connectError) {
        this.traceMessage("replayCommand:" + commandName,
          "replayCommands terminated due to connection error");
        return OAStatus.CONNECT_ERROR;
      } else {
        if (LogUtil.isTraceEnabled()) {
          this
            .traceMessage(
              "replayCommand:" + commandName,
              "Command replay failed due to exception: " + faultyReplayEx.toString());
          faultyReplayEx.printStackTrace();
        }
        replayFailed = true;
      }
    }
    if (replayFailed) {
      return OAStatus.ERROR;
    } else {
      return OAStatus.OK;
    }
  }

  /**
   * Method to replay a request to create an on-line Activity. Note that if the Activity already
   * exists (as identified by the UUID), the call will fail.
   * 
   * @param offlineUuid - UUID of the off-line activity to replay the create for.
   * 
   * @return true if there was an error processing the replay.
   * 
   * @throws Exception if there is a problem replaying the command.
   */
  private boolean replayCreateActivity(String offlineUuid) throws Exception {
    boolean replayFailed = false;
    Activity localActivity = null;

    try {
      localActivity = _offlineClient.getActivityByUuid(offlineUuid);
    } catch (Exception ex) {
      LogUtil.getLogger().log(Level.WARNING, ex.toString());
      // Escalate to indicate problems
      throw ex;
    }

    // If Activity already exists on-line, tell user and leave alone.
    // Map the off-line ID to the on-line one
    String onlineUuid = _syncData.mapOffLineToOnLineUuid(offlineUuid);
    Activity onlineActivity = null;
    // Any error while fetching the mapped on-line copy counts as absent, and the activity is
    // created.
    if (onlineUuid != null) {
      // Fetch the on-line copy of the activity
      try {
        onlineActivity = _onlineClient.getActivityByUuid(onlineUuid);
      } catch (OpenActivitiesException oa) {
        // Treat errors as create
        onlineActivity = null;
      }
    }

    // If already on-line, assume already created and discard this request
    if (onlineActivity != null) {
      // Escalate to indicate duplication problem
      throw new OpenActivitiesException(DUPLICATE_NODE_ERROR);
    } else {
      // Support extended description
      String strExtended = this.getExtendedDescription(localActivity);
      if (strExtended != null) {
        localActivity.setDescription(strExtended);
        // Log extended description use
        if (this.doTrace()) {
          this.traceMessage("createActivity", "...added extended description");
        }
      }

      // Now create the activity
      String newOnlineUuid = null;

      try {
        // Clear ACL for processing
        localActivity.setAcl(null);
        // Create the activity
        newOnlineUuid = _onlineClient.createActivity(localActivity);
      } catch (Exception ex) {
        LogUtil.getLogger().log(Level.WARNING, ex.toString());
        // Escalate to indicate problems
        throw ex;
      }

      // The map entry must exist before later commands in this replay, since they resolve on-line
      // UUIDs through it.
      if (newOnlineUuid != null) {
        // Add the UUID map
        _syncData.addUuidMap(offlineUuid, newOnlineUuid);
        // Record the replay time for the activity
        this.setReplayTimeStamp(offlineUuid);
        // Note this UUID has been processed
        _uuidsProcessed.add(offlineUuid);
        // Tell watcher we created the activity
        _listener.syncActivityCreated(newOnlineUuid);
        // Tell watcher we created
        if (this.doTrace()) {
          this.traceMessage("replayCommand", "..." + localActivity.getName() + " created");
        }
      } else {
        // A null UUID without an exception is reported as a failure rather than thrown.
        replayFailed = true;
        this.traceMessage("replayCommand", "Problem creating activity in replay");

      }
    }
    return replayFailed;
  }

  /**
   * Method to replay a request to create an on-line ActivityNode.
   * 
   * @param offlineNodeUuid - UUID of the off-line activity node.
   * @param offlineParentUuid - UUID of the off-line activity or ActivityNode the target node should
   *          be added to.
   * @param includeContent - set to true if the content should be added.
   * 
   * @return an {@link OAStatus} to indicate processing has been successfully completed.
   * 
   * @throws Exception if there is a problem replaying the command.
   */
  private OAStatus replayCreateActivityNode(String offlineNodeUuid, String offlineParentUuid,
    boolean includeContent) throws Exception {
    ActivityNode localNode = null;
    String ntfMappedUuid = null;
    Content localContent = null;
    boolean replayFailed = false;

    try {
      localNode = _offlineClient.getActivityNodeByUuid(offlineNodeUuid);
    } catch (Exception ex) {
      LogUtil.getLogger().log(Level.WARNING, ex.toString());
      // Escalate to indicate problems
      throw ex;
    }

    // Check if the node is already on-line - presumably was created by replay. If it is, indicate
    // a clash.
    // Map the off-line ID to the on-line one
    ntfMappedUuid = _syncData.mapOffLineToOnLineUuid(offlineNodeUuid);
    ActivityNode onlineNode = null;
    // A node that is already mapped and present on-line is thrown back as a duplicate, and the
    // caller retries it as an update.
    if (ntfMappedUuid != null) {
      // Fetch the on-line copy of the node
      try {
        onlineNode = _onlineClient.getActivityNodeByUuid(ntfMappedUuid);
      } catch (NodeNotFoundException nnf) {
        // Treat as create
        onlineNode = null;
      } catch (NotFoundException nf) {
        // Treat as create
        onlineNode = null;
      }
    }

    // If already on-line, escalate to indicate duplication problem
    if (onlineNode != null) {
      throw new OpenActivitiesException(DUPLICATE_NODE_ERROR);
    }

    // Get the on-line UUIDs of the activity and of the parent node
    String onlineActivityUuid = null;
    String onlineParentUuid = null;

    try {
      // Check if the parent is the TODO activity
      if (offlineParentUuid.equals(_commandProcessor
        .mapOnLineToOffLineUuid("TODO_ACTIVITY_UUID"))) {
        String ntfOfflineParentId = null;
        // Switch this off-line ActivityNode parent for its on-line mapped one
        ntfOfflineParentId = localNode.getParentUuid();
        // Map the off-line ID to the on-line one
        onlineParentUuid = _syncData.mapOffLineToOnLineUuid(ntfOfflineParentId);
      } else {
        // Map the activity UUID, needed in order to look at the ACLs
        onlineActivityUuid = _syncData.mapOffLineToOnLineUuid(offlineParentUuid);
        // Nodes off-line also have a parent in the parent field.
        String ntfParentId = localNode.getParentUuid();
        // Map the off-line ID to the on-line one
        onlineParentUuid = _syncData.mapOffLineToOnLineUuid(ntfParentId);
      }

      if (includeContent) {
        localContent = _offlineClient.getContent(offlineNodeUuid);
      }
    } catch (Exception ex) {
      LogUtil.getLogger().log(Level.WARNING, ex.toString());
      // Escalate to indicate problems
      throw ex;
    }

    // If the entry is the related activity, update the link from the off-line to the on-line ID
    if (localNode.getType().equals("activities/activitylink")
      || localNode.getType().equals("link")) {
      // Get the associated activity link
      String offlineContentUri = null;
      FieldUriValue urlField = null;
      // For link entries, the first field is taken to be the URI field.
      if (!localNode.getFields().isEmpty()) {
        // Get the associated URL link field
        urlField = (FieldUriValue) localNode.getFields().get(0);
        // Get the off-line activity link
        offlineContentUri = urlField.getUriValue();
      }
      if (offlineContentUri != null) {
        // Get the linked activity UUID from the off-line link
        int uuidIndex = offlineContentUri.indexOf("activityUuid=");
        // The marker must not start the string, and everything after it to the end is taken as the
        // UUID. For "x?activityUuid=abc" the off-line UUID is "abc".
        if (uuidIndex > 0) {
          // Get the off-line activity Uuid
          String offlineActivityUuid = offlineContentUri.substring(uuidIndex
            + ("activityUuid=".length()));
          // Map to on-line UUID
          String linkedOnlineUuid = _syncData.mapOffLineToOnLineUuid(offlineActivityUuid);
          // Create the on-line activity link in the local node
          String onlineContentUri = _onlineClient.getUrlBuilder()
            .urlForActivity(linkedOnlineUuid, true);
          // Update the uriValue variable with the new URI
          urlField.setUriValue(onlineContentUri);
          // Set the updated value for the FieldUriValue, back in the local node
          localNode.updateField(urlField);

          if (LogUtil.isTraceEnabled()) {
            this.traceMessage("replayCreateActivityNode", "...updated new on-line related "
              + "activity ref to " + onlineContentUri);
          }
        }
      } else {
        if (LogUtil.isTraceEnabled()) {
          this.traceMessage("replayCreateActivityNode",
            "...ContentURI is null in RELATED_ACTIVITY node!");
        }
      }
    }

    // Support extended description
    String strExtended = this.getExtendedDescription(localNode);
    if (strExtended != null) {
      localNode.setDescription(strExtended);
      // Log extended description use
      if (this.doTrace()) {
        this.traceMessage("replayCreateActivityNode", "...added extended description");
      }
    }

    // Fetch the on-line parent activity node, if parent field is for an activity node.
    NodeSummary parentNode = null;

    try {
      // If the parent is an activity node, then the onlineParentUuid will be an UUID
      if (onlineParentUuid != null) {
        parentNode = _onlineClient.getActivityNodeByUuid(onlineParentUuid);
        // If there is no activity UUID supplied, get it from the activity node
        if (onlineActivityUuid == null) {
          onlineActivityUuid = parentNode.getActivityUuid();
        }
      }
    } catch (NotFoundException ex) {
      // Mask errors - parent not found on-line
    } catch (Exception ex) {
      LogUtil.getLogger().log(Level.WARNING, ex.toString());
    }

    // Can the create proceed or are we going to have to save node in Sync Problems
    String newNtfMappedUuid = null;
    // Permission is checked against the on-line activity. A failed lookup of that activity counts
    // as permitted.
    boolean bCanCreate = this.canAddToActivity(onlineActivityUuid);

    // The parent may be created later in this replay. A missing parent is therefore parked at the
    // activity and corrected by doParentFixups after all commands have run.
    try {
      // Ensure the on-line entry is in the correct ActivityNode by mapping the parent node ID
      // off-line to on-line.
      if (parentNode == null) {
        // Use the activity UUID instead
        localNode.setParentUuid(onlineActivityUuid);
        // Put the node UUID on the fix-up list
        _parentFixups.add(offlineNodeUuid);
      } else {
        // Use the parent node UUID
        localNode.setParentUuid(onlineParentUuid);
      }

      // Build the list of Content items for the create
      List<Content> files = null;
      // Use the Content supplied or try to build one
      if (localContent == null) {
        // Check if the entry has files to add
        files = getContentList(localNode, true);
      } else {
        // Create the required list
        files = new ArrayList<Content>();
        // Add the passed content in
        files.add(localContent);
      }
      // Set the node to be created into Sync Problems if required
      String activityForCreatePurposes = onlineActivityUuid;
      String newCompoundUuid = null;
      // Without permission the node is re-parented and retyped into Sync Problems, and the create
      // targets that activity instead.
      if (!bCanCreate) {
        newCompoundUuid = this.fixUpForSyncProblems(localNode, offlineParentUuid);
        activityForCreatePurposes = newCompoundUuid;
      }
      // Call a different API if files are present, so they are sent with the node
      if (files != null && !files.isEmpty()) {
        // When no Content is passed in, getContentList was asked to strip the file fields from
        // localNode, so the files travel only in this list.
        newNtfMappedUuid = _onlineClient.createActivityNode(activityForCreatePurposes, localNode,
          files);
      } else {
        newNtfMappedUuid = _onlineClient.createActivityNode(activityForCreatePurposes, localNode);
      }

      // Add the FileField UUID mappings between the off-line and on-line
      if (newNtfMappedUuid != null) {
        this.fixUpFileUuidMapping(localNode, newNtfMappedUuid);
      }
    } catch (Exception ex) {
      LogUtil.getLogger().log(Level.WARNING, ex.toString());
      // Escalate to indicate problems
      throw ex;
    }

    if (newNtfMappedUuid != null) {
      // Only a permitted create is mapped. A Sync Problems copy gets no mapping, and its off-line
      // node is deleted.
      if (bCanCreate) {
        // Add the UUIDs to those that are mapped now
        _syncData.addUuidMap(offlineNodeUuid, newNtfMappedUuid);
        // Record the replay time for the node and its parent
        this.setReplayTimeStamp(offlineNodeUuid);
        this.setReplayTimeStamp(offlineParentUuid);
        // Tell watcher we created
        if (this.doTrace()) {
          this.traceMessage("replayCommand", "..." + localNode.getName() + " created");
        }
      } else {
        // Off-line node was not created on-line, since user does not have permission.
        // Place in "Sync Problems" activity - already done when node created.
        // Remove off-line node with recording off, so that no command is queued.
        _offlineClient.setRecordingActive(false);
        // Remove the entry
        _offlineClient.removeNode(offlineNodeUuid);
        // Permanently remove the entry
        this.setPriviledgedMode(true);
        // Recording is off around the removal so that no removeNode command is queued. Privileged
        // mode covers only the purge.
        _offlineClient.purgeNode(offlineNodeUuid);
        this.setPriviledgedMode(false);
        // Restore the recording
        _offlineClient.setRecordingActive(true);
        // Tell watcher we updated
        if (this.doTrace()) {
          this.traceMessage("replayCommand", "..." + localNode.getName()
            + " created in Sync Problems and deleted locally");
        }
      }

      // Note this UUID has been processed
      _uuidsProcessed.add(offlineNodeUuid);
    } else {
      replayFailed = true;
      this.traceMessage("replayCommand", "Problem creating activity node in replay");
    }

    // Return created status
    if (replayFailed) {
      return OAStatus.ERROR;
    }
    // Tell caller that ACL meant entry was stashed in Sync Problems activity
    if (!bCanCreate) {
      // A successful create into Sync Problems still reports REPLAY_ACL_ISSUE.
      return OAStatus.REPLAY_ACL_ISSUE;
    }
    // All was well
    return OAStatus.OK;
  }

  /**
   * Method to move a node for which the current user does not have ACL permissions to a special
   * "Sync Problems" activity. An additional "section" is created to put the node in if required,
   * using the off-line parent name.
   * 
   * @param ntfOfflineNode - the activity node that was not added.
   * @param offlineParentUuid - UUID of the off-line activity or ActivityNode the target node should
   *          be added to.
   * 
   * @return - the UUID of the "Sync Problems" activity as a String.
   */
  private String fixUpForSyncProblems(ActivityNode ntfOfflineNode, String offlineParentUuid) {
    // Get the "Sync Problems" activity - creating it if necessary
    String ntfSynchActivityUuid = this.getSyncProblemsActivityUuid();

    // Get the UUID of the parent node to place the node into
    String ntfSynchParentUuid = this.getSyncProblemsParentUuid(ntfSynchActivityUuid,
      offlineParentUuid);
    // Make the parent UUID the new node's parent UUID
    ntfOfflineNode.setParentUuid(ntfSynchParentUuid);

    // Alter the Entry Type. Only needed for section, reply and comment
    String strType = ntfOfflineNode.getType();
    // The node passed in is changed in place. Its parent always changes. Sections, replies and
    // comments also change name and type. The caller gets the activity UUID, not the parent UUID.
    if (strType.equalsIgnoreCase("activities/section")) {
      ntfOfflineNode.setName(SECTION_PREFIX + ntfOfflineNode.getName());
      ntfOfflineNode.setType("activities/entry");
    } else if (strType.equalsIgnoreCase("activities/reply")
      || strType.equalsIgnoreCase("activities/comment")) {
      ntfOfflineNode.setName(COMMENT_PREFIX + ntfOfflineNode.getName());
      ntfOfflineNode.setType("activities/entry");
    }

    // Tell caller the UUID of the "Sync Problems" activity used
    return ntfSynchActivityUuid;
  }

  /**
   * Method to create an on-line entry based on a local Activity. This is done for on-line
   * activities that the user is not permitted to update.
   * 
   * @param localActivity - the local activity.
   */
  private void createSyncProblemForActivity(Activity localActivity) {
    // An activity has no place inside Sync Problems, so a plain entry with the prefixed name and
    // the same description stands in for it. Failures are only traced.
    ActivityNode actSyncEntry = new ActivityNode();
    // Prefix the name to mark it as an activity
    actSyncEntry.setName(ACTIVITY_PREFIX + localActivity.getName());
    // Set the description the same as the localActivity's
    actSyncEntry.setDescription(localActivity.getDescription());
    // Make the type an entry
    actSyncEntry.setType("activities/entry");

    // Get the "Sync Problems" activity - creating it if necessary
    String ntfSynchActivityUuid = this.getSyncProblemsActivityUuid();

    // Get the UUID of the parent node for the entry
    String ntfSynchParentUuid = this.getSyncProblemsParentUuid(ntfSynchActivityUuid,
      localActivity.getUuid());
    // Make the parent UUID the new node's parent UUID
    actSyncEntry.setParentUuid(ntfSynchParentUuid);

    // Save the new item
    try {
      OpenActivitiesClientFactoryImpl.getServerService().createActivityNode(ntfSynchActivityUuid,
        actSyncEntry);
    } catch (OpenActivitiesException oa) {
      if (this.doTrace()) {
        this.traceMessage("createSyncProblemForActivity", oa.toString());
      }
    }
  }

  /**
   * Method to reset a local activity with the on-line one when ACL permissions are used to restrict
   * user updates.
   * 
   * @param localActivity - the local activity to reset.
   * @param onlineActivity - the online activity to reset from.
   */
  private void resetLocalActivity(Activity localActivity, Activity onlineActivity) {
    // Reset the off-line node given the on-line copy
    this.resetLocalNodeData(localActivity, onlineActivity);

    // Sync active and recording off stop this reset from being recorded as a new command. The
    // finally block turns both back on even if the update fails.
    try {
      // Set sync active flag
      _offlineClient.setSyncActive(true);
      // Turn recording off to prevent updates recording as commands
      _offlineClient.setRecordingActive(false);
      // Persist the change
      _offlineClient.updateActivity(localActivity);
    } catch (OpenActivitiesException oa) {
      if (this.doTrace()) {
        this.traceMessage("resetLocalNode", oa.toString());
      }
    } finally {
      _offlineClient.setSyncActive(false);
      // Switch back to on
      _offlineClient.setRecordingActive(true);
    }
  }

  /**
   * Method to reset a local node with the on-line one when ACL permissions are used to restrict
   * user updates.
   * 
   * @param localNode - the local activity node to reset.
   * @param onlineNode - the online activity node to reset from.
   */
  private void resetLocalNode(ActivityNode localNode, ActivityNode onlineNode) {
    // Reset the off-line node given the on-line copy
    this.resetLocalNodeData(localNode, onlineNode);

    // Same guard as resetLocalActivity: the reset is not recorded, and both flags are restored in
    // the finally block.
    try {
      // Set sync active flag
      _offlineClient.setSyncActive(true);
      // Turn recording off to prevent updates recording as commands
      _offlineClient.setRecordingActive(false);
      // Persist the change
      _offlineClient.updateActivityNode(localNode);
    } catch (OpenActivitiesException oa) {
      if (this.doTrace()) {
        this.traceMessage("resetLocalNode", oa.toString());
      }
    } finally {
      _offlineClient.setSyncActive(false);
      // Switch back to on
      _offlineClient.setRecordingActive(true);
    }
  }

  /**
   * Method to reset fields in a local node with the on-line one when ACL permissions are used to
   * restrict user updates.
   * 
   * @param localNode - the local node to reset.
   * @param onlineNode - the online node to reset from.
   */
  private void resetLocalNodeData(Node localNode, Node onlineNode) {
    // Copy main data across
    localNode.setName(onlineNode.getName());

    // Use the extended description if present
    localNode.setDescription(onlineNode.getDescription());
    localNode.setDescriptionMimeType(onlineNode.getDescriptionMimeType());
    String strExtended = this.getExtendedDescription(onlineNode);
    // The description is set a second time so that an extended description, when present, replaces
    // the plain one set above.
    if (strExtended == null) {
      localNode.setDescription(onlineNode.getDescription());
    } else {
      // Set the extended description into the local entry
      localNode.setDescription(strExtended);
      // Log extended description use
      if (this.doDebug()) {
        this.debugMessage("copyDataFromTo", "...included extended description");
      }
    }
    localNode.setDescriptionMimeType(onlineNode.getDescriptionMimeType());

    // Ensure MemberStamp updated, start with date
    if (onlineNode.getLastModified() != null) {
      // An existing stamp is updated field by field, so a missing server date or profile does not
      // erase the local one.
      MemberStamp memStamp = localNode.getLastModified();
      if (null == memStamp) {
        localNode.setLastModified(onlineNode.getLastModified());
      } else {
        // Now copy the Date
        if (onlineNode.getLastModified().getDate() != null) {
          memStamp.setDate(onlineNode.getLastModified().getDate());
        }
        // Then the MemberProfile if changed
        if (onlineNode.getLastModified().getMemberProfile() != null) {
          memStamp.setMemberProfile(onlineNode.getLastModified().getMemberProfile());
        }
        localNode.setLastModified(memStamp);
      }
    }
  }

  /**
   * Method to check the on-line node to see if the user represented by the locally cached
   * {@link MemberProfile} has permission to edit the supplied node.
   * 
   * @param node - the node to check ACL details for.
   * 
   * @return true if the user has permission, otherwise false.
   */
  private boolean canEditNode(Node node) {
    boolean bCanEdit = false;

    // Get the on-line, cached member profile
    MemberProfile authUser = this.getOnlineMemberProfile();

    // Without a member profile nothing is editable, so every update takes the Sync Problems path.
    if (authUser != null) {
      // Create a helper instance that will represent the user for the supplied node
      PermissionHelper helper = new PermissionHelper(authUser.getMemberId(),
        authUser.getEmail(), authUser.getExId(), node);
      bCanEdit = helper.canEdit();
    }

    return bCanEdit;
  }

  /**
   * Method to check the on-line activity to see if the user represented by the locally cached
   * {@link MemberProfile} has permission to add a node to the supplied activity.
   * 
   * @param activityUuid - the UUID of the on-line activity being checked for a user ACL.
   * 
   * @return true if the user has permission, otherwise false.
   */
  private boolean canAddToActivity(String activityUuid) {
    boolean bCanAdd = false;
    Activity actOnline = null;

    // An error fetching the activity counts as permitted, while a missing profile counts as not
    // permitted.
    try {
      // Get the on-line activity
      actOnline = _onlineClient.getActivityByUuid(activityUuid);
      // Get the on-line, cached member profile
      MemberProfile authUser = this.getOnlineMemberProfile();

      if (authUser != null) {
        // Create a helper instance that will represent the user for the activity
        PermissionHelper helper = new PermissionHelper(authUser.getMemberId(),
          authUser.getEmail(),
          authUser.getExId(), actOnline);
        bCanAdd = helper.canAddChild();
      }
    } catch (OpenActivitiesException oacEx) {
      if (this.doTrace()) {
        this.traceMessage("canAddToActivity", oacEx.toString());
      }
      // If here, assume can add
      bCanAdd = true;
    }

    return bCanAdd;
  }

  /**
   * Method to retrieve the locally cached on-line {@link MemberProfile}. Returns {@code null} if
   * unavailable.
   * 
   * @return a {@link MemberProfile} for the locally authenticated user.
   */
  private MemberProfile getOnlineMemberProfile() {
    MemberProfile mbrOnline = null;

    // Return previous lookup
    if (_onlineMemberProfile != null) {
      return _onlineMemberProfile;
    }

    // Get the off-line member profile
    MemberProfile mbrOffline = _offlineClient.getMemberProfile();

    if (mbrOffline != null) {
      try {
        // Attempt to fetch the remote version by member Id
        mbrOnline = _onlineClient.getMemberProfileByMemberId(mbrOffline.getMemberId());
        // The lookups fall back in order: member ID, then email, then external ID.
        if (mbrOnline == null) {
          // Attempt email
          mbrOnline = _onlineClient.getMemberProfileByEmail(mbrOffline.getEmail());
        }
        // If not found yet, try by ex ID
        if (mbrOnline == null) {
          mbrOnline = _onlineClient.getMemberProfileByExId(mbrOffline.getExId());
        }
        // Save member profile for re-use
        _onlineMemberProfile = mbrOnline;
      } catch (OpenActivitiesException oacEx) {
        // Fail quietly as not too much we can do - the caller should handle failure case
        if (this.doTrace()) {
          this.traceMessage("getOnlineMemberProfile", oacEx.toString());
        }
      }
    }

    return _onlineMemberProfile;
  }

  /**
   * Method to get (or create if it doesn't exist) the special "Sync Problems" activity.
   * 
   * @return the UUID of the "Sync Problems" activity.
   */
  private String getSyncProblemsActivityUuid() {
    // Generic variable we work with
    String actUuid = null;

    // Get the mapped UUID and check that it actually exists on-line as well
    String mappedUuid = _commandProcessor.mapOffLineToOnLineUuid(SYNC_PROBLEMS_ID);
    if (mappedUuid != null && mappedUuid != SYNC_PROBLEMS_ID) {
      // A deleted activity is not reused, and a new one is created in its place.
      try {
        // See if exists
        Activity actFromId = _onlineClient.getActivityByUuid(mappedUuid);
        // If got back an undeleted activity, use it
        if (actFromId != null && actFromId.isDeleted() == false) {
          actUuid = mappedUuid;
        }
      } catch (OpenActivitiesException oac) {
        // An error means it doesn't exist on-line or something else went wrong
      }
    }

    // If we didn't find it then create it
    if (actUuid == null || actUuid == SYNC_PROBLEMS_ID) {
      Activity actSyncPtl = new Activity();
      // Set the name to identify the Activity
      actSyncPtl.setName(SYNC_PROBLEMS_NAME);
      // Set the description
      actSyncPtl.setDescription(SYNC_PROBLEMS_DESC);
      // Tag this activity so we can track it from the UI
      actSyncPtl.setTagNames(new String[] { "__system_tag__" });

      // Save the new Activity on-line
      try {
        // A failed create leaves null, which callers then use as the activity UUID. The new
        // activity is given priority 2000, the value getPriorityValue returns for "M".
        actUuid = _onlineClient.createActivity(actSyncPtl);
        // Put the "Sync Problems" activity in the offline mapped UUID list - must use
        // command processor NOT sync data manager since this is a meta entry
        // that doesn't result from a command, but is used to support one!
        _commandProcessor.addMapEntry(SYNC_PROBLEMS_ID, actUuid);

        // Set the activity priority
        _onlineClient.changeActivityPriority(actUuid, NodeRetrievalOptions.Priority.MEDIUM);
      } catch (OpenActivitiesException oac) {
        this.traceMessage("getSyncProblemsActivityUuid", oac.toString());
      }
    }

    return actUuid;
  }

  /**
   * Method to get (or create if it doesn't exist) a special "Sync Problems" parent node, given
   * the name of the off-line entry that caused the merge clash or user not having permission to
   * update.
   * 
   * @param ntfSynchActivityUuid - the UUID of the special "Sync Problems" activity.
   * @param ntfActivityUuid - the UUID of the off-line entry to get the parent node for.
   * 
   * @return the UUID of the special "Sync Problems" parent node.
   */
  private String getSyncProblemsParentUuid(String ntfSynchActivityUuid, String ntfActivityUuid) {
    String ntfConflictParentUuid;
    String strEntryName;

    // Any failure here, including the off-line lookup of the UUID, places the entry at the root of
    // Sync Problems.
    try {
      // Look for a section to put the node into, named after the off-line entry
      ActivityNode originalNode = _offlineClient.getActivityNodeByUuid(ntfActivityUuid);
      strEntryName = originalNode.getName();

      // Go and search for nodes with the same name
      NodeRetrievalOptions navOps = new NodeRetrievalOptions();
      // The search goes by name only. The loop below takes the first section in the results
      // without comparing names again.
      navOps.setSearch(strEntryName);

      // Perform the search using the on-line service
      NodeCollection actNodes = _onlineClient.getNodesInActivity(ntfSynchActivityUuid, navOps);

      if (actNodes == null || actNodes.getTotal() == 0) {
        // Nothing there, so create a new section with the name supplied.
        ActivityNode ntfAcNode = new ActivityNode();
        ntfAcNode.setName(strEntryName);
        ntfAcNode.setType("activities/section");
        // Set the node's parent to be this activity
        ntfAcNode.setParentUuid(ntfSynchActivityUuid);
        // Create the node (section) on-line
        ntfConflictParentUuid = OpenActivitiesClientFactoryImpl.getServerService()
          .createActivityNode(ntfSynchActivityUuid, ntfAcNode);

        // A failed section create falls back to the activity root.
        if (null == ntfConflictParentUuid) {
          ntfConflictParentUuid = ntfSynchActivityUuid;
        }
      } // If there is an object, take the first one that is actually a section
      else {
        if (actNodes != null) {
          // Find the set of nodes
          NodeSummary[] setNodes = actNodes.getNodes();
          // Initialise for no section found
          ntfConflictParentUuid = ntfSynchActivityUuid;

          // Run the list
          for (int i = 0; i < setNodes.length; i++) {
            if (setNodes[i].getType().equalsIgnoreCase("activities/section")) {
              // Got one, assign it to return
              ntfConflictParentUuid = setNodes[i].getUuid();
              break;
            }
          }
        } else {
          // Use the "Sync Problems" activity as the parent
          ntfConflictParentUuid = ntfSynchActivityUuid;
        }
      }
    } catch (Exception ex) {
      // Ignore
      ex.printStackTrace();
      ntfConflictParentUuid = ntfSynchActivityUuid;
    }

    return ntfConflictParentUuid;
  }

  /**
   * Method to retrieve a list of content items that are associated with an {@link ActivityNode}.
   * 
   * @param node - the node to retrieve content items for.
   * @param clearFields - if true then any {@link FieldFileValue} occurrences are removed from the
   *          node in the process - note must be used with care as node is updated.
   * 
   * @return a {@link List} of {@link Content} items for the node. Will be empty if no files have
   *         been added to the node in question.
   */
  private List<Content> getContentList(ActivityNode node, boolean clearFields) {
    List<Content> files = new ArrayList<Content>();

    // Loop through the field and retrieve the Content items as needed
    for (Iterator<Field> i = node.getFields().iterator(); i.hasNext();) {
      Field aField = i.next();

      // Type 6 is a file field
      if (aField.getType() == Field.FieldType.FILE) {
        // Get the URI - which is a Content UUID - for the file
        String strFileUuid = ((FieldFileValue) aField).getContentUri();
        Content aContent = null;
        // Find the content
        try {
          // Content that cannot be read is skipped, and its field is kept even when clearFields is
          // set.
          aContent = _offlineClient.getContentByUuid(strFileUuid);
          // Reset label to match File name
          aContent.setFileLabel(aField.getName());
          // Put in the list as being a file to create
          files.add(aContent);

          // Remove the file value from the node
          if (clearFields) {
            node.removeField(aField);
          }
        } catch (OpenActivitiesException e) {
          // Skip content that could not be retrieved
        }
      }
    }

    return files;
  }

  /**
   * Method to terminate replay and clean up the temporary lists that may have been used.
   */
  private void terminateReplay() {
    // Clear out node update list
    nodeUpdates.clear();
    // Reset the local list of conflict nodes
    conflictNodes.clear();
    // Clear the UUIDs processed list
    _uuidsProcessed.clear();
    // Say completed
    if (this.doTrace()) {
      this.traceMessage("terminateReplay", "replayCommands completion");
    }
  }

  /**
   * Method to retrieve settings on first call to replay method and to initialise any collections
   * that are local to the replay.
   */
  private void initReplay() {
    if (this.doTrace()) {
      this.traceMessage("initReplay", "replayCommands initialisation");
    }
    // Get the on-line server details and note the skew time setting for conflict checking
    OpenActivitiesServer onlineDetails = _onlineClient.getServerDetails();
    // Without server details, the skew from the previous replay of this shared instance is kept.
    if (onlineDetails != null) {
      _serverTimeSkew = onlineDetails.getServerSkew();
    }
    // Reset the on-line map of updated nodes for conflict checking
    nodeUpdates = new HashMap<String, Date>();
    // Reset the local list of conflict nodes
    conflictNodes = new HashMap<String, String>();
    // Reset the UUIDs processed list
    _uuidsProcessed = new HashSet<String>();
  }

  /**
   * Method to create an on-line conflict entry under the passed parent node, holding the data of
   * the off-line entry that could not be replayed. If the method fails no created entry is
   * returned.
   * 
   * @param ntfParentNode - the node the conflict entry is created under.
   * @param ntfSourceNode - the off-line entry that was attempting to be updated.
   * @param content - the Content of the file to upload, if the entry has one.
   * @param conflictCause - the cause of the conflict.
   * 
   * @return the UUID of the created ActivityNode on-line entry for success, else null for error.
   */
  private String createConflictEntry(Node ntfParentNode, ActivityNode ntfSourceNode,
    Content content, String conflictCause) {
    String ntfActivityNodeId = null;

    // The clone is changed instead of the off-line node, so the off-line node keeps its name,
    // parent and type.
    try {
      // Save the original entry UUID
      String originalEntryId = ntfSourceNode.getUuid();
      // Clone our off-line node
      ActivityNode actConflictNode = (ActivityNode) ntfSourceNode.clone();
      // Set prefix name
      actConflictNode.setName(CONFLICT_NAME_PREFIX + ntfSourceNode.getName());
      // Make the parent node the new parent
      actConflictNode.setParentUuid(ntfParentNode.getUuid());
      // Make the activity the same as the parent node's
      actConflictNode.setActivityUuid(ntfParentNode.getActivityUuid());
      // If the original node was a section, the conflict node should be an entry
      if ("activities/section".equalsIgnoreCase(ntfSourceNode.getType())) {
        actConflictNode.setType("activities/entry");
      }
      // Use the extended description if present
      String strExtended = this.getExtendedDescription(ntfSourceNode);

      if (strExtended != null) {
        actConflictNode.setDescription(strExtended);
      }
      // Ensure created "Private"
      actConflictNode.setPrivate(true);
      // Remove the due date if zero milliseconds since epoch
      if (ntfSourceNode.getDueDate() != null && ntfSourceNode.getDueDate().getTime() == 0) {
        actConflictNode.setDueDate(null);
      }
      // Check if the node has a Content field
      List<Content> contentList = getContentList(ntfSourceNode, false);
      // Add the supplied content item
      if (content != null) {
        contentList.add(content);
      }

      if (contentList.isEmpty()) {
        ntfActivityNodeId = _onlineClient.createActivityNode(ntfParentNode.getActivityUuid(),
          actConflictNode);
      } else {
        ntfActivityNodeId = _onlineClient.createActivityNode(ntfParentNode.getActivityUuid(),
          actConflictNode, contentList);
      }

      // The tag is added before the deleted-parent check, so a removed conflict entry is still
      // tagged and recorded in conflictNodes.
      if (ntfActivityNodeId != null) {
        // Add the conflict tag
        _onlineClient.addTagsToNode(ntfActivityNodeId, new String[] { CONFLICT_TAG });
        // If the parent node is deleted then we should remove the new node too
        if (ntfParentNode.isDeleted()) {
          _onlineClient.removeNode(ntfActivityNodeId);
        }
        // Add the UUIDs to the local map of conflict items
        conflictNodes.put(originalEntryId, ntfActivityNodeId);
      }
    } catch (OpenActivitiesException oacEx) {
      // Only OpenActivitiesException is caught. The method then returns null, or the UUID of an
      // entry created before the failure.
      LogUtil.getLogger().log(Level.SEVERE, oacEx.toString());
    }

    return ntfActivityNodeId;
  }

  /**
   * Method to record the replay date-time for a node in the sync data. Used so that conflict
   * checking can detect changes made by replay.
   * 
   * @param strActivityNodeUuid - UUID of the entry or activity that is being updated.
   */
  private void setReplayTimeStamp(String strActivityNodeUuid) {
    // A null UUID is ignored, so callers can pass an activity UUID that may be missing. The stored
    // time is in server time.
    if (null == strActivityNodeUuid) {
      return;
    }
    // Generate correct date-time and record it
    long systemNow = this.nowAsOnlineTime();
    _syncData.setNodeLastReplayDate(strActivityNodeUuid, new Date(systemNow));
  }

  /**
   * Method to get the numeric priority value as a flag.
   * 
   * @param currentState - the byte array holding the priority value.
   * 
   * @return the numeric priority value as an integer.
   */
  private int getPriorityValue(byte[] currentState) {
    // Return default if a problem
    if (currentState == null) {
      // null and any unrecognised value give 1. Letters are matched ignoring case: "T" gives 0,
      // "M" 2000 and "H" 3000.
      return 1;
    }

    // Get state and check it
    String strValue = new String(currentState);
    if ("T".equalsIgnoreCase(strValue)) {
      return 0;
    } else if ("M".equalsIgnoreCase(strValue)) {
      return 2000;
    } else if ("H".equalsIgnoreCase(strValue)) {
      return 3000;
    }

    // Return default otherwise
    return 1;
  }

  /**
   * Method to check whether the on-line node was updated since the last synchronisation in a way
   * that conflicts with the off-line change.
   * 
   * @param ntfOfflineNode - the off-line Activity node.
   * @param ntfOnlineNode - the on-line Activity node that is updated as the result of replay.
   * 
   * @return True if a conflict exists, else false.
   */
  private boolean dateConflictExists(NodeSummary ntfOfflineNode, NodeSummary ntfOnlineNode) {
    // Check for null handle
    if (ntfOfflineNode == null || ntfOnlineNode == null) {
      // A missing node counts as no conflict, so the caller goes ahead with the overwrite.
      return false;
    }

    // Flag for fetching last sync date
    String strActivityUuid = ntfOfflineNode.getActivityUuid();
    // When the activity has never been synced, the command processor's last update time stands in
    // for the sync date.
    long lastSyncDate = 0L;
    Date syncResult = _syncData.getActivityLastSyncDate(strActivityUuid);

    // Get the off-line record's last sync date as long milliseconds
    if (syncResult == null) {
      // Get the last timestamp for a never synced activity
      lastSyncDate = _commandProcessor.getLastUpdateTime();
    } else {
      lastSyncDate = syncResult.getTime();
    }

    // Help with trace
    if (LogUtil.isTraceEnabled()) {
      StringBuffer sbDates = new StringBuffer("Conflict check for "
        + (ntfOfflineNode.isActivity() ? "Activity " : "Entry ") + ntfOfflineNode.getName());
      sbDates.append("\nLast sync: " + new Date(lastSyncDate).toString());
      sbDates.append("\nOff-line created: " + ntfOfflineNode.getCreated().getDate().toString());
      sbDates.append("\nOn-line modified (Server): "
        + ntfOnlineNode.getLastModified().getDate().toString());
      sbDates
        .append("\nOn-line modified (Local) : "
          + onlineToOfflineDate(ntfOnlineNode.getLastModified().getDate()).toString());

      Date replayDate = null;
      if (nodeUpdates.containsKey(ntfOnlineNode.getUuid())) {
        replayDate = nodeUpdates.get(ntfOnlineNode.getUuid());
      } else {
        replayDate = _syncData.getNodeLastReplayDate(ntfOfflineNode.getUuid());
      }
      sbDates.append("\nReplay date: " + (replayDate == null ? "-none-" : replayDate.toString()));
      this.traceMessage("dateConflictExists", sbDates.toString());
    }

    // Has user created the entry off-line since the last sync - if so, no conflict.
    if (!closeEnough(ntfOfflineNode.getCreated().getDate(), ntfOnlineNode.getCreated().getDate())
      && isAfter(ntfOfflineNode.getCreated().getDate().getTime(), lastSyncDate)) {
      if (LogUtil.isTraceEnabled()) {
        this.traceMessage("dateConflictExists",
          "...no conflict - passes test 1 (off-line created > last sync)");
      }
      return false;
    }

    // Has the on-line entry been modified before the last sync.
    if (ntfOnlineNode.getLastModified().getDate().getTime() < lastSyncDate) {
      if (LogUtil.isTraceEnabled()) {
        this.traceMessage("dateConflictExists",
          "...no conflict - passes test 2 (on-line modified < last sync)");
      }
      return false;
    }

    // If the on-line modified date *equals* the date the entry was updated as a result of
    // this replay, then the update works ok.
    if (nodeUpdates.containsKey(ntfOnlineNode.getUuid())) {
      if (closeEnough(nodeUpdates.get(ntfOnlineNode.getUuid()),
        onlineToOfflineDate(ntfOnlineNode.getLastModified().getDate()))) {
        if (LogUtil.isTraceEnabled()) {
          this
            .traceMessage("dateConflictExists",
              "...no conflict - passes test 3 (on-line modified = replay modified)");
        }
        return false;
      }
    }

    // If the on-line modified date matches the last replay date stored within the sync manager
    // then the node hasn't changed since that replay.
    Date lastReplayForNode = _syncData.getNodeLastReplayDate(ntfOfflineNode.getUuid());
    if (closeEnough(lastReplayForNode, ntfOnlineNode.getLastModified().getDate())) {
      if (LogUtil.isTraceEnabled()) {
        this.traceMessage("dateConflictExists",
          "...no conflict - passes test 3a (on-line modified = prior replay modified)");
      }
      return false;
    }

    // If here a conflict has been detected
    if (LogUtil.isTraceEnabled()) {
      this.traceMessage("dateConflictExists", "*** Conflict detected ***");
    }
    // Reached only when the on-line copy changed after the last sync and after any replay of this
    // node. The caller then creates a conflict entry instead of overwriting.
    return true;
  }

  /**
   * Function to determine whether two dates lie within five seconds of each other.
   * 
   * @param ntfOfflineDate - the date on the off-line entry that needs to be checked.
   * @param ntfOnlineDate - the date on the on-line entry that needs to be checked.
   * 
   * @return true if the dates are in sync, otherwise false.
   */
  private boolean closeEnough(Date ntfOfflineDate, Date ntfOnlineDate) {
    // If either object is null, the other has to be for a match
    if (ntfOfflineDate == null && ntfOnlineDate == null) {
      return true;
    }
    if (ntfOfflineDate == null || ntfOnlineDate == null) {
      return false;
    }

    // Look to see if agree
    long lDelta = ntfOfflineDate.getTime() - ntfOnlineDate.getTime();
    if (lDelta < 0) {
      lDelta = -lDelta;
    }

    // Tolerance of 5 seconds in milliseconds
    if (lDelta < 5000L) {
      return true;
    }

    // All other cases there is clash
    return false;
  }

  /**
   * Method to check if the supplied time lies after the other supplied time adjusted by the
   * on-line server time skew.
   * 
   * @param onlineSystemLastUpdate - the milliseconds value that is tested.
   * @param offlineSystemLastUpdate - the milliseconds time value that is adjusted by the on-line
   *          server skew calculated before replay starts.
   * 
   * @return - true if the first time lies after the adjusted second one. False otherwise.
   */
  private boolean isAfter(long onlineSystemLastUpdate, long offlineSystemLastUpdate) {
    boolean bAfter = false;

    // Check to see if the time is after the "last sync" adjusted by the skew.
    long onlineToOfflineSystemLastUpdate = offlineSystemLastUpdate - _serverTimeSkew;
    if (onlineToOfflineSystemLastUpdate < onlineSystemLastUpdate) {
      bAfter = true;
    }

    return bAfter;
  }

  /**
   * Method for a server-side date to get the equivalent off-line date by allowing for the server
   * time skew, when compared to the workstation time.
   * 
   * @param onlineDate - the server-side date to convert.
   * 
   * @return the equivalent off-line time adjusted for allowing for server skew.
   */
  private Date onlineToOfflineDate(Date onlineDate) {
    // Get the time in milliseconds of the server date
    long lLastModifiedMillis = onlineDate.getTime();
    // Now convert to equivalent date in local space by reducing by the skew
    long lLocalMillis = lLastModifiedMillis - _serverTimeSkew;
    // Get a date equivalent to the modified date on the server, in off-line space
    return new Date(lLocalMillis);
  }

  /**
   * Method to get a {@code long} for milliseconds since 1 Jan 1970 that represents now in on-line
   * server time - which may be skewed due to local ill-set clocks.
   * 
   * @return a {@code long} that is the milliseconds since 1 Jan 1970 according to the server.
   */
  private long nowAsOnlineTime() {
    // Get current time as an on-line time
    Date today = new Date();
    return today.getTime() + _serverTimeSkew;
  }

  /**
   * Method to add the node to the instance map of nodes that have been updated during replay.
   * 
   * @param strActivityNodeUuid - UUID of the entry or activity that is being updated.
   * @param onlineUpdateDate - the update date to record.
   */
  protected void markNodeUpdate(String strActivityNodeUuid, Date onlineUpdateDate) {
    nodeUpdates.put(strActivityNodeUuid, onlineUpdateDate);
  }

  /**
   * Method to return the recorded replay update date for a node.
   * 
   * @param strActivityNodeUuid - UUID of the entry or activity that is being updated.
   * 
   * @return Date if found in the map, else null.
   */
  protected Date getNodeUpdate(String strActivityNodeUuid) {
    if (nodeUpdates.containsKey(strActivityNodeUuid)) {
      return nodeUpdates.get(strActivityNodeUuid);
    }

    return null;
  }

  /**
   * Method to return the conflict node created for the item with the supplied UUID.
   * 
   * @param strActivityNodeUuid - UUID of the entry or activity that is being updated.
   * 
   * @return the UUID of the on-line conflicting node - null if none processed.
   */
  protected String getConflictNode(String strActivityNodeUuid) {
    if (conflictNodes.containsKey(strActivityNodeUuid)) {
      return conflictNodes.get(strActivityNodeUuid);
    }

    return null;
  }

  /**
   * Method to create a new conflict entry in the on-line activity for a conflicted activity,
   * holding the off-line activity data. This only fails if there is an exception while executing
   * the methods, in which case just log the error.
   * 
   * @param onlineActivity - the on-line activity that a conflict was generated against.
   * @param offlineActivity - the off-line activity that was attempting to be updated.
   * 
   * @return the UUID assigned to the created node as a String.
   */
  private String createConflictMessageFromActivity(Activity onlineActivity,
    Activity offlineActivity) {
    // Create a new activity node of type Entry.
    ActivityNode actConflictNode = new ActivityNode();
    // A new entry is built from the activity's name, description and tags, with a fresh UUID and
    // current-time stamps.
    actConflictNode.setType("activities/entry");
    // Set the name and get the full description too
    actConflictNode.setName(offlineActivity.getName());
    String strExtended = this.getExtendedDescription(offlineActivity);
    if (strExtended == null) {
      actConflictNode.setDescription(offlineActivity.getDescription());
    } else {
      actConflictNode.setDescription(strExtended);
    }
    // Make sure tags cloned
    actConflictNode.setTags(offlineActivity.getTags());

    // Give the node a new uuid
    String strUuid = GuidGenerator.next();
    actConflictNode.setUuid(strUuid);

    // Set created and last modified stamps
    Date dateNow = DateHelper.getCurrentTimestamp();
    MemberProfile mpStampProfile = new MemberProfile("");
    actConflictNode.setCreated(new MemberStamp(dateNow, mpStampProfile));
    actConflictNode.setLastModified(new MemberStamp(dateNow, mpStampProfile));

    // Create the response node
    return this.createConflictEntry(onlineActivity, actConflictNode, null, "updateActivity");
  }

  /**
   * Method to map fields from the off-line activity to the on-line activity.
   * 
   * @param ntfOfflineNode - the off-line activity from which data will be copied
   * @param ntfTargetOnLineNode - the on-line activity to update (when the routine has finished).
   */
  private void copyDataFromTo(Activity ntfOfflineNode, Activity ntfTargetOnLineNode) {
    // Map required properties from the off-line data to the on-line target
    ntfTargetOnLineNode.setAssignedTo(ntfOfflineNode.getAssignedTo());
    ntfTargetOnLineNode.setAssignedToEmail(ntfOfflineNode.getAssignedToEmail());
    ntfTargetOnLineNode.setCompletedState(ntfOfflineNode.getCompletedState());
    // Use the extended description if present
    String strExtended = this.getExtendedDescription(ntfOfflineNode);
    if (strExtended == null) {
      ntfTargetOnLineNode.setDescription(ntfOfflineNode.getDescription());
    } else {
      // Set the extended description into the target
      ntfTargetOnLineNode.setDescription(strExtended);
      // Log extended description use
      if (this.doDebug()) {
        this.debugMessage("copyDataFromTo", "...included extended description");
      }
    }

    // Only copy dates that are set
    Date startDate = ntfOfflineNode.getStartDate();
    // Dates of 0 or earlier are treated as unset and leave the on-line value in place.
    if (startDate != null && startDate.getTime() > 0) {
      ntfTargetOnLineNode.setStartDate(startDate);
    }
    Date dueDate = ntfOfflineNode.getDueDate();
    if (dueDate != null && dueDate.getTime() > 0) {
      ntfTargetOnLineNode.setDueDate(dueDate);
    }
    ntfTargetOnLineNode.setName(ntfOfflineNode.getName());
    ntfTargetOnLineNode.setPriority(ntfOfflineNode.getPriority());
    // Update the on-line tags
    ntfTargetOnLineNode.setTags(ntfOfflineNode.getTags());
  }

  /**
   * Method to map fields from the off-line activity node to the on-line activity node.
   * 
   * @param ntfOfflineNode - the off-line node from which data and relationships will be copied
   * @param ntfTargetOnLineNode - the on-line node to update (when the routine has finished).
   * 
   * @return List of Content items that are new and need uploading.
   */
  private List<Content> copyDataFromTo(ActivityNode ntfOfflineNode,
    ActivityNode ntfTargetOnLineNode) {
    // Map required properties from the off-line data to the on-line target
    ntfTargetOnLineNode.setAssignedTo(ntfOfflineNode.getAssignedTo());
    ntfTargetOnLineNode.setAssignedToEmail(ntfOfflineNode.getAssignedToEmail());
    ntfTargetOnLineNode.setCompletedState(ntfOfflineNode.getCompletedState());
    // Use the extended description if present
    String strExtended = this.getExtendedDescription(ntfOfflineNode);
    if (strExtended == null) {
      ntfTargetOnLineNode.setDescription(ntfOfflineNode.getDescription());
    } else {
      // Set the extended description into the target
      ntfTargetOnLineNode.setDescription(strExtended);
      // Log extended description use
      if (this.doDebug()) {
        this.debugMessage("copyDataFromTo", "...included extended description");
      }
    }

    // Only copy dates that are set
    Date startDate = ntfOfflineNode.getStartDate();
    if (startDate != null && startDate.getTime() > 0) {
      ntfTargetOnLineNode.setStartDate(startDate);
    }
    Date dueDate = ntfOfflineNode.getDueDate();
    if (dueDate != null && dueDate.getTime() > 0) {
      ntfTargetOnLineNode.setDueDate(dueDate);
    }
    ntfTargetOnLineNode.setName(ntfOfflineNode.getName());
    ntfTargetOnLineNode.setPriority(ntfOfflineNode.getPriority());
    // Update the on-line tags
    ntfTargetOnLineNode.setTags(ntfOfflineNode.getTags());
    // Unlike the Activity overload, node type and privacy are copied too.
    ntfTargetOnLineNode.setType(ntfOfflineNode.getType());
    ntfTargetOnLineNode.setPrivate(ntfOfflineNode.isPrivate());

    // Copy the fields too
    return copyFields(ntfOfflineNode, ntfTargetOnLineNode);
  }

  /**
   * Method to copy fields from the source node to the target. File fields are not added; existing
   * files are retained or renamed, and new files are returned as {@link Content} items.
   * 
   * @param ntfOfflineNode - the off-line node from which data and relationships will be copied
   * @param ntfTargetNode - the node to copy relationship information into.
   * 
   * @return a list of {@link Content} items for each file field that needs to be uploaded.
   */
  private List<Content> copyFields(ActivityNode ntfOfflineNode, ActivityNode ntfTargetNode) {
    List<Content> filesClone = new ArrayList<Content>();
    Field fNew = null;

    // Place off-line file field UUIDs into a set (type 6 is a file field)
    HashSet<String> offlineFileMap = new HashSet<String>();
    List<Field> offFields = ntfOfflineNode.getFields();
    for (Iterator<Field> iterOff = offFields.iterator(); iterOff.hasNext();) {
      fNew = iterOff.next();
      // Off-line file fields are collected by field UUID to decide which on-line files survive.
      if (fNew.getType() == Field.FieldType.FILE) {
        offlineFileMap.add(fNew.getUuid());
      }
    }

    // Load the on-line file UUID information from the on-line item
    HashSet<String> onlineFileMap = new HashSet<String>();
    // Prepare the target fields for update
    ntfTargetNode.prepareFieldsForUpdate();
    List<Field> listFields = ntfTargetNode.getFields();
    // Put fields in a map for easier retrieval
    Map<String, Field> mpFields = new HashMap<String, Field>();
    if (listFields != null && !listFields.isEmpty()) {
      for (Iterator<Field> iter = listFields.iterator(); iter.hasNext();) {
        fNew = iter.next();
        mpFields.put(fNew.getUuid(), fNew);

        // If the item is a file field, load the cross reference set
        if (fNew.getType() == Field.FieldType.FILE) {
          // An on-line file whose off-line counterpart is gone is flagged state 2. One that is
          // still present is flagged state 3.
          onlineFileMap.add(fNew.getUuid());
          // Get the equivalent off-line UUID
          String offlineUuid = _syncData.mapOnLineToOffLineUuid(fNew.getUuid());
          // See if the item should be deleted on-line
          if (offlineFileMap.contains(offlineUuid)) {
            // Retain the file (update state 3)
            fNew.setUpdateState(Field.REFRESHED);
            if (LogUtil.isTraceEnabled()) {
              this.traceMessage("copyFields", "Retained file, UUID=" + offlineUuid);
            }
          } else {
            // Flag the item for deletion (update state 2)
            fNew.setUpdateState(Field.DELETED);
            if (LogUtil.isTraceEnabled()) {
              this.traceMessage("copyFields", "Removing file, UUID=" + offlineUuid);
            }
          }
        }
      }
    }

    // Process the fields in the source and add them to the target
    List<Field> listSourceFields = ntfOfflineNode.getFields();
    if (listSourceFields != null && !listSourceFields.isEmpty()) {
      for (Iterator<Field> iterator = listSourceFields.iterator(); iterator.hasNext();) {
        Field aField = iterator.next();

        if (aField != null) {
          // Handle non-File fields differently
          if (aField.getType() != Field.FieldType.FILE) {
            // Add the field to the target - flag for addition by resetting UUID to null
            aField.setUuid(null);
            // The UUID was cleared on the off-line field object itself, and every non-file field
            // is added as new.
            ntfTargetNode.addField(aField);
          } else {
            // Test for update
            String offlineUuid = aField.getUuid();
            // An unmapped UUID comes back unchanged, which fixUpFileUuidMapping also relies on. A
            // file counts as existing when it maps to a different UUID or its own UUID is already
            // on the on-line node. Existing files are only renamed.
            String mappedUuid = _syncData.mapOffLineToOnLineUuid(offlineUuid);
            Field targetField = mpFields.get(mappedUuid);

            // If the file already exists on-line, only update its name
            if (mappedUuid != null
              && (!mappedUuid.equalsIgnoreCase(offlineUuid) || onlineFileMap.contains(mappedUuid))) {
              if (targetField != null && !targetField.getName().equals(aField.getName())) {
                targetField.setName(aField.getName());
              }
              continue;
            }
            // Find the content
            try {
              // New files are returned for upload rather than added as fields.
              Content aContent = _offlineClient.getContentByUuid(((FieldFileValue) aField)
                .getContentUri());
              // Reset label to match possibly changed File name
              aContent.setFileLabel(aField.getName());
              // Put in the list as being a file to create
              filesClone.add(aContent);
              if (LogUtil.isTraceEnabled()) {
                this.traceMessage("copyFields", "Added new file, UUID=" + offlineUuid);
              }
            } catch (OpenActivitiesException oacEx) {
              // Skip content that could not be retrieved
            }
          }
        }
      }
    }

    return filesClone;
  }

  /**
   * Method to map off-line and on-line UUIDs for any file that may be attached to an on-line entry.
   * 
   * @param ntfOffLineNode - the off-line activity node from which the server-supplied File IDs may
   *          be mapped to.
   * @param ntfNewMappedUuid - the server-supplied UUID for the entry.
   */
  private void fixUpFileUuidMapping(ActivityNode ntfOffLineNode, String ntfNewMappedUuid) {
    String strOffLineFileUuids[] = getFileFieldUUIDs(ntfOffLineNode);
    // Do nothing if there are no files to map
    if (strOffLineFileUuids == null) {
      return;
    }

    String strOnLineFileUuids[] = null;

    // Files are paired by position, so the server must return them in the off-line order.
    // Differing counts skip mapping altogether.
    try {
      // Get the server-supplied ActivityNode, which includes the File details
      ActivityNode ntfOnLineNode = _onlineClient.getActivityNodeByUuid(ntfNewMappedUuid);
      // Get the on-line UUIDs for any files attached
      strOnLineFileUuids = getFileFieldUUIDs(ntfOnLineNode);
    } catch (OpenActivitiesException oacEx) {
      // Don't bother if get issues, fail out
      return;
    }

    // If there are no UUIDs returned - then fail fast
    if (strOnLineFileUuids == null || strOnLineFileUuids.length != strOffLineFileUuids.length) {
      // If the lengths are different then we can't map
      return;
    }

    // Process the file UUIDs for both sides
    for (int i = 0; i < strOffLineFileUuids.length; i++) {
      // Has the off-line Id been mapped to the on-line one currently?
      String mappedOffline = _syncData.mapOffLineToOnLineUuid(strOffLineFileUuids[i]);
      // Only files that are still unmapped get a mapping. Existing mappings are kept.
      if (mappedOffline.equalsIgnoreCase(strOffLineFileUuids[i])) {
        // This is a new item, so add it to the sync map
        _syncData.addUuidMap(strOffLineFileUuids[i], strOnLineFileUuids[i]);
        // Log to show entry added
        if (LogUtil.isTraceEnabled()) {
          this.traceMessage("fixUpFileUuidMapping", "Added mapping from " + strOffLineFileUuids[i]
            + " to " + strOnLineFileUuids[i]);
        }
      }
    }
  }

  /**
   * Method to get all file field IDs that are stored in the supplied {@link ActivityNode}.
   * 
   * @param ntfNode - the node in question that holds zero, one or more file entries.
   * 
   * @return the field UUIDs assigned to file fields within the node, or null if none.
   */
  private String[] getFileFieldUUIDs(ActivityNode ntfNode) {
    String[] uuids = null;
    List<Field> lstFields = ntfNode.getFields();

    // Returns null rather than an empty array when there are no file fields.
    if (lstFields != null && !lstFields.isEmpty()) {
      ArrayList<String> listUuids = new ArrayList<String>();

      for (Iterator<Field> iter = lstFields.iterator(); iter.hasNext();) {
        Field aField = iter.next();
        // Type 6 is a file field
        if (aField.getType() == Field.FieldType.FILE) {
          String strFileUuid = aField.getUuid();
          listUuids.add(strFileUuid);
        }
      }

      // Return a null array if there are no entries in the list
      if (listUuids.isEmpty()) {
        return null;
      }
      uuids = listUuids.toArray(new String[0]);
    }

    return uuids;
  }

  /**
   * Method to get the extended description for a node from the local copy.
   * 
   * @param source - node summary object that may hold an "extended" description value.
   * 
   * @return the extended description value, if it exists. If not then {@code null}.
   */
  private String getExtendedDescription(NodeSummary source) {
    return getExtendedDescription(_offlineClient, source);
  }

  /**
   * Method to determine if the supplied exception represents a connection error and the execution
   * of the program should stop.
   * 
   * @param exAsIs - the exception to test; its cause is checked.
   * 
   * @return true if the exception represents a connection issue.
   */
  private boolean isConnectError(Exception exAsIs) {
    // Return false if nothing to check
    if (exAsIs == null || exAsIs.getCause() == null) {
      // Only the direct cause is examined, so an exception without a cause never stops replay.
      return false;
    }

    // Get the real cause of the exception
    Throwable ntfCause = exAsIs.getCause();
    // Assume no connect error
    boolean connectError = false;

    // A connect exception or any other java.net exception counts as a connection issue
    if (ntfCause instanceof ConnectException) {
      connectError = true;
    } else {
      // Any exception class whose package name starts with java.net counts as a connection error,
      // such as UnknownHostException or SocketTimeoutException.
      Package pkg = ntfCause.getClass().getPackage();
      if (pkg.getName().startsWith("java.net")) {
        connectError = true;
      }
    }

    // Trace for information
    this.traceMessage("isConnectError", connectError + " [" + exAsIs.toString() + "]");

    return connectError;
  }

  /**
   * Method to perform the parent ID fix-up for nodes that were created on-line under their
   * activity because their parent node was not found on-line at the time.
   */
  private void doParentFixups() {
    // Exit now if nothing to fixup
    if (_parentFixups == null || _parentFixups.isEmpty()) {
      return;
    }

    // Loop around and do the fix-up
    for (Object ntfOffLineIdObj : _parentFixups) {
      // The off-line node still holds its real parent. It is re-read and mapped now that every
      // create in this replay has run.
      String ntfOffLineId = (String) ntfOffLineIdObj;

      try {
        // Fetch the off-line activity node from off-line repository. This should have the correct
        // values in it for the ID of the parent
        ActivityNode originalNode = _offlineClient.getActivityNodeByUuid(ntfOffLineId);

        // Supply to watchers useful info about what is going on
        if (this.doTrace()) {
          this.traceMessage("doParentFixups", "processing entry " + originalNode.getName());
        }

        // Get the parent of the off-line entry, which has to be mapped to the on-line UUID.
        String offlineParentUuid = originalNode.getParentUuid();
        // Map the off-line parent ID to the on-line one
        String onlineParentUuid = _syncData.mapOffLineToOnLineUuid(offlineParentUuid);

        // Can only fix-up if the on-line parent ID exists
        if (onlineParentUuid != null) {
          // Get the on-line UUID for the off-line ID supplied
          String ntfOnlineChildId = _syncData.mapOffLineToOnLineUuid(ntfOffLineId);

          // If there is a mapping then
          if (ntfOnlineChildId != null) {
            // Only the parent is changed on the freshly fetched on-line node before it is sent
            // back.
            ActivityNode ntfChild = _onlineClient.getActivityNodeByUuid(ntfOnlineChildId);
            ntfChild.setParentUuid(onlineParentUuid);
            // Supply to watchers useful info about what is going on
            if (this.doTrace()) {
              this.traceMessage("doParentFixups",
                "fixing parent reference to " + onlineParentUuid);
            }
            // Update the node
            _onlineClient.updateActivityNode(ntfChild);
          } // Else no mapping available to UUID
          else {
            if (this.doTrace()) {
              this
                .traceMessage("doParentFixups", "no mapping for source entry UUID " + ntfOffLineId);
            }
          }
        }
      } catch (NotFoundException nfIgnore) {
        // A missing node is traced, and the remaining fix-ups continue.
        this.traceMessage("doParentFixups", ntfOffLineId + " not found!");
      } catch (OpenActivitiesException oacEx) {
        LogUtil.getLogger().logp(Level.WARNING, "ReplayDriver", "doParentFixups",
          ntfOffLineId + ", " + oacEx.toString());
      }
    }
  }

  /**
   * Method to get the SyncDataManager that holds the discovered UUIDs and other sync information.
   * 
   * @return - the SyncDataManager instance that last processed the replay phase.
   */
  protected SyncDataManager getSyncDataManager() {
    return _syncData;
  }

  /**
   * Method to record a trace message in the log.
   * 
   * @param strFunction - the name of the function performing the trace.
   * @param strMessage - the message to include in the trace.
   */
  @Override
  void traceMessage(String strFunction, String strMessage) {
    LogUtil.traceMessage("ReplayDriver", strFunction, strMessage);
  }

  /**
   * Method to record a debug message in the log.
   * 
   * @param strFunction - the name of the function performing the debug trace.
   * @param strMessage - the message to include in the trace.
   */
  @Override
  void debugMessage(String strFunction, String strMessage) {
    LogUtil.debugMessage("ReplayDriver", strFunction, strMessage);
  }
}
