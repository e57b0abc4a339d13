/*
 * Wraps an OpenActivitiesClient behind the OAService interface, so that callers get activity,
 * node, ACL, tag, member, to-do and history operations with one shared style of error handling.
 * initService builds the client from a server URL, user and password, then caches the member
 * profile and server details. getService rebuilds the client through resetService whenever
 * _service is null while _server is still set. Most operations check getService first, call the
 * client, and send failures to logException, which logs them and may tell the registered UI
 * listeners about dropped connections or missing nodes. The connectionDropped flag is shared by
 * hasService, logException and checkServiceNow, so each drop or reconnect is announced once.
 */
package com.ibm.openactivities.client.common.service;

import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.lconn.client.base.common.platform.LCAccountStringEncrypter;
import com.ibm.openactivities.client.ISyncServiceListener;
import com.ibm.openactivities.client.OpenActivitiesClient;
import com.ibm.openactivities.client.OpenActivitiesClientFactory;
import com.ibm.openactivities.client.OpenActivitiesServer;
import com.ibm.openactivities.client.common.events.IAMObjectUIListener;
import com.ibm.openactivities.constant.Role;
import com.ibm.openactivities.data.Acl;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.Activity;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.data.EventLogEntry;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.data.RetrievalOptions;
import com.ibm.openactivities.data.Tag;
import com.ibm.openactivities.data.TagRetrievalOptions;
import com.ibm.openactivities.exception.AccessDeniedException;
import com.ibm.openactivities.exception.ContentSizeLimitExceededException;
import com.ibm.openactivities.exception.DisconnectException;
import com.ibm.openactivities.exception.NotFoundException;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.exception.OpenActivitiesInternalServerException;
import com.ibm.openactivities.exception.OpenActivitiesSecurityException;
import com.ibm.openactivities.internal.config.OpenActivitiesConfig;
import com.ibm.openactivities.internal.service.client.OapConnectorPOJO;
import com.ibm.openactivities.internal.service.client.ReplayDriver;
import com.ibm.openactivities.util.SidebarPreferences;

import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.eclipse.core.runtime.Platform;

@SuppressWarnings("deprecation")
public class OAServiceImplementation implements OAService {

	/**
	 * Client that every operation delegates to. It is null before initialisation, after close, or
	 * when no server was given, and in that case most public methods return null, false or 0
	 * without calling anything.
	 */
	private OpenActivitiesClient _service;
	/**
	 * Listeners told about connection drops, reconnects, denied access and nodes to refresh. The
	 * set is synchronized, but each iteration below still locks on it explicitly, because
	 * Collections.synchronizedSet requires that for iterators.
	 */
	private Set<IAMObjectUIListener> _eventListeners = Collections.synchronizedSet(new HashSet<IAMObjectUIListener>());

	/**
	 * Server URL as passed in, before the root path is stripped. getService needs it to rebuild
	 * the client, and close clears it.
	 */
	private String _server = null;
	/**
	 * User name of the current connection. initService may fill it from the server property
	 * UserName, and close clears it.
	 */
	private String _user = null;
	/**
	 * Password after LCAccountStringEncrypter.encrypt. resetService passes it on as the password
	 * argument when none is supplied.
	 */
	private String _userHiddenData = null;
	/**
	 * Offline flag from the last initService, which getService reuses when it rebuilds the client.
	 */
	private boolean _offline;
	/**
	 * When false, logException returns at once, so it neither logs nor raises any listener event;
	 * doLogError toggles it.
	 */
	private boolean _logError = true;
	/**
	 * Names that parseACL could not resolve or refused. addToACL creates a fresh vector on each
	 * call, parseACL appends to it, and addToACL returns it.
	 */
	private Vector<String> _membersNotAdded;
	/**
	 * Cached profile of the signed-in member, filled lazily by getMembershipProfile.
	 */
	private MemberProfile _memberProfile;

	/**
	 * True after the listeners were told the connection dropped. hasService clears it when the
	 * service answers again, and checkServiceNow reports false while it is set.
	 */
	private boolean connectionDropped = false;

	/**
	 * Sentinel results that some createActivityNode variants return in place of a node UUID when
	 * an upload fails in one of three recognised ways.
	 */
	public static final String FILE_TOO_LARGE = "FILE_TOO_LARGE";
	public static final String UNSUPPORTED_MIME_TYPE = "UNSUPPORTED_MIME_TYPE";
	public static final String UNSUPPORTED_LOCAL_FILE = "UNSUPPORTED_LOCAL_FILE";

	/**
	 * Cached server details, filled lazily by getServerDetails and cleared by close.
	 */
	private OpenActivitiesServer _serverDetails = null;
	
	public static boolean _sidebarIsVisible = false;

	/**
	 * Static, so every instance shares it. initService sets it from whether the client's member
	 * profile has a display name or member id, and hasService reads it.
	 */
	private static AtomicBoolean _hasService = new AtomicBoolean(false);

	/**
	 * Package-private, so only code in this package can construct an instance; all setup happens
	 * in initService.
	 */
	OAServiceImplementation(final String server, final String user, final String userPassword, final boolean offline) {
		initService(server, user, userPassword, offline);
	}
	
	/**
	 * Set by replayCommands and used by cancelReplayCommands, so a cancel reaches the driver of
	 * the latest replay.
	 */
	ReplayDriver _replayDriver;

	/**
	 * Returns the offline status of the given server for the given user.
	 * 
	 * @param server
	 *            the server URL
	 * @param user
	 *            the user name
	 * @return the offline status
	 */
	protected static int getOfflineStatus(final String server, final String user) {
		// Static lookup that needs no instance; it hands both arguments straight to
		// OapConnectorPOJO.
		return OapConnectorPOJO.getOfflineStatus(server, user);
	}

