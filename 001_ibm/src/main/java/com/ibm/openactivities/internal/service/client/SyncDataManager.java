/*
 * Keeps the mapping between off-line UUIDs and on-line (external) UUIDs, plus per-uuid last-sync
 * and last-replay times, in one of two stores chosen by the constructor used. In file mode
 * everything goes through the CommandProcessor's map and command set. In DB mode the ISyncData
 * mapper supplies results; when a CommandProcessor is also given, writes are mirrored to it and
 * UUID reads are cross-checked against it, throwing a runtime exception on disagreement. Checked
 * mapper exceptions are rewrapped as UnsupportedOperationException, except NodeNotFoundException
 * on replay dates, which is only traced.
 */
package com.ibm.openactivities.internal.service.client;

import com.ibm.openactivities.client.ISyncData;
import com.ibm.openactivities.client.command.CommandProcessor;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.exception.NodeNotFoundException;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.exception.OpenActivitiesRuntimeException;
import com.ibm.openactivities.util.LogUtil;

import java.util.Date;
import java.util.logging.Level;

public class SyncDataManager {
	/**
	 * Prepended to the uuid to form command-set keys, so the sync and replay times for uuid "abc"
	 * are stored under "S_abc" and "R_abc" in the same last-update table without colliding.
	 */
	private static final String SYNC_PREFIX = "S_";
	private static final String REPLAY_PREFIX = "R_";
	
	/**
	 * Each constructor sets _mode once and nothing changes it afterwards, so every method takes
	 * the same branch for the life of the instance.
	 */
	protected static final int MODE_FILE = 1;
	protected static final int MODE_DB = 2;
	
	private int _mode;
	private CommandProcessor _cp;
	private ISyncData _mapper;
	/**
	 * Passed as the source class name to logp for every trace and debug record.
	 */
	private String _class;
	
	/**
	 * DB-mode constructor: the mapper is required, while cp is optional and, when given, switches
	 * on mirroring of writes and cross-checking of UUID reads.
	 */
	protected SyncDataManager(String className, ISyncData mapper, CommandProcessor cp) {
		super();
		_class = className;
		if (mapper == null) throw new IllegalArgumentException("ExternalUuidMap null");
		else _mapper = mapper;
		if (cp != null) _cp = cp;
		_mode = MODE_DB;
		if (doTrace()) traceMessage("SyncDataManager", "Instantiated DB manager");
	}
	
	/**
	 * File-mode constructor: cp is required and _mapper stays null, so every call goes to the
	 * command processor.
	 */
	protected SyncDataManager(String className, CommandProcessor cp) {
		super();
		_class = className;
		if (cp == null) throw new IllegalArgumentException("CommandProcessor null");
		else _cp = cp;
		_mode = MODE_FILE;
		if (doTrace()) traceMessage("SyncDataManager", "Instantiated FILE manager");
	}

	/** Add entry to uuid mapping. */
	protected void addUuidMap(String uuid, String externalUuid) {
		// In file mode only the command processor's map is written.
		if (isFileModeEnabled()) {
			_cp.addMapEntry(uuid, externalUuid);
			if (doTrace()) traceMessage("addUuidMap[FILE]", uuid+"->"+externalUuid);
		}
		else if (isDbModeEnabled()) {
			try {
				// The DB write comes first; if it throws, the file map is left untouched and the
				// checked exception is rewrapped as an unchecked one.
				_mapper.setExternalUuid(uuid, externalUuid);
				if (doTrace()) traceMessage("addUuidMap[DB]", uuid+"->"+externalUuid);
				if (_cp != null) {
					_cp.addMapEntry(uuid, externalUuid);
					if (doTrace()) traceMessage("addUuidMap[FILE]", uuid+"->"+externalUuid);
				}
			} catch (OpenActivitiesException e) {
				throw new UnsupportedOperationException(e);
			}
		}
		else throw new UnsupportedOperationException("Unsupported SyncDataManager mode - "+_mode);
	}

	/* Map off-line UUID to on-line passing NodeSummary parameter. */
	protected String mapOffLineToOnLineUuid(NodeSummary offLine) {
		// A null summary yields null before the mode is even checked.
		if (offLine == null) return null;
		// File mode ignores the summary's exid and looks the uuid up in the file map.
		if (isFileModeEnabled()) return mapOffLineToOnLineUuid(offLine.getUuid());
		else if (isDbModeEnabled()) {
			// DB mode takes the exid carried by the summary rather than querying the mapper.
			String onLine = offLine.getExid();
			if (doDebug()) debugMessage("mapOffLineToOnLineUuid[DB]", offLine.getUuid()+"->"+onLine);
			if (_cp != null) {
				String shouldBe  = _cp.mapOffLineToOnLineUuid(offLine.getUuid());
				// In DB mode with a command processor, the file map is a cross-check. The
				// summary's own exid must match the file map's value, ignoring case, or a runtime
				// exception is thrown instead of returning a value. A summary with no exid must be
				// unmapped in the file map, which maps it to itself.
				if ((onLine == null && shouldBe != null && !shouldBe.equals(offLine.getUuid()))
					|| (onLine != null && !onLine.equalsIgnoreCase(shouldBe))) {
					throw new OpenActivitiesRuntimeException("mapOffLineToOnLineUuid mismatch - DB: "+onLine+", FILE: "+shouldBe);
				}
			}
			return onLine;
		}
		// Reached only when neither mode test passes.
		throw new UnsupportedOperationException("Unsupported SyncDataManager mode - "+_mode);
	}
	
