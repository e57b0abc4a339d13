/*
 * Gives a client program access to an activities server over HTTP. Each public method builds a
 * request URL with `_urlbuilder`, sends it through `_http` with a GET, POST, PUT or DELETE
 * handler, and maps the HTTP status to a return value or exception. Atom response bodies are
 * parsed into data objects such as activities, node collections, tags, ACLs, statements and member
 * profiles. The constructor fixes the order of setup: it creates the connector and URL builder,
 * fetches and caches the server details, then rebuilds the URL builder from any redirection those
 * requests met. Write methods share two other pieces of state. The replay flag and driver map
 * offline uuids and record update times. The static `_reposting` and `_streamdata` fields limit a
 * temporary-redirect retry to one extra post.
 */
package com.ibm.openactivities.internal.service.client;

import com.ibm.lconn.client.service.helper.ServiceFeedUtil;
import com.ibm.lconn.client.service.LCDelegate;
import com.ibm.openactivities.atom.exception.FeedException;
import com.ibm.openactivities.atom.exception.UnacceptableContentException;
import com.ibm.openactivities.atom.util.AtomHelper;
import com.ibm.openactivities.atom2.serializer.AclSerializer;
import com.ibm.openactivities.atom2.serializer.ActivityNodeSerializer;
import com.ibm.openactivities.atom2.serializer.ActivitySerializer;
import com.ibm.openactivities.atom2.serializer.CommonSerializerBase;
import com.ibm.openactivities.atom2.serializer.StatementSerializer;
import com.ibm.openactivities.atom2.serializer.TagSerializer;
import com.ibm.openactivities.atom2.util.UrlBuilder;
import com.ibm.openactivities.atom2.xml.AclParser;
import com.ibm.openactivities.atom2.xml.ActivityNodeParser;
import com.ibm.openactivities.atom2.xml.ActivityParser;
import com.ibm.openactivities.atom2.xml.EventLogParser;
import com.ibm.openactivities.atom2.xml.MemberProfileArrayParser;
import com.ibm.openactivities.atom2.xml.NodeCollectionParser;
import com.ibm.openactivities.atom2.xml.ServiceConfigsHandler;
import com.ibm.openactivities.atom2.xml.SimpleListParser;
import com.ibm.openactivities.atom2.xml.StatementParser;
import com.ibm.openactivities.atom2.xml.TagParser;
import com.ibm.openactivities.client.OpenActivitiesServer;
import com.ibm.openactivities.client.common.service.Activator;
import com.ibm.openactivities.data.Acl;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.Activity;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.data.EventLogEntry;
import com.ibm.openactivities.data.FieldUriValue;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.data.RetrievalOptions;
import com.ibm.openactivities.data.Statement;
import com.ibm.openactivities.data.Tag;
import com.ibm.openactivities.data.TagRetrievalOptions;
import com.ibm.openactivities.exception.AccessDeniedException;
import com.ibm.openactivities.exception.AuthorizationException;
import com.ibm.openactivities.exception.NotFoundException;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.exception.OpenActivitiesInternalServerException;
import com.ibm.openactivities.exception.OpenActivitiesRuntimeException;
import com.ibm.openactivities.exception.OpenActivitiesSecurityException;
import com.ibm.openactivities.internal.service.client.resources.ClientResourceHelper;
import com.ibm.openactivities.util.LogUtil;
import com.ibm.openactivities.util.ResourceBundleHelper;
import com.ibm.openactivities.util.ServiceUtilities;
import com.ibm.openactivities.util.StringHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.eclipse.core.runtime.Platform;
import org.xml.sax.SAXException;

/**
 * Implementation of client access via HTTP to an Open Activities server.
 */
@SuppressWarnings("unchecked")
public class OapConnector2 extends OapHandlers2 implements IOapOnlineConnector {
	
	/**
	 * `resetUrlBuilder` keeps this leading path segment as part of the context. A redirected path
	 * of `connections/activities/service` therefore becomes the context `connections/activities`,
	 * not `connections`.
	 */
	private static final String CONNECTIONS_PREFIX = "connections/";

	/**
	 * Supplies the localized texts used below: the error keys `err.create.activitynode` and
	 * `err.acl.request`, and the `str.more` placeholder label.
	 */
	ResourceBundleHelper _resources = ClientResourceHelper.getResourceHelper();
	
	// This is the default version of the Activities product.  It is used only if version information
	// is not available from the server.
	protected static final String DEFAULT_VERSION = "3.0";
	
	// The complete server details (version number, server time)
	private OpenActivitiesServer _serverDetails = null;
	
	// The driver used while replaying offline changes
	private ReplayDriver _replayDriver;

	// HTTP connection utility class
	private HttpConnector2 _http;
	// URL builder
	private UrlBuilder _urlbuilder;
	
	// The host name of this server
	private String _serverName;
	
	// Used during de-retrying logic to store stream-data
	private static String _streamdata = "";
	// Used during de-retrying logic to indicate that we are in a retry
	private static boolean _reposting = false;
	
	/**
	 * Creates the connector using basic user settings
	 * @param server    server name
	 * @param tenantid	the tenant ID
	 * @param context	the context root, "activities" if null
	 */
	public OapConnector2(String server, String tenantid, String context) {
	
		super();
		
		if (LogUtil.isTraceEnabled())
			LogUtil.traceMessage("OAPConnector2", "OapConnector2", server + ":" + tenantid + ":" + context);
		
		// Fire up default HTTP handlers
		_userAgent = this.getUserAgent(); 
		// The HTTP connector must exist before `getServerDetails` runs at the end of the
		// constructor, because the server probes go through `_http`.
		_http = new HttpConnector2();
		
		_http.setDefaultHttpHandler(new DefaultOapHandler());
		
		// Follow redirects when the oa.junit4 system property is set
		if (System.getProperty("oa.junit4", null) != null) {
			// Only the presence of this system property is checked; its value is ignored. Without
			// it, the connector's own redirect setting is left unchanged.
			_http.setFollowRedirects(true);
		}
		
		// Callers may pass null for the context root; every URL then uses `activities` until a
		// redirection says otherwise.
		if (context == null) context = "activities";

		// Provide a built URL directly
		if (LogUtil.isTraceEnabled())
			LogUtil.traceMessage("OapConnector2", "setUrlBuilder", "Configured host = " + server + ", context = " + context);
			
		// This first builder is used for the server probes in `getServerDetails`. The last line of
		// the constructor may replace it.
		this._urlbuilder = new UrlBuilder(server, context);
		
		// Keeps the configured host even if a redirection later changes the builder's host. The
		// REST server details and the server UUID mapping both use this configured name.
		this._serverName = server;
		
		// And finally, once the plumbing is all set up, we can check for the right host name
		getServerDetails();
		
		// Runs after the server probes, so a redirection seen during those first requests moves
		// every later request to the redirected host and context. A null URI leaves the builder as
		// configured.
		resetUrlBuilder(_http.getRedirectionUri());
		
	}

	
	/**
	 * Reset any context and URL builder configuration that's depended on a redirected URL string.
	 * @param url	redirected URL
	 */
	private void resetUrlBuilder(String url) {
		
		// A null URI means the earlier requests were not redirected, so the configured builder
		// stays in place.
		if (url == null) {
			if (LogUtil.isTraceEnabled())
				LogUtil.traceMessage("OapConnector2", "setUrlBuilder", "No redirection recognised");
			return;
		}
		
		try {
			// The host part is everything before the path's first occurrence in the URL string, so
			// it keeps the scheme, host and any port. For a path of
			// `/connections/activities/service/atom2`, the leading slash is dropped, the prefix is
			// split off, `activities` is taken as the next segment, and the context becomes
			// `connections/activities`.
			URL rurl = new URL(url);
			String path = rurl.getPath();
			int idx = url.indexOf(path);
			// An index of 0 or -1 means the path is missing from the text or there is no host
			// before it. Both cases go to the catch below, so the current builder is kept.
			if (idx <= 0) throw new IllegalArgumentException("Couldn't find path " + path + " in URL");
			String rhost = url.substring(0, idx);

			// Did we get a url that starts /context/
			if (path.charAt(0) == '/') path = path.substring(1);

			String cprefix = "";
			if (path.startsWith(CONNECTIONS_PREFIX)) {
				cprefix = CONNECTIONS_PREFIX;
				path = path.substring(CONNECTIONS_PREFIX.length());
			}
			
			// Scrape the context off the remaining url pieces
			String context;
			// Only the first remaining segment becomes the context. A path with no further slash,
			// such as `activities`, is used whole.
			idx = path.indexOf('/');
			if (idx > 0) context = cprefix + path.substring(0, idx);
			else context = cprefix + path;
			
			// Reset the URL builder in the light of the new-found truth
			this._urlbuilder = new UrlBuilder(rhost, context);
			
			if (LogUtil.isTraceEnabled())
				LogUtil.traceMessage("OapConnector2", "setUrlBuilder", "Redirection host = " + rhost + ", context = " + context);
			
		} catch (Exception e) {
			// Any failure here, whether a malformed URL or a path that cannot be located, is only
			// traced. The previous builder then stays in use.
			if (LogUtil.isTraceEnabled())
				LogUtil.traceMessage("OapConnector2", "setUrlBuilder", url + ": " + e.toString());
		}
	}
	

	/**
	 * Gets details of the Open Activities server for which this plugin is configured.
	 * 
	 * @return A server details object containing information about the version
	 * number and the server time.  Default details are returned if the server cannot be queried.
	 */
	public OpenActivitiesServer getServerDetails() {
		
		// The result is computed once per connector and cached. Later calls return the same
		// object, even if both probes failed and the defaults were used.
		if (_serverDetails == null) {
			
			// Calculate the server skew using the REST version API
			OpenActivitiesServer restServer = getRESTServerDetails();
			// The REST probe runs first because its clock skew is needed to parse the config feed.
			// When that probe fails, the skew is 0.
			long oaSkew = restServer == null ? 0 : restServer.getServerSkew();
			
			// Retrieve the server config
			OpenActivitiesServer configServer = getConfigServerDetails(oaSkew);
			
			// Set the server details
			if (configServer != null) {
				// The config feed's details win when both probes succeed. Only `ServerHidePublic`
				// is then overwritten with the value from the REST version response.
				_serverDetails = configServer;
				if (restServer != null) {
					_serverDetails.setServerProperty("ServerHidePublic", restServer
							.getServerProperty("ServerHidePublic"));
				}
				
			} else if (restServer != null) {
				// Reached only when the config feed could not be read but the REST version call
				// returned 200.
				_serverDetails = restServer;
				
			} else {
				// Used when both probes fail: no server name, `DEFAULT_VERSION` and zero skew.
				_serverDetails = new OpenActivitiesServerImpl(null, DEFAULT_VERSION, 0);
			}

			// if the server has a configured server UUID, use it
			String uuid = _serverDetails.getServerProperty("ServerUUID");
			if (uuid != null && uuid.length() > 0) {
				// The mapping call stores the UUID against the configured host name and returns
				// the UUID it ends up holding. If that differs and is non-null, the host was
				// already mapped to another UUID, and that earlier UUID replaces the server's. A
				// null or equal result leaves the property unchanged.
				String newuuid = LocalStoreLocation.setServerIDMapping(ServiceUtilities.getServerHostName(_serverName), uuid);
				if(!uuid.equals(newuuid)){
					if(newuuid!=null){
						// there was a mapping to a different UUID
						_serverDetails.setServerProperty("ServerUUID", newuuid);
					}
				}			
			}
		}

		return _serverDetails;
		
	}
	