	private void initService(String server, String user, final String userPassword, final boolean offline) {
		// Cached state is cleared first, so an early return for an empty server leaves no stale
		// client or profile behind.
		_service = null;
		_memberProfile = null;
		_serverDetails = null;

		if (server == null || server.length() == 0) {
			return;
		}

		// Copies the bundle setting server.hardcoded.version into a JVM-wide system property
		// before any client is created.
		System.setProperty("server.hardcoded.version", getBundleString("server.hardcoded.version"));

		// Default root path. The bundle value server.rootcontext.default replaces it when the
		// lookup succeeds, and a failed lookup is ignored.
		String rootPath = "activities";
		_server = server;

		try {
			rootPath = getBundleString("server.rootcontext.default");
		} catch (Exception ex) {
		}

		// retrieves the root path if available and overide any defaults
		try {
			// A path in the server URL overrides the default. Example: a URL whose path is /a/b/
			// loses its leading slash and then its trailing slash, giving rootPath a/b. An empty
			// path or a bare / keeps the default, and a malformed URL changes nothing.
			final URL url = new URL(server);
			final String path = url.getPath();
			if (path != null && !path.equals("") && !path.equals("/")) {
				rootPath = (path.startsWith("/")) ? path.substring(1) : path;
				rootPath = (rootPath.endsWith("/")) ? rootPath.substring(0, rootPath.length() - 1) : rootPath;
			}
		} catch (final MalformedURLException e) {
			// do nothing
		}

		// Boolean.parseBoolean gives true only for the text true, in any case; any other value,
		// null included, selects the non-HttpClient branch below.
		final boolean useHttpClient = Boolean.parseBoolean(getBundleString("use.http.client"));

		// if the user provides the full rooturl we removed it.
		if (server.indexOf(rootPath, 10) != -1) {
			final int index = server.lastIndexOf(rootPath);
			server = server.substring(0, index - 1);
		}

		// Removes one trailing slash, so the server passed to the factory never ends with a slash.
		if (server.endsWith("/")) {
			server = server.substring(0, server.lastIndexOf("/"));
		}

		// The offline client is created from server and user only, without the password.
		if (offline) {
			_service = OpenActivitiesClientFactory.INSTANCE.createOffline(server, user);
		} else {
			// Use the accounts user name when no user was given and OAuth is in use.
			if ((user == null || user.isEmpty()) && AccountsHelper.isOAuth()) {
				user = AccountsHelper.getDefault().getUserName();
			}

			// With the HTTP client option, the password goes to HttpClientHelper. Otherwise the
			// client is created from server, user and root path only, and userPassword is not used
			// for the connection.
			if (useHttpClient) {
				final HttpClient client = HttpClientHelper.getClient(server, user, userPassword);

				// Connect to the client.
				_service = OpenActivitiesClientFactory.INSTANCE.create(client, rootPath);
			} else {
				_service = OpenActivitiesClientFactory.INSTANCE.create(server, user, rootPath);
			}
		}
		// Encrypt the user entered password
		_user = user;
		// An encoding failure is only printed to standard error, and initialisation carries on.
		try {
			_userHiddenData = LCAccountStringEncrypter.encrypt(userPassword);
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		_offline = offline;
		_service.setOffline(offline);

		// _hasService becomes true only when the client returns a member profile that has a
		// display name or a member id. getMemberProfile may be called up to three times here.
		if (_service.getMemberProfile() != null && (_service.getMemberProfile().getDisplayName() != null || _service.getMemberProfile().getMemberId() != null)) {
			_hasService.set(true);
		} else {
			_hasService.set(false);
		}

		// Both caches were nulled at the top, so these calls fetch fresh values through
		// getService.
		_memberProfile = getMembershipProfile();
		_serverDetails = getServerDetails();

		// When no user name was given or found, the server property UserName supplies it.
		if (_user == null && _serverDetails != null) {
			_user = _serverDetails.getServerProperty("UserName");
		}
	}

	/**
	 * Closes the current client before anything else and returns true on every path. A null server
	 * leaves the instance closed, with no client.
	 */
	@Override
	public boolean resetService(final String server, String user, String userPassword, final boolean offline) {
		close();

		if (server == null) {
			return true;
		}

		if (user == null) {
			user = _user;
		}

		if (userPassword == null) {
			userPassword = _userHiddenData;
		}

		initService(server, user, userPassword, offline);
		return true;
	}

	/**
	 * Returns NO_SERVICE without events when there is no client, and UNSUPPORTED_SERVER when
	 * isSupportedServer rejects the server. Otherwise it compares _hasService with
	 * connectionDropped. A live service after a recorded drop fires connectionReconnected and
	 * clears the flag. A missing service with no recorded drop fires connectionDropped(null) and
	 * sets the flag. Either change is therefore announced once, and the result is HAS_SERVICE or
	 * NO_SERVICE from _hasService.
	 */
	@Override
	public int hasService() {

		// If service is null, dont fire any events.
		if (getService() == null) {
			return OAService.NO_SERVICE;
		}
		if (!isSupportedServer()) {
			return OAService.UNSUPPORTED_SERVER;
		}

		boolean isService = _hasService.get();
		if (isService && connectionDropped) {
			synchronized (_eventListeners) {
				try {
					// A listener set changed during the loop ends the notification early, without
					// an error.
					for (final Iterator<IAMObjectUIListener> it = _eventListeners.iterator(); it.hasNext();) {
						it.next().connectionReconnected();
					}
				} catch (ConcurrentModificationException e) {
					// the listeners may change while the event is fired
				}
			}
			connectionDropped = false;
		} else if (!isService && !connectionDropped) {
			synchronized (_eventListeners) {
				try {
					for (final Iterator<IAMObjectUIListener> it = _eventListeners.iterator(); it.hasNext();) {
						it.next().connectionDropped(null);
					}
				} catch (ConcurrentModificationException e) {
					// the listeners may change while the event is fired
				}
			}
			connectionDropped = true;
		}
		return _hasService.get() ? OAService.HAS_SERVICE : OAService.NO_SERVICE;
	}

	/**
	 * Checks whether the server is supported. When the server does not display e-mail addresses and the
	 * <code>activities.ignore.server.version</code> setting is not true, servers older than 2.5 are rejected. A 2.0.1
	 * server is rejected when
	 * 
	 * <pre>
	 * &lt;key name="support.server.201" value="%true" /&gt;
	 * </pre>
	 * 
	 * in the plugin customization.ini has been turned to any value other then true.
	 * 
	 * @return true if the server is supported or its details are unknown
	 */
	public boolean isSupportedServer() {
		// Unknown client or server details count as supported, so this check never blocks a
		// connection that has not reported its details yet.
		if (getService() == null || getService().getServerDetails() == null) {
			return true;
		}

		// The version check runs only when the server property ServerDisplayEmail is false and the
		// bundle setting activities.ignore.server.version is not true. ResourceBundle.getString
		// throws when that key is missing.
		if (!getService().getServerDetails().isServerProperty("ServerDisplayEmail", true)
				&& !Boolean.parseBoolean(Platform.getResourceBundle(Activator.getDefault().getBundle()).getString("activities.ignore.server.version"))) {
			String version = getService().getServerDetails().getServerVersion();

			// Does the version contain more then one . if so we strip the strip - 2.5.1 == 2.5
			int nextDot = version.indexOf(".", version.indexOf(".") + 1);
			if (nextDot == -1) {
				if (Double.parseDouble(version) < 2.5) {
					return false;
				}
			} else {
				if (Double.parseDouble(version.substring(0, nextDot)) < 2.5) {
					return false;
				}
			}
		}

		// Cannot support 2.0.1
		if (!OpenActivitiesConfig.INSTANCE.getStringAsBoolean("support.server.201", true) && getServerVersion().equalsIgnoreCase("2.0.1")) {
			return false;
		}

		return true;
	}

	@Override
	public boolean checkServiceNow() {
		if (_service == null || connectionDropped) {
			return false;
		}

		return true;
	}

	/**
	 * Releases the client and clears every cached value, including _server, so getService will not
	 * rebuild until resetService supplies a server again. The listeners, connectionDropped,
	 * _offline and _hasService are kept.
	 */
	private void close() {
		if (_service != null) {
			_service.clearService();
		}

		// Clean up
		_service = null;
		_memberProfile = null;
		_user = null;
		_userHiddenData = null;
		_server = null;
		_serverDetails = null;
	}

	private String getBundleString(final String name) {
		// Outside tests, when the system property oa.junit4 is unset, values come from the plug-in
		// resource bundle. Under oa.junit4 three keys get fixed values, with use.http.client read
		// from oa.junit4.http.client (default true), and any other key returns its own name.
		if (System.getProperty("oa.junit4", null) == null) {
			return Platform.getResourceBundle(Activator.getDefault().getBundle()).getString(name);
		}
		if ("server.hardcoded.version".equalsIgnoreCase(name)) {
			return "no";
		} else if ("server.rootcontext.default".equalsIgnoreCase(name)) {
			return "activities";
		} else if ("use.http.client".equalsIgnoreCase(name)) {
			return System.getProperty("oa.junit4.http.client", "true");
		}
		return name;
	}

	private OpenActivitiesClient getService() {
		// Every public operation goes through here, so a rebuild through resetService can happen
		// on any call whenever the client is missing but a server is still known.
		if (_service == null && _server != null) {
			resetService(_server, _user, _userHiddenData, _offline);
		}

		return _service;
	}

	@Override
	public String createActivity(final Activity activity) throws Exception {
		if (getService() == null) {
			return null;
		}
		String activityUuid = null;
		try {
			activityUuid = getService().createActivity(activity);
			// The priority is set in a second call only when it differs from NORMAL. A failure
			// there is logged and rethrown even though the activity already exists on the server.
			final int priority = activity.getPriority();
			if (priority != NodeRetrievalOptions.Priority.NORMAL) {
				getService().changeActivityPriority(activityUuid, priority);
			}

		} catch (final Exception e) {
			logException(e, "err.createActivityNode");
			// rethrow so the caller can handle the error
			throw e;
		}
		return activityUuid;
	}

	@Override
	public String createActivity(final String activityName, final List members, final String description, final String[] tagNames) throws Exception {
		// Delegates with notify set to true.
		return createActivity(activityName, members, description, tagNames, true);
	}

	@Override
	public String createActivity(final String activityName, final List members, final String description, final String[] tagNames, final boolean notify)
			throws Exception {
		if (getService() == null) {
			return null;
		}
		// Description and tag names are set only when non-null, so the new Activity otherwise
		// keeps its own defaults; client errors are logged and rethrown.
		final Activity activity = new Activity();
		activity.setName(activityName);
		if (description != null) {
			activity.setDescription(description);
		}
		if (tagNames != null) {
			activity.setTagNames(tagNames);
		}
		String activityUuid = null;
		try {
			activityUuid = getService().createActivity(activity);
		} catch (final Exception e) {
			logException(e, "err.createActivityNode");
			// rethrow so the caller can handle the error
			throw e;
		}
		return activityUuid;
	}

	@Override
	public String createActivityNode(final String activityUuid, final ActivityNode node) {
		// Delegates with notify set to true and no contents.
		return createActivityNode(activityUuid, node, true);
	}

	@Override
	public String createActivityNode(final String activityUuid, final ActivityNode node, final List<Content> contents, final boolean notify) {
		if (getService() == null) {
			return null;
		}
		// Results: the new UUID; null without a client or after an OutOfMemoryError;
		// FILE_TOO_LARGE when the exception message contains 413; UNSUPPORTED_MIME_TYPE when it
		// contains 415; UNSUPPORTED_LOCAL_FILE when the cause is
		// ContentSizeLimitExceededException; and an empty string for any other failure. The checks
		// run in that order, so a message holding both 413 and 415 gives FILE_TOO_LARGE.
		String response = "";
		try {
			if (contents != null) {
				// Uses _service directly; the getService check above has just made sure it is set.
				response = _service.createActivityNode(activityUuid, node, contents);
			} else {
				response = _service.createActivityNode(activityUuid, node);
			}

		} catch (final OutOfMemoryError error) {
			// An OutOfMemoryError during the call is logged without a stack trace and becomes a
			// null result instead of propagating.
			final Logger log = Activator.getLogger();
			if (log.isLoggable(Level.SEVERE)) {
				log.log(Level.SEVERE, "err.createActivityNode");
			}
			response = null;
		} catch (final OpenActivitiesException e) {
			final Throwable cause = e.getCause();
			if (e.getMessage() != null && e.getMessage().contains("413")) {
				response = FILE_TOO_LARGE;
			} else if (e.getMessage() != null && e.getMessage().contains("415")) {
				response = UNSUPPORTED_MIME_TYPE;
			} else if (cause != null && cause instanceof ContentSizeLimitExceededException) {
				response = UNSUPPORTED_LOCAL_FILE;
			}
			logException(e, "err.createActivityNode");
		} catch (final Exception e) {
			logException(e, "err.createActivityNode");
		}

		return response;
	}

	@Override
	public String createActivityNode(final String activityUuid, final ActivityNode node, final boolean notify) {
		// Passing null contents selects the plain createActivityNode call in the four-argument
		// overload.
		return createActivityNode(activityUuid, node, null, notify);
	}

	@Override
	public Activity getActivity(final String uuid) throws Exception {
		if (getService() == null) {
			return null;
		}
		Activity activity = null;
		try {
			// Failures are logged and rethrown, so the caller sees the same exception after the
			// listeners have had any events logException raises.
			activity = getService().getActivityByUuid(uuid);
		} catch (final Exception e) {
			// rethrow so the caller can handle the error
			logException(e, "err.getActivities");
			throw e;
		}
		return activity;
	}

	@Override
	public NodeCollection getActivities() {
		// Delegates with null options, which the overload replaces with defaults.
		return getActivities(null);
	}

	@Override
	public NodeCollection getActivities(final NodeRetrievalOptions options) {
		if (getService() == null) {
			return null;
		}
		NodeCollection nodes = null;
		final OpenActivitiesClient service = getService();

		NodeRetrievalOptions nodeRetrievalOptions = options;
		// A null argument is replaced with default options. In both cases the include-pattern flag
		// is forced to NO, the opposite of getTemplateActivities, which asks for ONLY; a caller's
		// options object is modified in place.
		if (nodeRetrievalOptions == null) {
			nodeRetrievalOptions = new NodeRetrievalOptions();
		}
		nodeRetrievalOptions.setIncludePattern(NodeRetrievalOptions.IncludeFlag.NO);

		if (service != null) {
			try {
				nodes = service.getActivities(nodeRetrievalOptions);
			} catch (final OpenActivitiesException e) {
				logException(e, "err.getActivities");
			}
		}
		return nodes;
	}

	@Override
	public String createActivityNode(final String name, final String description, final String type, final String parentUuid, final String activityUuid) {
		// Delegates with notify set to true.
		return createActivityNode(name, description, type, parentUuid, activityUuid, true);
	}

	@Override
	public String createActivityNode(final String name, final String description, final String type, final String parentUuid, final String activityUuid,
			final boolean notify) {
		if (getService() == null) {
			return null;
		}
		// Builds the node through newActivityNode with the given parent. Returns the new UUID,
		// null without a client, or an empty string after a logged failure; unlike the overloads
		// that take contents, it produces no sentinel codes.
		final ActivityNode node = newActivityNode(name, description, type);

		node.setParentUuid(parentUuid);
		String activityNodeUUID = "";
		try {
			activityNodeUUID = _service.createActivityNode(activityUuid, node);

		} catch (final Exception e) {
			logException(e, "err.createActivityNode");
		}

		return activityNodeUUID;
	}

	@Override
	public String createActivityNode(final String name, final String description, final String type, final String parentUuid, final String activityUuid,
			final List<Content> contents) {
		// Delegates with notify set to true.
		return createActivityNode(name, description, type, parentUuid, activityUuid, contents, true);
	}

	@Override
	public String createActivityNode(final String name, final String description, final String type, final String parentUuid, final String activityUuid,
			final List<Content> contents, final boolean notify) {
		// Delegates with isPrivate set to false, so the node is created as non-private.
		return createActivityNode(name, description, type, parentUuid, activityUuid, contents, notify, false);
	}

	@Override
	public String createActivityNode(final String name, final String description, final String type, final String parentUuid, final String activityUuid,
			final List<Content> contents, final boolean notify, final boolean isPrivate) {
		if (getService() == null) {
			return null;
		}
		final ActivityNode node = newActivityNode(name, description, type);

		node.setParentUuid(parentUuid);
		node.setPrivate(isPrivate);

		// Same result codes as the ActivityNode overload, with two differences: an
		// OutOfMemoryError leaves the empty string rather than null, and the 413, 415 and cause
		// checks apply to any Exception, not only OpenActivitiesException. The failure is logged
		// before the code is chosen.
		String activityNodeUUID = "";
		try {
			activityNodeUUID = _service.createActivityNode(activityUuid, node, contents);

		} catch (final OutOfMemoryError error) {
			final Logger log = Activator.getLogger();
			if (log.isLoggable(Level.SEVERE)) {
				log.log(Level.SEVERE, "err.createActivityNode");
			}
		} catch (final Exception e) {
			logException(e, "err.createActivityNode");
			final String errorMessage = e.getMessage();
			if (errorMessage != null && errorMessage.contains("413")) {
				activityNodeUUID = FILE_TOO_LARGE;
			} else if (errorMessage != null && errorMessage.contains("415")) {
				activityNodeUUID = UNSUPPORTED_MIME_TYPE;
			} else if (e.getCause() != null && e.getCause() instanceof ContentSizeLimitExceededException) {
				activityNodeUUID = UNSUPPORTED_LOCAL_FILE;
			}

		}
		return activityNodeUUID;
	}

	/**
	 * Shared by the name-based overloads; callers set the parent and privacy afterwards.
	 */
	static ActivityNode newActivityNode(final String name, final String description, final String type) {
		final ActivityNode node = new ActivityNode();
		node.setName(name);
		node.setDescription(description);
		node.setType(type);
		return node;
	}

	@Override
	public ActivityNode getActivityNode(final String activityNodeUuId) throws Exception {
		// Returns null on any failure. AccessDeniedException is not logged; it notifies each
		// listener's accessDenied instead, unless a drop is already recorded.
		ActivityNode activityNode = null;
		try {
			activityNode = getService().getActivityNodeByUuid(activityNodeUuId);
		} catch (final AccessDeniedException e) {
			if (activityNode == null && !connectionDropped) {
				synchronized (_eventListeners) {
					for (final Iterator<IAMObjectUIListener> it = _eventListeners.iterator(); it.hasNext();) {
						it.next().accessDenied();
					}
				}
			}
		} catch (final Exception e) {
			logException(e, "err.getActivities");
		}

		return activityNode;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.openactivities.client.common.service.OAService#updateActivity(com.ibm.openactivities.data.Activity)
	 */
	@Override
	public void updateActivity(final Activity activity) throws Exception {
		// Without a client this returns quietly, so a skipped update looks the same as a
		// successful one to the caller. Client errors are logged and then rethrown.
		if (getService() == null) {
			return;
		}
		try {
			getService().updateActivity(activity);
		} catch (final Exception e) {
			logException(e, "err.createActivityNode");

			throw e;
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.openactivities.client.common.service.OAService#updateActivityNode(com.ibm.openactivities.data.ActivityNode
	 * )
	 */
	@Override
	public void updateActivityNode(final ActivityNode updatedActivityNode) throws Exception {
		// Same pattern as updateActivity: quiet return without a client, log and rethrow on error.
		if (getService() == null) {
			return;
		}
		try {
			getService().updateActivityNode(updatedActivityNode);
		} catch (final Exception e) {
			logException(e, "err.createActivityNode");

			throw e;
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.openactivities.client.common.service.OAService#updateActivityNode(com.ibm.openactivities.data.ActivityNode
	 * , java.util.List)
	 */
	@Override
	public void updateActivityNode(final ActivityNode node, final List<Content> contents) throws Exception {
		// Sends the node together with its content list in one client call; errors are logged and
		// rethrown.
		if (getService() == null) {
			return;
		}
		try {
			getService().updateActivityNode(node, contents);
		} catch (final Exception e) {
			logException(e, "err.createActivityNode");

			throw e;
		}

	}

	@Override
	public NodeSummary[] getRelatedActivities(final String relatedActivitiesUri) {
		if (getService() == null) {
			return null;
		}
		NodeSummary[] summaries = null;
		// Null options leave paging and filtering to the client's defaults. Only a missing client
		// gives null; a null collection or any error gives an empty array.
		NodeRetrievalOptions options = null;

		try {
			final NodeCollection nodes = getService().getActivitiesRelatedToUri(relatedActivitiesUri, options);
			if (nodes == null) {
				summaries = new NodeSummary[0];
			} else {
				summaries = nodes.getNodes();
			}
		} catch (final Exception e) {
			logException(e, "err.getRelatedActivities");
			// we allow service errors to fail silently in the UI.
			summaries = new NodeSummary[0];
		}
		return summaries;
	}

	@Override
	public NodeCollection getNodesInTrash(final int skip, final int max) {
		if (getService() == null) {
			return null;
		}
		NodeCollection nodeCollections = null;
		// Trash view: only deleted nodes, with tuned-out ones included, paged by skip and max.
		final NodeRetrievalOptions options = new NodeRetrievalOptions();
		options.setSkipResults(skip);
		options.setMaxResults(max);
		options.setIncludeDeleted(NodeRetrievalOptions.IncludeFlag.ONLY);
		options.setIncludeTunedOut(NodeRetrievalOptions.IncludeFlag.YES);
		try {
			nodeCollections = getService().getAllNodes(options);
		} catch (final OpenActivitiesException e) {
			logException(e, "err.getActivities");
		}
		return nodeCollections;
	}

	@Override
	public NodeCollection getTemplateActivities() {
		// Starts at 0 and sets no practical limit.
		return getTemplateActivities(0, Integer.MAX_VALUE);
	}

	@Override
	public NodeCollection getTemplateActivities(final int skip, final int max) {
		if (getService() == null) {
			return null;
		}
		NodeCollection nodeCollection = null;

		// The customization setting load.templates picks the scope, compared ignoring case: all
		// adds public activities; favorite adds public ones limited to HIGH priority; anything
		// else, including the default private, leaves public activities out.
		final NodeRetrievalOptions options = new NodeRetrievalOptions();
		options.setSkipResults(skip);
		options.setMaxResults(max);
		options.setIncludePattern(NodeRetrievalOptions.IncludeFlag.ONLY);

		final String load_templates = SidebarPreferences.getCustomizationSetting("load.templates", "private");
		if ("all".equalsIgnoreCase(load_templates)) {
			options.setIncludePublicActivities(NodeRetrievalOptions.IncludeFlag.YES);
		} else if ("favorite".equalsIgnoreCase(load_templates)) {
			options.setIncludePublicActivities(NodeRetrievalOptions.IncludeFlag.YES);
			options.setPriority(NodeRetrievalOptions.Priority.HIGH);
		} else {
			options.setIncludePublicActivities(NodeRetrievalOptions.IncludeFlag.NO);

		}

		try {
			nodeCollection = getService().getActivities(options);
		} catch (final OpenActivitiesException e) {
			logException(e, "err.getActivities");
		}
		return nodeCollection;
	}

	@Override
	public NodeCollection getAllNodes(final int skip, final int max) {
		if (getService() == null) {
			return null;
		}
		NodeCollection nodes = null;
		// Every node not deleted, with completed, public and tuned-out nodes included.
		final NodeRetrievalOptions options = new NodeRetrievalOptions();
		options.setSkipResults(skip);
		options.setMaxResults(max);
		options.setIncludeDeleted(NodeRetrievalOptions.IncludeFlag.NO);
		options.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.YES);
		options.setIncludePublicActivities(NodeRetrievalOptions.IncludeFlag.YES);
		options.setIncludeTunedOut(NodeRetrievalOptions.IncludeFlag.YES);

		try {
			nodes = getService().getAllNodes(options);
		} catch (final OpenActivitiesException e) {
			logException(e, "err.getActivities");
		}
		return nodes;
	}

	@Override
	public NodeCollection getAllNodes(final NodeRetrievalOptions options) {
		if (getService() == null) {
			return null;
		}
		NodeCollection nodes = null;

		try {
			// Options are passed through unchanged, including null.
			nodes = getService().getAllNodes(options);
		} catch (final OpenActivitiesException e) {
			logException(e, "err.getActivities");
		}
		return nodes;
	}

	@Override
	public NodeCollection getMyTasks(final int skip, final int max) {
		if (getService() == null) {
			return null;
		}
		NodeCollection nodeCollection = null;
		// Nodes of type activities/task, with completed and deleted ones left out, searched across
		// all activities through getAllNodes.
		final NodeRetrievalOptions options = new NodeRetrievalOptions();
		options.setSkipResults(skip);
		options.setMaxResults(max);
		options.setType("activities/task");
		options.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.NO);
		options.setIncludeDeleted(NodeRetrievalOptions.IncludeFlag.NO);
		try {
			nodeCollection = getService().getAllNodes(options);
		} catch (final OpenActivitiesException e) {
			logException(e, "err.getActivities");
		}
		return nodeCollection;
	}

	@Override
	public NodeCollection getNodesInActivity(final String activityUuid) {
		if (getService() == null) {
			return null;
		}
		// Delegates with an unlimited result count.
		final NodeRetrievalOptions options = new NodeRetrievalOptions();
		options.setMaxResults(Integer.MAX_VALUE);
		return getNodesInActivity(activityUuid, options);
	}

	@Override
	public NodeCollection getNodesInActivity(final String activityUuid, final NodeRetrievalOptions options) {
		if (getService() == null) {
			return null;
		}
		// A null argument is replaced with defaults. Any max-results value is overwritten with
		// Integer.MAX_VALUE, so only skip and the other filters take effect; a caller's options
		// object is modified in place.
		NodeRetrievalOptions nodeRetrievalOptions = options;
		if (options == null) {
			nodeRetrievalOptions = new NodeRetrievalOptions();
		}
		nodeRetrievalOptions.setMaxResults(Integer.MAX_VALUE);
		try {
			return getService().getNodesInActivity(activityUuid, nodeRetrievalOptions);
		} catch (final OpenActivitiesException e) {
			logException(e, "err.getNodes");
			return null;
		}
	}

	@Override
	public NodeCollection getNodesInActivityThread(final String activityUuid, final int skipResults, final int maxResults) {
		if (getService() == null) {
			return null;
		}
		NodeCollection nodes = null;
		// Threaded fetch sorted on the POSITION field with sort order 0, and the result limit
		// fixed at 2147483646. Access denied notifies each listener and returns null without
		// logging; other client errors are logged.
		final NodeRetrievalOptions options = new NodeRetrievalOptions();
		options.setSkipResults(skipResults);
		options.setMaxResults(2147483646);
		options.setThreaded(true);
		final RetrievalOptions.SortKey sortKey = new RetrievalOptions.SortKey();
		sortKey.setFieldName("POSITION");
		sortKey.setSortOrder(0);
		options.setSortKeys(new RetrievalOptions.SortKey[] { sortKey });

		try {
			nodes = getService().getNodesInActivity(activityUuid, options);
		} catch (final AccessDeniedException e) {
			synchronized (_eventListeners) {
				for (final Iterator<IAMObjectUIListener> it = _eventListeners.iterator(); it.hasNext();) {
					it.next().accessDenied();
				}
			}
		} catch (final OpenActivitiesException e) {
			logException(e, "error.service.nodesinactivity");
		}
		return nodes;
	}

	@Override
	public boolean tuneOutActivity(final NodeSummary node) {
		// Sets the activity's priority to 0; tuneInActivity below sets 1. The result is true only
		// when the client call finished without an OpenActivitiesException.
		boolean ret = false;
		if (getService() == null) {
			return false;
		}
		try {
			getService().changeActivityPriority(node.getActivityUuid(), 0);
			ret = true;
		} catch (final OpenActivitiesException e) {
			logException(e, "err.tuneOutActivity");
			ret = false;
		}
		return ret;
	}

	@Override
	public boolean tuneInActivity(final NodeSummary node) {
		// Same pattern as tuneOutActivity, with priority 1.
		boolean ret = false;
		if (getService() == null) {
			return false;
		}
		try {
			getService().changeActivityPriority(node.getActivityUuid(), 1);
			ret = true;
		} catch (final OpenActivitiesException e) {
			logException(e, "err.tuneInActivity");
			ret = false;
		}
		return ret;
	}

	@Override
	public Content getContent(final String uuid) {
		if (getService() == null) {
			return null;
		}
		// Errors are logged and give null, the same as a missing client.
		Content image = null;
		try {
			image = getService().getContent(uuid);
		} catch (final OpenActivitiesException e) {
			logException(e, "err.getContent");
		}
		return image;
	}

	@Override
	public Content getContentByUuid(final String uuid) {
		if (getService() == null) {
			return null;
		}
		// Same as getContent but calls getContentByUuid on the client.
		Content image = null;
		try {
			image = getService().getContentByUuid(uuid);
		} catch (final OpenActivitiesException e) {
			logException(e, "err.getContent");
		}
		return image;
	}

	@Override
	public void remove(final NodeSummary node) {
		// Removes by the node's UUID; errors are logged and swallowed.
		if (getService() == null) {
			return;
		}
		try {
			getService().removeNode(node.getUuid());
		} catch (final OpenActivitiesException e) {
			logException(e, "err.removeNode");
		}
	}

	@Override
	public void remove(final NodeSummary[] nodes) {
		if (getService() == null) {
			return;
		}
		// Each node goes through remove(NodeSummary), which catches its own errors, so one failure
		// is logged and the loop continues.
		if (nodes == null) {
			return;
		}

		for (final NodeSummary node : nodes) {
			remove(node);
		}
	}

	@Override
	public void remove(final String uuid) {
		if (getService() == null) {
			return;
		}
		try {
			getService().removeNode(uuid);
		} catch (final OpenActivitiesException e) {
			logException(e, "err.removeNode");
		}
	}

	@Override
	public void undelete(final NodeSummary[] nodes) {
		if (getService() == null) {
			return;
		}
		// One try wraps the whole loop, so the first OpenActivitiesException stops the rest. With
		// three nodes and a failure on the second, the third is not restored.
		if (nodes == null || nodes.length == 0) {
			return;
		}
		try {
			for (int i = 0; i < nodes.length; i++) {
				final NodeSummary summary = nodes[i];
				getService().undeleteNode(summary.getUuid());
			}
		} catch (final OpenActivitiesException e) {
			logException(e, "err.undelete");
		}
	}

	@Override
	public String getUserIdentifier() {
		// Null after close until the next initService sets it.
		return _user;
	}

	@Override
	public NodeCollection getDescendents(final String parentUuid) {
		// Delegates from index 0 with no practical limit.
		return getDescendents(parentUuid, 0, Integer.MAX_VALUE);
	}

	@Override
	public NodeCollection getDescendents(final String parentUuid, final int skipResults, final int maxResults) {
		if (getService() == null) {
			return null;
		}
		// A single page of descendants, sized by skipResults and maxResults; errors are logged and
		// give null.
		final NodeRetrievalOptions options = new NodeRetrievalOptions();
		options.setSkipResults(skipResults);
		options.setMaxResults(maxResults);
		try {
			return getService().getDescendents(parentUuid, options);
		} catch (final OpenActivitiesException e) {
			logException(e, "err.getNodes");
			return null;
		}
	}

	@Override
	public NodeCollection getAncestors(final String parentUuid) {
		if (getService() == null) {
			return null;
		}
		// All ancestors of the given node in one page; errors are logged and give null.
		final NodeRetrievalOptions options = new NodeRetrievalOptions();
		options.setSkipResults(0);
		options.setMaxResults(Integer.MAX_VALUE);
		try {
			return getService().getAncestors(parentUuid, options);
		} catch (final OpenActivitiesException e) {
			logException(e, "err.getNodes");
			return null;
		}
	}

	@Override
	public void addUIListener(final IAMObjectUIListener listener) {
		// Contains-then-add under the set's lock keeps each listener once.
		synchronized (_eventListeners) {
			if (!_eventListeners.contains(listener)) {
				_eventListeners.add(listener);
			}
		}
	}

	@Override
	public void removeUIListener(final IAMObjectUIListener listener) {
		// Removal under the same lock that the event loops hold, so it waits for a running
		// notification to finish.
		synchronized (_eventListeners) {
			if (_eventListeners.contains(listener)) {
				_eventListeners.remove(listener);
			}
		}
	}

	@Override
	public AclEntry[] getACLEntries(final String nodeUuid) {
		// Raw ACL of any node with every role; errors are logged and give null.
		AclEntry[] entries = null;
		if (getService() == null) {
			return null;
		}
		try {
			entries = getService().getAclEntries(nodeUuid);
		} catch (final OpenActivitiesException e) {
			logException(e, "err.generic");
		}

		return entries;
	}

	@Override
	public Vector<AclEntry> getMembers(final String activityUuid) {
		if (getService() == null) {
			return null;
		}
		// Keeps only entries whose role equals Role.MEMBER's name. Returns null when there is no
		// client, when nothing matches, or when the lookup failed; it never returns an empty
		// vector.
		final Vector<AclEntry> v = new Vector<AclEntry>();
		try {
			final AclEntry[] entries = getService().getAclEntries(activityUuid);
			// Pull the entries
			for (int i = 0; i < entries.length; i++) {
				if (entries[i].getRole().equals(Role.MEMBER.getName())) {
					v.add(entries[i]);
				}
			}
		} catch (final OpenActivitiesException e) {
			logException(e, "err.generic");
		}
		if (v.isEmpty()) {
			return null;
		} else {
			return v;
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.openactivities.client.common.service.OAService#getOwners(java.lang.String)
	 */
	@Override
	public Vector<AclEntry> getOwners(final String activityUuid) {
		if (getService() == null) {
			return null;
		}
		// Same filter as getMembers, for Role.OWNER, with the same null-for-empty rule.
		final Vector<AclEntry> v = new Vector<AclEntry>();
		try {
			final AclEntry[] entries = getService().getAclEntries(activityUuid);
			// Pull the entries
			for (int i = 0; i < entries.length; i++) {
				if (entries[i].getRole().equals(Role.OWNER.getName())) {
					v.add(entries[i]);
				}
			}
		} catch (final OpenActivitiesException e) {
			logException(e, "err.getOwners");
		}
		if (v.isEmpty()) {
			return null;
		} else {
			return v;
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.openactivities.client.common.service.OAService#getReaders(java.lang.String)
	 */
	@Override
	public Vector<AclEntry> getReaders(final String activityUuid) {
		if (getService() == null) {
			return null;
		}
		// Same filter as getMembers, for Role.READER, with the same null-for-empty rule.
		final Vector<AclEntry> v = new Vector<AclEntry>();
		try {
			final AclEntry[] entries = getService().getAclEntries(activityUuid);
			// Pull the entries
			for (int i = 0; i < entries.length; i++) {
				if (entries[i].getRole().equals(Role.READER.getName())) {
					v.add(entries[i]);
				}
			}
		} catch (final OpenActivitiesException e) {
			logException(e, "err.getReaders");
		}
		if (v.isEmpty()) {
			return null;
		} else {
			return v;
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.openactivities.client.common.service.OAService#getUIListeners()
	 */
	@Override
	public Set<IAMObjectUIListener> getUIListeners() {
		// Returns a copy taken under the lock, so callers can iterate it while listeners are added
		// or removed.
		synchronized (_eventListeners) {
			return new HashSet<IAMObjectUIListener>(_eventListeners);
		}
	}

	/**
	 * Adds readers, members and owners to the ACL of the given activity.
	 * 
	 * @param activityUuid
	 * @param memberLst
	 * @param editorLst
	 * @param viewerLst
	 * @return the names that could not be added
	 * @see
	 * com.ibm.openactivities.client.common.service.OAService#addToACL(java.lang.String, java.lang.String[],
	 * java.lang.String[], java.lang.String[])
	 */
	@Override
	public Vector<String> addToACL(final String activityUuid, final String[] memberLst, final String[] editorLst, final String[] viewerLst) {
		// Each list is resolved through parseACL and written with one setAclEntries call per role,
		// in the order readers, members, owners. Without a client, every non-blank name is
		// reported as not added. An OpenActivitiesException stops the remaining roles and is
		// logged, and the names gathered so far are returned.
		_membersNotAdded = new Vector<String>();
		final OpenActivitiesClient service = getService();
		if (service == null) {
			// Order here matches the order used with a live client: viewers, members, editors.
			for (final String[] lst : new String[][] { viewerLst, memberLst, editorLst }) {
				if (lst != null) {
					for (final String elem : lst) {
						if (elem != null && !elem.trim().equals("")) {
							_membersNotAdded.addElement(elem);
						}
					}
				}
			}
			return _membersNotAdded;
		}
		try {
			AclEntry[] entries;
			if (viewerLst != null && viewerLst.length > 0) {
				entries = parseACL(viewerLst, Role.READER, service);
				service.setAclEntries(activityUuid, entries);
			}
			if (memberLst != null && memberLst.length > 0) {
				entries = parseACL(memberLst, Role.MEMBER, service);
				service.setAclEntries(activityUuid, entries);
			}
			if (editorLst != null && editorLst.length > 0) {
				entries = parseACL(editorLst, Role.OWNER, service);
				service.setAclEntries(activityUuid, entries);
			}
		} catch (final OpenActivitiesException e) {
			logException(e, "err.addToACL");
		}
		return _membersNotAdded;
	}

	@Override
	public void removeACLEntries(final String nodeUuid, final String[] memberUuids) {
		try {
			// Any exception from the call is logged and swallowed.
			getService().removeAclEntries(nodeUuid, memberUuids);
		} catch (final Exception e) {
			logException(e, "err.removeACL");
		}
	}

	@Override
	public void addTagsToNode(final String nodeUuid, final String[] tagsToAdd) {
		try {
			// Any exception from the call is logged and swallowed.
			getService().addTagsToNode(nodeUuid, tagsToAdd);
		} catch (final Exception e) {
			logException(e, "err.addTagsToNode");
		}
	}

	@Override
	public void removeTagsFromNode(final String nodeUuid, final String[] tagsToRemove) {
		try {
			// Any exception from the call is logged and swallowed.
			getService().removeTagsFromNode(nodeUuid, tagsToRemove);
		} catch (final Exception e) {
			logException(e, "err.removeTagsFromNode");
		}
	}

	/**
	 * Tries lookups in turn until one yields a profile. A name without @ tries external id
	 * (skipped for public, ignoring case), then group name, then login name. A name with @ tries
	 * e-mail, then login name, then group name. A profile whose display name is Public is refused
	 * for the owner role and recorded in _membersNotAdded, as is any non-blank name that resolved
	 * to nothing. Lookup exceptions propagate to addToACL.
	 */
	private AclEntry[] parseACL(final String[] lst, final Role role, final OpenActivitiesClient service) throws OpenActivitiesException {
		final LinkedList<AclEntry> aclEntries = new LinkedList<AclEntry>();
		for (final String elem : lst) {
			MemberProfile p = null;
			if (!elem.contains("@")) {
				if (!elem.equalsIgnoreCase("public")) {
					p = service.getMemberProfileByExId(elem);
				}
				if (p == null) {
					p = service.getGroupMemberProfileByName(elem);
				}
				// Try account name
				if (p == null) {
					p = service.getMemberProfileByLoginName(elem);
				}
			} else {
				p = service.getMemberProfileByEmail(elem);
				if (p == null) {
					p = service.getMemberProfileByLoginName(elem);
				}
				// Try name
				if (p == null) {
					p = service.getGroupMemberProfileByName(elem);
				}
			}

			if (p != null) {
				if (p.getDisplayName().equals("Public") && role.getName().equals("owner")) {
					_membersNotAdded.addElement(p.getDisplayName());
				} else {
					final AclEntry aclEntry = new AclEntry();
					// The entry carries the role's name and its permission mask from Role.getMask.
					aclEntry.setMemberId(p.getMemberId());
					aclEntry.setRole(role.getName());
					aclEntry.setPermissions(role.getMask());
					aclEntry.setMemberProfile(p);
					aclEntries.add(aclEntry);
				}
			} else if (_membersNotAdded != null && elem != null && !elem.trim().equals("")) {
				_membersNotAdded.addElement(elem);
			}
		}
		return aclEntries.toArray(new AclEntry[aclEntries.size()]);

	}

	@Override
	public NodeCollection getActivities(final int skip, final int max) {
		if (_service == null) {
			return null;
		}
		NodeCollection nodes = null;
		// Active list: include pattern, completed and public are all set to NO. A
		// DisconnectException is logged and additionally calls OAServiceManager.clearService.
		final NodeRetrievalOptions options = new NodeRetrievalOptions();
		options.setSkipResults(skip);
		options.setMaxResults(max);
		options.setIncludePattern(NodeRetrievalOptions.IncludeFlag.NO);
		options.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.NO);
		options.setIncludePublicActivities(NodeRetrievalOptions.IncludeFlag.NO);

		try {
			nodes = getService().getActivities(options);
		} catch (final Exception e) {
			logException(e, "err.getActivities");
			if (e instanceof DisconnectException) {
				OAServiceManager.clearService();
			}
		}
		return nodes;
	}

	@Override
	public NodeCollection getNodesInActivity(final String activityUuid, final int skip, final int max) {
		if (getService() == null) {
			return null;
		}
		// Paged by skip and max with no other filter; errors are logged and give null.
		final NodeRetrievalOptions options = new NodeRetrievalOptions();
		options.setSkipResults(skip);
		options.setMaxResults(max);

		try {
			return getService().getNodesInActivity(activityUuid, options);
		} catch (final OpenActivitiesException e) {
			logException(e, "err.getNodes");
			return null;
		}
	}

	@Override
	public NodeCollection getActivitiesRelatedToUri(final String uri, final int skip, final int max) {
		if (getService() == null) {
			return null;
		}
		// Paged by skip and max; errors are logged and give null.
		final NodeRetrievalOptions options = new NodeRetrievalOptions();
		options.setSkipResults(skip);
		options.setMaxResults(max);

		try {
			return getService().getActivitiesRelatedToUri(uri, options);
		} catch (final OpenActivitiesException e) {
			logException(e, "err.getRelatedActivities");
			return null;
		}
	}

	@Override
	public String[] findMemberDisplayNames(final String membernameSearch, final boolean useDirectory) {
		if (getService() == null) {
			return null;
		}
		String[] namesFound = null;
		try {
			// Errors are logged and give null, the same as a missing client.
			namesFound = getService().findMemberDisplayNames(membernameSearch, useDirectory);
		} catch (final OpenActivitiesException e) {
			logException(e, "err.findMembership");
		}

		return namesFound;
	}

	@Override
	public String[] findActivityByName(final String searchString) {
		// Delegates with null options.
		return findActivityByName(searchString, null);
	}

	@Override
	public String[] findActivityByName(final String searchString, final NodeRetrievalOptions options) {
		if (getService() == null) {
			return null;
		}
		String[] files = null;
		try {
			// Options are passed through unchanged, including null; errors give null.
			files = getService().findActivityByName(searchString, options);
		} catch (final OpenActivitiesException e) {
			logException(e, "err.findActivities");
		}

		return files;
	}

	@Override
	public String[] findEntriesInActivityByName(final String searchString, final String activityUuid, final NodeRetrievalOptions options) {
		if (getService() == null) {
			return null;
		}
		String[] files = null;
		try {
			// Searches entries within one activity; errors are logged and give null.
			files = getService().findEntriesInActivityByName(searchString, activityUuid, options);
		} catch (final OpenActivitiesException e) {
			logException(e, "err.findActivities");
		}

		return files;
	}

	@Override
	public String[] findTags(final String prefix) {
		if (getService() == null) {
			return null;
		}
		String[] files = null;

		try {
			// Asks for all shared tags with no limit, passing prefix to findTags, and returns only
			// their names. The result is null without a client, when the client returns null, or
			// after a logged error.
			final TagRetrievalOptions options = new TagRetrievalOptions();
			options.setFilter(TagRetrievalOptions.FilterType.ALL_SHARED_TAGS);
			options.setMaxResults(Integer.MAX_VALUE);
			final Tag[] tags = getService().findTags(prefix, options);
			if (tags == null) {
				files = null;
			} else {
				files = new String[tags.length];
				for (int i = 0; i < tags.length; i++) {
					files[i] = tags[i].getName();
				}
			}
		} catch (final OpenActivitiesException e) {
			logException(e, "err.findTags");
		}

		return files;
	}

	@Override
	public int getChildrenCount(final String nodeUUID) {
		if (getService() == null || nodeUUID == null) {
			return 0;
		}
		// Requests a single result with the TOTALS option, so the count comes from the
		// collection's total rather than from the page size. Returns 0 for a null UUID, no client,
		// a null collection or an error.
		final NodeRetrievalOptions options = new NodeRetrievalOptions();
		options.setSkipResults(0);
		options.setMaxResults(1);
		options.setResultOptions(NodeRetrievalOptions.ResultOptionSets.TOTALS);
		int count = 0;
		try {
			final NodeCollection nodeCollection = getService().getChildren(nodeUUID, options);
			if (nodeCollection != null) {
				count = nodeCollection.getTotal();
			}
		} catch (final OpenActivitiesException e) {
			logException(e, "err.getNodes");
		}
		return count;
	}

	@Override
	public NodeCollection getChildren(final String nodeUUID, final int skip, final int max) {
		if (getService() == null) {
			return null;
		}
		// Direct children of the node, paged by skip and max.
		final NodeRetrievalOptions options = new NodeRetrievalOptions();
		options.setSkipResults(skip);
		options.setMaxResults(max);

		try {
			return getService().getChildren(nodeUUID, options);
		} catch (final OpenActivitiesException e) {
			logException(e, "err.getNodes");
			return null;
		}
	}

	@Override
	public NodeCollection getSections(final String nodeUUID, final int skip, final int max) {
		if (getService() == null) {
			return null;
		}
		// Sections are searched among all descendants with type activities/section, not only
		// direct children.
		final NodeRetrievalOptions options = new NodeRetrievalOptions();
		options.setSkipResults(skip);
		options.setMaxResults(max);
		options.setType("activities/section");

		try {
			return getService().getDescendents(nodeUUID, options);
		} catch (final OpenActivitiesException e) {
			logException(e, "err.getNodes");
			return null;
		}
	}

	/**
	 * Lets you set if this instance of OAService should log errors or not.
	 * 
	 * @param logError
	 *            if true then errors will be logged
	 * @return the previous state
	 */
	@Override
	public boolean doLogError(final boolean logError) {
		// While logging is off, logException also raises no listener events, so drop detection
		// pauses too.
		final boolean before = _logError;
		_logError = logError;
		return before;
	}

	/**
	 * Besides logging, classifies OpenActivitiesException to drive listener events. An error with
	 * no cause, not a security exception, and (if internal-server or not-found) raised while
	 * hasService reports HAS_SERVICE counts as ordinary; a NotFoundException then asks listeners
	 * to refresh the named node. Otherwise, unless a drop is already recorded, internal-server,
	 * not-found and security errors, or a cause that is a connect, route, socket, unknown-host or
	 * timeout error, fire connectionDropped and close the client. Other exception types are only
	 * logged.
	 */
	private void logException(final Exception e, final String descr) {
		if (!_logError) {
			return;
		}
		final Logger log = Activator.getLogger();
		final Level level = Level.SEVERE;

		// Check if we need to raise any events
		final Throwable cause = e.getCause();
		if (e instanceof OpenActivitiesException) {
			// hasService may be called up to three times here, and each call can fire reconnect or
			// drop events of its own.
			if (cause == null && (!(e instanceof OpenActivitiesInternalServerException) || hasService() == OAService.HAS_SERVICE) && (!(e instanceof NotFoundException) || hasService() == OAService.HAS_SERVICE)
					&& !(e instanceof OpenActivitiesSecurityException)) {
				// Tell the listeners to refresh the missing node
				if (e instanceof NotFoundException && hasService() == OAService.HAS_SERVICE) {
					final List<String> nodes = new ArrayList<String>();
					// The exception message is used as the node identifier handed to refresh.
					nodes.add(e.getMessage());
					synchronized (_eventListeners) {
						for (final Iterator<IAMObjectUIListener> it = _eventListeners.iterator(); it.hasNext();) {
							it.next().refresh(nodes);
						}
					}
				}
			} else if (!connectionDropped
					&& (e instanceof OpenActivitiesInternalServerException || e instanceof NotFoundException || e instanceof OpenActivitiesSecurityException
							|| cause instanceof ConnectException || cause instanceof NoRouteToHostException || cause instanceof SocketException || cause instanceof UnknownHostException || cause instanceof SocketTimeoutException)) {
				synchronized (_eventListeners) {
					for (final Iterator<IAMObjectUIListener> it = _eventListeners.iterator(); it.hasNext();) {
						// Passes the underlying cause when there is one, else the exception
						// itself.
						it.next().connectionDropped(cause == null ? e : cause);
					}
				}
				// close clears _server as well, so getService returns null from here on until
				// resetService is called with a server. connectionDropped is set after the events,
				// so checkServiceNow then reports false.
				close();
				connectionDropped = true;
			}
		}

		if (log.isLoggable(level)) {
			String message = descr;
			// A null or empty description falls back to the key err.generic.
			if (message == null || message.length() <= 0) {
				message = "err.generic";
			}
			// Content-size failures are logged as the message only, without the stack trace.
			if (cause instanceof ContentSizeLimitExceededException) {
				// log without the stack trace
				log.log(level, message);
			} else {
				// log exception with full stack
				log.log(level, message, e);
			}
		}
	}

	@Override
	public void markActivityComplete(final String uuid) {
		// Read-modify-write: fetches the activity, sets its completed state to 1 and saves it
		// through updateActivity. Every failure is logged under a mark-complete key.
		if (uuid == null || getService() == null) {
			return;
		}
		try {
			final Activity activity = getService().getActivityByUuid(uuid);

			activity.setCompletedState(1);

			updateActivity(activity);
		} catch (final NotFoundException nfe) {
			logException(nfe, "err.markComplete");
		} catch (final OpenActivitiesException oae) {
			logException(oae, "err.markComplete");
		} catch (final Exception e1) {
			logException(e1, "err.markComplete");
		}
	}

	@Override
	public void markActivityIncomplete(final String uuid) {
		// Same as markActivityComplete, with completed state 0.
		if (uuid == null || getService() == null) {
			return;
		}
		try {
			final Activity activity = getService().getActivityByUuid(uuid);

			activity.setCompletedState(0);

			updateActivity(activity);
		} catch (final NotFoundException nfe) {
			logException(nfe, "err.markIncomplete");
		} catch (final OpenActivitiesException oae) {
			logException(oae, "err.markIncomplete");
		} catch (final Exception e1) {
			logException(e1, "err.markComplete");
		}
	}

	@Override
	public MemberProfile getMembershipProfile() {
		// Cached after the first non-null answer; a null profile is requested again on the next
		// call, and close clears the cache.
		if (_memberProfile == null && getService() != null) {
			_memberProfile = getService().getMemberProfile();
		}

		return _memberProfile;
	}

	@Override
	public String getMemberId() {
		// Null when no profile can be obtained.
		String mid = null;
		final MemberProfile memberProfile = getMembershipProfile();
		if (memberProfile != null) {
			mid = memberProfile.getMemberId();
		}
		return mid;
	}

	@Override
	public Content getThumbnail(final String nodeUuid) {
		Content ret = null;
		// A null UUID gives null without calling the client.
		if (getService() == null || nodeUuid == null) {
			return null;
		}
		try {
			ret = getService().getThumbnail(nodeUuid);
		} catch (final OpenActivitiesException oae) {
			logException(oae, "err.generic");
		}
		return ret;
	}

	@Override
	public NodeCollection getCompletedActivities(final int skip, final int max) {
		NodeCollection nodeCollection = null;
		if (getService() == null) {
			return null;
		}
		// Type application/activity with only completed ones, tuned-out included, searched through
		// getAllNodes.
		final NodeRetrievalOptions options = createNodeRetrievalOptions(skip, max);
		options.setType("application/activity");
		options.setIncludeTunedOut(NodeRetrievalOptions.IncludeFlag.YES);
		options.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.ONLY);

		try {
			nodeCollection = getService().getAllNodes(options);
		} catch (final OpenActivitiesException e) {
			logException(e, "err.getActivities");
		}
		return nodeCollection;
	}

	@Override
	public NodeCollection getTunedoutActivities(final int skip, final int max) {
		if (getService() == null) {
			return null;
		}
		// Only tuned-out activities, templates left out.
		final NodeRetrievalOptions options = createNodeRetrievalOptions(skip, max);
		options.setIncludeTunedOut(NodeRetrievalOptions.IncludeFlag.ONLY);
		options.setIncludePattern(NodeRetrievalOptions.IncludeFlag.NO);
		NodeCollection nodeCollection = null;
		try {
			nodeCollection = getService().getActivities(options);
		} catch (final OpenActivitiesException e) {
			logException(e, "err.getActivities");
		}
		return nodeCollection;
	}

	private NodeRetrievalOptions createNodeRetrievalOptions(final int skip, final int max) {
		// Shared paging setup for the skip/max list queries below.
		final NodeRetrievalOptions options = new NodeRetrievalOptions();
		options.setSkipResults(skip);
		options.setMaxResults(max);
		return options;
	}

	@Override
	public NodeCollection getPublicActivities(final int skip, final int max) {
		NodeCollection nodeCollection = null;
		if (getService() == null) {
			return null;
		}
		// Only public activities, with templates and completed ones left out.
		final NodeRetrievalOptions options = createNodeRetrievalOptions(skip, max);
		options.setIncludePublicActivities(NodeRetrievalOptions.IncludeFlag.ONLY);
		options.setIncludePattern(NodeRetrievalOptions.IncludeFlag.NO);
		options.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.NO);

		try {
			nodeCollection = getService().getActivities(options);
		} catch (final OpenActivitiesException e) {
			logException(e, "err.getActivities");
		}
		return nodeCollection;
	}

	@Override
	public NodeCollection getActivitiesByPriority(final int skip, final int max, final int priority) {
		NodeCollection nodeCollection = null;
		if (getService() == null) {
			return null;
		}
		// Active, non-template activities filtered by the given priority.
		final NodeRetrievalOptions options = createNodeRetrievalOptions(skip, max);
		options.setIncludePattern(NodeRetrievalOptions.IncludeFlag.NO);
		options.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.NO);
		options.setPriority(priority);

		try {
			nodeCollection = getService().getActivities(options);
		} catch (final OpenActivitiesException e) {
			logException(e, "err.getActivities");
		}
		return nodeCollection;
	}

	@Override
	public void changeActivityPriority(final NodeSummary node, final int priority) {
		if (getService() == null) {
			return;
		}
		try {
			// Priority applies to the node's activity, not to the node itself.
			getService().changeActivityPriority(node.getActivityUuid(), priority);
		} catch (final OpenActivitiesException e) {
			logException(e, "err.changeActivityPriority");
		}

	}

	@Override
	public void setNodeCompletion(final NodeSummary node, final int percentComplete) {
		if (getService() == null) {
			return;
		}
		try {
			// percentComplete goes straight to the client for the node's UUID.
			getService().setNodeCompletion(node.getUuid(), percentComplete);
		} catch (final OpenActivitiesException e) {
			logException(e, "err.changeActivityPriority");
		}
	}

	@Override
	public NodeCollection getMyTasksInActivity(final String activityUuid, final int skip, final int max) {

		if (getService() == null) {
			return null;
		}
		// Tasks of type activities/task in one activity, including completed ones, unlike
		// getMyTasks.
		final NodeRetrievalOptions options = createNodeRetrievalOptions(skip, max);
		options.setType("activities/task");
		options.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.YES);

		NodeCollection nodeCollection = null;
		try {
			nodeCollection = getService().getNodesInActivity(activityUuid, options);
		} catch (final OpenActivitiesException e) {
			logException(e, "err.getNodes");
		}
		return nodeCollection;
	}

	@Override
	public NodeSummary getNodeSummaryByUuid(final String nodeUuid) {
		if (getService() == null) {
			return null;
		}
		NodeSummary summary = null;

		try {
			// Errors are logged and give null.
			summary = getService().getNodeSummaryByUuid(nodeUuid);
		} catch (final OpenActivitiesException e) {
			logException(e, "err.generic");
		}

		return summary;
	}

	@Override
	public NodeCollection getActivitiesByName(final String name, final NodeRetrievalOptions options) {

		if (getService() == null) {
			return null;
		}
		NodeCollection nodeCollection = null;
		try {
			// Options are passed through unchanged; errors give null.
			nodeCollection = getService().getActivitiesByName(name, options);
		} catch (final OpenActivitiesException e) {
			logException(e, "err.getActivities");
		}
		return nodeCollection;
	}

	@Override
	public String createActivityFromTemplate(final Activity activity, final String templateUUID, final boolean mergeTags, final boolean copyMembers) throws Exception {
		// Duplicates the template, then patches the copy. If any of name, description, tags or due
		// date is set, the copy is fetched and all four fields are copied from the argument, even
		// the ones it leaves null. With mergeTags the caller's tags come first, then the copy's. A
		// priority other than NORMAL is applied next. When an ACL is given, the copy's entries and
		// the given ones are combined by role as e-mail addresses and passed to addToACL.
		if (getService() == null) {
			return null;
		}
		// Changes the caller's object: its UUID becomes the template's, and a clone is sent to
		// duplicateActivity.
		activity.setUuid(templateUUID);

		// Copy options are 2 when members are copied and 2 | 4 = 6 (DONT_COPY_MEMBERS) otherwise.
		int copyOptions = 2;
		if (!copyMembers) {
			copyOptions |= 4;
		}

		final String uuid = getService().duplicateActivity((Activity) activity.clone(), copyOptions);
		boolean updateActivity = false;

		if (activity.getName() != null && !activity.getName().equals("")) {
			updateActivity = true;
		}
		if (activity.getDescription() != null && !activity.getDescription().equals("")) {
			updateActivity = true;
		}
		if (activity.getTagNames() != null) {
			updateActivity = true;
		}
		if (activity.getDueDate() != null) {
			updateActivity = true;
		}
		Activity act = null;

		if (updateActivity || activity.getAcl() != null) {
			act = getService().getActivityByUuid(uuid);
			if (updateActivity) {
				act.setName(activity.getName());
				act.setDescription(activity.getDescription());
				if (mergeTags) {
					final String[] tagNames = activity.getTagNames();
					final String[] arrayOfTagNames = act.getTagNames();
					// Example: caller tags a, b and copied tags c give a, b, c; duplicates are
					// kept.
					final int tagNamesLength = tagNames == null ? 0 : tagNames.length;
					final int arrayOfTagNamesLength = arrayOfTagNames == null ? 0 : arrayOfTagNames.length;
					final String[] newTagNames = new String[tagNamesLength + arrayOfTagNamesLength];
					int j = 0;
					if (tagNames != null) {
						for (int i = 0; i < tagNamesLength; i++) {
							newTagNames[j++] = tagNames[i];
						}
					}
					if (arrayOfTagNames != null) {
						for (int i = 0; i < arrayOfTagNamesLength; i++) {
							newTagNames[j++] = arrayOfTagNames[i];
						}
					}
					act.setTagNames(newTagNames);

				} else {
					act.setTagNames(activity.getTagNames() != null ? activity.getTagNames() : new String[0]);
				}

				act.setDueDate(activity.getDueDate());
				getService().updateActivity(act);
			}

		}
		final int priority = activity.getPriority();
		if (priority != NodeRetrievalOptions.Priority.NORMAL) {
			getService().changeActivityPriority(uuid, priority);
		}
		if (activity.getAcl() != null) {
			// If both exist then we merge the two lists
			final ArrayList<String> memberLst = new ArrayList<String>();
			final ArrayList<String> editorLst = new ArrayList<String>();
			final ArrayList<String> viewerLst = new ArrayList<String>();
			// Reads the copy's current ACL through OAServiceManager.getOAService() rather than
			// through this object directly.
			AclEntry[] entries = OAServiceManager.getOAService().getACLEntries(uuid);

			// Roles are compared with the literal strings member, owner and reader.
			for (int i = 0; entries != null && i < entries.length; i++) {
				if (entries[i].getRole().equals("member")) {
					memberLst.add(entries[i].getMemberProfile().getEmail());
				} else if (entries[i].getRole().equals("owner")) {
					editorLst.add(entries[i].getMemberProfile().getEmail());
				} else if (entries[i].getRole().equals("reader")) {
					viewerLst.add(entries[i].getMemberProfile().getEmail());
				}
			}

			final Acl aclInfo = activity.getAcl();
			if (aclInfo.getEntries() != null && aclInfo.getEntries().length > 0) {
				entries = aclInfo.getEntries();
				for (int i = 0; i < entries.length; i++) {
					if (entries[i].getRole().equals("member")) {
						memberLst.add(entries[i].getMemberProfile().getEmail());
					} else if (entries[i].getRole().equals("owner")) {
						editorLst.add(entries[i].getMemberProfile().getEmail());
					} else if (entries[i].getRole().equals("reader")) {
						viewerLst.add(entries[i].getMemberProfile().getEmail());
					}
				}

			}

			final StringBuffer memberBuf = new StringBuffer();
			for (int i = 0; i < memberLst.size(); i++) {
				memberBuf.append(memberLst.get(i));
				if (i < memberLst.size() - 1) {
					memberBuf.append(", ");
				}
			}
			final StringBuffer editorBuf = new StringBuffer();
			for (int i = 0; i < editorLst.size(); i++) {
				editorBuf.append(editorLst.get(i));
				if (i < editorLst.size() - 1) {
					editorBuf.append(", ");
				}
			}
			final StringBuffer viewerBuf = new StringBuffer();
			for (int i = 0; i < viewerLst.size(); i++) {
				viewerBuf.append(viewerLst.get(i));
				if (i < viewerLst.size() - 1) {
					viewerBuf.append(", ");
				}
			}

			// Names here are e-mail addresses, so parseACL tries getMemberProfileByEmail first for
			// each one.
			addToACL(uuid, memberLst.toArray(new String[0]), editorLst.toArray(new String[0]), viewerLst.toArray(new String[0]));

		}

		return uuid;
	}

	@Override
	public void moveNode(final NodeSummary nodeToMove, final NodeSummary parent, final boolean notify) throws OpenActivitiesException {
		// Moves by pointing the node at the target's activity and parent, then updating it; client
		// errors propagate.
		if (nodeToMove == null || parent == null || getService() == null) {
			return;
		}
		final ActivityNode node = getService().getActivityNodeByUuid(nodeToMove.getUuid());
		node.setActivityUuid(parent.getActivityUuid());
		node.setParentUuid(parent.getUuid());

		getService().updateActivityNode(node);
	}

	@Override
	public OpenActivitiesServer getServerDetails() {
		// Cached after the first non-null answer; a null result is requested again on the next
		// call.
		if (_serverDetails == null) {
			final OpenActivitiesClient service = getService();
			if (service != null) {
				_serverDetails = service.getServerDetails();
			}
		}
		return _serverDetails;
	}

	/**
	 * Gets the server version, or null when the server details are unknown.
	 */
	@Override
	public String getServerVersion() {
		// Null when the server details are unknown.
		final OpenActivitiesServer serverDetails = getServerDetails();
		if (serverDetails == null) {
			return null;
		}
		return serverDetails.getServerVersion();
	}

	/**
	 * Whether the server displays e-mail addresses; true when the server details are unknown.
	 */
	@Override
	public boolean getServerDisplayEmail() {
		final OpenActivitiesServer serverDetails = getServerDetails();
		if (serverDetails == null) {
			return true;
		}
		return serverDetails.isServerProperty("ServerDisplayEmail", true);
	}
	

	/**
	 * Whether the server hides public activities; false when the server details are unknown.
	 */
	@Override
	public boolean getServerHidePublic() {
		final OpenActivitiesServer serverDetails = getServerDetails();
		if (serverDetails == null) {
			return false;
		}
		return serverDetails.isServerProperty("ServerHidePublic", false);
	}

	@Override
	public void replayCommands(ISyncServiceListener listener) {
		// Builds the driver for the current client through ReplayDriver.getInstance and stores it
		// for cancelReplayCommands.
		_replayDriver = ReplayDriver.getInstance(getService());
		_replayDriver.replayCommands(listener);
	}
	
	@Override
	public void cancelReplayCommands() {
		// Cancels the driver stored by the latest replayCommands call.
		_replayDriver.cancel();
	}

	@Override
	public void setRecordingActive(final boolean active) {
		// Passes the flag to the current client.
		getService().setRecordingActive(active);
	}
	
	@Override
	public MemberProfile getGroupMemberProfileByName(String name) {
		// Errors are logged and give null.
		if (getService() == null)
			return null;
		    try {
			   return getService().getGroupMemberProfileByName(name);
		    } catch (OpenActivitiesException e) {
			   logException(e, "err.generic");
			   return null;
			}
		}

		@Override
		public  MemberProfile getMemberProfileByEmail(String email) {
			// Errors are logged and give null.
			if (getService() == null)
				return null;
			try {
				return getService().getMemberProfileByEmail(email);
			} catch (OpenActivitiesException e) {
				logException(e, "err.generic");
				return null;
			}
		}

		@Override
		public MemberProfile getMemberProfileByExId(String exId) {
			// Errors are logged and give null.
			if (getService() == null)
				return null;
			try {
				return getService().getMemberProfileByExId(exId);
			} catch (OpenActivitiesException e) {
				logException(e, "err.generic");
				return null;
			}
		}

		@Override
		public NodeCollection getTodosInActivity(String activityUuid, NodeRetrievalOptions options) throws OpenActivitiesException {
			// Logs and rethrows, unlike the history methods below, which return null on error.
			if (getService() == null)
				return null;
			try {
				return getService().getTodos(activityUuid, options);
			} catch (OpenActivitiesException e) {
				logException(e, "err.generic");
				throw e;
			}
		}

		@Override
		public NodeCollection getTodos(NodeRetrievalOptions options) throws OpenActivitiesException {
			// Passes a null activity UUID to the client's getTodos.
			return getTodosInActivity(null, options);
		}
		
		@Override
		public List<EventLogEntry> getActivityHistory(String activityUuid, NodeRetrievalOptions options) throws OpenActivitiesException {
			// Errors are logged and give null.
			if (getService() == null)
				return null;
			try {
				return getService().getActivityHistory(activityUuid, options);
			} catch (OpenActivitiesException e) {
				logException(e, "err.generic");
				return null;
			}
		}
		
		@Override
		public List<EventLogEntry> getHistory(NodeRetrievalOptions options) throws OpenActivitiesException {
			// Errors are logged and give null.
			if (getService() == null)
				return null;
			try {
				return getService().getHistory(options);
			} catch (OpenActivitiesException e) {
				logException(e, "err.generic");
				return null;
			}
		}
		
		@Override
		public String createActivityNodeWithEmail(String activityUuid, ActivityNode node,
				Content content, boolean notify) {
			if (getService() == null) {
				return null;
			}
			// Same result codes as createActivityNode with contents: null for a missing client or
			// memory error, sentinel codes for 413, 415 and content-size causes, and an empty
			// string for other failures.
			String response = "";
			try {
				response = _service.createActivityNodeWithEmail(activityUuid, node, content);

			} catch (final OutOfMemoryError error) {
				final Logger log = Activator.getLogger();
				if (log.isLoggable(Level.SEVERE)) {
					log.log(Level.SEVERE, "err.createActivityNode");
				}
				response = null;
			} catch (final OpenActivitiesException e) {
				if (e.getMessage() != null && e.getMessage().contains("413")) {
					response = FILE_TOO_LARGE;
				} else if (e.getMessage() != null && e.getMessage().contains("415")) {
					response = UNSUPPORTED_MIME_TYPE;
				} else if (e.getCause() != null && e.getCause() instanceof ContentSizeLimitExceededException) {
					response = UNSUPPORTED_LOCAL_FILE;
				}
				logException(e, "err.createActivityNode");
			} catch (final Exception e) {
				logException(e, "err.createActivityNode");
			}

			return response;
		}
		
		@Override
		public NodeCollection getEntryTemplates(String activityId){
			// Nodes of type entrytemplate in the activity; getNodesInActivity overwrites the max
			// with the same value.
			final NodeRetrievalOptions options = new NodeRetrievalOptions();
			options.setMaxResults(Integer.MAX_VALUE);
			options.setType("entrytemplate");
			return getNodesInActivity(activityId, options);
		}
}