	/** Map off-line UUID to on-line returning null if not mapped. */
	protected String mapOffLineToOnLineUuid(String uuid) {
		String externalUuid = null;
		
		if (isFileModeEnabled()) {
			externalUuid = _cp.mapOffLineToOnLineUuid(uuid);
			// A result that is the same object as the input uuid counts as no mapping and becomes
			// null.
			if (uuid == externalUuid) externalUuid = null; // No mapping is represented by mapping to self
			if (doDebug()) debugMessage("mapOffLineToOnLineUuid[FILE]", uuid+"->"+externalUuid);
		}
		else if (isDbModeEnabled()) {
			try {
				externalUuid = _mapper.getExternalUuidByUuid(uuid);
				if (doDebug()) debugMessage("mapOffLineToOnLineUuid[DB]", uuid+"->"+externalUuid);
				if (_cp != null) {
					// An empty DB result is accepted only when the file map returns the very uuid
					// reference passed in; a non-null DB result must match the file value ignoring
					// case.
					String makeSure = _cp.mapOffLineToOnLineUuid(uuid);
					//No mapping is represented by mapping to self
					if ((externalUuid == null && makeSure != uuid)
						|| (externalUuid != null && !externalUuid.equalsIgnoreCase(makeSure))) {
						throw new OpenActivitiesRuntimeException("mapOffLineToOnLineUuid mismatch - DB: "+externalUuid+", FILE: "+makeSure);
					}
				}
			} catch (OpenActivitiesException e) {
				throw new UnsupportedOperationException(e);
			}
		}
		else throw new UnsupportedOperationException("Unsupported SyncDataManager mode - "+_mode);

		return externalUuid;
	}
	
	/** Map external UUID to off-line returning null if not mapped. */
	protected String mapOnLineToOffLineUuid(String externalUuid) {
		String uuid = null;
		
		if (isFileModeEnabled()) {
			uuid = _cp.mapOnLineToOffLineUuid(externalUuid);
			if (externalUuid == uuid) uuid = null; // No mapping is represented by mapping to self
			if (doDebug()) debugMessage("mapOnLineToOffLineUuid[FILE]", externalUuid+"->"+uuid);
		}
		else if (isDbModeEnabled()) {
			try {
				uuid = _mapper.getUuidByExternalUuid(externalUuid);
				if (doDebug()) debugMessage("mapOnLineToOffLineUuid[DB]", externalUuid+"->"+uuid);
				if (_cp != null) {
					String makeSure = _cp.mapOnLineToOffLineUuid(externalUuid);
					//No mapping is represented by mapping to self
					if ((uuid != null && !uuid.equalsIgnoreCase(makeSure))) {
						throw new OpenActivitiesRuntimeException("mapOnLineToOffLineUuid mismatch - DB: "+uuid+", FILE: "+makeSure);
					}
				}
			} catch (OpenActivitiesException e) {
				throw new UnsupportedOperationException(e);
			}
		}
		else throw new UnsupportedOperationException("Unsupported SyncDataManager mode - "+_mode);

		return uuid;
	}
	
	/** Remove off-line UUID from system, only works with file map present. **/
	protected void removeMapEntry(String uuid) {
		// Works only when a command processor is present, in either mode; the DB mapping is not
		// touched here.
		if (_cp == null) return;
		_cp.removeMapEntries(uuid);
		if (doTrace()) traceMessage("removeMapEntries[FILE]", uuid);
	}

	/** Set time/date activity was last synced. */
	protected void setActivityLastSyncDate(String uuid, Date date) {
		// A null date is ignored in every mode, leaving any earlier stored time in place.
		if (date == null) return;
		else if (isFileModeEnabled()) {
			// The time is stored as epoch milliseconds under the "S_"-prefixed key.
			_cp.getCommandSet().setLastUpdateTime(SYNC_PREFIX+uuid, date.getTime());
			if (doDebug()) debugMessage("setActivityLastSyncDate[FILE]", uuid+": "+date.toString());
		}
		else if (isDbModeEnabled()) {
			try {
				_mapper.setActivitySyncDate(uuid, date);
				if (doDebug()) debugMessage("setActivityLastSyncDate[DB]", uuid+": "+date.toString());
				if (_cp != null) {
					_cp.getCommandSet().setLastUpdateTime(SYNC_PREFIX+uuid, date.getTime());
					if (doDebug()) debugMessage("setActivityLastSyncDate[FILE]", uuid+": "+date.toString());
				}
			} catch (OpenActivitiesException e) {
				throw new UnsupportedOperationException(e);
			}
		}
		else throw new UnsupportedOperationException("Unsupported SyncDataManager mode - "+_mode);
	}
	