	/**
	 * Retrieve the server version, time skew and display settings from
	 * the REST version URL.
	 */
	private OpenActivitiesServer getRESTServerDetails() {
		
		// Stays null unless the version request returns 200. The caller treats null as a failed
		// probe.
		OpenActivitiesServerImpl server = null;
		long oaSkew = 0;
		
		OapGetHandler ghl = new OapGetHandler();
		
		String vurl = _urlbuilder.urlForVersion();

		try {

			if (LogUtil.isTraceEnabled())
				LogUtil.traceMessage("OAPConnector2", "getRESTServerDetails", "About to retrieve the Activities server details from... " + vurl);
					
			// The handler collects the server time, version and display flags from the response
			// while the request runs; they are read back below.
			int resp = _http.get(vurl, ghl);
			switch (resp) {
			case HttpURLConnection.HTTP_OK:
				
				// It looks like this may not always be available
				if (ghl.getServerTime() > 0) oaSkew = ghl.getServerTime() - System.currentTimeMillis();
				
				// Construct the server details object
				server = new OpenActivitiesServerImpl(_serverName, ghl.getServerVersion(), oaSkew);
				server.setServerProperty("ServerDisplayEmail", ghl.getDoDisplayEmail());
				server.setServerProperty("ServerHidePublic", ghl.getDoHidePublic());
				// The REST path stores `ServerLocal` as the boolean `false`. The config path below
				// stores the string `"false"`.
				server.setServerProperty("ServerLocal", false);
				
				break;
			default:
				// OK.... log this properly and get some more diagnostic information...
				if (LogUtil.isTraceEnabled())
					LogUtil.traceMessage("OAPConnector2", "getRESTServerDetails", "...Version request returns error status " + resp);

				break;
			}
			// Clears the last connection exception after any completed request, whatever its
			// status. The catch below is the only place that sets one.
			LCDelegate.set_lastConnectionException(null);
		} catch (Throwable t) {
			LogUtil
					.getLogger()
					.log(Level.WARNING, t.toString());
			// Only these two exact messages are turned into a security exception for `LCDelegate`.
			// Any other failure is logged at WARNING and leaves the stored exception as it was.
			if ("Session Expired".equals(t.getMessage())||"Wrong authorization credentials".equals(t.getMessage())) {
				LCDelegate.set_lastConnectionException(new OpenActivitiesSecurityException("LoginException"));
			}
		} finally {
			// Closes the version request's connection on every path, including after a thrown
			// exception.
			ghl.closeConnection();
		}
		if (LogUtil.isTraceEnabled())
		LogUtil.traceMessage("OAPConnector2", "getRESTServerDetails", "Server time skew = " + oaSkew);
		
		return server;
	}
	
	private OpenActivitiesServer getConfigServerDetails(long oaSkew) {
		
		// With every selector argument empty, `urlFor` yields the base service URL, and
		// `serviceconfigs` is appended to it without a separator. A null base skips the request,
		// so the method returns null.
		String url = _urlbuilder.urlFor(null, null, -1, false, null, null, 0, null);
		OpenActivitiesServer server = null;
		
		if (url != null) {
			String configUrl = url + "serviceconfigs";
			
			OapGetHandler ghl = new OapGetHandler();
			
			try {
				
				int resp = _http.get(configUrl, ghl);
				
				if (HttpURLConnection.HTTP_OK == resp) {
					
					// A null MIME type is let through to the parser. Only a known, non-Atom type
					// such as an HTML page causes a null result.
					if (ghl.getMimeType() != null && !ghl.getMimeType().contains("atom")) {
						if (LogUtil.isTraceEnabled())
							LogUtil.traceMessage("OapConnector2", "getConfigServerDetails",
									"Expected ATOM feed, got " + ghl.getMimeType());
						return null;
					}
					// The skew from the REST probe is handed to the parser so that server times in
					// the config are adjusted to the local clock.
					server = parseServerConfig(ghl.getResponseBodyInputStream(), oaSkew);
					if (server != null) {
						server.setServerProperty("ServerLocal", "false");
						
						// `new Boolean(String)` is true only for `"true"`, ignoring case. A
						// missing `ServerDisplayEmail` property therefore hides e-mail addresses,
						// and a missing `IsCloudBasedService` property means not cloud.
						Boolean displayEmail = new Boolean(server
								.getServerProperty("ServerDisplayEmail"));
						Boolean cloudEnv = new Boolean(server
								.getServerProperty("IsCloudBasedService"));
						// Pushes both flags into the shared `ServiceFeedUtil` settings, so this
						// call affects feed handling outside this connector as well.
						ServiceFeedUtil
								.setHiddenEmailAndCloudConfig(!displayEmail, cloudEnv);
						if (LogUtil.isTraceEnabled())
							LogUtil.traceMessage("OapConnector2", "getConfigServerDetails",
									"Server UUID is " + server.getServerProperty("ServerUUID"));
					}
				} else {
					if (LogUtil.isTraceEnabled())
						LogUtil.traceMessage("OapConnector2", "getConfigServerDetails",
								"HTTP return code " + resp);
					return null;
				}
			} catch (Exception ex) {
				if (LogUtil.isTraceEnabled())
					LogUtil.traceMessage("OapConnector2", "getConfigServerDetails",
							"HTTP exception " + ex.toString());
				// Every exception becomes a null result. `getServerDetails` then falls back to the
				// REST details or to the defaults.
				return null;
			} finally {
				ghl.closeConnection();
			}
		}
		
		return server;
		
	}
	
	/**
	 * Takes only the `activities` entry from the parsed service configs. A null stream is logged
	 * at INFO and gives null.
	 */
	private OpenActivitiesServer parseServerConfig(InputStream is, long skew) {
		
		if (is != null) {
			
			ServiceConfigsHandler h = new ServiceConfigsHandler(skew);
			h.parse(is);
			
			return h.getConfig("activities");
		}
		
		LogUtil.getLogger().logp(Level.INFO, "OapConnector2", "parseServerConfig", "null");
		return null;
	}
	

	/** {@inheritDoc} */
	public String createActivity(Activity activity)
			throws OpenActivitiesException {

		try {
			ActivitySerializer as = new ActivitySerializer(activity);
			OapPostHandler pl = new OapPostHandler();
			pl.setSerializer(as);

			// An activity with a parent is posted into the parent's feed; one without a parent is
			// posted to the user's activities feed.
			String url = null;
			String parent = activity.getParentUuid();
			if ((parent != null) && (parent.length() != 0)) {
				// While replaying, the parent may still carry an offline uuid. It is mapped to the
				// server's uuid first, or the post would target a node the server does not have.
				if (this._replayingActive)
					parent = this._replayDriver.getSyncDataManager()
							.mapOffLineToOnLineUuid(parent);
				url = _urlbuilder.urlForActivity(parent);
			} else
				url = _urlbuilder.urlForMyActivities(null);
			int statusRec = _http.post(url, pl);
			switch (statusRec) {
			// On a temporary redirect the whole method runs again with a new serializer and
			// handler, and the result of that call is returned. Statuses other than this one are
			// not checked; the uuid is read from the post handler's response.
			case HttpConnector2.Http_TemporaryRedirect:
				return createActivity(activity);
			}

			String uuid = pl.uuid();
			// The server-assigned uuid is written back into the caller's activity object as well
			// as being returned.
			activity.setUuid(uuid);

			// During replay, the driver records the time each node was changed online. Every write
			// method below does the same after a successful change.
			if (this._replayingActive)
				this._replayDriver.markNodeUpdate(uuid, new Date());

			return uuid;
		} catch (IOException e) {
			OpenActivitiesException ex = new OpenActivitiesException(e
					.getMessage(), e);
			throw (ex);
		}
	}

	/** {@inheritDoc} */
	public void updateActivity(Activity activity)
			throws OpenActivitiesException, NotFoundException {
		try {
			ActivitySerializer as = new ActivitySerializer(activity);

			OapPutHandler pl = new OapPutHandler();
			pl.setSerializer(as);

			String uuid = activity.getUuid();
			String url = _urlbuilder.urlForNode(uuid);

			int statusRec = _http.put(url, pl);

			switch (statusRec) {

			// Only 200 counts as success here. 404 names the missing uuid, and any other status
			// becomes an error that includes the status code.
			case HttpURLConnection.HTTP_NOT_FOUND:
				throw new NotFoundException(uuid);
			case HttpURLConnection.HTTP_OK:
				break;
			default:
				throw new OpenActivitiesException(_resources.getString(
						"err.create.activitynode", new Object[] { new Integer(
								statusRec) }));
			}

			if (_replayingActive)
				_replayDriver.markNodeUpdate(uuid, new Date());

		} catch (IOException e) {
			OpenActivitiesException ex = new OpenActivitiesException(e
					.getMessage(), e);

			throw ex;
		}
	}

	/** {@inheritDoc} */
	public Activity getActivityByUuid(String uuid)
			throws OpenActivitiesException {

		String url = _urlbuilder.urlForNode(uuid);

		// A null feed URL makes `getActivityByAtomUri` use the children feed link found in the
		// parsed entry. A null date requests no modification filter.
		return getActivityByAtomUri(url, null, null);
	}

	/** {@inheritDoc} */
	public Activity getActivityByUuid(String uuid, NodeRetrievalOptions options)
			throws OpenActivitiesException {

		String uurl = _urlbuilder.urlForNode(uuid);

		// Two URLs are built: the node entry for the activity itself, and the activity feed with
		// the retrieval options applied for its children.
		String url = _urlbuilder.urlForActivity(uuid,
				getUriOptions(options));

		return getActivityByAtomUri(uurl, url, options == null ? null : options.getLastmodSince());
	}


	/**
	 * Three requests run in sequence: the activity's entry, its children feed, and the ACL of the
	 * activity or its parent. Any status other than 200 and 404 on the first request returns null.
	 */
	private Activity getActivityByAtomUri(String uurl, String url, Date lastmodSince) throws OpenActivitiesException {

		Activity activity = null;
		OapGetHandler handler = new OapGetHandler();
		try {
			int statusRec = 0;

			statusRec = _http.get(uurl, handler);

			switch (statusRec) {
			case HttpURLConnection.HTTP_NOT_FOUND:
				throw new NotFoundException();
			case HttpURLConnection.HTTP_OK:

				InputStream is = handler.getResponseBodyInputStream();
				if (null != is) {
					ActivityParser ap = new ActivityParser();
					activity = ap.parseActivity(is, null);

					/*
					 * Now we've got the activity we can retrieve all of
					 * its children and add them as its node collection.
					 */
					String childUri = (url != null ? url : ap
							.getFeedUri());
					if (childUri != null) {
						NodeCollection nc = getNodeCollectionByAtomUri(
								childUri, lastmodSince);
						// The children are attached only when the collection reports a positive
						// total. An empty or unread feed leaves the activity as the parser built
						// it.
						if (nc != null && nc.getTotal() > 0)
							activity.setNodeCollection(nc);
					}

					// The entry's connection is finished here, so a new handler is needed for the
					// ACL request. The `finally` block closes whichever handler is current.
					handler.closeConnection();
					handler = new OapGetHandler();

					// Retrieve the Activity's ACL
					String aclUri = null;

					// A child activity reads its parent's ACL; a top-level activity reads its own.
					if (aclUri == null)
						if (activity.getParentUuid() != null)
							aclUri = _urlbuilder.urlForAcl(activity
									.getParentUuid());
						else
							aclUri = _urlbuilder.urlForAcl(activity.getUuid());

					// An ACL request that does not return 200 aborts the whole retrieval, even
					// though the entry and children were read.
					if (HttpURLConnection.HTTP_OK == _http.get(aclUri, handler)) {
						AclParser acp = new AclParser();
						activity.setAcl(acp.parseAcl(handler
								.getResponseBodyInputStream()));
					} else {
						String msg = _resources
								.getString("err.acl.request");
						throw new UnacceptableContentException(msg);
					}
				}
			
			// The 200 branch has no `break` and continues into `default`, which only ends the
			// switch.
			default:
				break;
			}
		} catch (FeedException e) {
			OpenActivitiesException ex = new OpenActivitiesException(e
					.getMessage(), e);
			throw ex;
		} catch (IOException e) {
			OpenActivitiesException ex = new OpenActivitiesException(e
					.getMessage(), e);
			throw ex;
		} finally {
			handler.closeConnection();
		}
		return activity;
	}

