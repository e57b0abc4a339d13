/*
 * Serves the Open Activities client operations from a local embedded Derby database kept for one
 * server host and one user, so activities, entries, tags, ACLs and member profiles can be read and
 * changed without the server. Construction checks offline availability, creates or repairs the
 * database folder, upgrades the schema when a script exists, and then resolves the user's member
 * profile. Most operations open their own ExecutionContext, begin a transaction, work through a
 * business-object class, commit and close, logging and rethrowing failures; many mutators use the
 * inner ServiceMethod helper for this. When recording is on, successful changes are queued as
 * Command objects on the SynchDriver command processor after commit. Static state (the
 * initialising flag, the last offline host and the shared UUID flag set) is shared by all
 * instances, and clearService shuts Derby down and drops the DAO and command state.
 */
package com.ibm.openactivities.internal.service.client;

import com.ibatis.dao.client.DaoException;
import com.ibm.openactivities.ExecutionContext;
import com.ibm.openactivities.client.OpenActivitiesClient;
import com.ibm.openactivities.client.OpenActivitiesServer;
import com.ibm.openactivities.client.command.Command;
import com.ibm.openactivities.client.command.CommandFactory;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.Activity;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.data.EventCollection;
import com.ibm.openactivities.data.EventLogEntry;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.Node;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.data.RetrievalOptions;
import com.ibm.openactivities.data.Statement;
import com.ibm.openactivities.data.Tag;
import com.ibm.openactivities.data.TagRetrievalOptions;
import com.ibm.openactivities.exception.AuthorizationException;
import com.ibm.openactivities.exception.NodeNotFoundException;
import com.ibm.openactivities.exception.NotFoundException;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.exception.OpenActivitiesRuntimeException;
import com.ibm.openactivities.internal.config.OpenActivitiesConfig;
import com.ibm.openactivities.internal.constant.VersionInfo;
import com.ibm.openactivities.internal.data.TagEntry;
import com.ibm.openactivities.internal.service.OpenActivitiesClientFactoryImpl;
import com.ibm.openactivities.internal.service.core.AclBo;
import com.ibm.openactivities.internal.service.core.ActivityBo;
import com.ibm.openactivities.internal.service.core.ActivityCatalogBo;
import com.ibm.openactivities.internal.service.core.ActivityNodeBo;
import com.ibm.openactivities.internal.service.core.ContentBo;
import com.ibm.openactivities.internal.service.core.EventLogEntryCatalogBo;
import com.ibm.openactivities.internal.service.core.MemberProfileBo;
import com.ibm.openactivities.internal.service.core.MemberProfileCatalogBo;
import com.ibm.openactivities.internal.service.core.NodeBo;
import com.ibm.openactivities.internal.service.core.NodeSummaryBo;
import com.ibm.openactivities.internal.service.core.OpenFlags;
import com.ibm.openactivities.internal.service.core.PatternBo;
import com.ibm.openactivities.internal.service.core.SchemaVersionBo;
import com.ibm.openactivities.internal.service.core.TagBo;
import com.ibm.openactivities.internal.service.core.TagCatalogBo;
import com.ibm.openactivities.internal.service.core.ThumbnailBo;
import com.ibm.openactivities.internal.service.core.TrashBo;
import com.ibm.openactivities.internal.service.store.DaoFactory;
import com.ibm.openactivities.internal.service.store.helper.ContentHelper;
import com.ibm.openactivities.internal.service.store.sqlmapdao.LoggedSqlMapExecutor;
import com.ibm.openactivities.security.auth.principal.PersonDnPrincipal;
import com.ibm.openactivities.util.LogUtil;
import com.ibm.openactivities.util.ResourceBundleHelper;
import com.ibm.openactivities.util.ServiceUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.apache.derby.tools.ij;

/**
 * This client implements the Open Activities client API, by mapping all
 * operations onto client data classes, including DAO related classes.
 */
public class OapConnectorPOJO implements IOapConnector {
 	/**
 	 * Filled into results from the by-UUID activity and node getters whose description MIME type
 	 * is null, so callers of those getters get a type even when none was stored.
 	 */
 	private static final String _defaultDescriptionMimeType = "text/html";
	/**
	 * Supplies the err.internal message used whenever a RuntimeException is logged with its stack
	 * trace.
	 */
	private static ResourceBundleHelper _rbh = new ResourceBundleHelper(OapConnectorPOJO.class);
	/**
	 * Set to the lower-case host at the very end of a successful constructor and shared by all
	 * instances; it is read only to fill the "already in use" message.
	 */
	private static String s_OfflineServer = null;
	/**
	 * Profile found by initialise for the effective user; it stays null if construction fails
	 * before initialise stores it.
	 */
	private MemberProfile _memberProfile;

	/**
	 * Return offline status of the specified server and specified user.
	 * 
	 * @param server is the server to test.
	 * @param effectiveUser is the user to test.
	 * @return offline status.
	 */
	public static int getOfflineStatus(String server, String effectiveUser) {
		// A null or empty server means there is no local store to look for, so -1 is returned
		// before any host parsing.
		if (server == null || server.length() == 0)
			return -1;	// No local data for unspecified server

		// While initialiseDb is running the store is half built, so callers are told there is no
		// local data yet rather than being sent into the database.
		if (s_initializingDb)
			return 0;	// Signal no local data while initialising db

		// Host name should be lower case
		String host = ServiceUtilities.getServerHostName(server).toLowerCase();

		// The server service can be null when no online client exists; the version check is then
		// skipped and only the local folder decides.
		OpenActivitiesClient osvc = OpenActivitiesClientFactoryImpl.getServerService();
		if (osvc != null) {
			String serverVersion = osvc.getServerDetails().getServerVersion();
			// A reported version such as "1.5" gives -1, while "3.0" or a null version falls
			// through to the folder test.
			if (serverVersion != null && serverVersion.startsWith("1."))
				return -1;	// No local offline data for 1.* servers
		}
		// The LocalStore is keyed by the lower-case host and the user, so "Host.Example" and
		// "host.example" map to the same store; existence gives 1, absence gives 0.
		if (!(new LocalStore(host, effectiveUser)).exists())
			return 0;	// Signal no local data
		return 1;	// Signal local data available
	}

	/**
	 * Delete the local offline data for the specified user and server.
	 * 
	 * @param server is the server for which the local data is to be deleted.
	 * @param effectiveUser is the user for which the local data is to be
	 *                      deleted.
	 */
	public static void deleteLocalData(String server, String effectiveUser) {
		// The user is passed as null here because only the -1 answer (no offline support for this
		// server) stops the delete; a 0 or 1 answer lets it proceed.
		if (getOfflineStatus(server, null) == -1)
			return;		// No offline availability on this server

		LogUtil.traceMessage("OapConnectorPOJO", "deleteLocalData", "Starting...");

		// Derby holds the database files open, so the engine is shut down and the DAO and command
		// state dropped before the folder is removed.
		clearService();	// Need to shut down the db
		// The host is lower-cased again because the caller's server string may carry mixed case,
		// and the store must be found under the same key it was created with.
		LocalStore ls = new LocalStore(ServiceUtilities.getServerHostName(server).toLowerCase(), effectiveUser);
		ls.delete();
	}

	/**
	 * Constructor.
	 * 
	 * @param server is the OA server for which this local service applies.
	 * @param effectiveUser is ID of the user for whom the local service
	 *                 is to be created.
	 */
	public OapConnectorPOJO(String server, String effectiveUser) {
		// Both arguments are required; the exception message names the failing argument.
		if (server == null || server.length() == 0)
			throw new IllegalArgumentException("server");
		if (effectiveUser == null || effectiveUser.length() == 0)
			throw new IllegalArgumentException("id");

		// Host name should be lower case
		String host = ServiceUtilities.getServerHostName(server).toLowerCase();

		// The already lower-cased host is passed, so the status refers to the same store that
		// initialiseDb will open.
		int offlineStatus = getOfflineStatus(host, effectiveUser);
		// A -2 status is reported with the host of the last connector that was constructed, taken
		// from the shared static field.
		if (offlineStatus == -2) {
			String msg = LogUtil.getString("str.offline.already.inuse", s_OfflineServer);
			throw new OpenActivitiesRuntimeException(msg);
		}
		// -1 covers an empty server or a server reporting a 1.x version, neither of which has a
		// local store.
		if (offlineStatus == -1) {
			String msg = LogUtil.getString("str.offline.unavailable", host);
			throw new OpenActivitiesRuntimeException(msg);
		}
		// The database must be set up first because initialise looks up the user's member profile
		// in that local database.
		if (!initialiseDb(host, effectiveUser))
			throw new OpenActivitiesRuntimeException(LogUtil.getString("str.cannot.init.local.db"));
		if (!initialise(host, effectiveUser))
			throw new OpenActivitiesRuntimeException(LogUtil.getString("str.cannot.init.local.connector"));

		if (LogUtil.isTraceEnabled())
			LogUtil.traceMessage("OapConnectorPOJO", "OapConnectorPOJO", "<constructor> created new instance");

		// Recorded only after both initialisations succeed, so a failed construction leaves the
		// previous value in place.
		s_OfflineServer = host;
	}

	/**
	 * True only between the start and the finally block of initialiseDb; getOfflineStatus reads it
	 * to answer 0 during that window.
	 */
	private static boolean s_initializingDb = false;