	/** Get time/date activity was last synced. */
	protected Date getActivityLastSyncDate(String uuid) {
		Date date = null;

		if (isFileModeEnabled()) {
			long millis = _cp.getCommandSet().getLastUpdateTime(SYNC_PREFIX+uuid);
			// A Date is always built from the stored milliseconds, so file mode never returns null
			// here.
			date = new Date(millis);
			if (doDebug()) debugMessage("getActivityLastSyncDate[FILE]", uuid+": "+(date != null ? date.toString() : "null"));
		}
		else if (isDbModeEnabled()) {
			try {
				// DB mode reads only the mapper; sync dates are not cross-checked against the file
				// store, unlike UUID mappings.
				date = _mapper.getActivitySyncDate(uuid);
				if (doDebug()) debugMessage("getActivityLastSyncDate[DB]", uuid+": "+(date != null ? date.toString() : "null"));
			} catch (OpenActivitiesException e) {
				throw new UnsupportedOperationException(e);
			}
		}
		else throw new UnsupportedOperationException("Unsupported SyncDataManager mode - "+_mode);

		return date;
	}
	
	/** Set time/date node was last replayed. */
	protected void setNodeLastReplayDate(String uuid, Date date) {
		if (date == null) return;
		else if (isFileModeEnabled()) {
			_cp.getCommandSet().setLastUpdateTime(REPLAY_PREFIX+uuid, date.getTime());
			if (doDebug()) debugMessage("setNodeLastReplayDate[FILE]", uuid+": "+date.toString());
		}
		else if (isDbModeEnabled()) {
			try {
				_mapper.setNodeReplayDate(uuid, date);
				if (doDebug()) debugMessage("setNodeLastReplayDate[DB]", uuid+": "+date.toString());
				if (_cp != null) {
					_cp.getCommandSet().setLastUpdateTime(REPLAY_PREFIX+uuid, date.getTime());
					if (doDebug()) debugMessage("setNodeLastReplayDate[FILE]", uuid+": "+date.toString());
				}
			} catch (NodeNotFoundException e) {
				// A missing node is only traced: the file-store write is skipped and the call
				// returns normally.
				if (doTrace()) traceMessage("setNodeLastReplayDate", e.toString());
				// Don't throw exception
			} catch (OpenActivitiesException e) {
				throw new UnsupportedOperationException(e);
			}
		}
		else throw new UnsupportedOperationException("Unsupported SyncDataManager mode - "+_mode);
	}
	
	/** Get time/date Node was last replayed. */
	protected Date getNodeLastReplayDate(String uuid) {
		Date date = null;

		if (isFileModeEnabled()) {
			// Reads the "R_"-prefixed key, kept apart from the sync time stored for the same uuid.
			long millis = _cp.getCommandSet().getLastUpdateTime(REPLAY_PREFIX+uuid);
			date = new Date(millis);
			if (doDebug()) {
				if (date == null) debugMessage("getNodeLastReplayDate[FILE]", uuid+": NULL");
				else debugMessage("getNodeLastReplayDate[FILE]", uuid+": "+date.toString());
			}
		}
		else if (isDbModeEnabled()) {
			try {
				date = _mapper.getNodeReplayDate(uuid);
				if (doDebug()) {
					if (date == null) debugMessage("getNodeLastReplayDate[DB]", uuid+": NULL");
					else debugMessage("getNodeLastReplayDate[DB]", uuid+": "+date.toString());
				}
			} catch (NodeNotFoundException e) {
				// A missing node is only traced and null is returned.
				if (doTrace()) traceMessage("getNodeLastReplayDate", e.toString());
				// Don't throw exception
			} catch (OpenActivitiesException e) {
				throw new UnsupportedOperationException(e);
			}
		}
		else throw new UnsupportedOperationException("Unsupported SyncDataManager mode - "+_mode);

		return date;
	}
	
	/* Put internals in here so only one test */
	/** File map present and enabled. */
	private boolean isFileModeEnabled() {
		// Both constructors guarantee that the store their mode needs is non-null, so in practice
		// the mode value alone decides the result.
		if (_mode == MODE_FILE && _cp != null) return true;
		else return false;
	}
	
	/** DB map present and enabled. */
	private boolean isDbModeEnabled() {
		if (_mode == MODE_DB && _mapper != null) return true;
		else return false;
	}
	
	/* Put internals in here so only one test */
	private boolean doTrace() {
		// The level is checked on each call, so a change to LogUtil's settings takes effect at
		// once.
		return LogUtil.isTraceEnabled();
	}
	private void traceMessage(String method, String msg) {
		// Trace output is logged at FINER and debug output at FINEST, so debug lines appear only
		// when the logger is more verbose than for trace.
		LogUtil.getLogger().logp(Level.FINER, _class, method, msg);
	}
	
	/* Put internals in here so only one test */
	private boolean doDebug() {
		return LogUtil.isDebugEnabled();
	}
	private void debugMessage(String method, String msg) {
		LogUtil.getLogger().logp(Level.FINEST, _class, method, msg);
	}
}