	/**
	 * Retrieve a NodeCollection given any set of URL options.
	 */
	public NodeCollection getActivities(NodeRetrievalOptions options)
			throws OpenActivitiesException {
		
		String url = null;
		// A completed flag of ONLY switches to the completed-activities URL. Every other value,
		// and null options, use the user's activities feed.
		if (options != null && options.getIncludeCompleted() == NodeRetrievalOptions.IncludeFlag.ONLY) {
			url = _urlbuilder.urlForCompleted(getUriOptions(options));
		} else {
			url = _urlbuilder.urlForMyActivities(getUriOptions(options));
		}
	
		NodeCollection nc = getNodeCollectionByAtomUri(url, options == null ? null : options.getLastmodSince());
		
		// System nodes are removed only when the flag is explicitly NO. Null options or any other
		// flag keep them.
		if (nc != null && options!=null && options.getIncludeSystemNodes()==NodeRetrievalOptions.IncludeFlag.NO) {
			nc = removeSystemNodes(nc);
		}
		
		return nc;
	}

	/** {@inheritDoc} */
	public NodeCollection getActivitiesByName(String name,
			NodeRetrievalOptions options) throws OpenActivitiesException {

		// The options map is never null, even for null options, so the `title` key can always be
		// added. A null name adds no title filter.
		HashMap<String, String> opts = getUriOptions(options);

		if (name != null) {
			opts.put("title", name);
		}

		String url = null;
		if (options != null
				&& options.getIncludeCompleted() == NodeRetrievalOptions.IncludeFlag.ONLY) {
			url = _urlbuilder.urlForCompleted(opts);
		} else {
			url = _urlbuilder.urlForMyActivities(opts);
		}

		return getNodeCollectionByAtomUri(url, options == null ? null : options.getLastmodSince());
	}

	/** {@inheritDoc} */
	public NodeCollection getNodesInActivity(String uuid,
			NodeRetrievalOptions options) throws OpenActivitiesException {

		String url = _urlbuilder.urlFor(uuid, null, -1, false, null, null,
				3, getUriOptions(options));

		return getNodeCollectionByAtomUri(url, options == null ? null : options.getLastmodSince());
	}

	/** {@inheritDoc} */
	public NodeCollection getAllNodes(NodeRetrievalOptions options)
			throws OpenActivitiesException {

		// The checks run in a fixed order. Completed ONLY wins over tuned-out ONLY when both are
		// set, and everything else uses the everything feed.
		String url = null;
		if (options != null
				&& options.getIncludeCompleted() == NodeRetrievalOptions.IncludeFlag.ONLY) {
			url = _urlbuilder.urlForCompleted(getUriOptions(options));
		} else if (options != null	&& options.getIncludeTunedOut() == NodeRetrievalOptions.IncludeFlag.ONLY) {
			url = _urlbuilder.urlForTunedout(getUriOptions(options));
		} else {
			url = _urlbuilder.urlForEverything(getUriOptions(options));
		}

		return getNodeCollectionByAtomUri(url, options == null ? null : options.getLastmodSince());
	}

	/** {@inheritDoc} */
	public NodeCollection getActivitiesRelatedToUri(String uri,
			NodeRetrievalOptions options) throws OpenActivitiesException {

		// The related URI is added as a query option alongside the ordinary retrieval options.
		HashMap<String, String> opts = getUriOptions(options);
		opts.put("uri", uri);

		String url = _urlbuilder.urlFor(null,
				13, opts);

		return getNodeCollectionByAtomUri(url, options == null ? null : options.getLastmodSince());
	}

	/** {@inheritDoc} */
	public NodeCollection getChildren(String uuid, NodeRetrievalOptions options)
			throws OpenActivitiesException {

		String url = _urlbuilder.urlFor(uuid, null, -1, false, null, null,
				50, getUriOptions(options));

		return getNodeCollectionByAtomUri(url, options == null ? null : options.getLastmodSince());
	}

	/** {@inheritDoc} */
	public NodeCollection getDescendents(String uuid,
			NodeRetrievalOptions options) throws OpenActivitiesException {

		String url = _urlbuilder.urlFor(uuid, null, -1, false, null, null,
				25, getUriOptions(options));

		return getNodeCollectionByAtomUri(url, options == null ? null : options.getLastmodSince());
	}
	
	/** {@inheritDoc} */
	public NodeCollection getAncestors(String uuid,
			NodeRetrievalOptions options) throws OpenActivitiesException {

		String url = _urlbuilder.urlFor(uuid, null, -1, false, null, null,
				24, getUriOptions(options));

		return getNodeCollectionByAtomUri(url, options == null ? null : options.getLastmodSince());
	}

	private NodeCollection getNodeCollectionByAtomUri(String url, Date lastmodSince)
			throws OpenActivitiesException {

		NodeCollection nodeColl = null;
		// The handler receives the same modification date that `getUriOptions` also sends as the
		// `since` query value.
		OapGetHandler ghl = new OapGetHandler(lastmodSince);
		try {
			int r = _http.get(url, ghl);
			switch (r) {
			// A 404 is thrown before the content-type check, so a missing feed is reported as not
			// found rather than as a bad response.
			case HttpURLConnection.HTTP_NOT_FOUND:
				throw new NotFoundException();
			default:
				break;
			}
			
			// Check for non-ATOM (html) response.
			if (ghl.getMimeType() != null
					&& !ghl.getMimeType().contains("atom")) {
				String msg = "Bad server response: MimeType is not Atom: " + ghl.getMimeType(); 
				throw new OpenActivitiesInternalServerException(msg);
			}
			
			// Only a 200 response is parsed. Other statuses that pass the checks above return
			// null.
			if (HttpURLConnection.HTTP_OK == r) {
				InputStream is = ghl.getResponseBodyInputStream();
				if (null != is) {
					NodeCollectionParser ncp = new NodeCollectionParser();
					nodeColl = ncp.parse(is, null);
				}
			}
			

		} catch (FeedException e) {
			throw new OpenActivitiesException(e.getMessage(), e);
		} catch (IOException e) {
			throw new OpenActivitiesException(e.getMessage(), e);
		} catch (AccessDeniedException ade) {
			throw new AccessDeniedException(ade.getMessage(), ade);
		} finally {
			ghl.closeConnection();
		}

		return nodeColl;
	}

	private HashMap<String, String> getUriOptions(
			NodeRetrievalOptions options) {

		// Returns an empty but modifiable map for null options, so callers can add their own keys
		// afterwards.
		HashMap<String, String> opts = new HashMap<String, String>();

		if (options != null) {

			// `search` is put into the map even when it is null.
			opts.put("search", options.getSearch());

			 // Member ids go in as user ids, or as e-mails when every id contains an @
            String[] memberUserIds = options.getMemberIds();
            if (memberUserIds != null && memberUserIds.length > 0)
            {
                int len = memberUserIds.length;
                StringBuffer userIdsBuff = new StringBuffer();
                // For example, with two member ids that both contain `@`, the comma-joined list
                // goes as `email`. If either id lacks `@`, the whole joined list goes as `userid`.
                boolean hasExtIdValues=false;
                for (int i = 0; i < len; i++)
                {
                    if (i > 0) userIdsBuff.append(',');
                    userIdsBuff.append(memberUserIds[i]);
                    if(memberUserIds[i].contains("@")==false){
                    	hasExtIdValues = true;
                    }
                }
                if(hasExtIdValues)
                    opts.put("userid", userIdsBuff.toString());
                else
                	opts.put("email", userIdsBuff.toString());
            }

            String[] tags = options.getTags();
			if (tags != null && tags.length > 0) {
				// Only the first tag is sent; any further tags in the options are ignored.
				opts.put("tag", tags[0]);
			}

			int skip = options.getSkipResults();
			// Paging values are sent only when positive. 0 or a negative value leaves the server's
			// default start or count.
			if (skip > 0) {
				opts.put("start", String.valueOf(skip));
			}

			int max = options.getMaxResults();
			if (max > 0) {
				opts.put("count", String.valueOf(max));
			}

			// `public` is set whenever options exist. Any flag other than YES or ONLY, including
			// NO, sends `no`.
			if (options.getIncludePublicActivities() == NodeRetrievalOptions.IncludeFlag.YES) {
				opts.put("public", "yes");
			} else if (options.getIncludePublicActivities() == NodeRetrievalOptions.IncludeFlag.ONLY) {
				opts.put("public", "only");
			} else {
				opts.put("public", "no");
			}

			// Deleted nodes have no explicit `no`. A NO flag sends nothing, which leaves the
			// server's default.
			if (options.getIncludeDeleted() == NodeRetrievalOptions.IncludeFlag.YES) {
				opts.put("deleted", "yes");
			} else if (options.getIncludeDeleted() == NodeRetrievalOptions.IncludeFlag.ONLY) {
				opts.put("deleted", "only");
			}

			// Tuned-out activities accept all three values. A flag outside YES, NO and ONLY sends
			// nothing.
			if (options.getIncludeTunedOut() == NodeRetrievalOptions.IncludeFlag.YES) {
				opts.put("tunedout", "yes");
			} else if (options.getIncludeTunedOut() == NodeRetrievalOptions.IncludeFlag.NO){
				opts.put("tunedout", "no");
			} else if (options.getIncludeTunedOut() == NodeRetrievalOptions.IncludeFlag.ONLY) {
				opts.put("tunedout", "only");
			} 

			// Templates are sent only for YES or ONLY. The autocomplete variant below also sends
			// an explicit `no`.
			if (options.getIncludePattern() == NodeRetrievalOptions.IncludeFlag.YES) {
				opts.put("templates", "yes");
			} else if (options.getIncludePattern() == NodeRetrievalOptions.IncludeFlag.ONLY) {
				opts.put("templates", "only");
			}

			if (options.getIncludeCompleted() == NodeRetrievalOptions.IncludeFlag.YES) {
				opts.put("completed", "yes");
			} else if (options.getIncludeCompleted() == NodeRetrievalOptions.IncludeFlag.NO) {
				opts.put("completed", "no");
			} else if (options.getIncludeCompleted() == NodeRetrievalOptions.IncludeFlag.ONLY) {
				opts.put("completed", "only");
			}

			// Only high and medium priority are sent. Any other priority adds no filter.
			if (options.getPriority() == NodeRetrievalOptions.Priority.HIGH) {
				opts.put("priority", "high");
			} else if (options.getPriority() == NodeRetrievalOptions.Priority.MEDIUM) {
				opts.put("priority", "medium");
			}

			if (options.isThreaded()) {
				opts.put("threaded", Boolean
								.toString(true));
			}

			if (options.getAssignedTo() != null) {
				boolean hasExtIdValues=false;
				// Assignees are joined with `;`, unlike the comma-joined member ids above. The
				// same rule picks the key: if any value lacks `@`, the list goes as
				// `assignedtouserid`, otherwise as `assignedto`.
				String[] values = options.getAssignedTo();
				StringBuffer buff = new StringBuffer();
				for (int i = 0; i < values.length; i++) {
					if (i > 0)
						buff.append(';');
					buff.append(values[i]);
					if(values[i].contains("@")==false){
						hasExtIdValues = true;
					}
				}
				if(hasExtIdValues)
					opts.put("assignedtouserid", buff.toString());
				else
					opts.put("assignedto", buff.toString());
			}

			if (options.getSortKeys() != null) {
				RetrievalOptions.SortKey[] values = options.getSortKeys();
				StringBuffer keys = new StringBuffer();
				StringBuffer order = new StringBuffer();
				// Builds two parallel lists in the same order. Keys with field names F1 and F2 and
				// orders O1 and O2 give `sortfields=F1,F2` and `sortorder=O1,O2`.
				for (int i = 0; i < values.length; i++) {
					if (i > 0) {
						keys.append(',');
						order.append(',');
					}
					keys.append(values[i].getFieldName());
					order.append(String.valueOf(values[i].getSortOrder()));
				}
				opts.put("sortfields", keys.toString());
				opts.put("sortorder", order.toString());
			}

			if (options.getType() != null) {
				// The activity type is expressed through `includeActivities=only` instead of a
				// `nodetype` filter. Every other type goes as `nodetype`.
				if ("application/activity".equals(options.getType()))
					opts.put("includeActivities",
							"only");
				else
					opts.put("nodetype", options.getType());
			}

			// Case sensitivity is sent only to turn it off; true adds nothing.
			if (!options.getCaseSensitive()) {
				opts.put("casesensitive", "no");
			}
			
			if (options.getLastmodSince() != null) {
				// Pass the modification date as a URL parameter
				opts.put("since", String.valueOf(options.getLastmodSince().getTime()));
			}

		}
		return opts;
	}