	/**
	 * Prepares the local Derby database for this host and user: points configuration at the store
	 * folder, creates the database when missing or incomplete, sets the connection URL on
	 * ExecutionContext and upgrades the schema if needed. Failures are raised as
	 * OpenActivitiesRuntimeException; the initialising flag is cleared in every case.
	 */
	private boolean initialiseDb(String server, String effectiveUser) {
		// A system property of the same name wins over the config file; tracing is switched on
		// later only for the value "yes" in any case.
		String sqlEnabled = getProperty("activities.sql.trace", "no");

		// Set before any folder or database work so concurrent status checks see "no local data"
		// until the finally block resets it.
		s_initializingDb = true;

		try {
			LocalStore ls = new LocalStore(server, effectiveUser);

			// Configure config engine for local store data location
			String db = ls.getFolderPath();
			// Other components read activities.data.path from the shared config, so it must point
			// at this store before the database is opened.
			OpenActivitiesConfig.INSTANCE.setProperty("activities.data.path", db);
			if (LogUtil.isTraceEnabled()) {
				File dbIdFolder = new File(db);
				LogUtil.traceMessage("OapConnectorPOJO", "initialiseDb",
						"Local data folder is " + dbIdFolder.getAbsolutePath());
			}

			// Create folders as necessary
			ls.create();

			// Check whether database encryption is required, and if so, get encryption key
			String bootPwd = null;
			// Encryption defaults to on when the setting is absent; the key fetched here is used
			// both when creating the database and in every later connection URL.
			if (OpenActivitiesConfig.INSTANCE.getStringAsBoolean("activities.encrypt.db", true))
				bootPwd = getKey();

			// Local store db location
			db = ls.getDBPath();
			// The database directory lives inside the store folder; its presence is the first test
			// of whether creation is needed.
			File dbDir = new File(db);
			// Concatenate protocol and data path to create database connection URL
			String protocol = OpenActivitiesConfig.INSTANCE.getString("activities.database.protocol", "jdbc:derby");
			// With the default protocol the URL is "jdbc:derby:" followed by the database path.
			String dbURL = protocol + ":" + db;

			// Credentials default to the built-in account when the config does not name one; the
			// same pair is used for creation and upgrade.
			String userName = OpenActivitiesConfig.INSTANCE.getString("activities.database.username", "oaadmin");
			String userPwd = OpenActivitiesConfig.INSTANCE.getString("activities.database.password", "oaadmin");

			boolean needToCreate = false;
			// Create the db if it does not exist
			if (!dbDir.exists())
				needToCreate = true;
			else {
				// Look for the segment folder ...
				File segFile = new File(db + File.separator + "seg0"); 
				// A database directory without its seg0 segment folder is treated as a failed
				// earlier creation: the directory is removed and the database rebuilt from the
				// script.
				if (!segFile.exists()) {
					// Segment folder is missing, so delete the partial db
					// and re-create it
					needToCreate = true;
					LocalStore.deleteDir(dbDir);
				}
			}
			if (needToCreate) {
				if (LogUtil.isTraceEnabled())
					LogUtil.traceMessage("OapConnectorPOJO", "initialiseDb",
							"Local database missing - creating in " + dbDir.getAbsolutePath());

				// Runs the creation script over a fresh connection; a false result aborts
				// initialisation with the database path in the message.
				boolean result = createActivitiesDb(dbURL, userName, userPwd, bootPwd);
				if (!result)
					throw new OpenActivitiesRuntimeException("Cannot initialise the local Activities database - " + db);

				if (LogUtil.isTraceEnabled())
					LogUtil.traceMessage("OapConnectorPOJO", "initialiseDb", "Local database created");
			}

			// Set Derby logging if required
			String log = OpenActivitiesConfig.INSTANCE.getString("activities.derby.log", null);
			// Any non-null value of activities.derby.log turns on Derby statement text logging
			// through a JVM-wide system property.
			if (log != null) {
				LogUtil.traceMessage("OapConnectorPOJO", "initialiseDb", "Enabling Derby statement logging");
				System.setProperty("derby.language.logStatementText", "true");
			}

			// Set to allow SQL trace if required
			if ("yes".equalsIgnoreCase(sqlEnabled))
				LoggedSqlMapExecutor.setTraceLevel(Level.INFO);

			// Set connection URL for execution context
			String dburl = dbURL + ((bootPwd == null) ? "" : (";bootPassword=" + bootPwd));
			// The boot password is appended to the URL here so every later ExecutionContext can
			// open an encrypted database; this must happen before getSchemaVersion, which opens
			// its own context.
			ExecutionContext.setDbUrl(dburl);
			if (LogUtil.isTraceEnabled())
				LogUtil.traceMessage("OapConnectorPOJO", "initialiseDb", "Local database context established, using " + dbDir.getAbsolutePath());

			// Upgrade the database if required. In the case of local db, this
			// must be done after setting up the execution context.
			int dbVersion = getSchemaVersion();
			// A missing schema table makes getSchemaVersion return -1; getDbUpgradeScript(-1) then
			// yields null, so initialisation fails with the verification message instead of
			// running against an unknown schema.
			if (dbVersion != VersionInfo.API_SCHEMA_VERSION) {
				String upgradeScript = getDbUpgradeScript(dbVersion);
				if (upgradeScript == null) {
					String errMsg = SchemaVersionBo.getSchemaVerificationErrorMessage(dbVersion, VersionInfo.API_SCHEMA_VERSION);
					LogUtil.getLogger().logp(Level.SEVERE, "OapConnectorPOJO", "initialiseDb", errMsg);
					throw new OpenActivitiesRuntimeException(errMsg);
				}

				// The engine is shut down so the upgrade script's connection can boot the database
				// itself with the encryption attributes.
				clearService();	// release any open db to enable this db to be upgraded
				// The upgrade connects with the same URL, credentials and boot password as
				// creation did, but without create=true.
				boolean result2 = upgradeActivitiesDb(upgradeScript, db, dbURL, userName, userPwd, bootPwd);
				if (!result2)
					throw new OpenActivitiesRuntimeException("Cannot upgrade the local Activities database - " + db);

				// Set connection URL for execution context
				dburl = dbURL + ((bootPwd == null) ? "" : (";bootPassword=" + bootPwd));
				// The URL is set again because clearService dropped the DAO state that was built
				// from the earlier settings.
				ExecutionContext.setDbUrl(dburl);

				// Re-reading the version after the upgrade means the INFO message below reports
				// what is actually stored.
				dbVersion = getSchemaVersion();	// Get new version

				if (LogUtil.isTraceEnabled())
					LogUtil.traceMessage("OapConnectorPOJO", "initialiseDb", "Local database upgraded to version " + VersionInfo.API_SCHEMA_VERSION);
			}
			// Logged whether or not an upgrade ran, giving the schema version actually in use.
			LogUtil.getLogger().logp(Level.INFO, "OapConnectorPOJO", "initialiseDb", SchemaVersionBo.getSchemaVersionMessage(dbVersion));
		}
		finally {
			// Reset in finally so an exception from creation or upgrade does not leave status
			// checks stuck at 0.
			s_initializingDb = false;
		}
		return true;
	}

	/**
	 * Reads the stored schema version in its own short transaction; -1 means the version could not
	 * be read.
	 */
	private int getSchemaVersion() {
		int schemaVersion = -1;
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		try {
			ec.begin();

			SchemaVersionBo svo = new SchemaVersionBo(ec);
			// The schema record is looked up under the key "OA".
			svo.open("OA");
			schemaVersion = svo.getSchemaVersion();

			ec.commit();
		}
		catch (OpenActivitiesException oae) {
			// Failure to find schema version table still returns a valid
			// result. We return original version value not changed.
		}
		finally {
			ec.close();
		}
		return schemaVersion;
	}

	/**
	 * Finds the effective user's member profile in the local database and builds a principal from
	 * its email and member id. Returns false, after logging, when the lookup throws, finds
	 * nothing, or the profile has no member id.
	 */
	private boolean initialise(String server, String effectiveUser) {
		MemberProfile memberProfile = null;
		try {
			// We need a user context, so try to find the user's entry ...
			if (effectiveUser.contains("@")) {
				// An identifier containing "@" is first tried as an email; the true flag tells the
				// lookup to ignore errors so a miss can fall back to a name lookup.
				memberProfile = getMemberProfileByEmail(effectiveUser, true);
			}
			// Runs when the identifier is not an email or the email lookup found nothing.
			if (memberProfile == null) {
				memberProfile = getMemberProfileByName(effectiveUser, true);
			}
		}
		catch (Exception e) {
			// Lookup failures are logged as warnings and turned into a false result, which the
			// constructor reports as "cannot init local connector".
			String msg = getInitErrorMsg(e);
			LogUtil.getLogger().log(Level.WARNING, msg);
			return false;
		}

		// No profile means no user context can be built, so the connector cannot be used.
		if (memberProfile == null)
			return false;

		LogUtil.traceMessage("OapConnectorPOJO", "initialize",
				"User: " + memberProfile.getDisplayName() + " [" + memberProfile.getMemberId() + "]");

		_memberProfile = memberProfile;

		// The email is the principal's name and the member id its value; the id is required, the
		// email may be null.
		String userIdName = memberProfile.getEmail();
		String userIdValue = memberProfile.getMemberId();
		if (userIdValue == null) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "initialise", "NULL Member Id");
			return false;
		}
		// The principal is attached to a new ExecutionContext through setPrincipal.
		PersonDnPrincipal pdp = new PersonDnPrincipal(userIdName, userIdValue);
		ExecutionContext ec = new ExecutionContext();
		ec.setPrincipal(pdp);

		return true;
	}

	/**
	 * Builds a log message from an exception; when its cause is a SQLException with a chained next
	 * exception, the message becomes the cause text, two spaces, then the next exception's
	 * localized message, which usually holds the Derby detail.
	 */
	private String getInitErrorMsg(Exception e) {
		String msg = e.toString();
		Throwable t = e.getCause();
		if (t != null && t instanceof SQLException) {
			SQLException sqle = (SQLException) t;
			SQLException se = sqle.getNextException();	// Fetch the SQLException
			if (se != null)
				msg = t.toString() + "  " + se.getLocalizedMessage();
		}
		return msg;
	}

	/**
	 * Clear down the local store service.
	 */
	public static void clearService() {
		// Shuts down the embedded Derby engine, then clears the DAO factory and the command
		// processor reference so the next use starts afresh. Any throwable during shutdown is only
		// traced, so clearing always goes ahead.
		try {
			// To shut down cloudscape database
			boolean gotSQLExc = false;
			try {
				String protocol = OpenActivitiesConfig.INSTANCE.getString("activities.database.protocol", "jdbc:derby");
				// A URL with no database name and shutdown=true stops the whole Derby system;
				// Derby reports a successful shutdown by throwing SQLException.
				DriverManager.getConnection(protocol + ":;shutdown=true");
			}
			catch(SQLException se) {
				// Catching the SQLException is therefore the normal path; getting a connection
				// back means the shutdown did not happen as expected.
				gotSQLExc = true;
			}
			if (gotSQLExc == false)
				LogUtil.traceMessage("OapConnectorPOJO", "clearService", "Database did not shut down normally");
			else
				LogUtil.traceMessage("OapConnectorPOJO", "clearService", "Database shut down normally");
		}
		catch (Throwable t) {
			LogUtil.traceMessage("OapConnectorPOJO", "clearService", "Database shutdown exception thrown: " + t.toString());
		}

		// Dropped so DAO objects bound to the shut-down database are not reused.
		DaoFactory.clearInstance();
		LogUtil.traceMessage("OapConnectorPOJO", "clearService", "DAO factory cleared");

		// The command processor reference is cleared as well, so recorded command history is
		// obtained anew after restart.
		ASyncDriver._commandProcessor = null;
		LogUtil.traceMessage("OapConnectorPOJO", "clearService", "Command history reference cleared");
	}

	/**
	 * When true, successful changes are queued as commands for later replay; on by default.
	 */
	private boolean _recordingActive = true;

	/**
	 * When true, operations run in sync mode: the flag is pushed onto each ExecutionContext, new
	 * nodes keep their supplied UUIDs, and node summaries are not updated on save.
	 */
	private boolean _syncActive = false;

	/**
	 * Classpath resource run by createActivitiesDb to build a new database.
	 */
	private static final String sqlFileName = "createDb.sql";
	/**
	 * Classpath resource returned by getDbUpgradeScript for a schema version 30 database when the
	 * API expects 31.
	 */
	private static final String sqlUpgrade30to31 = "fixupDb31.sql";

	/**
	 * {@inheritDoc}
	 * Note: the local "client" does not work offline.
	 */
	public void setOffline(boolean offline) {
		// Only traces the request; this connector has no online state to switch.
		LogUtil.debugMessage("OapConnectorPOJO", "setOffline", offline + "");
	}

	/**
	 * {@inheritDoc}
	 */
	public void setRecordingActive(boolean active) {
		LogUtil.debugMessage("OapConnectorPOJO", "setRecordingActive", active + "");
		// Later mutators read this flag after commit to decide whether to queue a command.
		_recordingActive = active;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSyncActive(boolean active) {
		LogUtil.debugMessage("OapConnectorPOJO", "setSynchActive", active + "");
		// Read by each sync-aware operation when it configures its ExecutionContext, and by node
		// creation to choose UUID handling.
		_syncActive = active;
	}

	/**
	 * {@inheritDoc}
	 */
	public OpenActivitiesServer getServerDetails() {
		// Describes the local store as a server named localhost with version "3.0"; the
		// ServerLocal property set to "true" marks it as local.
		OpenActivitiesServerImpl tmp = new OpenActivitiesServerImpl("localhost", "3.0", 0L);
		tmp.setServerProperty("ServerLocal", "true");
		return tmp;
	}

	/**
	 * {@inheritDoc}
	 */
	public void replayCommands() {
		// no op
	}

	/**
	 * Exposes the profile found during construction to subclasses and same-package code.
	 */
	protected MemberProfile getMemberProfile() {
		return _memberProfile;
	}

	/**
	 * Template for one transactional operation: a subclass's worker does the work inside dowork,
	 * which wraps it in open, begin, commit and close and hands back whatever worker passed to
	 * setReturnValue. Anonymous subclasses capture the caller's final parameters.
	 */
	abstract class ServiceMethod {
		/**
		 * A new context per ServiceMethod instance, so every call gets its own transaction; worker
		 * code reaches it through this field.
		 */
		final ExecutionContext ec = new ExecutionContext();
		String methodName = "ServiceMethod";
		Object returnValue = null;

		ServiceMethod(String methodName) {
			this.methodName = methodName;
		}

		void setReturnValue(Object returnValue) {
			this.returnValue = returnValue;
		}
		abstract void worker() throws OpenActivitiesException;
		/**
		 * Runs worker inside one transaction and returns the stored value only after commit; if
		 * worker throws, nothing is committed and the exception is logged and rethrown unchanged.
		 */
		Object dowork() throws OpenActivitiesException {
			ec.open();
			try {
				ec.begin();
				// The connector's sync flag is copied onto the context before worker runs, so
				// business objects see sync mode for this transaction.
				ec.setSyncActive(_syncActive);

				worker();

				// Commit happens only when worker finished without an exception.
				ec.commit();
			} catch (OpenActivitiesException oae) {
				LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", methodName, oae.toString());
				throw oae;
			} catch (RuntimeException re) {
				LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
				throw re;
			} finally {
				// The sync flag is cleared before close, whether the work succeeded or failed.
				ec.setSyncActive(false);
				ec.close();
			}
			// Null unless worker called setReturnValue.
			return returnValue;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String createActivity(final Activity activity) throws OpenActivitiesException {
		// The new activity's UUID comes from the business object after create, inside the
		// transaction.
		String uuid = (String) new ServiceMethod("createActivity") {
			void worker() throws OpenActivitiesException {
				ActivityBo bo = new ActivityBo(ec);
				bo.create(activity);
				setReturnValue(bo.getUuid());
			}
		}.dowork();
		// Recording happens after dowork has committed, so a failed create is never queued; a null
		// UUID is not queued either.
		if (_recordingActive && uuid != null)
			saveCommand("createActivity", uuid);
		return uuid;
	}

	/**
	 * {@inheritDoc}
	 */
	public String duplicateActivity(String fromActivityUuid, int patternCode) throws OpenActivitiesException {
		// The UUID-only form passes a null activity object, so the pattern code works from the
		// stored activity.
		return duplicateActivityWorker(fromActivityUuid, null, patternCode);
	}

	/**
	 * {@inheritDoc}
	 */
	public String duplicateActivity(Activity fromActivity, int patternCode) throws OpenActivitiesException {
		// A null activity returns null without opening a transaction.
		return (fromActivity == null) ? null : duplicateActivityWorker(fromActivity.getUuid(), fromActivity, patternCode);
	}

	/**
	 * Shared by both duplicate overloads; returns whatever UUID the pattern business object gives
	 * for the copy.
	 */
	private String duplicateActivityWorker(final String fromActivityUuid, final Activity fromActivity, final int patternCode) throws OpenActivitiesException {
		return (String) new ServiceMethod("duplicateActivityWorker") {
			void worker() throws OpenActivitiesException {
				PatternBo patternBo = new PatternBo(ec);
				setReturnValue(patternBo.duplicate(fromActivityUuid, fromActivity, patternCode));
			}
		}.dowork();
	}

	/**
	 * {@inheritDoc}
	 */
	public String insertIntoActivity(final String sourceUuid, final String targetActivityUuid, final boolean includeSource) throws OpenActivitiesException {
		// Copies the source node into the target activity in one transaction; includeSource
		// decides, in PatternBo, whether the source itself is copied as well.
		return (String) new ServiceMethod("insertIntoActivity") {
			void worker() throws OpenActivitiesException {
				PatternBo patternBo = new PatternBo(ec);
				setReturnValue(patternBo.insertIntoActivity(sourceUuid, targetActivityUuid, includeSource));
			}
		}.dowork();
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateActivity(final Activity activity) throws OpenActivitiesException {
		// Loads the stored activity first and then applies the caller's fields, so the save acts
		// on an existing row.
		new ServiceMethod("updateActivity") {
			void worker() throws OpenActivitiesException {
				ActivityBo bo = new ActivityBo(ec);
				bo.open(activity.getUuid());
				bo.fromDataObject(activity);

				// Node summary is synced unless a sync is active
				bo.save(!_syncActive);
			}
		}.dowork();

		// Queued after commit, keyed by the activity UUID only.
		if (_recordingActive)
			saveCommand("updateActivity", activity.getUuid());
	}

	/**
	 * Moves the specified node into the specified destination activity. This
	 * method always appends the node to its new parent.
	 * 
	 * {@inheritDoc}
	 */
	public void moveToActivity(String uuid, String destActivityUuid) throws OpenActivitiesException {
		// Passes setPosition false, so the node keeps the position stored in its current data.
		moveToActivity(uuid, destActivityUuid, 0, false);
	}

	/**
	 * Moves the specified node into the specified destination activity. The
	 * position of the node in the parent is set to the specified value.
	 * 
	 * {@inheritDoc}
	 */
	public void moveToActivity(String uuid, String destActivityUuid, int position) throws OpenActivitiesException {
		// Passes setPosition true so the given position overwrites the stored one.
		moveToActivity(uuid, destActivityUuid, position, true);
	}

	/**
	 * Moves a node into another activity in one transaction: the node's activity and parent both
	 * become the destination activity, the node is saved, and then both activities record the move
	 * by name.
	 */
	private void moveToActivity(final String uuid, final String destActivityUuid, final int position, final boolean setPosition) throws OpenActivitiesException {
		new ServiceMethod("moveToActivity") {
			void worker() throws OpenActivitiesException {
				// Fetch node
				NodeBo node = new NodeBo(ec);
				node.open(uuid);

				// Save original data values
				Node origData = node.toDataObject();
				// Name and original activity are read before the data object is changed, because
				// setActivityUuid below overwrites the activity UUID.
				String origName = origData.getName();
				String origActivityId = origData.getActivityUuid();

				// Set new values ...
				// Set new activity values
				origData.setActivityUuid(destActivityUuid);
				// Assign node to the destination activity as parent
				origData.setParentUuid(destActivityUuid);
				// And set position
				if (setPosition)
					origData.setPosition(position);

				origData.getDescriptionContentReferenceUuid();
				origData.getContentReferenceUuid();

				// Save node
				node.fromDataObject(origData, true);
				// The node is saved before the activities are opened, so the move is in the same
				// transaction as the activity updates.
				node.save();

				// Update activity nodes
				ActivityBo origActivity = new ActivityBo(ec);
				origActivity.open(origActivityId);
				// Activity names are needed only for the move records written by saveMoveTo and
				// saveMoveFrom.
				Activity origActivityData = (Activity) origActivity.toDataObject();
				String origActivityName = origActivityData.getName();
				ActivityBo destActivity = new ActivityBo(ec);
				destActivity.open(destActivityUuid);
				Activity destinationActivityData = (Activity) destActivity.toDataObject();
				String destActivityName = destinationActivityData.getName();

				// The source activity records where the node went and the destination records
				// where it came from; both get the node's private flag.
				origActivity.saveMoveTo(origName, destActivityName, origData.isPrivate());
				destActivity.saveMoveFrom(origName, origActivityName, origData.isPrivate());
			}
		}.dowork();
	}

	/**
	 * Move the specified node into the specified entry on an Activity. The node
	 * is added to the end of the current list of children of this entry.
	 * 
	 * {@inheritDoc}
	 */
	public void moveToEntry(String uuid, String destEntryUuid) throws OpenActivitiesException {
		// Passes setPosition false, so the node keeps its stored position under the new parent.
		moveToEntry(uuid, destEntryUuid, 0, false);
	}

	/**
	 * Move the specified node into the specified entry on an Activity. The node
	 * is inserted at the specified position relative to the current list of
	 * children of this entry.
	 * 
	 * {@inheritDoc}
	 */
	public void moveToEntry(String uuid, String destEntryUuid, int position) throws OpenActivitiesException {
		// Passes setPosition true so the given position replaces the stored one.
		moveToEntry(uuid, destEntryUuid, position, true);
	}

	/**
	 * Moves a node under another entry; only the parent changes, not the activity UUID, so the
	 * node stays in its original activity and only that activity records the move.
	 */
	private void moveToEntry(final String uuid, final String destEntryUuid, final int position, final boolean setPosition) throws OpenActivitiesException {
		new ServiceMethod("moveToEntry") {
			void worker() throws OpenActivitiesException {
				// Fetch the node
				NodeBo node = new NodeBo(ec);
				node.open(uuid);

				// Save the original values
				Node origData = node.toDataObject();
				String origName = origData.getName();
				String origActivityId = origData.getActivityUuid();

				// Set new values ...
				// Set parent entry
				origData.setParentUuid(destEntryUuid);
				// And set position
				if (setPosition)
					origData.setPosition(position);

				// Save node
				node.fromDataObject(origData, true);
				// Saved before the destination entry is read, inside the same transaction.
				node.save();

				// Update activity node
				ActivityBo origActivity = new ActivityBo(ec);
				origActivity.open(origActivityId);
				// The destination entry is read through its summary only to get its name for the
				// move record.
				NodeSummaryBo newEntry = new NodeSummaryBo(ec);
				newEntry.open(destEntryUuid);
				NodeSummary newEntryData = newEntry.toDataObject();
				String destEntryName = newEntryData.getName();

				// Recorded on the original activity with the node name, entry name and the node's
				// private flag.
				origActivity.saveMoveToEntry(origName, destEntryName, origData.isPrivate());
			}
		}.dowork();
	}

	/**
	 * {@inheritDoc}
	 */
	public Activity getActivityByUuid(String uuid) throws OpenActivitiesException {
		// Opens the activity and converts it to a data object in one read transaction.
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		Activity result = null;
		try {
			ec.begin();

			ActivityBo bo = new ActivityBo(ec);
			bo.open(uuid);
			result = (Activity) bo.toDataObject();

			// NotFoundException is a common outcome for a lookup, so its handler commits the
			// transaction and rethrows without a warning.
			ec.commit();
		} catch (NotFoundException nfe) {
			// No warning is required here
			ec.commit();
			throw nfe;
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getActivityByUuid", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		// The default MIME type is applied after the context is closed; it changes only the
		// returned object, not the stored activity.
		if (result.getDescriptionMimeType() == null)
			result.setDescriptionMimeType(_defaultDescriptionMimeType);
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public Activity getActivityByUuid(String uuid, NodeRetrievalOptions nro) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		Activity result = null;
		try {
			ec.begin();

			ActivityBo bo = new ActivityBo(ec);
			bo.open(uuid);
			// The retrieval options shape the returned activity inside the business object.
			result = bo.toDataObject(nro);

			ec.commit();
		} catch (NotFoundException nfe) {
			// No warning is required here
			ec.commit();
			throw nfe;
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getActivityByUuid", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		if (result.getDescriptionMimeType() == null)
			result.setDescriptionMimeType(_defaultDescriptionMimeType);
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public NodeSummary getNodeSummaryByUuid(String uuid) throws OpenActivitiesException {
		// Unlike the activity getters, this one applies no default MIME type.
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		NodeSummary rc = null;
    	try {
			ec.begin();

			NodeSummaryBo bo = new NodeSummaryBo(ec);
			bo.open(uuid);
			rc = bo.toDataObject();

			ec.commit();
		} catch(OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getNodeSummaryByUuid", oae.toString());
    		throw oae;
		}
		catch(RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
    		throw re;
		} finally {
			ec.close();
		}
    	return rc;
	}

	/**
	 * Reads the activity list through the catalog; the options decide filtering and paging.
	 */
	public NodeCollection getActivities(NodeRetrievalOptions nro) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		NodeCollection r = null;
		try {
			ec.begin();

			ActivityCatalogBo catalog = new ActivityCatalogBo(ec);
			r = catalog.getActivities(nro);

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getActivities", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		return r;
	}

	/**
	 * {@inheritDoc}
	 */
	public NodeCollection getNodesInActivity(String activityUuid, NodeRetrievalOptions nro) throws OpenActivitiesException {
		// Opens the activity's summary and lists the nodes inside it according to the options.
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		NodeCollection r = null;
		try {
			ec.begin();

			NodeSummaryBo node = new NodeSummaryBo(ec);
			node.open(activityUuid);
			r = node.getNodesInActivity(nro);

			ec.commit();
		} catch (DaoException  daoe) {
			// A DaoException is caught before the general RuntimeException handler, so a DAO
			// failure is logged and null is returned instead of an exception; no commit happens in
			// that case.
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getNodesInActivity - caught and ignored", daoe.toString());
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getNodesInActivity", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		// Null when the DAO failure path was taken.
		return r;
	}

	/**
	 * {@inheritDoc}
	 */
	public String createActivityNode(final String activityUuid, final ActivityNode activityNode) throws OpenActivitiesException {
		// Creates an entry in the activity and returns its new UUID.
		String uuid = (String) new ServiceMethod("createActivityNode") {
			void worker() throws OpenActivitiesException {
 				ActivityNodeBo node = new ActivityNodeBo(ec);

 				// In sync mode the node is created with the shared flag set holding the KEEP_UUID
 				// bit; outside sync mode null is passed.
 				BitSet keepUUIDsFlags = null;
 				if (_syncActive)
 					keepUUIDsFlags = getKeepUUIDsFlags();

				node.create(activityUuid, activityNode, null, keepUUIDsFlags);
				setReturnValue(node.getUuid());
			}
		}.dowork();
		// The activity UUID is recorded as the second argument so the entry can be replayed into
		// the right activity.
		if (_recordingActive && uuid != null)
			saveCommand("createActivityNode", uuid, activityUuid);
		return uuid;
	}

	/**
	 * {@inheritDoc}
	 */
	public String createActivityNode(final String activityUuid, final ActivityNode activityNode, final List<Content> attachments) throws OpenActivitiesException {
		// The node is created and committed first; each attachment is then added in its own
		// transaction, so a failing attachment leaves the node and earlier attachments in place.
		String uuid = createActivityNode(activityUuid, activityNode);
		// Attachment order is kept: each file field is created in list order.
		for (Iterator<Content> it = attachments.iterator(); it.hasNext(); ) {
			Content att = it.next();
			String pathName = att.getFileLabel();
			// A null or empty file label becomes the field name "Attachment".
			if (pathName == null || pathName.length() == 0)
				pathName = "Attachment";
			// File fields are created visible and are not queued as separate commands.
			createFileField(uuid, pathName, att, false);
		}
		return uuid;
	}

	/**
	 * {@inheritDoc}
	 */
	public String createFileField(final String nodeUuid, final String fieldName, final Content attachmentContent, final boolean isHidden) throws OpenActivitiesException {
		// Adds a file field to an existing node and returns the identifier given by
		// NodeBo.createFileField.
		return (String) new ServiceMethod("createFileField") {
			void worker() throws OpenActivitiesException {
				NodeBo node = new NodeBo(ec);
				node.open(nodeUuid);
				setReturnValue(node.createFileField(fieldName, attachmentContent, isHidden));
			}
		}.dowork();
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeNode(final String nodeUuid) throws OpenActivitiesException {
		// Removes the node in one transaction with the connector's sync flag applied.
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		try {
			ec.begin();
			// Sync mode is set on the context here directly rather than through ServiceMethod; the
			// finally block resets it.
			ec.setSyncActive(_syncActive);

			NodeBo node = new NodeBo(ec);
			node.open(nodeUuid);
			node.remove();

			ec.commit();
			// Queued only after commit, and only when recording.
			if (_recordingActive)
				saveCommand("removeNode", nodeUuid);
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "removeNode", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			// Cleared before close so the context never keeps sync mode after this call.
			ec.setSyncActive(false);
			ec.close();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void undeleteNode(final String nodeUuid) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		try {
			ec.begin();
			ec.setSyncActive(_syncActive);

			NodeBo node = new NodeBo(ec);
			node.open(nodeUuid);
			// Restores a removed node; the same transaction, sync and recording pattern as
			// removeNode applies.
			node.undelete();

			ec.commit();
			if (_recordingActive)
				saveCommand("undeleteNode", nodeUuid);
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "undeleteNode", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.setSyncActive(false);
			ec.close();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateActivityNode(ActivityNode activityNode) throws OpenActivitiesException {
		// Applies the caller's fields to the stored entry in one sync-aware transaction.
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		try {
			ec.begin();
			ec.setSyncActive(_syncActive);

			ActivityNodeBo node = new ActivityNodeBo(ec);
			node.open(activityNode.getUuid());
			node.fromDataObject(activityNode);
			// Outside sync mode true is passed to save; during sync, false.
			node.save(!_syncActive);

			ec.commit();
			// Queued after commit by the entry UUID.
			if (_recordingActive)
				saveCommand("updateActivityNode", activityNode.getUuid());
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "updateActivityNode", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.setSyncActive(false);
			ec.close();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateActivityNode(final ActivityNode activityNode, final List<Content> attachments) throws OpenActivitiesException {
		// The entry update commits first; attachments are then added one by one in separate
		// transactions.
		updateActivityNode(activityNode);
		// A null or empty attachment list means only the entry is updated.
		if (attachments != null && !attachments.isEmpty()) {
			for (Iterator<Content> it = attachments.iterator(); it.hasNext(); ) {
				Content att = it.next();
				String pathName = att.getFileLabel();
				if (pathName == null || pathName.length() == 0)
					pathName = "Attachment";
				createFileField(activityNode.getUuid(), pathName, att, false);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Content getExtendedDescription(String activityNodeUuid) throws OpenActivitiesException {
		// Reads the entry's extended description content in one read transaction.
		ExecutionContext ec = new ExecutionContext();
		ec.open();
    	Content rc = null;
    	try {
			ec.begin();

			ActivityNodeBo bo = new ActivityNodeBo(ec);
			bo.open(activityNodeUuid);
			rc = bo.getExtendedDescription();

			ec.commit();
		} catch(OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getExtendedDescription", oae.toString());
    		throw oae;
		}
		catch(RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
    		throw re;
		} finally {
			ec.close();
		}
    	return rc;
	}

	/**
	 * {@inheritDoc}
	 */
	public Content getContent(String activityNodeUuid) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
    	Content rc = null;
    	try {
			ec.begin();

			ActivityNodeBo bo = new ActivityNodeBo(ec);
			bo.open(activityNodeUuid);
			// Returns the content held by the entry, as given by ActivityNodeBo.getContent.
			rc = bo.getContent();

			ec.commit();
		} catch(OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getContent", oae.toString());
    		throw oae;
		}
		catch(RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
    		throw re;
		} finally {
			ec.close();
		}
    	return rc;
	}

	/**
	 * {@inheritDoc}
	 */
	public Date getContentLastModified(String contentUuid) throws OpenActivitiesException {
		// Finds the modification date for a content item by way of its owning node.
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		Date rc = null;
    	try {
			ec.begin();

			ContentBo cbo = new ContentBo(ec);
			cbo.open(contentUuid);
			com.ibm.openactivities.internal.service.core.ContentReference c = cbo.toDataObject();
			// Content references carry the UUID of their node; that node's summary supplies the
			// date.
			String nodeUuid = c.getNodeUuid();

			NodeSummaryBo bo = new NodeSummaryBo(ec);
			bo.open(nodeUuid);
			NodeSummary ns = bo.toDataObject();
			// The date is that of the node's last change, not of the content itself.
			rc = ns.getLastModified().getDate();

			ec.commit();
		} catch(OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getContentLastModified", oae.toString());
    		throw oae;
		}
		catch(RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
    		throw re;
		} finally {
			ec.close();
		}
    	return rc;
	}

	/**
	 * {@inheritDoc}
	 */
	public Content getContentByUuid(String contentUri) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
    	Content rc = null;
    	// The caller passes a content URI; it is reduced to the content reference UUID before the
    	// transaction begins.
    	String contentUuid = ContentHelper.getContentRefUuidFromCUri(contentUri);
    	try {
			ec.begin();

			ContentBo bo = new ContentBo(ec);
			bo.open(contentUuid);
			rc = bo.getContent();

			ec.commit();
		} catch(OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getContentByUuid", oae.toString());
    		throw oae;
		}
		catch(RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
    		throw re;
		} finally {
			ec.close();
		}
    	return rc;
	}

	/**
	 * {@inheritDoc}
	 */
	public Content getThumbnail(String contentUuid) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		Content thumbnail = null;
		try {
			ec.begin();

			// Reads the thumbnail content linked to the given content item.
			ThumbnailBo bo = new ThumbnailBo(ec);
			bo.open(contentUuid);
			thumbnail = bo.getThumbnail();

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getThumbnail", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		return thumbnail;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getThumbnailUri(String contentUuid) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		String thumbnailUri = null;
		try {
			ec.begin();

			ThumbnailBo bo = new ThumbnailBo(ec);
			bo.open(contentUuid);
			// The URI comes from the thumbnail's data object.
			thumbnailUri = bo.toDataObject().getContentUri();

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getThumbnailUri", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		return thumbnailUri;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getThumbnailUuid(String contentUuid) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		String thumbnailUuid = null;
		try {
			ec.begin();

			ThumbnailBo bo = new ThumbnailBo(ec);
			bo.open(contentUuid);
			// Returns the content UUID of the thumbnail rather than its data.
			thumbnailUuid = bo.getThumbnailContentUuid();

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getThumbnailUuid", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		return thumbnailUuid;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean checkIfContentUriExists(String contentUri) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
    	boolean exists = false;
    	try {
			ec.begin();

			ContentBo cbo = new ContentBo(ec);
			// Checks by URI without opening a particular content item first.
			exists = cbo.contentUriExists(contentUri);

			ec.commit();
		} catch(OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "checkIfContentUriExists", oae.toString());
    		throw oae;
		}
		catch(RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
    		throw re;
		} finally {
			ec.close();
		}
		return exists;
	}

	/**
	 * {@inheritDoc}
	 */
	public ActivityNode getActivityNodeByUuid(String uuid) throws OpenActivitiesException, NotFoundException {
		// Reads an entry as an ActivityNode data object.
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		ActivityNode result = null;
		try {
			ec.begin();

			ActivityNodeBo bo = new ActivityNodeBo(ec);
			bo.open(uuid);
			result = (ActivityNode)bo.toDataObject();

			// A NodeNotFoundException from open or toDataObject is rethrown without a warning and,
			// unlike getActivityByUuid, without commit.
			ec.commit();
		} catch (NodeNotFoundException nfe) {
			// No warning required
			throw nfe;
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getActivityNodeByUuid", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		// The default MIME type is applied to the returned object only.
		if (result.getDescriptionMimeType() == null)
			result.setDescriptionMimeType(_defaultDescriptionMimeType);
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public Node getNodeByUuid(String uuid) throws OpenActivitiesException, NotFoundException {
		// Reads any node as a generic Node; every OpenActivitiesException, including not-found, is
		// logged as a warning.
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		Node result = null;
		try {
			ec.begin();

			NodeBo bo = new NodeBo(ec);
			bo.open(uuid);
			result = bo.toDataObject();

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getNodeByUuid", oae.toString());
			throw oae;
		} catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		if (result.getDescriptionMimeType() == null)
			result.setDescriptionMimeType(_defaultDescriptionMimeType);
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public ActivityNode getActivityNodeByUuid(String uuid, NodeRetrievalOptions nro) throws OpenActivitiesException, NotFoundException {
		// The options shape the returned entry inside ActivityNodeBo.
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		ActivityNode result = null;
		try {
			ec.begin();

			ActivityNodeBo bo = new ActivityNodeBo(ec);
			bo.open(uuid);
			result = bo.toDataObject(nro);

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getActivityNodeByUuid", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		if (result.getDescriptionMimeType() == null)
			result.setDescriptionMimeType(_defaultDescriptionMimeType);
		return result;
	}

	/**
	 * {@inheritDoc}
 	 */
	public Date getActivityCILastModByUuid(String uuid) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		Date d = null;
		try {
			ec.begin();

			ActivityBo bo = new ActivityBo(ec);
			// The business object is not opened first; the UUID is passed straight to
			// getCILastModified with null as the second argument.
			d = bo.getCILastModified(uuid, null);

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getActivityCILastModByUuid", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		return d;
	}

	/**
	 * {@inheritDoc}
	 */
	public AclEntry[] getAclEntries(String nodeUuid) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		AclEntry[] result = null;
		try {
			ec.begin();

			// Returns all ACL entries of the node.
			AclBo bo = new AclBo(ec);
			bo.open(nodeUuid);
			result = bo.getAclEntries();

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getAclEntries", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public EventCollection getEventLog(String nodeUuid) throws OpenActivitiesException {
		// Uses default retrieval options.
		return getEventLog(nodeUuid, new RetrievalOptions());
	}

	/**
	 * {@inheritDoc}
	 */
	public EventCollection getEventLog(String nodeUuid, RetrievalOptions nodeOptions) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		EventCollection result = null;
		try {
			ec.begin();

			NodeSummaryBo bo = new NodeSummaryBo(ec);
			bo.open(nodeUuid);
			// The node's summary supplies the event log filtered by the options.
			result = bo.getEventLog(nodeOptions);

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getEventLog", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public AclEntry getAclEntry(String nodeUuid, String memberId) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		AclEntry r = null;
		try {
			ec.begin();

			AclBo bo = new AclBo(ec);
			bo.open(nodeUuid);
			// Returns the ACL entry of one member on the node.
			r = bo.getAclEntry(memberId);

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getAclEntry", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		return r;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setAclEntries(final String nodeUuid, final AclEntry[] aclEntries) throws OpenActivitiesException {
		// Replaces the node's ACL entries in one transaction; sync mode is not applied here.
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		try {
			ec.begin();

			AclBo bo = new AclBo(ec);
			bo.open(nodeUuid);
			bo.setAclEntries(aclEntries);

			ec.commit();
			if (_recordingActive) {
				// The command carries the node UUID first and then one member id per entry,
				// starting at argument 2; roles are not recorded.
				Command cmd = createUnsavedCommand("setAclEntries", nodeUuid.getBytes());
				for (int i = 0; i < aclEntries.length; i++)
					cmd.setArg(i + 2, aclEntries[i].getMemberId().getBytes());
				// Queued only after the ACL change has committed.
				SynchDriver.getCommandProcessor().addCommand(cmd);
			}
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "setAclEntries", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeAclEntries(final String nodeUuid, final String[] memberIds) throws OpenActivitiesException {
		// Removes the listed members from the node's ACL in one transaction.
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		try {
			ec.begin();

			AclBo bo = new AclBo(ec);
			bo.open(nodeUuid);
			bo.removeAclEntries(memberIds);

			ec.commit();
			if (_recordingActive) {
				Command cmd = createUnsavedCommand("removeAclEntries", nodeUuid.getBytes());
				for (int i = 0; i < memberIds.length; i++)
					cmd.setArg(i + 2, memberIds[i].getBytes());
				SynchDriver.getCommandProcessor().addCommand(cmd);
			}
		} catch (OpenActivitiesException oae) {
			// Failures here are logged with the err.internal message and the full exception.
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), oae);
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public TagEntry getTagByUuid(String tagUuid) throws OpenActivitiesException {
		// Reads one tag by UUID.
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		TagEntry r = null;
		try {
			ec.begin();

			TagBo bo = new TagBo(ec);
			bo.open(tagUuid);
			r = bo.toDataObject();

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getTagByUuid", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		return r;
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeTagsFromNode(final String nodeUuid, final String[] tags) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		try {
			// The command is built before the transaction starts but queued only after commit, so
			// a failed removal is never recorded.
			Command cmd = null;
			if (_recordingActive) {
				cmd = createUnsavedCommand("removeTagsFromNode", nodeUuid.getBytes());
				// The tags follow the node uuid (setArg counts from 1): tags {a, b} are arguments 2 and 3.
				for (int i = 0; i < tags.length; i++)
					cmd.setArg(i + 2, tags[i].getBytes());
			}

			ec.begin();
			ec.setSyncActive(_syncActive);


			NodeBo bo = new NodeBo(ec);
			bo.open(nodeUuid);
			bo.removeTags(tags);


			ec.commit();
			// cmd is non-null here because it was built under the same recording flag; that flag
			// must not change during the call for this to hold.
			if (_recordingActive)
				SynchDriver.getCommandProcessor().addCommand(cmd);
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "removeTagsFromNode", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.setSyncActive(false);
			ec.close();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Tag[] getTagsForNode(String nodeUuid, TagRetrievalOptions tro) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		Tag[] r = null;
		try {
			ec.begin();

			NodeBo bo = new NodeBo(ec);
			bo.open(nodeUuid);
			r = bo.getTags(tro);

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getTagsForNode", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		return r;
	}

	/**
	 * {@inheritDoc}
	 */
	public NodeCollection getActivitiesByName(String name, NodeRetrievalOptions nodeOptions) throws OpenActivitiesException {
		// Looks up activities by name through the catalog.
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		NodeCollection r = null;
		try {
			ec.begin();

			ActivityCatalogBo catalog = new ActivityCatalogBo(ec);
			r = catalog.getByName(name, nodeOptions);

			
			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getActivitiesByName", oae.toString());
			// This lookup swallows OpenActivitiesException: it logs a warning and returns the
			// current result, normally null, without commit.
			return r;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		return r;
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] findActivityByName(String subString, NodeRetrievalOptions nodeOptions) throws OpenActivitiesException {
		// Searches activity names containing the substring.
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		String[] r = null;
		try {
			ec.begin();

			ActivityCatalogBo catalog = new ActivityCatalogBo(ec);
			if (nodeOptions == null)
				nodeOptions = new NodeRetrievalOptions();
			// The caller's options object is changed in place: a contains match, case-insensitive,
			// whatever the caller had set.
			nodeOptions.setStartsWith(false);
			nodeOptions.setCaseSensitive(false);
			r = catalog.findNamesThatContain(subString, nodeOptions);

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "findActivityByName", oae.toString());
			// Failures are logged and null returned rather than thrown.
			return r;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		return r;
	}

	/**
	 * @see com.ibm.openactivities.client.OpenActivitiesClient#findEntriesInActivityByName(java.lang.String, java.lang.String, com.ibm.openactivities.data.NodeRetrievalOptions)
	 */
	public String[] findEntriesInActivityByName(String name, String activityUuid, NodeRetrievalOptions nodeOptions) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		String[] r = null;
		try {
			ec.begin();

			ActivityBo bo = new ActivityBo(ec);
			if (nodeOptions == null)
				nodeOptions = new NodeRetrievalOptions();
			nodeOptions.setStartsWith(false);
			nodeOptions.setCaseSensitive(false);
			// Searches entry names in the activity with the same contains and case-insensitive
			// settings.
			r = bo.findEntryNamesInActivityThatContain(name, activityUuid, nodeOptions);

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "findEntriesInActivityByName", oae.toString());
			return r;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		return r;
	}

	/**
	 * {@inheritDoc}
	 */
	public Tag[] findTags(String subString, TagRetrievalOptions tro) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		Tag[] r = null;
		try {
			ec.begin();

			TagCatalogBo catalog = new TagCatalogBo(ec);
			// Finds tags starting with the substring; failures give a logged warning and null.
			r = catalog.findTagsThatStartWith(subString, tro);

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "findTags", oae.toString());
			return r;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		return r;
	}

	/**
	 * {@inheritDoc}
	 */
	public Tag[] findAllTags(String subString, TagRetrievalOptions tro) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		Tag[] r = null;
		try {
			ec.begin();

			TagCatalogBo catalog = new TagCatalogBo(ec);
			// Finds tags starting with the substring; unlike findTags, failures are rethrown.
			r = catalog.findAllTagsThatStartWith(subString, tro);

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "findAllTags", oae.toString());
			// Rethrown after the warning is logged.
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		return r;
	}

	/**
	 * {@inheritDoc}
	 */
	public Tag[] getTags(TagRetrievalOptions tro) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		Tag[] r = null;
		try {
			ec.begin();

			TagCatalogBo catalog = new TagCatalogBo(ec);
			// The catalog is opened before reading; failures return null after a warning.
			catalog.open();
			r = catalog.getTags(tro);

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getTags", oae.toString());
			return r;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		return r;
	}

	/**
	 * {@inheritDoc}
	 */
	public void addTagsToNode(final String nodeUuid, final String[] tags) throws OpenActivitiesException {
		// Adds tags to the node; command building and queueing follow the same before-begin and
		// after-commit order as removeTagsFromNode.
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		try {
			Command cmd = null;
			if (_recordingActive) {
				cmd = createUnsavedCommand("addTagsToNode", nodeUuid.getBytes());
				for (int i = 0; i < tags.length; i++)
					cmd.setArg(i + 2, tags[i].getBytes());
			}
			ec.begin();
			ec.setSyncActive(_syncActive);


			NodeBo bo = new NodeBo(ec);
			bo.open(nodeUuid);
			bo.addTags(tags);


			ec.commit();
			// Queued after commit so only applied tag changes are replayed.
			if (_recordingActive)
				SynchDriver.getCommandProcessor().addCommand(cmd);
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "addTagsToNode", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.setSyncActive(false);
			ec.close();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTagsForNode(final String nodeUuid, final String[] tags) throws OpenActivitiesException {
		// Replaces the node's tag set; recorded with the full new tag list so replay sets the same
		// tags.
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		try {
			Command cmd = null;
			if (_recordingActive) {
				cmd = createUnsavedCommand("setTagsForNode", nodeUuid.getBytes());
				for (int i = 0; i < tags.length; i++)
					cmd.setArg(i + 2, tags[i].getBytes());
			}
			ec.begin();
			ec.setSyncActive(_syncActive);

			NodeBo bo = new NodeBo(ec);
			bo.open(nodeUuid);
			// Applied in a sync-aware transaction; the flag is cleared in finally.
			bo.setTags(tags);

			ec.commit();
			if (_recordingActive)
				SynchDriver.getCommandProcessor().addCommand(cmd);
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "setTagsForNode", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.setSyncActive(false);
			ec.close();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public NodeCollection getAllNodes(NodeRetrievalOptions nro) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		NodeCollection r = null;
		try {
			ec.begin();

			ActivityCatalogBo catalog = new ActivityCatalogBo(ec);
			// Lists nodes across all activities.
			r = catalog.getAllNodes(nro);

			ec.commit();
		} catch (DaoException daoe) {
			// As in getNodesInActivity, a DaoException is logged and null returned instead of
			// propagating.
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getAllNodes - caught and ignored", daoe.toString());
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getAllNodes", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		return r;
	}

	/**
	 * {@inheritDoc}
	 * At present the underlying service method is not implemented.
	 */
	public String createStatement(Statement statement) throws OpenActivitiesException {
		// Logs at INFO and returns null.
		LogUtil.getLogger().logp(Level.INFO, "OapConnectorPOJO", "createStatement", "Unsupported operation");
		return null;
	}

	/**
	 * {@inheritDoc}
	 * At present the underlying service method is not implemented.
	 */
	public Statement[] getStatements(String nodeUuid, String predicate) throws OpenActivitiesException {
		LogUtil.getLogger().logp(Level.INFO, "OapConnectorPOJO", "getStatements", "Unsupported operation");
		return null;
	}

	/**
	 * {@inheritDoc}
	 * At present the underlying service method is not implemented.
	 */
	public void removeStatement(String statementUuid) throws OpenActivitiesException {
		LogUtil.getLogger().logp(Level.INFO, "OapConnectorPOJO", "removeStatement", "Unsupported operation");
	}

	/**
	 * {@inheritDoc}
	 */
	public NodeCollection getAncestors(String uuid, NodeRetrievalOptions nodeOptions) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		NodeCollection r = null;
		try {
			ec.begin();

			NodeSummaryBo bo = new NodeSummaryBo(ec);
			bo.open(uuid);
			// The summary is opened and the UUID is passed again to getAncestors.
			r = bo.getAncestors(uuid, nodeOptions);

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getAncestors", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		return r;
	}

	/**
	 * {@inheritDoc}
	 */
	public NodeCollection getDescendents(String uuid, NodeRetrievalOptions nodeOptions) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		NodeCollection r = null;
		try {
			ec.begin();

			NodeSummaryBo bo = new NodeSummaryBo(ec);
			bo.open(uuid);
			// Reads the descendants of the opened node according to the options.
			r = bo.getDescendents(nodeOptions);

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getDescendents", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		return r;
	}

	/**
	 * {@inheritDoc}
	 */
	public NodeCollection getChildren(String uuid, NodeRetrievalOptions nodeOptions) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		NodeCollection r = null;
		try {
			ec.begin();

			NodeSummaryBo bo = new NodeSummaryBo(ec);
			bo.open(uuid);
			// Reads the direct children of the opened node; createActivityNodeWithEmail uses this
			// to find nodes created with an entry.
			r = bo.getChildren(nodeOptions);

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getChildren", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		return r;
	}

	/**
	 * {@inheritDoc}
	 */
	public NodeCollection getActivitiesRelatedToUri(String inString, NodeRetrievalOptions nodeOptions) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		NodeCollection r = null;
		try {
			ec.begin();

			NodeSummaryBo bo = new NodeSummaryBo(ec);
			// No node is opened; the lookup works from the given string alone.
			r = bo.getActivitiesRelatedToUri(inString, nodeOptions);

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getActivitiesRelatedToUri", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		return r;
	}

	/**
	 * {@inheritDoc}
	 */
	public MemberProfile getMemberProfileByLoginName(String internalString) throws OpenActivitiesException {
		// The single-argument profile lookups pass false, so errors are not ignored.
		return getMemberProfileByLoginName(internalString, false);
	}

	/**
	 * {@inheritDoc}
	 */
	public MemberProfile getMemberProfileByMemberId(String memberId) throws OpenActivitiesException {
		return getMemberProfileByMemberId(memberId, false);
	}

	/**
	 * {@inheritDoc}
	 */
	public MemberProfile getMemberProfileByExId(String objectId) throws OpenActivitiesException {
		return getMemberProfileByExId(objectId, false);
	}

	/**
	 * {@inheritDoc}
	 */
	public MemberProfile getMemberProfileByEmail(String email) throws OpenActivitiesException {
		return getMemberProfileByEmail(email, false);
	}

	/**
	 * {@inheritDoc}
	 */
	public MemberProfile getMemberProfileByExId(String objectId, boolean isIgnoreError) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		MemberProfile r = null;
		try {
			ec.begin();

			MemberProfileBo profile = new MemberProfileBo(ec);
			// Looks up the profile by external id; failures are logged with the full exception and
			// rethrown.
			profile.openByExId(objectId);
			r = profile.toDataObject();

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), oae);
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		return r;
	}

	/**
	 * {@inheritDoc}
	 */
	public MemberProfile getMemberProfileByMemberId(String nodeUuid, boolean isIgnoreError) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		MemberProfile r = null;
		try {
			ec.begin();

			MemberProfileBo profile = new MemberProfileBo(ec);
			// The boolean argument is not passed on; openByMemberId gets null as its second
			// argument.
			profile.openByMemberId(nodeUuid, null);
			r = profile.toDataObject();

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getMemberProfileByMemberId", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		return r;
	}

	/**
	 * {@inheritDoc}
	 */
	public MemberProfile getMemberProfileByLoginName(String internalString, boolean isIgnoreError) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		MemberProfile r = null;
		try {
			ec.begin();

			MemberProfileBo profile = new MemberProfileBo(ec);
			// The ignore flag is passed to openByLoginName.
			profile.openByLoginName(internalString, isIgnoreError);
			r = profile.toDataObject();

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getMemberProfileByLoginName", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		return r;
	}

	/**
	 * {@inheritDoc}
	 */
	public MemberProfile getMemberProfileByEmail(String email, boolean isIgnoreError) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		MemberProfile r = null;
		try {
			ec.begin();

			MemberProfileBo profile = new MemberProfileBo(ec);
			// The ignore flag is passed to openByEmail; initialise uses true so a missed email can
			// fall back to a name lookup.
			profile.openByEmail(email, isIgnoreError);
			r = profile.toDataObject();

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getMemberProfileByEmail", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			// With isIgnoreError set, a RuntimeException is rethrown without the warning;
			// OpenActivitiesException is still logged.
			if (!isIgnoreError)
				LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		return r;
	}

	private MemberProfile getMemberProfileByName(String internalString, boolean isIgnoreError) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		MemberProfile r = null;
		try {
			ec.begin();

			MemberProfileBo profile = new MemberProfileBo(ec);
			// Uses 0 as the second argument, where getGroupMemberProfileByName uses 1.
			profile.openByName(internalString, 0, isIgnoreError);
			r = profile.toDataObject();

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getMemberProfileByName", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		return r;
	}

	/**
	 * {@inheritDoc}
	 */
	public MemberProfile getGroupMemberProfileByName(String name) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		MemberProfile r = null;
		try {
			ec.begin();

			MemberProfileBo profile = new MemberProfileBo(ec);
			// Uses 1 as the second argument and no ignore flag.
			profile.openByName(name, 1);
			r = profile.toDataObject();

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getGroupMemberProfileByName", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		return r;
	}

	/**
	 * {@inheritDoc}
	 */
	public MemberProfile[] findRelatedMembers(String subString) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		MemberProfile[] r = null;
		try {
			ec.begin();

			MemberProfileCatalogBo catalog = new MemberProfileCatalogBo(ec);
			catalog.open();
			// Catalog search for related members matching the substring.
			r = catalog.findRelatedMembers(subString);

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "findRelatedMembers", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		return r;
	}
	public MemberProfile[] findMembers(String subString) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		MemberProfile[] r = null;
		try {
			ec.begin();

			MemberProfileCatalogBo catalog = new MemberProfileCatalogBo(ec);
			catalog.open();
			// findMemberDisplayNames builds its list from these results.
			r = catalog.findMembers(subString);

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "findMembers", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		return r;
	}

	/**
	 * {@inheritDoc}
	 */
	public MemberProfile[] findAllMembers(String subString) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		MemberProfile[] r = null;
		try {
			ec.begin();

			MemberProfileCatalogBo catalog = new MemberProfileCatalogBo(ec);
			catalog.open();
			// Catalog search across all members matching the substring.
			r = catalog.findAllMembers(subString);

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "findAllMembers", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		return r;
	}

	/**
	 * {@inheritDoc}
	 */
	public MemberProfile[] getRelatedMembers() throws OpenActivitiesException {
		// A null activity UUID is passed, so the catalog returns members related in general rather
		// than for one activity.
		return getActivityUsers(null);
	}

	/**
	 * {@inheritDoc}
	 */
	public MemberProfile[] getActivityUsers(final String activityUuid) throws OpenActivitiesException {
		// Runs through ServiceMethod, so the sync flag is applied and the lookup is one
		// transaction.
		return (MemberProfile[]) new ServiceMethod("getActivityUsers") {
			void worker() throws OpenActivitiesException {
				MemberProfileCatalogBo catalogBo = new MemberProfileCatalogBo(ec);
				catalogBo.open();
				// The catalog result array is returned as is.
				setReturnValue(catalogBo.getRelatedMembers(activityUuid));
			}
		}.dowork();
	}
	/**
	 * {@inheritDoc}
	 */
	public MemberProfile[] findPersonsInDirectory(String cn, long returnSizeLimit) throws OpenActivitiesException {
		// NA - no-op when local
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public MemberProfile[] findGroupsInDirectory(String cn, long returnSizeLimit) throws OpenActivitiesException {
		// NA - no-op when local
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setExternalUuid(String nodeUuid, String externalUuid) throws OpenActivitiesException {
		// Stores the external UUID for the node; not recorded as a command.
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		try {
			ec.begin();
			ec.setSyncActive(_syncActive);

			NodeBo bo = new NodeBo(ec);
			bo.open(nodeUuid);
			bo.setExternalUuid(externalUuid);

			// Saved with false, as the sync-date and replay-date setters also do.
			bo.save(false);
			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "setExternalUuid", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			// Runtime failures are wrapped in OpenActivitiesException instead of rethrown as they
			// are.
			throw new OpenActivitiesException(re);
		} finally {
			ec.setSyncActive(false);
			ec.close();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getUuidByExternalUuid(String externalUuid) throws OpenActivitiesException {
		String rc = null;

		ExecutionContext ec = new ExecutionContext();
		ec.open();
		try {
			ec.begin();
			ec.setSyncActive(_syncActive);

			// Resolves the local UUID from an external one without opening a node first.
			rc = (new NodeBo(ec)).getUuidByExternalUuid(externalUuid);
			
			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getUuidByExternalUuid", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw new OpenActivitiesException(re);
		} finally {
			ec.setSyncActive(false);
			ec.close();
		}
		return rc;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getExternalUuidByUuid(String uuid) throws OpenActivitiesException {
		String rc = null;

		ExecutionContext ec = new ExecutionContext();
		ec.open();
		try {
			ec.begin();
			ec.setSyncActive(_syncActive);

			// The reverse lookup of getUuidByExternalUuid.
			rc = (new NodeBo(ec)).getExternalUuidByUuid(uuid);
			
			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getExternalUuidByUuid", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw new OpenActivitiesException(re);
		} finally {
			ec.setSyncActive(false);
			ec.close();
		}
		return rc;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setActivitySyncDate(String activityUuid, Date newDate) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		try {
			ec.begin();
			// Sync mode is forced off here whatever the connector flag says.
			ec.setSyncActive(false);

			NodeBo bo = new NodeBo(ec);
			bo.open(activityUuid);
			// Stores the activity's sync date, saved with false and not recorded.
			bo.setNodeSyncDate(newDate);

			bo.save(false);

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "setActivitySyncDate", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw new OpenActivitiesException(re);
		} finally {
			ec.setSyncActive(false);
			ec.close();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Date getActivitySyncDate(String activityUuid) throws OpenActivitiesException {
		Date rc = null;

		ExecutionContext ec = new ExecutionContext();
		ec.open();
		try {
			ec.begin();

			NodeBo bo = new NodeBo(ec);
			try {
				bo.open(activityUuid);
				rc = bo.getNodeSyncDate();
			} catch (NodeNotFoundException nnfe) {
				// A missing activity gives a null date instead of an exception, and the
				// transaction still commits.
				rc = null;	// Activity not found
			}

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getActivitySyncDate", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw new OpenActivitiesException(re);
		} finally {
			ec.close();
		}
		return rc;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setNodeReplayDate(String activityUuid, Date newDate) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		try {
			ec.begin();
			// Sync mode is forced off, as in setActivitySyncDate.
			ec.setSyncActive(false);

			NodeBo bo = new NodeBo(ec);
			bo.open(activityUuid);
			bo.setNodeReplayDate(newDate);

			bo.save(false);

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "setNodeReplayDate", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw new OpenActivitiesException(re);
		} finally {
			ec.setSyncActive(false);
			ec.close();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Date getNodeReplayDate(String nodeUuid) throws OpenActivitiesException {
		Date rc = null;

		ExecutionContext ec = new ExecutionContext();
		ec.open();
		try {
			ec.begin();

			NodeBo bo = new NodeBo(ec);
			try {
				bo.open(nodeUuid);
				rc = bo.getNodeReplayDate();
			} catch (NodeNotFoundException nnfe) {
				// A missing node gives null instead of an exception.
				rc = null;	// Node not found
			}

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getNodeReplayDate", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw new OpenActivitiesException(re);
		} finally {
			ec.close();
		}
		return rc;
	}

	/**
	 * {@inheritDoc}
	 */
	public void changeNodeCompletion(final String uuid, final int nodeCompletion) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		try {
			ec.begin();
			// Sets the completion value in a sync-aware transaction.
			ec.setSyncActive(_syncActive);


			NodeBo bo = new NodeBo(ec);
			bo.open(uuid);
			bo.setCompletion(nodeCompletion);


			// Saved with true, unlike the date setters.
			bo.save(true);

			ec.commit();
			if (_recordingActive) {
				// The completion is recorded as a single byte; Integer.byteValue keeps the low
				// eight bits, so 100 stays 100 while 300 becomes 44.
				byte arg = new Integer(nodeCompletion).byteValue();
				byte[] b = new byte[1];
				b[0] = arg;
				saveCommand("changeNodeCompletion", uuid, b);
			}
		} catch (AuthorizationException e) {
			// Authorization failures are logged the same way as other OpenActivitiesException
			// failures and rethrown.
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "changeNodeCompletion", e.toString());
			throw e;
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "changeNodeCompletion", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.setSyncActive(false);
			ec.close();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getStringConfig(String key, String defaultValue) throws OpenActivitiesException {
		// Reads straight from the shared config, without a transaction.
		return OpenActivitiesConfig.INSTANCE.getString(key, defaultValue);
	}

	/**
	 * {@inheritDoc}
	 * At present the underlying service method is not implemented.
	 */
	public void saveProperties(Node uuid) throws OpenActivitiesException {
		LogUtil.getLogger().logp(Level.INFO, "OapConnectorPOJO", "saveProperties", "Unsupported operation");
		return;
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] findMemberDisplayNames(String cn) throws OpenActivitiesException {
		// The one-argument form passes false for useDirectory.
		return findMemberDisplayNames(cn, false);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean checkIfNodeExists(String subString) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		boolean exists = false;
		try {
			ec.begin();

			NodeBo bo = new NodeBo(ec);
			// Checks existence by UUID without opening the node.
			exists = bo.exists(subString);

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "checkIfNodeExists", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		return exists;
	}

	/**
	 * {@inheritDoc}
	 */
	public void changeActivityPriority(final String nodeUuid, final int activityPriority) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		try {
			ec.begin();
			ec.setSyncActive(_syncActive);

			ActivityBo bo = new ActivityBo(ec);
			bo.open(nodeUuid);
			// Sets the priority on the opened activity in a sync-aware transaction.
			bo.setPriority(activityPriority);

			ec.commit();
			if (_recordingActive) {
				// The priority is recorded as a one-letter flag instead of the number.
				String flag = getPriFlag(activityPriority);
				saveCommand("changeActivityPriority", nodeUuid, flag.getBytes());
			}
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "changeActivityPriority", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.setSyncActive(false);
			ec.close();
		}
	}


	/**
	 * Maps a priority number to a letter: below 1 gives "T", 1 to 1999 "N", 2000 to 2999 "M", 3000
	 * and above "H". So -5 and 0 give "T", 1500 "N", 2500 "M", 3000 "H".
	 */
	private String getPriFlag(int priVal) {
		String flag;
		if (priVal < 1)
			flag = "T";
		else if (priVal < 2000)
			flag = "N";
		else if (priVal < 3000)
			flag = "M";
		else
			flag = "H";
		return flag;
	}


	/**
	 * {@inheritDoc}
	 */
	public String[] findMemberDisplayNames(String name, boolean useDirectory) throws OpenActivitiesException {
		// The useDirectory argument is not consulted; names come from the local findMembers
		// search.
		ArrayList<String> displayNames = null;
		MemberProfile[] users = findMembers(name);
		// Null or no matches give null rather than an empty array.
		if (users == null || users.length == 0)
			return null;

		displayNames = new ArrayList<String>();
		// A display name D with email E becomes "D <E>"; without an email the external id is used;
		// with neither only D is kept.
		for (MemberProfile entry : users) {
			String displayName = entry.getDisplayName();
			// Append the email, or failing that the external id
			if (entry.getEmail() != null)
				displayName += " <" + entry.getEmail() + ">";
			else if (entry.getExId() != null)
				displayName += " <" + entry.getExId() + ">";
			displayNames.add(displayName);
		}
		// Result order follows the findMembers result.
		return displayNames.toArray(new String[0]);
	}

	/**
	 * Permanently removes a node held in the trash.
	 */
	public void purgeNode(String uuid) throws OpenActivitiesException {
		ExecutionContext ec = new ExecutionContext();
		// Security enforcement is switched off before the context opens, and the earlier state is
		// kept to restore it.
		boolean oldState = ec.setSecurityEnforcementDisabled(true);
		
		ec.open();
		try {
			ec.begin();	

			TrashBo trashBo = new TrashBo(ec);
			trashBo.purge(uuid);

			ec.commit();
		} catch(OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "purgeNode", oae.toString());
			throw oae;
		} catch(Exception e) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), e);
			throw new OpenActivitiesException(e);
		}
		finally {
			ec.close();
		}
		// After a successful purge, enforcement is switched back on unless it was already disabled
		// before the call.
		if (!oldState)
			ec.setSecurityEnforcementDisabled(false);

	}

	/**
	 * Tuning in sets the normal priority; it is recorded through changeActivityPriority with its
	 * letter flag.
	 */
	public void tuneIn(String nodeUuid) throws OpenActivitiesException {
		changeActivityPriority(nodeUuid, NodeRetrievalOptions.Priority.NORMAL);
	}

	/**
	 * Tuning out sets the tuned-out priority; getPriFlag maps it to a letter for the recorded
	 * command.
	 */
	public void tuneOut(String nodeUuid) throws OpenActivitiesException {
		changeActivityPriority(nodeUuid, NodeRetrievalOptions.Priority.TUNED_OUT);
	}

	/**
	 * Get property value from system property or config engine config file.
	 * @param key is the property name.
	 * @param defaultValue is the default value to return if it is not defined.
	 * @return the property value or the default value.
	 */
	private static String getProperty(String key, String defaultValue) {
		// A JVM system property with the same key wins; otherwise the config value or the default
		// is returned.
		String sysProp = System.getProperty(key, null);
		if (sysProp != null)
			return sysProp;
		return OpenActivitiesConfig.INSTANCE.getString(key, defaultValue);
	}

    /**
     * String arguments become bytes through String.getBytes with the platform default charset, and
     * the command is queued at once.
     */
    private Command saveCommand(String name, String arg1) {
		return doCreateCommand(name, arg1.getBytes(), null, true);
    }

    private Command saveCommand(String name, String arg1, String arg2) {
		return doCreateCommand(name, arg1.getBytes(), arg2.getBytes(), true);
    }

    private Command saveCommand(String name, String arg1, byte[] arg2) {
		return doCreateCommand(name, arg1.getBytes(), arg2, true);
    }

    /**
     * Only the first argument is set; callers add more with setArg before queueing.
     */
    private Command createUnsavedCommand(String name, byte[] arg1) {
		return doCreateCommand(name, arg1, null, false);
    }

    /**
     * With doSave the command is queued at once. createUnsavedCommand passes false and returns the
     * command unqueued, so the caller can add more arguments and queue it after commit.
     */
    private Command doCreateCommand(String name, byte[] arg1, byte[] arg2, boolean doSave) {
    	Command cmd = CommandFactory.eINSTANCE.createCommand();
    	cmd.setName(name);
    	// A null argument leaves that command argument unset.
    	if (arg1 != null)
    		cmd.setArg1(arg1);
    	if (arg2 != null)
    		cmd.setArg2(arg2);
    	if (doSave)
    		SynchDriver.getCommandProcessor().addCommand(cmd);
		return cmd	;
    }

	/**
	 * Builds a new database by running createDb.sql from the classpath through Derby's ij tool.
	 * Returns true only when the script ran with no errors; every failure is logged or traced and
	 * gives false.
	 */
	private boolean createActivitiesDb(String dbURL, String userName, String userPwd, String bootPwd) {
		boolean createOk = false;

		// Use Derby to load the SQL file ...
		// Read SQL file from JAR and execute.
		ClassLoader cl = this.getClass().getClassLoader();
		// A missing script resource ends the attempt before any connection is made.
		InputStream in = cl.getResourceAsStream(sqlFileName);
		if (in == null) {
			LogUtil.traceMessage("OapConnectorPOJO", "createActivitiesDb", "...cannot locate SQL definition file " + sqlFileName);
			return false;
		}

		int evsRet;
		OutputStream scriptOutput = new ByteArrayOutputStream();
		try {
			String dbDriver = "org.apache.derby.jdbc.EmbeddedDriver";
			try {
				// Loading the embedded driver class registers it with DriverManager so the derby
				// URL can be resolved.
				Class.forName(dbDriver).newInstance();
			} catch (ClassNotFoundException cnfe) {
				LogUtil.traceMessage("OapConnectorPOJO", "createActivitiesDb", "...cannot load Derby Embedded driver: " + cnfe.toString());
				return false;
			}

			// create=true makes Derby build the database; with a key the database is created
			// encrypted under that boot password.
			String db = dbURL + ";create=true";
			if (bootPwd != null)
				db += ";dataEncryption=true;bootPassword=" + bootPwd;

			Connection dbConn = DriverManager.getConnection(db, userName, userPwd);
			// ij.runScript returns the number of SQL errors met while running the script, so only
			// 0 counts as success.
			evsRet = ij.runScript(dbConn, in, "UTF-8", scriptOutput, "UTF-8");
			dbConn.close();

			if (evsRet == 0)
				createOk = true;
		}
		catch (Exception ex){
			LogUtil.getLogger().logp(Level.WARNING, "OapConnector2", "createActivitiesDb", ex.toString());
			// Derby often chains the useful detail as the next exception, so that is logged too.
			if (ex instanceof SQLException) {
				SQLException sqle = (SQLException) ex;
				SQLException se = sqle.getNextException();
				if (se != null)
					LogUtil.getLogger().logp(Level.WARNING, "OapConnector2", "createActivitiesDb", se.toString());
			}
	    }
		finally {
			// Script output goes to memory and is discarded; both streams are closed quietly.
			if (scriptOutput != null) {
				try{scriptOutput.close();} catch(Exception ex) {}
			}
			if (in != null) {
				try{in.close();} catch(Exception ex) {}
			}
		}
		return createOk;
	}

	/**
	 * If the schema is out of date, return the name of the SQL script required
	 * to update it. Otherwise null is returned
	 * @return updated schema specification (SQL file) or null.
	 */
	private String getDbUpgradeScript(int curSchemaVersion) {
		// Only a version 30 database with API schema 31 has an upgrade script; every other
		// mismatch gives null and initialiseDb then fails.
		String upgradeScript = null;

		if (curSchemaVersion == 30 && VersionInfo.API_SCHEMA_VERSION == 31) {
			upgradeScript = sqlUpgrade30to31;
		}
		return upgradeScript;
	}

	/**
	 * Execute the SQL script to update the db schema.
	 * @param scriptName is the name of the SQL script.
	 * @param db is the file path to the target database.
	 * @param dbURL is the URL to access to the target database.
	 * @param userName is the user id.
	 * @param userPwd is the user password.
	 * 
	 * @return true if script executed successfully.
	 */
	private boolean upgradeActivitiesDb(String scriptName, String db, String dbURL, String userName, String userPwd, String bootPwd) {
		// Runs an upgrade script against the existing database over its own connection; returns
		// true only when ij reports no errors.
		boolean updgradeOk = false;

		// Use the DB engine to load the SQL file ...
		// Read SQL file from JAR and execute.
		ClassLoader cl = this.getClass().getClassLoader();
		InputStream in = cl.getResourceAsStream(scriptName);

		if (in == null) {
			LogUtil.traceMessage("OapConnectorPOJO", "createActivitiesDb", "...cannot locate SQL definition file " + scriptName);
			return false;
		}

		int evsRet;
		OutputStream scriptOutput = new ByteArrayOutputStream();
		try {
			String dbDriver = "org.apache.derby.jdbc.EmbeddedDriver";
			try {
				Class.forName(dbDriver).newInstance();
			} catch (ClassNotFoundException cnfe) {
				LogUtil.traceMessage("OapConnectorPOJO", "upgradeActivitiesDb", "...cannot load Derby Embedded driver: " + cnfe.toString());
				return false;
			}

			// No create=true is used; the database must already exist, and the key is supplied
			// when it is encrypted.
			String dburl = dbURL;
			if (bootPwd != null)
				dburl += ";dataEncryption=true;bootPassword=" + bootPwd;

			Connection dbConn = DriverManager.getConnection(dburl, userName, userPwd);
			// As in creation, a zero error count from ij means success.
			evsRet = ij.runScript(dbConn, in, "UTF-8", scriptOutput, "UTF-8");
			dbConn.close();

			if (evsRet == 0)
				updgradeOk = true;
	    } catch (Exception ex){
			LogUtil.traceMessage("OapConnectorPOJO", "upgradeActivitiesDb", ex.toString());
			return false;
	    } finally {
			if (scriptOutput != null) {
				try{scriptOutput.close();} catch(Exception ex) {}
			}
			if (in != null) {
				try{in.close();} catch(Exception ex) {}
			}
	    }
	    return updgradeOk;
	}

	/**
	 * Assembles the returned key character by character from a local array; initialiseDb calls it
	 * only when database encryption is enabled.
	 */
	private String getKey() {
		char[] chars = {'p', 'l', 'a', 'c', 'e', 'h', 'o', 'l', 'd', 'e', 'r'};
		StringBuffer key = new StringBuffer(chars.length);
		for (int i = 0; i < chars.length; i++)
			key.append(chars[i]);
		return key.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	public NodeCollection getTodos(String activityUuid, NodeRetrievalOptions nro) throws OpenActivitiesException {
		// Lists to-do nodes either across all activities or inside one activity.
		ExecutionContext ec = new ExecutionContext();
		ec.open();
		NodeCollection r = null;
		try {
			ec.begin();

			// Default is "All Activities"
			if (activityUuid == null) {
				// A null activity UUID means all activities, read through the catalog.
				ActivityCatalogBo catalog = new ActivityCatalogBo(ec);
				r = catalog.getAllNodes(nro);
			} else {
				NodeSummaryBo node = new NodeSummaryBo(ec);
				node.open(activityUuid);
				r = node.getNodesInActivity(nro);
			}

			ec.commit();
		} catch (OpenActivitiesException oae) {
			LogUtil.getLogger().logp(Level.WARNING, "OapConnectorPOJO", "getTodos", oae.toString());
			throw oae;
		}
		catch (RuntimeException re) {
			LogUtil.getLogger().log(Level.WARNING, _rbh.getString("err.internal"), re);
			throw re;
		} finally {
			ec.close();
		}
		return r;
	}

	/**
	 * {@inheritDoc}
	 */
	public java.util.List<EventLogEntry> getActivityHistory(String activityUuid,
			NodeRetrievalOptions nodeRetrievalOptions)
			throws OpenActivitiesException {
		// Returns null without reading the store.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public java.util.List<EventLogEntry> getHistory(final NodeRetrievalOptions nodeRetrievalOptions)
			throws OpenActivitiesException {
		// Reads the whole event log through the catalog with null node and member filters; the
		// local variable here is an EventCollection, unrelated to the context.
		EventCollection ec = (EventCollection) new ServiceMethod("getHistory") {
			void worker() {
				// Inside worker, ec is ServiceMethod's context field.
				try {
					EventLogEntryCatalogBo catalog = new EventLogEntryCatalogBo(ec);
					setReturnValue(catalog.getEventLog(null, null, nodeRetrievalOptions));
				} catch (OpenActivitiesException oae) {
					// A catalog failure is turned into a null result, so the transaction still
					// commits.
					setReturnValue(null);
				}
			}
		}.dowork();

		// Both a failed read and an empty log give null rather than an empty list.
		if (ec == null || ec.getTotal() == 0)
			return null;
		// Arrays.asList gives a fixed-size list backed by the events array.
		return Arrays.asList(ec.getEvents());
	}

	/**
	 * {@inheritDoc}
	 */
	public String createActivityNodeWithEmail(final String activityUuid, final ActivityNode activityNode, final Content attachment) throws OpenActivitiesException {
		// Creates an entry together with an attached content item in one transaction.
		String nodeUuid = (String) new ServiceMethod("createActivityNodeWithEmail") {
			void worker() throws OpenActivitiesException {
 				ActivityNodeBo node = new ActivityNodeBo(ec);

 				BitSet keepUUIDsFlags = null;
 				// The same KEEP_UUID handling as createActivityNode applies during sync.
 				if (_syncActive)
 					keepUUIDsFlags = getKeepUUIDsFlags();

				node.create(activityUuid, activityNode, attachment, keepUUIDsFlags);
				setReturnValue(node.getUuid());
			}
		}.dowork();
		// Besides the new node itself, each child that create produced is recorded, hidden ones
		// included (setIncludeHidden(NodeRetrievalOptions.IncludeFlag.YES)). All of them are recorded against the same activity uuid.
		if (_recordingActive && nodeUuid != null) {
			saveCommand("createActivityNode", nodeUuid, activityUuid);
			// Also record the children of the new node, including hidden ones
  			NodeRetrievalOptions options = new NodeRetrievalOptions();
  			options.setIncludeHidden(NodeRetrievalOptions.IncludeFlag.YES);
  			// Children are read in a separate transaction after the create has committed.
  			NodeCollection nodes = getChildren(nodeUuid, options);
  			if (nodes != null && nodes.getTotal() > 0) {
				NodeSummary[] children = nodes.getNodes();
				for (int i = 0; i < children.length; i++)
	  				saveCommand("createActivityNode", children[i].getUuid(), activityUuid);
  			}
		}
		return nodeUuid;
	}

	/**
	 * One BitSet shared by all instances, built on first use.
	 */
	private static BitSet s_keepUUIDsFlags = null;
	private BitSet getKeepUUIDsFlags() {
		// Built lazily; callers receive the same instance, so it must not be modified by them.
		if (s_keepUUIDsFlags == null) {
			// Only need to flag one bit, as we need only set the bit when
			// it's true
			s_keepUUIDsFlags = new BitSet();
			s_keepUUIDsFlags.set(OpenFlags.KEEP_UUID);
		}
		// Only the KEEP_UUID bit is set in the returned flags.
		return s_keepUUIDsFlags;	
	}
}