	private HashMap<String, String> getUriOptions(
			TagRetrievalOptions options) {
		HashMap<String, String> opts = new HashMap<String, String>();

		if (options != null) {
			// `filter` and `search` are put into the map even when null. `start` and `count`
			// follow the same positive-only rule as the node options.
			opts.put("filter", options.getFilter());

			int skip = options.getSkipResults();
			if (skip > 0) {
				opts.put("start", String.valueOf(skip));
			}

			int max = options.getMaxResults();
			if (max > 0) {
				opts.put("count", String.valueOf(max));
			}
			opts.put("search", options.getSearch());
		}
		return opts;
	}
	
	
	private HashMap<String, String> getAutoCompleteUriOptions(
			NodeRetrievalOptions options) {

		// Carries only the visibility flags for the autocomplete call: no search, members, tags,
		// paging or sorting. Unlike `getUriOptions`, templates also sends an explicit `no`.
		HashMap<String, String> opts = new HashMap<String, String>();

		if (options != null) {

			
			
			if (options.getIncludePublicActivities() == NodeRetrievalOptions.IncludeFlag.YES) {
				opts.put("public", "yes");
			} else if (options.getIncludePublicActivities() == NodeRetrievalOptions.IncludeFlag.ONLY) {
				opts.put("public", "only");
			} else {
				opts.put("public", "no");
			}

			if (options.getIncludeDeleted() == NodeRetrievalOptions.IncludeFlag.YES) {
				opts.put("deleted", "yes");
			} else if (options.getIncludeDeleted() == NodeRetrievalOptions.IncludeFlag.ONLY) {
				opts.put("deleted", "only");
			}

			
			if (options.getIncludeTunedOut() == NodeRetrievalOptions.IncludeFlag.YES) {
				opts.put("tunedout", "yes");
			} else if (options.getIncludeTunedOut() == NodeRetrievalOptions.IncludeFlag.NO){
				opts.put("tunedout", "no");				
			} else if (options.getIncludeTunedOut() == NodeRetrievalOptions.IncludeFlag.ONLY) {
				opts.put("tunedout", "only");
			} 
			
			if (options.getIncludePattern() == NodeRetrievalOptions.IncludeFlag.YES) {
				opts.put("templates", "yes");
			} else if (options.getIncludePattern() == NodeRetrievalOptions.IncludeFlag.ONLY) {
				opts.put("templates", "only");
			} else if (options.getIncludePattern() == NodeRetrievalOptions.IncludeFlag.NO) {
				opts.put("templates", "no");
			}
			
			if (options.getIncludeCompleted() == NodeRetrievalOptions.IncludeFlag.YES) {
				opts.put("completed", "yes");
			} else if (options.getIncludeCompleted() == NodeRetrievalOptions.IncludeFlag.ONLY) {
				opts.put("completed", "only");
			} else if (options.getIncludeCompleted() == NodeRetrievalOptions.IncludeFlag.NO) {
				opts.put("completed", "no");
			}
			
		}
		return opts;
	}

	/** {@inheritDoc} */
	public MemberProfile getMemberProfileByLoginName(String loginName)
			throws OpenActivitiesException {

		HashMap<String, String> opts = new HashMap<String, String>();
		opts.put("loginid", loginName);
		// Each lookup sends a single identifying query key; all of them share
		// `getMemberProfileByOptions` for the request and parsing.
		return getMemberProfileByOptions(opts);
	}

	/** {@inheritDoc} */
	public MemberProfile getMemberProfileByMemberId(String memberId)
			throws OpenActivitiesException {

		HashMap<String, String> opts = new HashMap<String, String>();
		opts.put("memberid", memberId);
		return getMemberProfileByOptions(opts);
	}

	/** {@inheritDoc} */
	public MemberProfile getMemberProfileByExId(String exid)
			throws OpenActivitiesException {

		HashMap<String, String> opts = new HashMap<String, String>();
		opts.put("userid", exid);
		return getMemberProfileByOptions(opts);
	}

	/** {@inheritDoc} */
	public MemberProfile getMemberProfileByEmail(String email)
			throws OpenActivitiesException {

		HashMap<String, String> opts = new HashMap<String, String>();
		opts.put("email", email);
		return getMemberProfileByOptions(opts);
	}

	/** {@inheritDoc} */
	public MemberProfile getGroupMemberProfileByName(String name)
			throws OpenActivitiesException {

		HashMap<String, String> opts = new HashMap<String, String>();
		opts.put("name", name);
		return getMemberProfileByOptions(opts);
	}

	private MemberProfile getMemberProfileByOptions(Map<String, String> opts)
			throws OpenActivitiesException {

		MemberProfile profile = null;

		String url = _urlbuilder.urlForMemberProfile(opts);

		OapGetHandler ghl = new OapGetHandler();
		try {
			int r = _http.get(url, ghl);
			switch (r) {
			case HttpURLConnection.HTTP_NOT_FOUND:
				throw new NotFoundException();
			// Returns the first profile of the parsed array. An empty array, or any status other
			// than 200 and 404, gives null. The 200 branch falls through into `default`, which
			// only ends the switch.
			case HttpURLConnection.HTTP_OK:
				InputStream is = ghl.getResponseBodyInputStream();
				if (null != is) {
					MemberProfileArrayParser mpsp = new MemberProfileArrayParser();
					MemberProfile[] profiles = mpsp.parse(is, null);
					if (profiles != null && profiles.length > 0)
						profile = profiles[0];
				}
			default:
				break;
			}

		} catch (FeedException e) {
			throw new OpenActivitiesException(e.getMessage(), e);
		} catch (IOException e) {
			throw new OpenActivitiesException(e.getMessage(), e);
		} finally {
			ghl.closeConnection();
		}

		return profile;
	}

	/** {@inheritDoc} */
	public String createActivityNode(String activityUuid, ActivityNode node)
			throws OpenActivitiesException {

		try {
			
			// If the activity has a link field, update the field URI to a clickable web URI
			if (node.getType().equals("link") && !node.getFields().isEmpty()) {
				FieldUriValue uriField = (FieldUriValue)node.getFields().get(0);
				String furi = uriField.getUriValue();
				String prefix = "/service/html/mainpage#activitypage%2C";
				if (furi.contains(prefix)) {
					String uuid = furi.substring(furi.indexOf(prefix) + prefix
							.length());
					uriField.setUriValue(_urlbuilder.urlForActivity(uuid, true));
					node.updateField(uriField);
				}
			}
			
			ActivityNodeSerializer as = new ActivityNodeSerializer(node);
			OapPostHandler pl = new OapPostHandler();
			pl.setSerializer(as);

			String url = _urlbuilder.urlForActivity(activityUuid);
			// 0 is the default timeout passed to the connector. During replay it is raised to 300
			// * 1000 = 300000.
			int timeout = 0;

			// Post again on a temporary redirect
			int statusRec;
			if (_replayingActive)
				timeout = 300 * 1000; // replay knows it might be slow
			statusRec = _http.post(url, pl, timeout);
			switch (statusRec) {
			// A temporary redirect reruns the method with a new serializer and handler, and that
			// call's result is returned. Other statuses are not checked before the uuid is read.
			case HttpConnector2.Http_TemporaryRedirect:
				return createActivityNode(activityUuid, node);
			}

			String uuid = pl.uuid();
			node.setUuid(uuid);

			if (_replayingActive)
				_replayDriver.markNodeUpdate(uuid, new Date());

			return uuid;
		} catch (IOException e) {
			OpenActivitiesException ex = new OpenActivitiesException(e
					.getMessage(), e);
			throw (ex);
		}
	}

	/** {@inheritDoc} */
	public String createActivityNode(String activityUuid, ActivityNode node, List<Content> attachments)
			throws OpenActivitiesException {

		try {
			
			MimeMultipart m = createMultipart(node, attachments);
			
			OapPostHandler pl = new OapPostHandler() {
				@Override
				public void onPostRequest(HttpURLConnection conn) {
					// javax.mail may fold a long content-type parameter list with CR, LF and tab
					// characters. An HTTP header value must be a single line, so these are removed
					// after the Atom `type` parameter is appended.
					String contentType = m.getContentType()
							+ ";type=\"application/atom+xml\"";
					if (contentType != null) {
						contentType = contentType.replace("\n", "").replace("\r", "").replace("\t", "");
					}
					setContentType(contentType);
					super.onPostRequest(conn);
				}
			};
			
			// The multipart body is streamed by a serializer whose `writeTo` can only throw
			// `SAXException`, so I/O and messaging failures are wrapped in it.
			CommonSerializerBase ser = new CommonSerializerBase() {

				public void writeTo(OutputStream outputStream) throws SAXException {
					try {
						m.writeTo(outputStream);
					} catch (IOException e) {
						throw new SAXException(e);
					} catch (MessagingException e) {
						throw new SAXException(e);
					}
				}
			};

			pl.setSerializer(ser);

			String url = _urlbuilder.urlForActivity(activityUuid);
			int timeout = 0;

			int statusRec;
			if (_replayingActive)
				timeout = 300 * 1000; // replay knows it might be slow
			statusRec = _http.post(url, pl, timeout);
			// With attachments, only 201 is accepted. A temporary redirect is not retried here; it
			// ends with the status-code error like any other status.
			switch (statusRec) {
			case HttpURLConnection.HTTP_CREATED:
				break;
			default:
				throw new OpenActivitiesException(_resources.getString(
						"err.create.activitynode", new Object[] { new Integer(
								statusRec) }));
			}

			// No replay update time is recorded in this overload, unlike the one without
			// attachments.
			String uuid = pl.uuid();
			node.setUuid(uuid);

			return uuid;
		} catch (IOException e) {
			OpenActivitiesException ex = new OpenActivitiesException(e
					.getMessage(), e);
			throw (ex);
		} catch (MessagingException e) {
			OpenActivitiesException ex = new OpenActivitiesException(e
					.getMessage(), e);
			throw (ex);
		}

	}

	/** {@inheritDoc} */
	public ActivityNode getActivityNodeByUuid(String uuid)
			throws OpenActivitiesException {

		ActivityNode node = null;

		OapGetHandler ghl = new OapGetHandler();
		try {
			String url = _urlbuilder.urlForNode(uuid);

			int r = _http.get(url, ghl);
			// 404 names the missing uuid. 200 is parsed. Any other status returns null.
			switch (r) {
			case HttpURLConnection.HTTP_NOT_FOUND:
				throw new NotFoundException(uuid);
			case HttpURLConnection.HTTP_OK:
				InputStream is = ghl.getResponseBodyInputStream();
				if (null != is) {
					ActivityNodeParser npr = new ActivityNodeParser();
					node = npr.parseActivityNode(is, null);
				}
				break;
			default:
				break;
			}
		} catch (FeedException e) {
			throw new OpenActivitiesException(e.getMessage(), e);
		} catch (IOException e) {
			throw new OpenActivitiesException(e.getMessage(), e);
		} finally {
			ghl.closeConnection();
		}
		return node;
	}
	/** {@inheritDoc} */
	public void updateActivityNode(ActivityNode node, String href) throws OpenActivitiesException,
	NotFoundException {
		try {
			ActivityNodeSerializer as = new ActivityNodeSerializer(node);

			OapPutHandler pl = new OapPutHandler();
			pl.setSerializer(as);

			String uuid = null;
			// A caller-supplied `href` is used as given; `undeleteNode` passes the node-delete URL
			// this way. Otherwise the URL comes from the node's uuid, which may first be swapped
			// for a conflict uuid.
			if (href == null ) {
				uuid = node.getUuid();
				String myUuid = uuid;
						
				// The node we are saving may have conflicts in its UUID.  Ask the replay driver for the conflict node.
				if (_replayingActive) {
				
					// If the replay driver reports a conflict node for this uuid, the update goes
					// to that node instead. The caller's node gets the conflict uuid and the
					// conflict name prefix, and gains the conflict tag unless an equal `Tag` is
					// already present.
					String nuuid = _replayDriver.getConflictNode(uuid);
					if (nuuid != null) {
						uuid = nuuid;
						myUuid=nuuid;
						node.setUuid(uuid);
						node.setName(ReplayDriver.CONFLICT_NAME_PREFIX + node.getName());
						List<Tag> tags = node.getTags();
						Tag t = new Tag(ReplayDriver.CONFLICT_TAG);
						if (tags.contains(t) == false) {
							tags.add(t);
							node.setTags(tags);
						}
						
					}
				}
				href = _urlbuilder.urlForNode(myUuid);
			}

			int statusRec = _http.put(href, pl);
			switch (statusRec) {
			// Both 200 and 204 count as success. 404 names the uuid, and every other status
			// becomes the status-code error.
			case HttpURLConnection.HTTP_NOT_FOUND:
				throw new NotFoundException(uuid);
			case HttpURLConnection.HTTP_OK:
                                        break;
            case HttpURLConnection.HTTP_NO_CONTENT:
                                        break;
			default:
				throw new OpenActivitiesException(_resources.getString(
						"err.create.activitynode", new Object[] { new Integer(
								statusRec) }));
			}

			// `uuid` stays null when an `href` was supplied, so no update time is recorded here;
			// `undeleteNode` records its own.
			if (_replayingActive && (uuid != null))
				_replayDriver.markNodeUpdate(uuid, new Date());

		} catch (IOException e) {
			OpenActivitiesException ex = new OpenActivitiesException(e
					.getMessage(), e);

			throw ex;
		}
	}
	/** {@inheritDoc} */
	public void updateActivityNode(ActivityNode node)
			throws OpenActivitiesException, NotFoundException {
	
		// The cast selects the `String` overload rather than the one taking a list of attachments.
		updateActivityNode(node,(String)null);
		
		}

	

	/** {@inheritDoc} */
	public void updateActivityNode(ActivityNode node,
			final List<Content> attachments) throws OpenActivitiesException,
			NotFoundException {
		
		try {
			// The multipart is built once and shared by the request callback, which reads its
			// content type, and the serializer, which writes it.
			final MimeMultipart m = createMultipart(node, attachments);
			
			OapPutHandler pl = new OapPutHandler() {
				@Override
				public void onPutRequest(HttpURLConnection conn) {
					String contentType = m.getContentType() + ";type=\""
							+ "application/atom+xml" + "\"";
					setContentType(contentType);
					super.onPutRequest(conn);
				}
			};
			
			CommonSerializerBase ser = new CommonSerializerBase() {

				public void writeTo(OutputStream outputStream) throws SAXException {
					try {
						m.writeTo(outputStream);
					} catch (IOException e) {
						throw new SAXException(e);
					} catch (MessagingException e) {
						throw new SAXException(e);
					}
				}
			};

			pl.setSerializer(ser);

			// Always updates the node's own URL; this overload applies no conflict-node mapping.
			String url = _urlbuilder.urlForNode(node.getUuid());
			int statusRec = 0;
			statusRec = _http.put(url, pl);

			
			switch (statusRec) {
			case HttpURLConnection.HTTP_NOT_FOUND:
				throw new NotFoundException(node.getUuid());
			case HttpURLConnection.HTTP_OK:
				break;
			default:
				throw new OpenActivitiesException(_resources.getString(
						"err.create.activitynode", new Object[] { new Integer(
								statusRec) }));
			}

		} catch (IOException e) {
			OpenActivitiesException ex = new OpenActivitiesException(e.getMessage(), e);
			throw (ex);

		} catch (MessagingException e) {
			OpenActivitiesException ex = new OpenActivitiesException(e
					.getMessage(), e);
			throw (ex);
		}

	}

	/**
	 * Create multipart data for child node and attachments.
	 * 
	 * @param node
	 *            Node to serialize
	 * @param attachments
	 *            list of Content instances
	 * @return MimeMultipart to be used in new node post /create operation
	 * @throws MessagingException
	 */
	private MimeMultipart createMultipart(final ActivityNode node, final List<Content> attachments)
			throws MessagingException {
		
		// The first part is the node's Atom entry, followed by one part per attachment, in list
		// order.
		MimeMultipart m = new MimeMultipart("related");

		// This is the root/start part - the ATOM entry
		MimeBodyPart mbp = new MimeBodyPart();
		// The entry's data source serializes the node into memory on each `getInputStream` call.
		// The part therefore reflects the node's state at write time, not when the multipart was
		// built.
		mbp.setDataHandler(new DataHandler(new DataSource() {
			public String getContentType() {
				return "start";
			}

			public InputStream getInputStream() throws IOException {
				ActivityNodeSerializer as = new ActivityNodeSerializer(node);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try {
					as.writeTo(out);
				} catch (SAXException se) {
					throw new IOException(se.getMessage(), se);
				}
				return new ByteArrayInputStream(out.toByteArray());
			}

			public String getName() {
				return "start";
			}

			// Both data sources are read-only; nothing is ever written back through them.
			public OutputStream getOutputStream() throws IOException {
				return null;
			}
		}));
		m.addBodyPart(mbp);

		// Add on the parts for each attachment ...
		for (final Content c : attachments) {
			mbp = new MimeBodyPart();
			mbp.setDataHandler(new DataHandler(new DataSource() {

				public String getContentType() {
					return c.getMimeType();
				}

				// Hands out the attachment's own stream, so writing the multipart consumes that
				// stream.
				public InputStream getInputStream() throws IOException {
					return c.getInputStream();
				}

				public String getName() {
					return c.getFileName();
				}

				public OutputStream getOutputStream() throws IOException {
					return null;
				}

			}));

			// A labelled attachment gets a disposition with both a `filename` and a `name`, each
			// passed through the slug helper. An unlabelled one gets only a slugged file name.
			if (c.getFileLabel() != null) {
				mbp.setDisposition("attachment; filename=\""
						+ AtomHelper.getSlugFilename(c.getFileName())+"\"; name=\"" + AtomHelper.getSlugFilename(c.getFileLabel())+"\"");
			} else {
				mbp.setFileName(AtomHelper.getSlugFilename(c.getFileName()));
			}

			m.addBodyPart(mbp);
		}
		return m;
	}

	/** {@inheritDoc} */
	public Content getContent(String uri) throws OpenActivitiesException {

		Content content = null;

		OapGetHandler ghl = new OapGetHandler();
		try {
			// Strip port numbers from the URL unless configured otherwise
			String stripPortNumbers = "true";
			try {
				stripPortNumbers = Platform.getResourceBundle(
						Activator.getDefault().getBundle()).getString(
						"strip.portnumbers.from.urls");
			} catch (Exception e) {
			}
			if (Boolean.parseBoolean(stripPortNumbers)) {
				// The greedy first group runs up to the last colon that is followed by digits and
				// a slash. For text of the form `A:9080/dl/f`, group 1 is `A` and group 2 is
				// `/dl/f`, giving `A/dl/f`. A URI with no port does not match and is left
				// unchanged.
				Pattern pathPattern = Pattern.compile("(.*):\\d+?(/.*)");
				Matcher matchedPath = pathPattern.matcher(uri);
				if (matchedPath.find()) {
					uri = matchedPath.group(1) + matchedPath.group(2);
				}
			}

			int r = _http.get(uri, ghl);
			switch (r) {
			case HttpURLConnection.HTTP_NOT_FOUND:
				// There is no `finally` in this method, so the connection is closed here before a
				// 404 is thrown.
				ghl.closeConnection();
				throw new NotFoundException();
			default:
				break;
			}

			// Every status other than 404 reaches this point and builds a `Content` from the
			// handler's title, type, length and body stream.
			content = new Content();
			content.setFileName(ghl.getTitle());
			content.setMimeType(ghl.getMimeType());
			content.setSize(ghl.getContentLength());

			content.setInputStream(ghl
					.getResponseBodyInputStream());
			// The open connection is handed to the returned content. The caller must close it once
			// the stream has been read.
			content.setConnection(ghl.getConnection());
		} catch (IOException e) {
			ghl.closeConnection();
			throw new OpenActivitiesException(e.getMessage(), e);
		}
		// Do not close the connection here, it is needed to read the input stream
		return content;
	}

	/** {@inheritDoc} */
	public void removeNode(String nodeId) throws OpenActivitiesException {

		try {
			String url = _urlbuilder.urlForNode(nodeId);
			// The DELETE status is ignored; only an I/O failure is reported.
			_http.delete(url);

			if (_replayingActive)
				_replayDriver.markNodeUpdate(nodeId, new Date());
		} catch (IOException e) {
			throw new OpenActivitiesException(e.getMessage(), e);
		}
	}

	/** {@inheritDoc} */
	public void undeleteNode(String nodeId) throws OpenActivitiesException {
		// Reads the node first. An undeleted node returns without any request.
		ActivityNode node = getActivityNodeByUuid(nodeId);
		if (!node.isDeleted()) {
			// if it is not deleted then we are done.
			return;
		}
		node.setDeleted(false);
		// The node, with its deleted flag cleared, is PUT to the node-delete URL through the
		// `href` overload of `updateActivityNode`.
		String url = _urlbuilder.urlForNodeDelete(nodeId);
		updateActivityNode(node, url);

		if (_replayingActive)
			_replayDriver.markNodeUpdate(nodeId, new Date());
	}

	/** {@inheritDoc} */
	public void purgeNode(String nodeId) throws OpenActivitiesException {
	}

	/** {@inheritDoc} */
	public MemberProfile[] getRelatedMembers() throws OpenActivitiesException {

		MemberProfile[] profiles = null;

		String tagsUri = _urlbuilder.urlFor(null,
				17, new HashMap<String, String>());

		OapGetHandler ghl = new OapGetHandler();
		try {
			// 200 bodies are parsed into profiles. 404 throws, and any other status returns null.
			// The 200 branch falls through into `default`, which only ends the switch.
			int r = _http.get(tagsUri, ghl);
			switch (r) {
			case HttpURLConnection.HTTP_NOT_FOUND:
				throw new NotFoundException();
			case HttpURLConnection.HTTP_OK:
				InputStream is = ghl.getResponseBodyInputStream();
				if (null != is) {
					MemberProfileArrayParser mpsp = new MemberProfileArrayParser();
					profiles = mpsp.parse(is, null);
				}
			default:
				break;
			}

		} catch (FeedException e) {
			throw new OpenActivitiesException(e.getMessage(), e);
		} catch (IOException e) {
			throw new OpenActivitiesException(e.getMessage(), e);
		} finally {
			ghl.closeConnection();
		}
		return profiles;
	}

	/** {@inheritDoc} */
	public Tag[] getTagsForNode(String nodeId, TagRetrievalOptions options)
			throws OpenActivitiesException {

		String tagsUri = _urlbuilder.urlForTags(nodeId, getUriOptions(options));

		return getTagsByAtomUri(tagsUri, options == null ? null : options.getLastmodSince());
	}

	/** {@inheritDoc} */
	public void removeTagsFromNode(String nodeId, String[] tags)
			throws OpenActivitiesException {
		// Tags are removed by POSTing the tag list to the tag-delete URL rather than by sending a
		// DELETE request.
		String dtagsUri = _urlbuilder.urlForTagsDelete(nodeId);
		postTagsByAtomUri(dtagsUri, tags);

		if (_replayingActive)
			_replayDriver.markNodeUpdate(nodeId, new Date());
	}

	/** {@inheritDoc} */
	public Tag[] getTags(TagRetrievalOptions options)
			throws OpenActivitiesException {

		String tagsUri = _urlbuilder
				.urlForTags(null, getUriOptions(options));

		return getTagsByAtomUri(tagsUri, options == null ? null : options.getLastmodSince());
	}

	/** {@inheritDoc} */
	public Tag[] findTags(String filter, TagRetrievalOptions options)
			throws OpenActivitiesException {

		// Null options are replaced with defaults. The filter is written into the caller's options
		// object as its search value, so that object is changed.
		if (options == null) {
			options = new TagRetrievalOptions();
		}
		options.setSearch(filter);
		String tagsUri = _urlbuilder
				.urlForTags(null, getUriOptions(options));

		return getTagsByAtomUri(tagsUri, options.getLastmodSince());
	}

	/** {@inheritDoc} */
	public void addTagsToNode(String nodeId, String[] tags)
			throws OpenActivitiesException {

		// No options are passed, so the plain tag URL of the node is used for the post.
		String ptagsUri = _urlbuilder.urlForTags(nodeId, null);
		postTagsByAtomUri(ptagsUri, tags);

		if (_replayingActive)
			_replayDriver.markNodeUpdate(nodeId, new Date());

	}

	/** {@inheritDoc} */
	public void setTagsForNode(String nodeId, String[] tags)
			throws OpenActivitiesException {

		try {
			TagSerializer ts = new TagSerializer(tags);
			OapPutHandler pl = new OapPutHandler();
			pl.setSerializer(ts);

			String url = _urlbuilder.urlForTags(nodeId, null);
			int statusRec = _http.put(url, pl);

			// A 403 is reported as not found. Any other status is accepted without a check.
			if (statusRec == HttpURLConnection.HTTP_FORBIDDEN) {
				throw new NotFoundException(nodeId);
			}

			if (_replayingActive)
				_replayDriver.markNodeUpdate(nodeId, new Date());

		} catch (IOException e) {
			OpenActivitiesException ex = new OpenActivitiesException(e
					.getMessage(), e);
			throw (ex);
		}

	}

	/**
	 * 200 bodies are parsed with the given modification date. 404 throws, and any other status
	 * returns null.
	 */
	private Tag[] getTagsByAtomUri(String tagsUri, Date lastmodSince)
			throws OpenActivitiesException {

		Tag[] tags = null;

		OapGetHandler ghl = new OapGetHandler(lastmodSince);
		try {
			int r = _http.get(tagsUri, ghl);
			switch (r) {
			case HttpURLConnection.HTTP_NOT_FOUND:
				throw new NotFoundException();
			case HttpURLConnection.HTTP_OK:
				InputStream is = ghl.getResponseBodyInputStream();
				if (null != is) {
					TagParser tp = new TagParser();
					tags = tp.parse(is, null);
				}
			default:
				break;
			}
		} catch (FeedException e) {
			throw new OpenActivitiesException(e.getMessage(), e);
		} catch (IOException e) {
			throw new OpenActivitiesException(e.getMessage(), e);
		} finally {
			ghl.closeConnection();
		}
		return tags;
	}

	private void postTagsByAtomUri(String tagsUri, String[] tags)
			throws OpenActivitiesException {

		try {
			TagSerializer ts = new TagSerializer(tags);
			OapPostHandler pl = new OapPostHandler();
			pl.setSerializer(ts);

			int statusRec = _http.post(tagsUri, pl);

			// A 403 becomes `NotFoundException` without a uuid. Other statuses are not checked.
			if (statusRec == HttpURLConnection.HTTP_FORBIDDEN) {
				throw new NotFoundException();
			}
		} catch (IOException e) {
			OpenActivitiesException ex = new OpenActivitiesException(e
					.getMessage(), e);
			throw (ex);
		}

	}

	/** {@inheritDoc} */
	public AclEntry[] getAclEntries(String nodeId)
			throws OpenActivitiesException {

		AclEntry[] aclentries = null;

		// A null node id returns null without any request.
		if (nodeId == null) {
			return aclentries;
		}

		
		String aclUri;
		// Community ids are served from the community members list, capped at `maxMembers`. An
		// ordinary node reads its ACL feed. A null members URL returns null.
		boolean isCommunity = ServiceUtilities.isCommunityUuid(nodeId);
		int maxMembers = 75;
		

		if (isCommunity) {
			String communityUuid = ServiceUtilities
					.getCommunityUuid(nodeId);
			aclUri = _urlbuilder.urlForCommunityMembers(communityUuid, maxMembers);
			if (aclUri == null)	return aclentries;

		} else
		{
			aclUri = _urlbuilder.urlForAcl(nodeId);
		}

		OapGetHandler ghl = new OapGetHandler();
		try {
			int r = _http.get(aclUri, ghl);
			switch (r) {
			case HttpURLConnection.HTTP_NOT_FOUND:
				throw new NotFoundException(nodeId);
			case HttpURLConnection.HTTP_OK:
				InputStream is = ghl.getResponseBodyInputStream();
				if (null != is) {
					AclParser acp = new AclParser();
					Acl acl = acp.parseAcl(is);
					if (acl != null) {
						aclentries = acl.getEntries();
						
						// Only community lists are trimmed, since only they were requested with a
						// member cap.
						if (isCommunity) {
							aclentries = manageLongMemberList(aclentries, maxMembers);
						}
					}
				}
			default:
				break;
			}
		} catch (IOException e) {

			OpenActivitiesException ex = new OpenActivitiesException(e
					.getMessage(), e);
			throw ex;
		} finally {
			ghl.closeConnection();
		}
		return aclentries;
	}
	/**
	 * If the list holds `maxMembers` entries or more, the entry at index `maxMembers - 1` is
	 * replaced by a "more" placeholder. With 75 entries, 74 real members and the placeholder
	 * remain. Entries beyond that index are kept, and a shorter list is returned unchanged.
	 */
	private AclEntry[] manageLongMemberList(AclEntry[] list, int maxMembers){
		// replace the last entry with a "more" placeholder when the list is full
		if(list!=null && list.length>=maxMembers){
			MemberProfile mp = new MemberProfile();
			mp.setDisplayName(_resources.getString("str.more"));
			AclEntry ae = new AclEntry();
			ae.setMemberProfile(mp);
			ae.setMemberType(1); // make it look like a user
			list[maxMembers-1] = ae;
		}
		return list;
	}

	/** {@inheritDoc} */
	public void setAclEntries(String nodeId, AclEntry[] aclEntries)
			throws OpenActivitiesException {

		// One POST is sent per entry. A failure partway leaves the earlier entries applied, and
		// the replay update time is recorded only after all of them succeed.
		for (AclEntry ae : aclEntries) {
			setAclEntry(nodeId, ae);
		}

		if (_replayingActive)
			_replayDriver.markNodeUpdate(nodeId, new Date());
	}

	/** {@inheritDoc} */
	public void setAclEntry(String nodeId, AclEntry aclEntry)
			throws OpenActivitiesException {

		try {
			String aclUri = _urlbuilder.urlForAcl(nodeId);

			// Each entry is wrapped in a one-entry ACL for the node and posted to the node's ACL
			// URL. A 403 is reported as not found.
			Acl acl = new Acl();
			acl.setObjectUuid(nodeId);
			AclEntry[] entries = new AclEntry[1];
			entries[0] = aclEntry;
			acl.setEntries(entries);

			AclSerializer as = new AclSerializer(acl, aclUri);

			OapPostHandler pl = new OapPostHandler();
			pl.setSerializer(as);
			int statusRec = _http.post(aclUri, pl);
			if (statusRec == HttpURLConnection.HTTP_FORBIDDEN) {
				throw new NotFoundException(nodeId);
			}

		} catch (IOException e) {
			OpenActivitiesException ex = new OpenActivitiesException(e
					.getMessage(), e);
			throw (ex);
		}
	}

	/** {@inheritDoc} */
	public void removeAclEntries(String nodeId, String[] memberIds)
			throws OpenActivitiesException {

		try {
			// One DELETE is sent per member id. A 403 stops the loop, leaving the remaining
			// members in place.
			for (int i = 0; i < memberIds.length; i++) {
				String euuid = memberIds[i];
				String url = _urlbuilder.urlForAclDelete(nodeId, euuid);
				int statusRec = _http.delete(url);
				if (statusRec == HttpURLConnection.HTTP_FORBIDDEN) {
					throw new NotFoundException(nodeId);
				}
			}
			if (_replayingActive)
				_replayDriver.markNodeUpdate(nodeId, new Date());

		} catch (IOException e) {
			OpenActivitiesException ex = new OpenActivitiesException(e
					.getMessage(), e);
			throw (ex);
		}
	}

	/** {@inheritDoc} */
	public void changeNodeCompletion(String uuid, int completion)
			throws OpenActivitiesException {

		try {
			String url = _urlbuilder.urlForCompletion(uuid, completion);
			OapPutHandler pl = new OapPutHandler();
			int httpStatus = _http.put(url, pl);
			
			// Only 204 is success. 403 becomes an authorization error and 400 a runtime exception.
			// Any other status is reported as not found.
			switch (httpStatus) {
			case HttpURLConnection.HTTP_FORBIDDEN:
				throw new AuthorizationException();
			
			case HttpURLConnection.HTTP_BAD_REQUEST:
				throw new OpenActivitiesRuntimeException();
			case HttpURLConnection.HTTP_NO_CONTENT:
				break;
			default:
				throw new NotFoundException(uuid);	
			}
						

			if (_replayingActive)
				_replayDriver.markNodeUpdate(uuid, new Date());

		} catch (IOException e) {
			throw new OpenActivitiesException(e.getMessage(), e);
		}
	}

	/** {@inheritDoc} */
	public void changeActivityPriority(String uuid, int priority) throws OpenActivitiesException {

		try {
			String url = _urlbuilder.urlForPriority(uuid, priority);
			OapPutHandler pl = new OapPutHandler();
			// The priority is encoded in the URL, and the PUT has no body. Its status is ignored,
			// and no replay update time is recorded. The tune-out and tune-in methods below work
			// the same way.
			_http.put(url, pl);
		} catch (IOException e) {
			throw new OpenActivitiesException(e.getMessage(), e);
		}
	}
	

	/** {@inheritDoc} */
	public void tuneOut(String uuid) throws OpenActivitiesException {

		try {
			String url = _urlbuilder.urlForTuneOut(uuid);
			OapPutHandler pl = new OapPutHandler();
			_http.put(url, pl);

		} catch (IOException e) {
			throw new OpenActivitiesException(e.getMessage(), e);
		}
	}

	/** {@inheritDoc} */
	public void tuneIn(String uuid) throws OpenActivitiesException {

		try {
			String url = _urlbuilder.urlForTuneIn(uuid);
			OapPutHandler pl = new OapPutHandler();
			_http.put(url, pl);

		} catch (IOException e) {
			throw new OpenActivitiesException(e.getMessage(), e);
		}
	}

	/** {@inheritDoc} */
	public Statement[] getStatements(String subjectUuid, String predicate)
			throws OpenActivitiesException {

		Statement[] statements = null;

		// Statements are filtered by subject and predicate as query values. 200 is parsed, 404
		// throws, and any other status returns null.
		HashMap<String, String> opts = new HashMap<String, String>();
		opts.put("subject", subjectUuid);
		opts.put("predicate", predicate);

		OapGetHandler ghl = new OapGetHandler();

		try {
			String url = _urlbuilder.urlForStatements(null, opts);

			int r = _http.get(url, ghl);
			switch (r) {
			case HttpURLConnection.HTTP_NOT_FOUND:
				throw new NotFoundException();
			case HttpURLConnection.HTTP_OK:
				InputStream is = ghl.getResponseBodyInputStream();
				if (null != is) {
					StatementParser sp = new StatementParser();
					statements = sp.parse(is, null);
				}
				break;
			default:
				break;
			}

		} catch (FeedException e) {
			throw new OpenActivitiesException(e.getMessage(), e);
		} catch (IOException e) {
			throw new OpenActivitiesException(e.getMessage(), e);
		} finally {
			ghl.closeConnection();
		}
		return statements;

	}

	/** {@inheritDoc} */
	public void removeStatement(String statementUuid)
			throws OpenActivitiesException {

		// A statement is deleted by its own uuid. The DELETE status is ignored.
		String delstatementUri = _urlbuilder.urlForStatements(statementUuid,
				null);

		try {
			_http.delete(delstatementUri);

		} catch (IOException e) {
			OpenActivitiesException ex = new OpenActivitiesException(e
					.getMessage(), e);
			throw (ex);

		}
	}

	/** {@inheritDoc} */
	public String createStatement(Statement statement)
			throws OpenActivitiesException {

		String poststatementUri = _urlbuilder.urlForStatements(null, null);

		// The serializer takes an array, so the single statement is wrapped in a one-element
		// array. The returned uuid comes from the post handler's response.
		Statement[] statementArray = new Statement[1];
		statementArray[0] = statement;

		try {
			StatementSerializer ss = new StatementSerializer(statementArray);
			OapPostHandler pl = new OapPostHandler();
			pl.setSerializer(ss);
			int statusRec = _http.post(poststatementUri, pl);

			if (statusRec == HttpURLConnection.HTTP_FORBIDDEN) {
				throw new NotFoundException();
			}

			return pl.uuid();

		} catch (IOException e) {
			OpenActivitiesException ex = new OpenActivitiesException(e
					.getMessage(), e);
			throw (ex);

		}
	}

	/** {@inheritDoc} */
	public String[] findActivityByName(String name, NodeRetrievalOptions options)
			throws OpenActivitiesException {

		String[] names = null;
		OapGetHandler ghl = new OapGetHandler();
		try {
			// Autocomplete uses the reduced visibility options plus the typed `name`. 200 is
			// parsed as a simple list of names, and any status other than 404 returns null.
			HashMap<String, String> opts = getAutoCompleteUriOptions(options);
			opts.put("name", name);
			String url = _urlbuilder.urlForAutoCompleteActivity(opts);
			int r = _http.get(url, ghl);
			switch (r) {
			case HttpURLConnection.HTTP_NOT_FOUND:
				throw new NotFoundException();
			case HttpURLConnection.HTTP_OK:
				InputStream is = ghl.getResponseBodyInputStream();
				if (null != is) {
					SimpleListParser mpsp = new SimpleListParser();
					names = mpsp.parse(is, null);
				}
			default:
				break;
			}

		} catch (FeedException e) {
			throw new OpenActivitiesException(e.getMessage(), e);
		} catch (IOException e) {
			throw new OpenActivitiesException(e.getMessage(), e);
		} finally {
			ghl.closeConnection();
		}
		return names;

	}

	/** {@inheritDoc} */
	public String[] findEntriesInActivityByName(String name, String activityUuid,
			NodeRetrievalOptions options) throws OpenActivitiesException {

		String[] names = null;
		OapGetHandler ghl = new OapGetHandler();
		try {
			HashMap<String, String> opts = new HashMap<String, String>();
			opts.put("name", name);
			if (options != null) {
				// The node type is sent only when it is non-empty. None of the other retrieval
				// options apply to entry autocomplete.
				String tp = options.getType();
				if (tp != null && tp.length() > 0)
					opts.put("nodetype", tp);
			}
			String url = _urlbuilder.urlForAutoCompleteEntry(activityUuid, opts);
			int r = _http.get(url, ghl);
			switch (r) {
			case HttpURLConnection.HTTP_NOT_FOUND:
				throw new NotFoundException(activityUuid);
			case HttpURLConnection.HTTP_OK:
				InputStream is = ghl.getResponseBodyInputStream();
				if (null != is) {
					SimpleListParser mpsp = new SimpleListParser();
					names = mpsp.parse(is, null);
				}
			default:
				break;
			}

		} catch (FeedException e) {
			throw new OpenActivitiesException(e.getMessage(), e);
		} catch (IOException e) {
			throw new OpenActivitiesException(e.getMessage(), e);
		} finally {
			ghl.closeConnection();
		}
		return names;

	}

	/** {@inheritDoc} */
	public String[] findMemberDisplayNames(String name)
			throws OpenActivitiesException {
		return findMemberDisplayNames(name, false);
	}

	/** {@inheritDoc} */
	public String[] findMemberDisplayNames(String name, boolean useDirectory)
			throws OpenActivitiesException {

		String[] names = null;
		OapGetHandler ghl = new OapGetHandler();
		try {
			HashMap<String, String> opts = new HashMap<String, String>();
			opts.put("member", name);
			// `usedirectory=yes` is sent only when requested; otherwise the parameter is absent.
			if(useDirectory)
				opts.put("usedirectory", "yes");

			String url = _urlbuilder.urlForAutoCompleteMemberName(opts);
			int r = _http.get(url, ghl);
			switch (r) {
			case HttpURLConnection.HTTP_NOT_FOUND:
				throw new NotFoundException();
			case HttpURLConnection.HTTP_OK:
				InputStream is = ghl.getResponseBodyInputStream();
				if (null != is) {
					SimpleListParser mpsp = new SimpleListParser();
					names = mpsp.parse(is, null);
				}
			default:
				break;
			}

		} catch (FeedException e) {
			throw new OpenActivitiesException(e.getMessage(), e);
		} catch (IOException e) {
			throw new OpenActivitiesException(e.getMessage(), e);
		} finally {
			ghl.closeConnection();
		}
		return names;
	}

	/** {@inheritDoc} */
	public String duplicateActivity(String uuid, int duplicationType)
			throws OpenActivitiesException {

		return duplicateActivity(uuid, duplicationType, null);
	}

	/**
	 * Duplicate an activity, setting the new activity name to that provided
	 * 
	 * @param uuid
	 *            Uuid of activity to be duplicated
	 * @param duplicationType
	 *            Type of duplication
	 * @param name
	 *            New name to set on template/activity or null to inherit from
	 *            original node
	 * @return the uuid of the new activity, or null if none was created
	 * @throws OpenActivitiesException
	 */
	private String duplicateActivity(String uuid, int duplicationType,
			String name) throws OpenActivitiesException {

		String nuuid = null;

		try {
			HashMap<String, String> opts = new HashMap<String, String>();
			// The flags are checked in sequence. If both copy types are set, the later `put` wins
			// and `pattern=activity` is sent.
			if ((duplicationType & Activity.COPY_AS_PATTERN) != 0)
				opts.put("pattern", "template");

			if ((duplicationType & Activity.COPY_AS_ACTIVITY) != 0)
				opts.put("pattern", "activity");

			if ((duplicationType & Activity.DONT_COPY_MEMBERS) != 0)
				opts.put("dontCopyMembers", "on");

			if (name != null) {
				opts.put("name", name);
			}

			String url = _urlbuilder.urlForActivityDuplicate(uuid, opts);

			OapPostHandler pl = new OapPostHandler();
			int statusRec = _http.post(url, pl);
			switch (statusRec) {
			case HttpConnector2.Http_TemporaryRedirect:
				// Retry once
				if (_reposting) {
					_reposting = false;
					throw new OpenActivitiesException();
				}
				_reposting = true;
				return duplicateActivity(uuid, duplicationType, name);
			case HttpURLConnection.HTTP_NOT_FOUND:
				_reposting = false;
				throw new NotFoundException(uuid);
			// Only 201 yields the new uuid. Any other status that is not redirect or 404 returns
			// null.
			case HttpURLConnection.HTTP_CREATED:
				nuuid = pl.uuid();
				break;
			default:
				break;
			}
			if (_replayingActive)
				_replayDriver.markNodeUpdate(nuuid, new Date());
		} catch (IOException e) {
			_reposting = false;
			throw new OpenActivitiesException(e.getMessage(), e);
		}
		_reposting = false;
		return nuuid;
	}

	/** {@inheritDoc} */
	public String duplicateActivity(Activity a, int duplicationType)
			throws OpenActivitiesException {

		// Passing the activity's own name sets the duplicate's name explicitly. A null activity
		// returns null without a request.
		return a == null ? null : duplicateActivity(a.getUuid(),
				duplicationType, a.getName());
	}

	/**
	 * Regex for replacing the filename in the download URI
	 */
	public static Pattern thumbnailFilenameReplace = Pattern
			.compile("([^/]+)://([^/]+)/([^/]+)/service/download/([^/]+)/([^/]+)(\\.\\w+)?(\\?.*)?");
	/**
	 * When true, write methods map offline uuids and record node update times through
	 * `_replayDriver`. `setReplayingActive` is the only method that changes it.
	 */
	private boolean _replayingActive;

	/** {@inheritDoc} */
	public String getThumbnailUri(String downloadUri)
			throws OpenActivitiesException {

		// strip off any timestamp from the download uri
		int t = downloadUri.indexOf("?timestamp");
		// Everything from `?timestamp` onwards is dropped before matching.
		if (t != -1)
			downloadUri = downloadUri.substring(0, t);

		// The groups give scheme, host, context, node and file name. For example,
		// `.../ctx/service/download/N/report` maps to
		// `.../ctx/service/thumbnail/N/thumb_report.jpg`. A URI that does not match returns null.
		Matcher m = thumbnailFilenameReplace.matcher(downloadUri);
		String thumbnailUri = null;
		if (m.matches()) {
			String scheme = m.group(1);
			String host = m.group(2);
			String context = m.group(3);
			String node = m.group(4);
			String filename = m.group(5);
			thumbnailUri = scheme + "://" + host + "/" + context
					+ "/service/thumbnail/" + node + "/" + "thumb_" + filename
					+ ".jpg";
		}

		return thumbnailUri;
	}

	/** {@inheritDoc} */
	public void setReplayingActive(boolean on, ReplayDriver replayDriver) {
		this._replayingActive = on;
		// Turning replay on requires a driver. The driver argument is stored in both cases, so
		// turning replay off with null clears it.
		if (on && replayDriver == null)
			throw new RuntimeException(
					"A replay driver is needed when replaying is active!");
		this._replayDriver = replayDriver;
	}

	public UrlBuilder getUrlBuilder() {
		// Returns the current builder, which may already reflect a redirection found during
		// construction.
		return _urlbuilder;
	}

	/** {@inheritDoc} */
	public NodeCollection getTodos(String activityUuid,
			NodeRetrievalOptions options) throws OpenActivitiesException {
		Map<String, String> opts = getUriOptions(options);
		// The activity filter is optional; a null uuid requests to-dos across activities.
		if (activityUuid != null) {
			opts.put("activityUuid", activityUuid);
		}
		
		// `options` must be non-null here. Completed entries default to `no` unless the flag is
		// ONLY or YES.
		if (options.getIncludeCompletedEntries() == NodeRetrievalOptions.IncludeFlag.ONLY) {
			opts.put("completedTodos", "only");
		} else if (options.getIncludeCompletedEntries() == NodeRetrievalOptions.IncludeFlag.YES) {
			opts.put("completedTodos", "yes");
		}
		else {
			opts.put("completedTodos", "no");
		}

		String tasksUri = _urlbuilder.urlForTodos(opts);
		
		NodeCollection nodeColl = null;

		OapGetHandler ghl = new OapGetHandler();
		try {
			// 200 is parsed into a collection. 404 names the activity, and any other status
			// returns null.
			int r = _http.get(tasksUri, ghl);
			switch (r) {
			case HttpURLConnection.HTTP_NOT_FOUND:
				throw new NotFoundException(activityUuid);
			case HttpURLConnection.HTTP_OK:
				InputStream is = ghl.getResponseBodyInputStream();
				if (null != is) {
					NodeCollectionParser pr = new NodeCollectionParser();
					nodeColl = pr.parse(is, null);
				}
				break;

			default:
				break;
			}
		} catch (FeedException e) {
			throw new OpenActivitiesException(e.getMessage(), e);
		} catch (IOException e) {
			throw new OpenActivitiesException(e.getMessage(), e);
		} finally {
			ghl.closeConnection();
		}

		return nodeColl;
	}

	/** {@inheritDoc} */
	public List<EventLogEntry> getActivityHistory(String activityUuid,
			NodeRetrievalOptions options) throws OpenActivitiesException {
		// The activity history uses the same option map as the node queries. 200 bodies are parsed
		// into event entries, and any other status except 404 returns null.
		String url = _urlbuilder.urlForActivityHistory(activityUuid, getUriOptions(options));
		
		List<EventLogEntry> events = null;

		OapGetHandler ghl = new OapGetHandler();
		try {
			int r = _http.get(url, ghl);
			switch (r) {
			case HttpURLConnection.HTTP_NOT_FOUND:
				throw new NotFoundException(activityUuid);
			
			case HttpURLConnection.HTTP_OK:
				InputStream is = ghl.getResponseBodyInputStream();
				if (null != is) {
					EventLogParser ep = new EventLogParser();
					events = ep.parse(is, null);
				}
				break;

			default:
				break;
			}
		} catch (IOException e) {
			throw new OpenActivitiesException(e.getMessage(), e);
		} finally {
			ghl.closeConnection();
		}

		return events;
	}

	/** {@inheritDoc} */
	public List<EventLogEntry> getHistory(NodeRetrievalOptions options)
			throws OpenActivitiesException {
		// The same as the activity history, but for the user's whole history, with no activity
		// uuid in the URL.
		String url = _urlbuilder.urlForHistory(getUriOptions(options));
		
		List<EventLogEntry> events = null;

		OapGetHandler ghl = new OapGetHandler();
		try {
			int r = _http.get(url, ghl);
			switch (r) {
			case HttpURLConnection.HTTP_NOT_FOUND:
				throw new NotFoundException();
			
			case HttpURLConnection.HTTP_OK:
				InputStream is = ghl.getResponseBodyInputStream();
				if (null != is) {
					EventLogParser ep = new EventLogParser();
					events = ep.parse(is, null);
				}
				break;

			default:
				break;
			}
		} catch (IOException e) {
			throw new OpenActivitiesException(e.getMessage(), e);
		} finally {
			ghl.closeConnection();
		}

		return events;
	}


	public String createActivityNodeWithEmail(String activityUuid, ActivityNode node, final Content content)
		throws OpenActivitiesException {

	String uuid;
	try {	
			// Deretry logic
			InputStream is;
			// Only the first attempt reads the content stream, into the static `_streamdata`. A
			// retry after a redirect reuses that string because the original stream has already
			// been consumed.
			if (!_reposting){
				is = content.getInputStream();
				_streamdata = StringHelper.convertIPStreamToString(is);
			}
			OapContentPostHandler pl = new OapContentPostHandler();
			pl.setFileName(content.getFileName());
			pl.setContentType(content.getMimeType()); 
			is = StringHelper.convertStringtoStream(_streamdata);
			pl.setInputStream(is); 

			String url = _urlbuilder.urlForActivity(activityUuid);
			int timeout = 0;

			// We'll post only once as the redirect logic will make this call 
			// again when needed.
			int statusRec;
			if (_replayingActive)
				timeout = 300 * 1000; // replay knows it might be slow
			statusRec = _http.post(url, pl, timeout);
			switch (statusRec) {
			// This follows the same one-retry rule as `duplicateActivity`. A second redirect
			// clears the flag and reports the status-code error.
			case HttpConnector2.Http_TemporaryRedirect:
				if (_reposting) {
					_reposting = false;
					throw new OpenActivitiesException(_resources.getString(
					"err.create.activitynode", new Object[] { new Integer(
							statusRec) }));
				}
				_reposting = true;
				return createActivityNodeWithEmail(activityUuid, node, content);
			case HttpURLConnection.HTTP_CREATED:
				break;
			// Any status other than 201 or a redirect clears both static fields before failing, so
			// the next call reads its own content.
			default:
				_reposting = false;
				_streamdata = "";
				throw new OpenActivitiesException(_resources.getString(
						"err.create.activitynode", new Object[] { new Integer(
								statusRec) }));
			}

			uuid = pl.uuid();
			node.setUuid(uuid);
			
			// A node with no type is marked as a file before its metadata is sent.
			if (node.getType() == null)
				node.setType("activities/file");

			// post the update as well
			updateActivityNode(node);

		} catch (OpenActivitiesException e) {
			_reposting = false;
			_streamdata = "";
			throw e;
		} catch (IOException e) {
			_reposting = false;
			_streamdata = "";
			OpenActivitiesException ex = new OpenActivitiesException(e
					.getMessage(), e);
			throw (ex);
			
		}
		// Clearing both fields after success keeps this call's data from being reused by the next
		// upload.
		_reposting = false;
		_streamdata = "";
		return uuid;
	}

	/**
	 * @param nc
	 * 
	 * hide system tag nodes and adjust node total accordingly 
	 * @return the filtered collection, or nc itself if it has no system nodes
	 */
	private NodeCollection removeSystemNodes(NodeCollection nc){
		// For example, five nodes with two tagged `__system_tag__` (in any case) give a new
		// collection of three nodes, total 3, with the original tags. If all five are system
		// nodes, the result has empty nodes and tags and a total of 0. With no system nodes, `nc`
		// itself is returned, keeping the server's total.
		NodeSummary[] nodes = nc.getNodes();
		
		boolean filter = false;
		
		List<NodeSummary> summaries = new ArrayList<NodeSummary>(); 
		for(NodeSummary ns:nodes){
			boolean systemNode=false;
			String[] tags = ns.getTagNames();
			if(tags!=null){
				for(String s:tags){
					if("__system_tag__".equalsIgnoreCase(s)){
						systemNode = true;
						break;
					}
				}
			}
			if(systemNode){
				filter = true;
			}else{
				summaries.add(ns);
			}
		}
		if(filter==false)
			return nc; // leave as is
		
		NodeCollection rv = new NodeCollection();
		// The total is recounted from the kept nodes; the total the server reported for the
		// unfiltered feed is not reused.
		int total = summaries.size();
		if(total ==0){
			rv.setNodes(new NodeSummary[0]);
			rv.setTotal(0);
			rv.setTags(new Tag[0]);
			
		}else{
			rv.setNodes(summaries.toArray(new NodeSummary[total]));
			rv.setTotal(total);
			rv.setTags(nc.getTags());
		}
		return rv;
	
	}
	

	
}
