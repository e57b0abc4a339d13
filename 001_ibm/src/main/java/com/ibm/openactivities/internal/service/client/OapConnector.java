/*
 * Implements a client for a remote server's Atom-based REST interface: each public operation
 * builds a URL with the UrlBuilder, serializes any entity into an in-memory Atom document, and
 * sends it through the HttpConnector with a small handler object that sets request headers and
 * captures response data such as the X-UUID header, other headers and the body stream. Responses
 * are parsed into data objects by the atom2 parsers, and HTTP, SAX and IO failures are rewrapped
 * as OpenActivitiesException. While replay mode is on, offline uuids are mapped to online ones and
 * changed uuids are reported to the ReplayDriver. Server version and clock skew are fetched once
 * and cached.
 */
package com.ibm.openactivities.internal.service.client;

import com.ibm.openactivities.atom.exception.FeedException;
import com.ibm.openactivities.atom.exception.UnacceptableContentException;
import com.ibm.openactivities.atom.util.AtomHelper;
import com.ibm.openactivities.atom2.serializer.AclSerializer;
import com.ibm.openactivities.atom2.serializer.ActivityNodeSerializer;
import com.ibm.openactivities.atom2.serializer.ActivitySerializer;
import com.ibm.openactivities.atom2.serializer.StatementSerializer;
import com.ibm.openactivities.atom2.serializer.TagSerializer;
import com.ibm.openactivities.atom2.util.UrlBuilder;
import com.ibm.openactivities.atom2.xml.AclParser;
import com.ibm.openactivities.atom2.xml.ActivityNodeParser;
import com.ibm.openactivities.atom2.xml.ActivityParser;
import com.ibm.openactivities.atom2.xml.MemberProfileArrayParser;
import com.ibm.openactivities.atom2.xml.NodeCollectionParser;
import com.ibm.openactivities.atom2.xml.SimpleListParser;
import com.ibm.openactivities.atom2.xml.StatementParser;
import com.ibm.openactivities.atom2.xml.TagParser;
import com.ibm.openactivities.client.OpenActivitiesServer;
import com.ibm.openactivities.data.Acl;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.Activity;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.data.EventLogEntry;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.RetrievalOptions;
import com.ibm.openactivities.data.Statement;
import com.ibm.openactivities.data.Tag;
import com.ibm.openactivities.data.TagRetrievalOptions;
import com.ibm.openactivities.exception.AuthorizationException;
import com.ibm.openactivities.exception.NotFoundException;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.exception.OpenActivitiesRuntimeException;
import com.ibm.openactivities.internal.service.client.resources.ClientResourceHelper;
import com.ibm.openactivities.util.LogUtil;
import com.ibm.openactivities.util.ResourceBundleHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.params.HttpParams;
import org.apache.commons.httpclient.util.DateUtil;
import org.xml.sax.SAXException;

/**
 * Connector for working with Activities server instance available on the internet.
 * 
 */
public class OapConnector implements IOapOnlineConnector
{
	/**
	 * Localized message lookup; supplies the texts for the err.acl.request and
	 * err.create.activitynode keys used below when a response status is not the expected one.
	 */
	ResourceBundleHelper _resources = ClientResourceHelper.getResourceHelper();

	/** buffer size used to serialize feed/entry */
	private static final int SERIALIZER_BUFFER_SIZE = 1024;

	/** response header carrying the uuid of a created resource */
	private static final String HEADER_X_UUID = "X-UUID";

	/**
	 * Conditional-GET header; OapGetHandler adds it only when built with a non-null date,
	 * formatted by the HttpClient DateUtil into an HTTP date string.
	 */
	private static final String HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";

	/** HTTPCLIENT param storing the user-agent override value */
	protected static final String HTTPPARAM_USERAGENT = "oa.user.agent";

	/** Jvm system property storing httpclient's default user-agent value */
	protected static final String PROP_USERAGENT = "httpclient.useragent";

	/** default user-agent header value */
	protected static final String DFLT_USERAGENT = "OAP/0.1";

	/**
	 * Resolved once in the constructor and stamped as the User-Agent header by DefaultOapHandler.
	 */
	private String _userAgent;

	/** default contextroot */
	private static final String DFLT_CONTEXTROOT = "activities";

	/** HTTPCLIENT param to control whether or not input stream is buffered/debugged */
	private static final String HTTPPARAM_TRACERESPONSE = "oa.trace.response";

	/**
	 * True when the HttpClient params hold any value for oa.trace.response; each 200 response body
	 * is then copied to a temporary file by cacheInputStream before it is parsed.
	 */
	private boolean _traceInputStream = false;

	/** default version of the server if we can't successfully perform version discovery */
	private static final String DEFAULT_VERSION = "1.0.0";

	//store the server info
	private OpenActivitiesServer _serverDetails = null;

	// synchronization support
	private ReplayDriver _replayDriver;

	/**
	 * When true, write operations map offline uuids to online ones and report updated uuids to
	 * _replayDriver; set only through setReplayingActive, which demands a driver in that case.
	 */
	boolean _replayingActive;

	/**
	 * Wraps the HttpClient given to the constructor; every request in this class goes through it,
	 * and its get, post, put and delete calls return the HTTP status code that the methods below
	 * branch on.
	 */
	private HttpConnector _http;

	/*-------------------------------------------------------------
	 * Default HTTP Handler
	 *-------------------------------------------------------------
	 */

	protected class DefaultOapHandler implements HttpConnector.HttpHandler
	{

		/**
		 * Turns on HttpClient authentication handling for the method and adds the resolved user
		 * agent; registered in the constructor as the connector's default handler.
		 */
		public void onHttpRequest(HttpMethodBase method)
		{
			method.setDoAuthentication(true);
			method.addRequestHeader("User-Agent", _userAgent);
		}

		/**
		 * Nothing is done with the response here; status handling is left to the per-call handlers
		 * and the methods that read the returned status.
		 */
		public void onHttpResponse(int statusCode, HttpMethodBase method) { return; }

	}

	/*-------------------------------------------------------------
	 * Resource Add/Update HTTP Handlers
	 *-------------------------------------------------------------
	 */

	/** Use this base class for entry POST + PUT operations */
	protected class OapResourceUpdateHandler
	{
		/**
		 * Request body to send; it may stay null, as for the completion, priority and tune-in/out
		 * PUTs, in which case no entity is attached and only the Content-Type header is set.
		 */
		protected InputStream _src;

		public void setRequestEntitySource(InputStream src) {
			_src = src;
		}

		/**
		 * Shared by the POST and PUT handlers. Content-Type is set here first so that the content
		 * handlers can overwrite it afterwards with the real MIME type of an uploaded file.
		 */
		public void onRequest(EntityEnclosingMethod putmethod) {
			putmethod.setRequestHeader("Content-Type", "application/atom+xml");
			if (_src != null)
				putmethod.setRequestEntity(new InputStreamRequestEntity(_src));
		}

	}

	/** Activities post handler */
	protected class OapPostHandler extends OapResourceUpdateHandler implements HttpConnector.PostHandler
	{

		/**
		 * Uuid of the created resource, read from the X-UUID response header; it stays null unless
		 * the status is 201 Created and the header is present.
		 */
		protected String _uuid;

		protected OapPostHandler() {
			super();
		}

		public String uuid() {
			return _uuid;
		}

		public void onPostRequest(PostMethod method) {
			onRequest(method);
		}

		// post - get uuid

		public void onPostResponse(int statusCode, PostMethod method) {
			// Only a 201 Created carries the new uuid; any other status leaves _uuid as it was,
			// which is null on a fresh handler, so callers such as createActivity then return
			// null.
			if (statusCode == HttpServletResponse.SC_CREATED) {
				Header uuid = method.getResponseHeader(HEADER_X_UUID);
				if (uuid != null)
					_uuid = uuid.getValue();
			}
		}

		/**
		 * Closes the request entity source, if one was set, logging a failure at FINE rather than
		 * throwing.
		 */
		public void closeStream() {
			if (_src != null)
				try
				{
					_src.close();
				}
				catch (Exception e)
				{
					LogUtil.getLogger().log(Level.FINE, "OapPostHandler stream closed failed: " +e.toString());
				}
		}
	}

	/** Activities with mime type post handler */

	protected class OapContentPostHandler extends OapPostHandler
	{
		/**
		 * Content handlers send a raw file instead of an Atom entry: _contentType replaces the
		 * Atom type, _fileName becomes the Slug header, and _location records the Location header
		 * of the created resource.
		 */
		protected String _contentType;
		protected String _fileName;
		protected String _location;

		protected OapContentPostHandler() {
			super();
		}

		/** Get the location uri.  Only valid if onPostResponse has been processed */
		public String location() {
			return _location;
		}

		public void setContentType(String contenttype) {
			_contentType = contenttype;
		}

		public void setFileName(String filename) {
			_fileName = filename;
		}

		/**
		 * onRequest sets application/atom+xml and attaches the stream; the following
		 * setRequestHeader then replaces that Content-Type with the file's own MIME type. The Slug
		 * value is derived from the file name by AtomHelper and the header is omitted when no name
		 * was given.
		 */
		public void onPostRequest(PostMethod method) {
			onRequest(method);
			method.setRequestHeader("Content-Type", _contentType);
			if (_fileName != null)
				method.setRequestHeader("Slug", AtomHelper.getSlugFilename(_fileName));
		}

		public void onPostResponse(int statusCode, PostMethod method) {
			// The parent call records the X-UUID value; on 201 the Location header of the new
			// media resource is kept as well.
			super.onPostResponse(statusCode, method);
			if (statusCode == HttpServletResponse.SC_CREATED) {
				_location = method.getResponseHeader("Location").getValue();
			}
		}
	}

	/** Activities put handler */
	protected class OapPutHandler extends OapResourceUpdateHandler implements HttpConnector.PutHandler
	{
		protected OapPutHandler() {
			super();
		}

		/**
		 * PUT bodies are prepared exactly like POST bodies, including the Atom Content-Type.
		 */
		public void onPutRequest(PutMethod method) { onRequest(method); }

		/**
		 * Success is judged by the caller from the code that the connector's put returns.
		 */
		public void onPutResponse(int statusCode, PutMethod method) { return; }
	}

	/** Activities with mime type put handler */
	protected class OapContentPutHandler extends OapPutHandler
	{
		protected String _contentType;
		protected String _fileName;
		protected String _location;

		protected OapContentPutHandler() {
			super();
		}

		/** Get the location uri.  Only valid if onPutResponse has been processed */
		public String location() {
			return _location;
		}

		public void setContentType(String contenttype) {
			_contentType = contenttype;
		}

		public void setFileName(String filename) {
			_fileName = filename;
		}

		/**
		 * Same header order as the content POST: Atom type first, then overwritten by the file's
		 * MIME type, plus an optional Slug header.
		 */
		public void onPutRequest(PutMethod method) {
			onRequest(method);
			method.setRequestHeader("Content-Type", _contentType);
			if (_fileName != null)
				method.setRequestHeader("Slug", AtomHelper.getSlugFilename(_fileName));
		}

		/**
		 * Location is captured only when the server answers 201 Created; updateActivityNode with
		 * contents expects 204 and so never reads it.
		 */
		public void onPutResponse(int statusCode, PutMethod method) {
			super.onPutResponse(statusCode, method);
			if (statusCode == HttpServletResponse.SC_CREATED) {
				_location = method.getResponseHeader("Location").getValue();
			}
		}
	}

	/*-------------------------------------------------------------
	 * Resource Retrieval Handlers
	 *-------------------------------------------------------------
	 */

	/** Activities resource get handler - returns input stream handle */
	protected class OapGetHandler implements HttpConnector.GetHandler
	{
		/**
		 * Response body stream; set only for a 200 response and left open until closeConnection
		 * runs or, for getContent, until the caller closes it.
		 */
		private InputStream _body;

		private String _mimeType;

		/**
		 * When non-null, sent as If-Modified-Since so that an unchanged resource can be answered
		 * without a body.
		 */
		private Date _lastModSince;

		private String _title;

		/**
		 * Raw Content-Length header text, parsed on demand by getContentLength.
		 */
		private String _contentLength;

		private String _serverVersion;

		/**
		 * Server clock in milliseconds from the X-ServerTime header; 0 means the header was absent
		 * or not a number.
		 */
		private long _serverTime = 0;

		/**
		 * Kept so that closeConnection and getContent can release the underlying connection after
		 * the body is read.
		 */
		private GetMethod _getMethod;

		/** Default constructor */
		public OapGetHandler() {
			_lastModSince = null;
		}

		/** Constructor for checking if-last-modified-since */
		public OapGetHandler(Date lastModifiedSince) {
			// Builds a conditional getter: the given date is sent as If-Modified-Since by
			// onGetRequest, and a null date behaves like the default constructor.
			_lastModSince = lastModifiedSince;
		}

		/** Return the open input stream from the server, null if not set
		 *  @ return InputStream     Open Input Stream
		 */
		public InputStream getResponseBodyInputStream() {
			return _body;
		}

		public String getMimeType() {
			return _mimeType;
		}

		public String getTitle() {
			return _title;
		}

		public String getServerVersion() {
			return _serverVersion;
		}

		public long getServerTime() {
			return _serverTime;
		}

		/**
		 * Parses the stored header on each call, so "1024" gives 1024; with no Content-Length
		 * header the result is 0.
		 */
		public long getContentLength() {
			return (_contentLength != null ? Long.parseLong(_contentLength) : 0);
		}

		/**
		 * Runs before the request is sent. The method is stored here so the connection can be
		 * released later even when the response never produces a body.
		 */
		public void onGetRequest(GetMethod method) {
			if (_lastModSince != null) {
				method.setRequestHeader(HEADER_IF_MODIFIED_SINCE, DateUtil.formatDate(_lastModSince));
			}
			// store a handle to the getter for content release
			_getMethod = method;
		}

		public void onGetResponse(int statusCode, GetMethod method) {
			// Each response starts by clearing body and MIME type, so any status other than 200,
			// such as 404 or a 304 Not Modified after If-Modified-Since, leaves
			// getResponseBodyInputStream returning null and the callers skip parsing.
			_body = null;
			_mimeType = null;
			if (statusCode == HttpServletResponse.SC_OK) {
				// OK
				try
				{
					Header title = method.getResponseHeader("Title");
					if (title != null)
						_title = title.getValue();
					if (_title != null)
						try
						{
							// The Title header may hold RFC 2047 encoded words; MimeUtility turns
							// them into plain text, and getContent uses the result as the file
							// name.
							_title = MimeUtility.decodeText(_title);
						}
						catch (java.io.UnsupportedEncodingException uee)
						{
							// Unknown charset: keep the raw header value.
							LogUtil.traceMessage("OapConnector:OapGetHandler", "onGetResponse",
									"Unable to decode Title header value "+_title);
						}

					Header version = method.getResponseHeader("X-APIVersion");
					if (version != null)
						_serverVersion = version.getValue();

					//	get the server time value from our custom header
					Header serverTimeHeader = method.getResponseHeader("X-ServerTime");

					// Reset before reading so a missing or unparseable header reads as 0, which
					// getServerDetails treats as no skew.
					_serverTime = 0;
					if (serverTimeHeader != null)
					{
						try
						{
							_serverTime = Long.parseLong(serverTimeHeader.getValue());
						}
						catch (NumberFormatException nfex)
						{
							_serverTime = 0;
							LogUtil.traceMessage("OapConnector:OapGetHandler", "onGetResponse",
									"Unable to interpret X-ServerTime header value "+serverTimeHeader.getValue());									
						}
					}
					// Content-Type is read without a null check, so a 200 response must carry that
					// header.
					_mimeType = method.getResponseHeader("Content-Type").getValue();
					Header contentLength = method.getResponseHeader("Content-Length");
					if (contentLength != null) 
						_contentLength = contentLength.getValue();
					// The stream is read lazily by the parsers; with tracing on it is swapped for
					// a temp-file copy so the raw response stays on disk for inspection.
					_body = method.getResponseBodyAsStream();
					if (_traceInputStream)
						_body = cacheInputStream(_body);
				}
				catch (IOException e)
				{
					// An IOException while reading headers or opening the body is printed and not
					// rethrown; the body then stays null, so callers see no data instead of an
					// exception.
					e.printStackTrace();
				}
			}
		}

		/**
		 * Close the response input stream and release the connection to the server.
		 */
		public void closeConnection()
		{
			// Closes the body first, ignoring close errors, and then releases the connection in
			// finally so HttpClient can reuse it. Works even when no request was made, since both
			// fields are null-checked.
			try
			{
				if (_body != null)
					_body.close();
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (_getMethod != null)
					_getMethod.releaseConnection();
			}
		}

		/**
		 * Exposed so getContent can hand the live method to Content, letting the caller release
		 * the connection after streaming.
		 */
		public GetMethod getGetter() {
			return _getMethod;
		}
	}

	/*-------------------------------------------------------------
	 * Connector Implementation
	 *-------------------------------------------------------------
	 */

	/**
	 * Constructor; a null context root falls back to the default context root.
	 * 
	 */
	public OapConnector(HttpClient httpClient, String contextRoot)
	{
		// All configuration is read from the client's params; the user agent is taken from
		// oa.user.agent, then from the httpclient.useragent system property, then the OAP/0.1
		// default.
		HttpParams params = httpClient.getParams();

		//	retrieve the user agent header value we should use on our requests 
		_userAgent = (String)params.getParameter(HTTPPARAM_USERAGENT);
		
		//	if that is null, retrieve the value we should default to 
		if (_userAgent == null) _userAgent = System.getProperty(PROP_USERAGENT, null);
		
		//	if that is null, configure our default user agent header
		if (_userAgent == null) _userAgent = DFLT_USERAGENT;

		// Presence alone enables tracing; the parameter's value is not inspected.
		_traceInputStream = params.getParameter(HTTPPARAM_TRACERESPONSE) != null;
		if (_traceInputStream)
			System.out.println("DEBUG:  HTTP client response debugging enabled");

		// The default handler is installed here so it is in place before any request is made
		// through _http.
		_http = new HttpConnector(httpClient);

		//  set the default oap handler
		_http.setDefaultHttpHandler(new DefaultOapHandler());

		// set contextroot and build a builder
		if (contextRoot == null)
			contextRoot = DFLT_CONTEXTROOT;
		// A null context root falls back to the default constant; the builder combines it with the
		// client's host for every URL in this class.
		_urlbuilder = new UrlBuilder(httpClient.getHost(), contextRoot);

		//	keep this handy for future generation of the OpenActivitiesServer object
		_serverName = httpClient.getHostConfiguration().getHost();
	}

	// ---- Build Methods ----

	/** Server info; discovered */
	public OpenActivitiesServer getServerDetails()
	{
		long serverTimeSkew = 0;
		// Details are fetched once and cached in _serverDetails; later calls return the same
		// object without contacting the server.
		if (_serverDetails == null)
		{
			//	create a getter handler and obtain the version from the server
			OapGetHandler getHandler = new OapGetHandler();
			String versionUri = _urlbuilder.urlForVersion();

			try
			{
				//	trace the retrieve request
				if (LogUtil.isTraceEnabled()) LogUtil.traceMessage("OapConnector", "getServerDetails",
						"About to retrieve the Activities server details from... "+versionUri);
				
				//	invoke the http request through our http connector
				if (_http.get(versionUri, getHandler) == HttpServletResponse.SC_OK)
				{
					// Skew is server clock minus local clock in milliseconds; a server time of
					// 1,000,500 read at local time 1,000,000 gives 500. A zero server time,
					// meaning no usable header, gives a skew of 0.
					if (getHandler.getServerTime() > 0)
						serverTimeSkew = getHandler.getServerTime() - System.currentTimeMillis();
					else
						serverTimeSkew = 0;					
					// The version comes from the X-APIVersion header and is null if a 200 response
					// lacks that header.
					_serverDetails = new OpenActivitiesServerImpl(_serverName, getHandler.getServerVersion(), serverTimeSkew);
				}
			}
			catch (Throwable any)
			{
				// Any failure, including runtime errors, is logged at WARNING and rethrown
				// unchecked, because this method declares no checked exception.
				LogUtil.getLogger().log(Level.WARNING, any.toString());
				throw new RuntimeException("Failure accessing Activities server", any);
			}
			finally
			{
				// Always released, whether the version request succeeded, failed or threw.
				getHandler.closeConnection();
			}

			// Reached when the status was not 200: the server is taken as version 1.0.0 with zero
			// skew, and this fallback is cached just like a real answer.
			if (_serverDetails == null)
			{
				//	no server details came back, so we assume the most basic 1.0 server
				_serverDetails = new OpenActivitiesServerImpl(_serverName, DEFAULT_VERSION, 0);
			}
					
			//	trace and return the result
			if (LogUtil.isTraceEnabled()) 
				LogUtil.traceMessage("OapConnector", "getServerDetails",
						"Server time skew = "+serverTimeSkew);
		}
		return _serverDetails;
	}

	//------------------------------------------------------------------
	//	activity hooks

	public String createActivity(Activity newActivity)
		throws OpenActivitiesException
	{
		// Result is the uuid from the X-UUID header of a 201 answer, or null otherwise; the same
		// value is written back into newActivity.
		String uuid = null;
		try
		{
			//	serialize the activity atom entry to the open resource stream
			ActivitySerializer ser = new ActivitySerializer(newActivity);
			// The entry is serialized fully into memory, starting from a 1024-byte buffer, and the
			// POST body is a ByteArrayInputStream over the first count() bytes written.
			SharedByteArrayOutputStream baos = new SharedByteArrayOutputStream(SERIALIZER_BUFFER_SIZE);
			ser.writeTo(baos);

			//	place the byte array output stream into a new post handler 
			OapPostHandler postHandler = new OapPostHandler();
			postHandler.setRequestEntitySource(new ByteArrayInputStream(baos.getByteArray(), 0, baos.count()));

			//	if the created activity has a parent, create a sub-activity under that parent
			//	otherwise simply add the activity to the root of the member's list.
			String createUri = null;
			// A non-empty parent uuid makes this a sub-activity posted to the parent's activity
			// URL; a null or empty one posts to the user's own activity list.
			if (newActivity.getParentUuid() != null && newActivity.getParentUuid().length() != 0)
			{
				String parentUuid = newActivity.getParentUuid();
				
				// map offline UUID to Online UUID
				if (_replayingActive)
					parentUuid = SynchDriver.getCommandProcessor().mapOffLineToOnLineUuid(parentUuid);

				// In replay mode the parent uuid was mapped from its offline form first, so the
				// URL names the online parent.
				createUri = _urlbuilder.urlForActivity(parentUuid);
			}
			else
			{
				createUri = _urlbuilder.urlForMyActivities(null);
			}

			// The status code is not consulted here; the result depends only on the uuid captured
			// by postHandler.
			_http.post(createUri, postHandler);

			//	return uuid of new instance
			uuid = postHandler.uuid();
			newActivity.setUuid(uuid);
			if (_replayingActive) {
				// Reports the new uuid to the replay driver with the current time.
				_replayDriver.markNodeUpdate(uuid, new Date());
			}
		}
		catch (SAXException ex)
		{
			// Serializer, HTTP and IO failures are rewrapped with the caught exception as cause, a
			// pattern repeated by the methods below.
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (HttpException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (IOException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		return uuid;
	}

	/**
	 * PUTs the serialized activity to its node URL; a 404 becomes NotFoundException and other
	 * statuses are accepted.
	 */
	public void updateActivity(Activity updatedActivity) throws OpenActivitiesException, NotFoundException
	{
		try
		{
			//	serialize the activity atom entry to the open resource stream
			ActivitySerializer ser = new ActivitySerializer(updatedActivity);
			SharedByteArrayOutputStream baos = new SharedByteArrayOutputStream(SERIALIZER_BUFFER_SIZE);
			ser.writeTo(baos);

			//	place the byte array output stream into a new put handler 
			OapPutHandler putHandler = new OapPutHandler();
			putHandler.setRequestEntitySource(new ByteArrayInputStream(baos.getByteArray(), 0, baos.count()));

			//	access the activity
			String objectUuid = updatedActivity.getUuid();

			// map offline UUID to Online UUID
			if (_replayingActive)
				objectUuid = SynchDriver.getCommandProcessor().mapOffLineToOnLineUuid(objectUuid);

			// In replay mode the URL is built from the mapped uuid, and that same mapped uuid is
			// reported to the replay driver.
			String updateUri = _urlbuilder.urlForNode(objectUuid);

			int status = _http.put(updateUri, putHandler);
			if (status == HttpServletResponse.SC_NOT_FOUND)
				throw new NotFoundException();

			if (_replayingActive) {
				_replayDriver.markNodeUpdate(objectUuid, new Date());
			}

		}
		catch (SAXException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (HttpException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (IOException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
	}

	public Activity getActivityByUuid(String uuid) throws OpenActivitiesException
	{
		// Without options no feed URL or date is passed, so the node feed URL is taken from the
		// activity entry itself.
		return getActivityByAtomUri(_urlbuilder.urlForNode(uuid), null, null);
	}

	/**
	 * The feed URL is built from the options and overrides the one named in the entry, and the
	 * options' last-modified date makes that feed fetch conditional.
	 */
	public Activity getActivityByUuid(String uuid, NodeRetrievalOptions options) throws OpenActivitiesException
	{
		// Get Activity Atom collection from the server
		return getActivityByAtomUri(_urlbuilder.urlForNode(uuid),
				_urlbuilder.urlForActivity(uuid, getUriOptions(options)),
				(options == null ? null : options.getLastmodSince()));
	}

	/** Retrieves an activity together with its nodes and its ACL */
	protected Activity getActivityByAtomUri(String atomUrl, String overrideFeedUrl, Date lastModified)
		throws OpenActivitiesException
	{
		// Up to three requests in order: the activity entry, its node feed if a feed URL is known,
		// then its ACL. Returns null when the entry request gives a status other than 200 or 404.
		Activity activity = null;

		// Get Activity Atom collection from the server
		OapGetHandler getHandler = new OapGetHandler();
		// A second handler is used because the first one still holds its connection until the
		// finally block.
		OapGetHandler getAclHandler = new OapGetHandler();
		try
		{
			int retCode = _http.get(atomUrl, getHandler);
			if (retCode == HttpServletResponse.SC_NOT_FOUND)
				throw new NotFoundException();

			if (retCode == HttpServletResponse.SC_OK)
			{
				InputStream istream = getHandler.getResponseBodyInputStream();
				if (istream != null)
				{
					ActivityParser parser = new ActivityParser();
					// The parser also keeps the feed and ACL links found in the entry, which are
					// read below.
					activity = parser.parseActivity(istream, null);

					String feedUri = (overrideFeedUrl != null ? overrideFeedUrl : parser.getFeedUri());
					if (feedUri != null)
					{
						// Nested fetch with its own handler and connection; the collection is
						// attached only when it reports more than zero nodes, so an empty or
						// unchanged feed leaves the activity's node collection untouched.
						NodeCollection nodes = getNodeCollectionByAtomUri(feedUri, lastModified);
						if (nodes != null && nodes.getTotal() > 0)
							activity.setNodeCollection(nodes);
					}
					String aclUri = parser.getAclUri();
					// The ACL URI comes from the parsed entry; any status other than 200 aborts
					// with a localized error, so no activity is returned without its ACL.
					retCode = _http.get(aclUri,  getAclHandler);
					if (retCode != HttpServletResponse.SC_OK)
						throw new UnacceptableContentException(_resources.getString("err.acl.request"));
					AclParser aclParser = new AclParser();
					activity.setAcl(aclParser.parseAcl(getAclHandler.getResponseBodyInputStream()));
				}
			}
		}
		catch (FeedException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (HttpException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (IOException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		finally
		{
			// Both handlers are closed even when only one request was made.
			getHandler.closeConnection();
			getAclHandler.closeConnection();
		}
		return activity;
	}

	/**
	 * Get a list of activities associated with the current user that conform to
	 * the specified criteria
	 * 
	 * @param retrievalOptions	Object that allows selection criteria to be specified
	 * @return {@link NodeCollection} of the matching activities
	 */
	public NodeCollection getActivities(NodeRetrievalOptions retrievalOptions) throws OpenActivitiesException
	{
		// Lists the user's activities with the options turned into query parameters by
		// getUriOptions.
		String activitiesAtomUrl = _urlbuilder.urlForMyActivities(getUriOptions(retrievalOptions));

		return getNodeCollectionByAtomUri(activitiesAtomUrl, 
				(retrievalOptions == null ? null : retrievalOptions.getLastmodSince()));
	}

	/**
	 * Search for activities by name
	 * @param retrievalOptions Options specifying
	 * @param name of the activity
	 * @return {@link NodeCollection} of the matching activities
	 * @throws OpenActivitiesException
	 */
	public NodeCollection getActivitiesByName(String name, NodeRetrievalOptions retrievalOptions) throws OpenActivitiesException
	{
		// The name filter travels as the title parameter; with a null name this behaves like
		// getActivities.
		HashMap options = getUriOptions(retrievalOptions);
		if (name != null)
			options.put("title", name);
		String activitiesAtomUrl = _urlbuilder.urlForMyActivities(options);

		return getNodeCollectionByAtomUri(activitiesAtomUrl, (retrievalOptions == null ? null : retrievalOptions.getLastmodSince()));
	}

	public NodeCollection getNodesInActivity(String activityUuid, NodeRetrievalOptions retrievalOptions) throws OpenActivitiesException
	{
		// Builds the activity's node feed URL through the general urlFor overload, passing the
		// option map as query parameters.
		String nodesAtomUrl = _urlbuilder.urlFor(
				activityUuid, null, -1, false, null, null, 3, getUriOptions(retrievalOptions));

		return getNodeCollectionByAtomUri(nodesAtomUrl, (retrievalOptions == null ? null : retrievalOptions.getLastmodSince()));
	}

	public NodeCollection getAllNodes(NodeRetrievalOptions retrievalOptions) throws OpenActivitiesException
	{
		NodeCollection nodes = null;
		String allNodesAtomUrl;
		// Completed ONLY is checked before tuned-out ONLY, so with both set the completed URL is
		// used; any other combination uses the everything URL with the flags as query parameters.
		if (retrievalOptions != null && retrievalOptions.getIncludeCompleted() == NodeRetrievalOptions.IncludeFlag.ONLY)
			allNodesAtomUrl = _urlbuilder.urlForCompleted(getUriOptions(retrievalOptions));
		else if ((retrievalOptions != null && retrievalOptions.getIncludeTunedOut() == NodeRetrievalOptions.IncludeFlag.ONLY))
			allNodesAtomUrl = _urlbuilder.urlForTunedout(getUriOptions(retrievalOptions));
		else
			allNodesAtomUrl = _urlbuilder.urlForEverything(getUriOptions(retrievalOptions));

		nodes = getNodeCollectionByAtomUri(allNodesAtomUrl, (retrievalOptions == null ? null : retrievalOptions.getLastmodSince()));
		return nodes;
	}

    public NodeCollection getActivitiesRelatedToUri(String iri, NodeRetrievalOptions options) throws OpenActivitiesException
    {
        // The related URI is added after the option map is built, so it always ends up as the uri
        // parameter.
        HashMap optionsMap = getUriOptions(options);
        optionsMap.put("uri", iri);
        String activitiesAtomUrl = _urlbuilder.urlFor((String)null, 13, optionsMap); 
        return getNodeCollectionByAtomUri(activitiesAtomUrl, options == null ? null : options.getLastmodSince());
    }

	public NodeCollection getChildren(String uuid, NodeRetrievalOptions retrievalOptions) throws OpenActivitiesException
	{
		// Child, descendant and ancestor feeds share this call shape and differ only in the URL
		// kind passed to urlFor.
		String childUrl = _urlbuilder.urlFor(
				uuid, null, -1, false, null, null, 50, getUriOptions(retrievalOptions));

		return getNodeCollectionByAtomUri(childUrl, (retrievalOptions == null ? null : retrievalOptions.getLastmodSince()));
	}

	public NodeCollection getDescendents(String uuid, NodeRetrievalOptions retrievalOptions) throws OpenActivitiesException
	{
		String descendentsUrl = _urlbuilder.urlFor(
				uuid, null, -1, false, null, null, 25, getUriOptions(retrievalOptions));

		return getNodeCollectionByAtomUri(descendentsUrl, (retrievalOptions == null ? null : retrievalOptions.getLastmodSince()));
	}

	public NodeCollection getAncestors(String uuid, NodeRetrievalOptions retrievalOptions) throws OpenActivitiesException
	{
		String ancestorsUrl = _urlbuilder.urlFor(
				uuid, null, -1, false, null, null, 24, getUriOptions(retrievalOptions));

		return getNodeCollectionByAtomUri(ancestorsUrl, (retrievalOptions == null ? null : retrievalOptions.getLastmodSince()));
	}

	/**
	 * Shared by every node-list query. A 404 raises NotFoundException, while any other status
	 * besides 200, such as 304 when lastModified is set and nothing changed, returns null rather
	 * than an empty collection.
	 */
	protected NodeCollection getNodeCollectionByAtomUri(String atomUrl, Date lastModified) throws OpenActivitiesException
	{
		NodeCollection nodes = null;

		// The date, if any, becomes an If-Modified-Since header through OapGetHandler.
		OapGetHandler getHandler = new OapGetHandler(lastModified);
		try
		{
			int retCode = _http.get(atomUrl, getHandler);
			if (HttpServletResponse.SC_NOT_FOUND == retCode)
				throw new NotFoundException();

			if (HttpServletResponse.SC_OK == retCode)
			{
				InputStream istream = getHandler.getResponseBodyInputStream();
				if (istream != null)
				{
					NodeCollectionParser collectionParser = new NodeCollectionParser();
					nodes = collectionParser.parse(istream, null);
				}
			}
		}
		catch (FeedException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (HttpException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (IOException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		finally
		{
			getHandler.closeConnection();
		}
		return nodes;
	}

	/**
	 * Translates node retrieval options into query parameters; null options give an empty map, so
	 * callers can always add their own entries to the result.
	 */
	private HashMap getUriOptions(NodeRetrievalOptions options)
	{
		HashMap map = new HashMap();
		if (options != null)
		{
			// Put even when null, since HashMap accepts null values; how such a value ends up in
			// the URL is decided by UrlBuilder.
			map.put("search", options.getSearch());

			String ids[] = options.getMemberIds();
			// Member ids are comma-joined into one email parameter, so ["a","b"] gives "a,b"; an
			// empty array adds nothing.
			if (ids != null && ids.length > 0)
			{
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < ids.length; i++)
				{
					if (i > 0)
						buffer.append(',');
					buffer.append(ids[i]);
				}
				map.put("email", buffer.toString());
			}
			String tags[] = options.getTags();
			// Only the first tag is sent; further tags in the array are not used.
			if (tags != null && tags.length > 0)
				map.put("tag", tags[0]);

			// Paging values of zero or less are left out of the map entirely.
			int start = options.getSkipResults();
			if (start > 0)
				map.put("start", String.valueOf(start));

			int count = options.getMaxResults();
			if (count > 0)
				map.put("count", String.valueOf(count));

			// public is always present once options exist: YES gives yes, ONLY gives only, and any
			// other flag, including NO, gives no.
			if (options.getIncludePublicActivities() == NodeRetrievalOptions.IncludeFlag.YES)
			{
				map.put("public", "yes");
			}
			else if (options.getIncludePublicActivities() == NodeRetrievalOptions.IncludeFlag.ONLY)
			{
				map.put("public", "only");
			}
			else
			{
				map.put("public", "no");
			}

			// Unlike public, deleted and templates are sent only for YES or ONLY, while tunedout
			// is also sent for NO.
			if (options.getIncludeDeleted() == NodeRetrievalOptions.IncludeFlag.YES)
			{
				map.put("deleted", "yes");
			}
			else if (options.getIncludeDeleted() == NodeRetrievalOptions.IncludeFlag.ONLY)
			{
				map.put("deleted", "only");
			}

			if (options.getIncludeTunedOut() == NodeRetrievalOptions.IncludeFlag.YES)
			{
				map.put("tunedout", "yes");
			}
			else if (options.getIncludeTunedOut() == NodeRetrievalOptions.IncludeFlag.NO)
			{
				map.put("tunedout", "no");
			}
			else if (options.getIncludeTunedOut() == NodeRetrievalOptions.IncludeFlag.ONLY)
			{
				map.put("tunedout", "only");
			}

			if (options.getIncludePattern() == NodeRetrievalOptions.IncludeFlag.YES)
			{
				map.put("templates", "yes");
			}
			else if (options.getIncludePattern() == NodeRetrievalOptions.IncludeFlag.ONLY)
			{
				map.put("templates", "only");
			}

			if (options.isThreaded())
				map.put("threaded", "true");

			// Assignees are joined with semicolons rather than commas, so ["x","y"] gives "x;y";
			// an empty array gives an empty string.
			if (options.getAssignedTo() !=null)
			{
				String[] binIds = options.getAssignedTo();
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < binIds.length; i++)
				{
					if (i > 0)
						buffer.append(';');
					buffer.append(binIds[i]);
				}
				map.put("assignedto", buffer.toString());
			}
			
			// Two parallel comma lists are built with matching positions, one of field names and
			// one of orders; keys title and created whose orders print as 1 and 0 give
			// sortfields=title,created and sortorder=1,0.
			if (options.getSortKeys() !=null)
			{
				RetrievalOptions.SortKey[] sortKeys = options.getSortKeys();
				StringBuffer nameBuffer = new StringBuffer();
				StringBuffer orderBuffer = new StringBuffer();
				for (int i = 0; i < sortKeys.length; i++)
				{
					if (i > 0)
					{
						nameBuffer.append(',');
						orderBuffer.append(',');
					}
					nameBuffer.append(sortKeys[i].getFieldName());
					orderBuffer.append(String.valueOf(sortKeys[i].getSortOrder()));
				}
				map.put("sortfields", nameBuffer.toString());
				map.put("sortorder", orderBuffer.toString());

			}
			
			if (options.getType()!=null)
			{
				map.put("nodetype", options.getType());
			}
			// Case sensitivity is sent only when switched off; otherwise no parameter is added.
			if (options.getCaseSensitive() == false)
				map.put("casesensitive", "no");
		}
		return map;
	}

	/**
	 * Tag queries use filter, paging and search; filter and search are put even when null, and
	 * null options give an empty map.
	 */
	private HashMap getUriOptions(TagRetrievalOptions options)
	{
		HashMap map = new HashMap();
		if (options != null)
		{
			String filter = options.getFilter();
			map.put("filter", filter);

			int start = options.getSkipResults();
			if (start > 0)
				map.put("start", String.valueOf(start));

			int count = options.getMaxResults();
			if (count > 0)
				map.put("count", String.valueOf(count));

			map.put("search", options.getSearch());
		}

		return map;
	}
	
	/**
	 * Auto-complete requests carry only inclusion flags, with no search, paging or sort; unlike
	 * getUriOptions, templates and completed are also sent as no for NO, and null options give an
	 * empty map.
	 */
	private HashMap getAutoCompleteUriOptions(NodeRetrievalOptions options)
	{
		HashMap map = new HashMap();
		if (options != null)
		{
			if (options.getIncludePublicActivities() == NodeRetrievalOptions.IncludeFlag.YES)
			{
				map.put("public", "yes");
			}
			else if (options.getIncludePublicActivities() == NodeRetrievalOptions.IncludeFlag.ONLY)
			{
				map.put("public", "only");
			}
			else
			{
				map.put("public", "no");
			}

			if (options.getIncludeDeleted() == NodeRetrievalOptions.IncludeFlag.YES)
			{
				map.put("deleted", "yes");
			}
			else if (options.getIncludeDeleted() == NodeRetrievalOptions.IncludeFlag.ONLY)
			{
				map.put("deleted", "only");
			}

			if (options.getIncludeTunedOut() == NodeRetrievalOptions.IncludeFlag.YES)
			{
				map.put("tunedout", "yes");
			}
			else if (options.getIncludeTunedOut() == NodeRetrievalOptions.IncludeFlag.NO)
			{
				map.put("tunedout", "no");
			}
			else if (options.getIncludeTunedOut() == NodeRetrievalOptions.IncludeFlag.ONLY)
			{
				map.put("tunedout", "only");
			}

			if (options.getIncludePattern() == NodeRetrievalOptions.IncludeFlag.YES)
			{
				map.put("templates", "yes");
			}
			else if (options.getIncludePattern() == NodeRetrievalOptions.IncludeFlag.ONLY)
			{
				map.put("templates", "only");
			}
			else if (options.getIncludePattern() == NodeRetrievalOptions.IncludeFlag.NO)
			{
				map.put("templates", "no");
			}

			if (options.getIncludeCompleted() == NodeRetrievalOptions.IncludeFlag.YES)
			{
				map.put("completed", "yes");
			}
			else if (options.getIncludeCompleted() == NodeRetrievalOptions.IncludeFlag.ONLY)
			{				
				map.put("completed", "only");
			}
			else if (options.getIncludeCompleted() == NodeRetrievalOptions.IncludeFlag.NO)
			{			
				map.put("completed", "no");
			}

		}
		return map;
	}	

    public NodeCollection getTodos(String uuid, NodeRetrievalOptions retrievalOptions)
            throws OpenActivitiesException {
        // TODO implement getTodos
        return null;
    }

    public List<EventLogEntry> getActivityHistory(String activityUuid, NodeRetrievalOptions retrievalOptions)
        throws OpenActivitiesException {
        // TODO implement getActivityHistory
        return null;
    }

    public List<EventLogEntry> getHistory(NodeRetrievalOptions retrievalOptions)
            throws OpenActivitiesException {
        // TODO implement getHistory
        return null;
    }

    public String createActivityNodeWithEmail(String activityUuid, ActivityNode node, Content content)
            throws OpenActivitiesException {
        // Wraps the single content in a list and reuses the media upload path, so the content
        // becomes the node's file.
        List<Content> contents = new ArrayList<Content>();
        contents.add(content);

        return createActivityNode(activityUuid, node, contents);
    }

	//------------------------------------------------------------------
	//	member methods

	public MemberProfile getMemberProfileByLoginName(String loginName) throws OpenActivitiesException
	{
		// Each profile lookup differs only in the query parameter name: loginid, memberid, userid,
		// email or name.
		HashMap loginIdParm = new HashMap();
		loginIdParm.put("loginid", loginName);
		return getMemberProfileByOptions(loginIdParm);
	}

	public MemberProfile getMemberProfileByMemberId(String memberId) throws OpenActivitiesException
	{
		HashMap memberIdParm = new HashMap();
		memberIdParm.put("memberid", memberId);
		return getMemberProfileByOptions(memberIdParm);
	}

	public MemberProfile getMemberProfileByExId(String extId) throws OpenActivitiesException
	{
		HashMap extIdParm = new HashMap();
		extIdParm.put("userid", extId);
		return getMemberProfileByOptions(extIdParm);
	}

	public MemberProfile getMemberProfileByEmail(String email) throws OpenActivitiesException
	{
		HashMap emailParm = new HashMap();
		emailParm.put("email", email);
		return getMemberProfileByOptions(emailParm);
	}

	public MemberProfile getGroupMemberProfileByName(String groupName) throws OpenActivitiesException
	{
		HashMap loginParm = new HashMap();
		loginParm.put("name", groupName);
		return getMemberProfileByOptions(loginParm);
	}

	/**
	 * Returns the first profile of the parsed result, or null when the response holds none or the
	 * status is neither 200 nor 404.
	 */
	protected MemberProfile getMemberProfileByOptions(Map memberOptions) throws OpenActivitiesException
	{
		// Get member profiles from the server
		MemberProfile[] members = null;

		String profileUrl = _urlbuilder.urlForMemberProfile(memberOptions);

		OapGetHandler getHandler = new OapGetHandler();
		try
		{
			int retCode = _http.get(profileUrl, getHandler);
			if (HttpServletResponse.SC_NOT_FOUND == retCode)
				throw new NotFoundException();

			if (HttpServletResponse.SC_OK == retCode)
			{
				InputStream istream = getHandler.getResponseBodyInputStream();
				if (istream != null)
				{
					MemberProfileArrayParser memberParser = new MemberProfileArrayParser();
					members = memberParser.parse(istream, null);
				}
			}
		}
		catch (FeedException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (HttpException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (IOException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		finally
		{
			getHandler.closeConnection();
		}
		return (members != null && members.length > 0 ? members[0] : null);
	}

	//------------------------------------------------------------------
	//	activity node hooks

	public String createActivityNode(String activityUuid, ActivityNode node) throws OpenActivitiesException
	{
		// Posts the serialized node to its activity's URL and writes the captured uuid back into
		// node; as in createActivity the status code is not consulted, so a POST without a 201
		// answer yields null.
		String uuid = null;

		try
		{
			//	serialize the node into the byte stream
			ActivityNodeSerializer ser = new ActivityNodeSerializer(node);
			SharedByteArrayOutputStream baos = new SharedByteArrayOutputStream(SERIALIZER_BUFFER_SIZE);
			ser.writeTo(baos);

			//	place the byte array output stream into a new post handler 
			OapPostHandler postHandler = new OapPostHandler();
			postHandler.setRequestEntitySource(new ByteArrayInputStream(baos.getByteArray(), 0, baos.count()));

			//	add this entry to the container
			String containerUri = _urlbuilder.urlForActivity(activityUuid);

			_http.post(containerUri, postHandler);

			//	return uuid of new instance
			uuid = postHandler.uuid();
			node.setUuid(uuid);
			if (_replayingActive) {
				_replayDriver.markNodeUpdate(uuid, new Date());
			}
		}
		catch (SAXException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (HttpException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (IOException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}

		return uuid;
	}

	/**
	 * Creates the node in two steps: a media POST of the first content's raw bytes, which must
	 * answer 201, then a PUT of the node's Atom entry so its metadata is applied to the resource
	 * just created. Only contents.get(0) is used, and an empty list throws
	 * IndexOutOfBoundsException.
	 */
	public String createActivityNode(String activityUuid, ActivityNode node, List<Content> contents) throws OpenActivitiesException
	{
		String uuid = null;

		try
		{
			//	place the first content's stream into a new post handler 
			OapContentPostHandler postHandler = new OapContentPostHandler();
			postHandler.setFileName(contents.get(0).getFileName());
			postHandler.setContentType(contents.get(0).getMimeType());
			// The content's stream is passed on unread and becomes the request body.
			postHandler.setRequestEntitySource(contents.get(0).getInputStream());

			//	add this entry to the container
			String containerUri = _urlbuilder.urlForActivity(activityUuid);
			int retCode = _http.post(containerUri, postHandler);
			if (retCode != HttpServletResponse.SC_CREATED)
				throw new OpenActivitiesException(_resources.getString("err.create.activitynode",
						new Object[] { new Integer(retCode) }));

			//	Get uuid from new instance
			uuid = postHandler.uuid();
			node.setUuid(uuid);
			// A node without a type is stored as activities/file before its entry is PUT.
			if (node.getType() == null) 
			{
				node.setType("activities/file");
			}
			// Goes through the uuid-based update, which in replay mode maps the uuid and marks the
			// update.
			updateActivityNode(node);
		}

		catch (HttpException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (IOException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}

		return uuid;
	}

	/**
	 * Returns null for statuses other than 200 and 404, which undeleteNode then reports as
	 * NotFoundException.
	 */
	public ActivityNode getActivityNodeByUuid(String nodeUuid) throws OpenActivitiesException
	{
		ActivityNode node = null;

		// Get ActivityNode Atom entry from the server
		OapGetHandler getHandler = new OapGetHandler();
		try
		{
			//	create a uri for the activity node and retrieve the atom entry
			//	using the atom entry parser
			String nodeUriSpec = _urlbuilder.urlForNode(nodeUuid);

			int retCode = _http.get(nodeUriSpec, getHandler);
			if (retCode == HttpServletResponse.SC_NOT_FOUND)
				throw new NotFoundException();

			if (retCode == HttpServletResponse.SC_OK)
			{
				InputStream istream = getHandler.getResponseBodyInputStream();
				if (istream != null)
				{
					node = new ActivityNodeParser().parseActivityNode(istream, null);
				}
			}
		}
		catch (FeedException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (HttpException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (IOException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		finally
		{
			getHandler.closeConnection();
		}
		return node;
	}

	public void updateActivityNode(ActivityNode node) throws OpenActivitiesException,
			NotFoundException
	{
		updateActivityNode(node, (String) null);
	}

	/**
	 * Replaces the node's file with the first content by a media PUT, which must answer 204 No
	 * Content, then PUTs the node's Atom entry. The media URL uses the uuid as given, with no
	 * offline-to-online mapping.
	 */
	public void updateActivityNode(ActivityNode node, List<Content> contents) throws OpenActivitiesException,
			NotFoundException
	{
		try
		{
			OapContentPutHandler putHandler = new OapContentPutHandler();
			putHandler.setFileName(contents.get(0).getFileName());
			putHandler.setContentType(contents.get(0).getMimeType());
			putHandler.setRequestEntitySource(contents.get(0).getInputStream());

			//	access the activity
			String nodeUuid = node.getUuid();
			String updateUri = _urlbuilder.urlForNode(nodeUuid);
			int retCode = _http.put(updateUri, putHandler);
			// The error text reuses the create message key with the status code filled in.
			if (retCode != HttpServletResponse.SC_NO_CONTENT)
				throw new OpenActivitiesException(_resources.getString("err.create.activitynode",
						new Object[] { new Integer(retCode) }));
			updateActivityNode(node);

		}

		catch (HttpException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (IOException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
	}

	/**
	 * With href null the node's own URL is used and, in replay mode, the uuid is mapped and
	 * conflict marking applied; with an explicit href, as from undeleteNode, nodeUuid stays null
	 * so no mapping or replay marking happens.
	 */
	public void updateActivityNode(ActivityNode node, String href) throws OpenActivitiesException,
			NotFoundException
	{
		try
		{
			//	serialize the node into the byte stream
			ActivityNodeSerializer ser = new ActivityNodeSerializer(node);
			SharedByteArrayOutputStream baos = new SharedByteArrayOutputStream(SERIALIZER_BUFFER_SIZE);
			ser.writeTo(baos);

			//	place the byte array output stream into a new put handler 
			OapPutHandler putHandler = new OapPutHandler();
			putHandler.setRequestEntitySource(new ByteArrayInputStream(baos
					.getByteArray(), 0, baos.count()));

			//	access the activity
			String updateUri = href;
			String nodeUuid = null;
			if (href == null)
			{
				nodeUuid = node.getUuid();

				if (_replayingActive) {
					// In case of replay map the offline uuid to the online one
					nodeUuid = SynchDriver.getCommandProcessor().mapOffLineToOnLineUuid(node.getUuid());
					// Mark the name if the node is in conflict
					if (_replayDriver.getConflictNode(nodeUuid) != null) {
						// A node that the driver lists as in conflict gets the conflict prefix on
						// its name in the node object.
						node.setName(ReplayDriver.CONFLICT_NAME_PREFIX +  node.getName());
						
						// Add the "conflicts" tag to the node if not already exist */
						List tags = node.getTags();
						// Tags are compared with contains, so a tag equal to the conflict tag is
						// not added twice; the list from getTags is changed in place and set back.
						Tag conflictTag = new Tag( ReplayDriver.CONFLICT_TAG );
						if(! tags.contains(conflictTag)) {
							tags.add(conflictTag);
							node.setTags(tags);
						}
					}

				}

				updateUri = _urlbuilder.urlForNode(nodeUuid);
			}

			int retCode = _http.put(updateUri, putHandler);
			// A 404 becomes NotFoundException; other statuses are accepted.
			if (retCode == HttpServletResponse.SC_NOT_FOUND)
				throw new NotFoundException();

			if (_replayingActive && nodeUuid != null)
				_replayDriver.markNodeUpdate(nodeUuid, new Date());
		}

		catch (SAXException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (HttpException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (IOException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
	}

	/**
	 * Unlike the other getters, the connection stays open on success: the returned Content holds
	 * the live body stream and the GetMethod, and the caller must close the stream and release the
	 * connection. Only a 404 releases it here before throwing.
	 */
	public Content getContent(String url) throws OpenActivitiesException
	{

		InputStream instream = null;

		try
		{
			OapGetHandler getHandler = new OapGetHandler();
			if (HttpServletResponse.SC_NOT_FOUND == _http.get(url, getHandler))
			{
				getHandler.closeConnection();
				throw new NotFoundException();
			}
			Content content = new Content();
			// The decoded Title header becomes the file name and Content-Length the size, which is
			// 0 when absent.
			content.setFileName(getHandler.getTitle());
			content.setMimeType(getHandler.getMimeType());
			content.setSize(getHandler.getContentLength());
			content.setInputStream(getHandler.getResponseBodyInputStream());
			content.setGetter(getHandler.getGetter());
			return content;
		}
		catch (HttpException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (IOException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}

	}

	/**
	 * Sends a DELETE to the node URL; the replay driver is told with the uuid as passed, without
	 * offline mapping.
	 */
	public void removeNode(String nodeUuid) throws OpenActivitiesException
	{
		try
		{
			String objectUri = _urlbuilder.urlForNode(nodeUuid);
			_http.delete(objectUri);
			if (_replayingActive) {
				_replayDriver.markNodeUpdate(nodeUuid, new Date());
			}
		}
		catch (HttpException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (IOException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
	}

	public void undeleteNode(String nodeUuid) throws OpenActivitiesException
	{
		// Reads the node first: a missing node throws, and a node not flagged deleted is left
		// alone with no request sent.
		ActivityNode node = getActivityNodeByUuid(nodeUuid);
		if (node == null)
			throw new NotFoundException();
		if (!node.isDeleted()) return;
		
		node.setDeleted(false);
		// The cleared flag is sent by PUTting the entry to the node's delete URL rather than its
		// plain URL.
		String updateUri = _urlbuilder.urlForNodeDelete(nodeUuid);
		updateActivityNode(node, updateUri);
    	if (_replayingActive) {
            _replayDriver.markNodeUpdate(nodeUuid, new Date());
    	}		
	}

    public void purgeNode(String nodeUuid) throws OpenActivitiesException {
        // TODO implement purgeNode
        
    }

	// ---- Associations & Collections off the ActivityNode ----

	public MemberProfile[] getRelatedMembers() throws OpenActivitiesException
	{
		MemberProfile[] members = null;

		// An empty map is passed, so no query parameters are added; the result is null unless the
		// status is 200 with a body.
		String relatedUrl = _urlbuilder.urlFor(null, 17, new HashMap());

		// Get Member Atom collection from the server
		OapGetHandler getHandler = new OapGetHandler();
		try
		{
			int retCode = _http.get(relatedUrl, getHandler);
			if (HttpServletResponse.SC_NOT_FOUND == retCode)
				throw new NotFoundException();

			if (HttpServletResponse.SC_OK == retCode)
			{
				InputStream istream = getHandler.getResponseBodyInputStream();
				if (istream != null)
				{
					MemberProfileArrayParser memberParser = new MemberProfileArrayParser();
					members = memberParser.parse(istream, null);
				}
			}
		}
		catch (FeedException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (HttpException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (IOException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		finally
		{
			getHandler.closeConnection();
		}
		return members;    	
    }

	public Tag[] getTagsForNode(String nodeUuid, TagRetrievalOptions retrievalOptions) throws OpenActivitiesException
	{
		// Tags for one node; getTags below passes a null uuid to get the global list.
		String tagsAtomUrl = _urlbuilder.urlForTags(nodeUuid, getUriOptions(retrievalOptions));

		return getTagsByAtomUri(tagsAtomUrl, (retrievalOptions == null ? null : retrievalOptions
				.getLastmodSince()));
	}

	public void removeTagsFromNode(String objectUuid, String tagNames[]) throws OpenActivitiesException
	{
		// Removal POSTs the names to a dedicated delete URL, through the same helper that adds
		// tags.
		String tagsUri = _urlbuilder.urlForTagsDelete(objectUuid);
		postTagsByAtomUri(tagsUri, tagNames);
		if (_replayingActive) {
			_replayDriver.markNodeUpdate(objectUuid, new Date());
		}		
	}

	// ---- Global Associations ----

	public Tag[] getTags(TagRetrievalOptions retrievalOptions) throws OpenActivitiesException
	{
		String tagsAtomUrl = _urlbuilder.urlForTags(null, getUriOptions(retrievalOptions));

		return getTagsByAtomUri(tagsAtomUrl, (retrievalOptions == null ? null : retrievalOptions
				.getLastmodSince()));
	}

	public Tag[] findTags(String search, TagRetrievalOptions retrievalOptions) throws OpenActivitiesException
	{
		// Null options are replaced with a fresh object so the search text can be set; a caller's
		// own options object is changed in place.
		if (retrievalOptions == null)
			retrievalOptions = new TagRetrievalOptions();
		retrievalOptions.setSearch(search);
		String tagsAtomUrl = _urlbuilder.urlForTags(null, getUriOptions(retrievalOptions));

		return getTagsByAtomUri(tagsAtomUrl, (retrievalOptions == null ? null : retrievalOptions
				.getLastmodSince()));
	}

	/**
	 * Adds names with a POST, while setTagsForNode PUTs to the same URL to replace the whole set.
	 */
	public void addTagsToNode(String objectUuid, String tagNames[]) throws OpenActivitiesException
	{
		String tagsUri = _urlbuilder.urlForTags(objectUuid, null);
		postTagsByAtomUri(tagsUri, tagNames);
		if (_replayingActive) {
			_replayDriver.markNodeUpdate(objectUuid, new Date());
		}

	}

	public void setTagsForNode(String objectUuid, String tagNames[]) throws OpenActivitiesException
	{
		try
		{
			//	set the tags for an object thru a put 
			//	serialize the tags into the byte stream
			TagSerializer ser = new TagSerializer(tagNames);
			SharedByteArrayOutputStream baos = new SharedByteArrayOutputStream(SERIALIZER_BUFFER_SIZE);
			ser.writeTo(baos);

			//	place the byte array output stream into a new put handler
			OapPutHandler tagsHandler = new OapPutHandler();
			tagsHandler.setRequestEntitySource(new ByteArrayInputStream(baos.getByteArray(), 0, baos
					.count()));

			//	add this entry to the container
			String tagsUri = _urlbuilder.urlForTags(objectUuid, null);

			// The tag endpoints treat 403 Forbidden as a missing node and raise NotFoundException;
			// other statuses are accepted.
			if (_http.put(tagsUri, tagsHandler) == HttpServletResponse.SC_FORBIDDEN)
				throw new NotFoundException();

			if (_replayingActive) {
				_replayDriver.markNodeUpdate(objectUuid, new Date());
			}	
		}
		catch (SAXException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (HttpException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (IOException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
	}

	/**
	 * Same flow as getNodeCollectionByAtomUri: conditional GET, 404 throws, any other non-200
	 * status gives null, and a body is parsed by TagParser.
	 */
	protected Tag[] getTagsByAtomUri(String tagsAtomUrl, Date lastModified) throws OpenActivitiesException
	{
		// Get Tag Atom collection from the server
		Tag[] tags = null;

		OapGetHandler getHandler = new OapGetHandler(lastModified);
		try
		{
			int retCode = _http.get(tagsAtomUrl, getHandler);
			if (HttpServletResponse.SC_NOT_FOUND == retCode)
				throw new NotFoundException();

			if (HttpServletResponse.SC_OK == retCode)
			{
				InputStream istream = getHandler.getResponseBodyInputStream();
				if (istream != null)
				{
					TagParser tagParser = new TagParser();
					tags = tagParser.parse(istream, null);
				}
			}
		}
		catch (FeedException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (HttpException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (IOException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		finally
		{
			getHandler.closeConnection();
		}
		return tags;
	}

	protected void postTagsByAtomUri(String tagsAtomUri, String tagNames[]) throws OpenActivitiesException
	{
		try
		{
			//	update the tags for an object thru a post
			//	serialize the tags into the byte stream
			TagSerializer ser = new TagSerializer(tagNames);
			SharedByteArrayOutputStream baos = new SharedByteArrayOutputStream(SERIALIZER_BUFFER_SIZE);
			ser.writeTo(baos);

			//	place the byte array output stream into a new post handler
			OapPostHandler tagsHandler = new OapPostHandler();
			tagsHandler.setRequestEntitySource(new ByteArrayInputStream(baos.getByteArray(), 0, baos
					.count()));

			// if the post is successful no tags will be returned so no tag parsing is needed
			int retCode = _http.post(tagsAtomUri, tagsHandler);

			if (retCode == HttpServletResponse.SC_FORBIDDEN)
				throw new NotFoundException();
		}
		catch (SAXException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (HttpException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (IOException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
	}

	/**
	 * Returns the entries of the parsed ACL, or null when the status is neither 200 nor 404.
	 */
	public AclEntry[] getAclEntries(String objectUuid) throws OpenActivitiesException
	{
		AclEntry[] entries = null;
		String aclUri = _urlbuilder.urlForAcl(objectUuid);

		OapGetHandler getHandler = new OapGetHandler();
		try
		{
			int retCode = _http.get(aclUri, getHandler);
			if (HttpServletResponse.SC_NOT_FOUND == retCode)
				throw new NotFoundException();

			if (HttpServletResponse.SC_OK == retCode)
			{
				InputStream istream = getHandler.getResponseBodyInputStream();
				if (istream != null)
				{
					AclParser aclParser = new AclParser();
					entries = aclParser.parseAcl(istream).getEntries();
				}
			}
		}
		catch (HttpException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (IOException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		finally
		{
			getHandler.closeConnection();
		}

		return entries;
	}

    /**
     * Sends one POST per entry in array order; if one throws, entries already sent stay applied.
     * The replay mark is made once after all entries, even for an empty array.
     */
    public void setAclEntries(String objectUuid, AclEntry[] entries) throws OpenActivitiesException {
    	for (int i=0; i<entries.length; i++) 
    		setAclEntry(objectUuid, entries[i]);
    	
		if (_replayingActive) {
			_replayDriver.markNodeUpdate(objectUuid, new Date());
		}	
 		
    }

	public void setAclEntry(String objectUuid, AclEntry entry) throws OpenActivitiesException
	{
		try
		{
			// Each entry is wrapped in a one-entry Acl for the object and serialized together with
			// the ACL URI.
			String aclUri = _urlbuilder.urlForAcl(objectUuid);
			Acl acl = new Acl();
			acl.setObjectUuid(objectUuid);
			acl.setEntries(new AclEntry[] { entry });
			AclSerializer ser = new AclSerializer(acl, aclUri);
			SharedByteArrayOutputStream baos = new SharedByteArrayOutputStream(SERIALIZER_BUFFER_SIZE);
			ser.writeTo(baos);
			OapPostHandler aclHandler = new OapPostHandler();
			aclHandler.setRequestEntitySource(new ByteArrayInputStream(baos.getByteArray(), 0, baos.count()));
			if (_http.post(aclUri, aclHandler) == HttpServletResponse.SC_FORBIDDEN) 
				throw new NotFoundException();
		}
		catch (SAXException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (HttpException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (IOException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}

	}

	public void removeAclEntries(String objectUuid, String[] memberIds) throws OpenActivitiesException
	{
		try
		{
			// One DELETE per member id; a 403 stops the loop, leaving earlier removals in place
			// and skipping the replay mark.
			for (int i = 0; i < memberIds.length; i++)
			{
				String id = memberIds[i];
				String aclUri = _urlbuilder.urlForAclDelete(objectUuid, id);
				if (_http.delete(aclUri) == HttpServletResponse.SC_FORBIDDEN)
					throw new NotFoundException();
			}
			if (_replayingActive) {
				_replayDriver.markNodeUpdate(objectUuid, new Date());
			}
		}
		catch (HttpException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (IOException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
	}

	//---- Activity actions ----

	public void changeNodeCompletion(String uuid, int complete) throws OpenActivitiesException
	{
		try
		{
			// A PUT with no body to the completion URL. Statuses map as follows: 204 succeeds, 403
			// gives AuthorizationException, 400 gives OpenActivitiesRuntimeException, and any
			// other code, such as 500, gives NotFoundException.
			String completeUrl = _urlbuilder.urlForCompletion(uuid, complete);
			int retCode = _http.put(completeUrl, new OapPutHandler());
			if (retCode == HttpServletResponse.SC_FORBIDDEN)
				throw new AuthorizationException();
			else if (retCode == HttpServletResponse.SC_BAD_REQUEST)
				throw new OpenActivitiesRuntimeException();
			else if (retCode != HttpServletResponse.SC_NO_CONTENT)
				throw new NotFoundException();

			if (_replayingActive) {
				_replayDriver.markNodeUpdate(uuid, new Date());
			}	
		}
		catch (HttpException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (IOException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
	}
    public void changeActivityPriority(String activityUuid, int priority) throws OpenActivitiesException {
        try
        {
            // Priority, tune-out and tune-in are PUTs with no body whose status is not examined;
            // only HTTP and IO exceptions raise.
            String priUrl = _urlbuilder.urlForPriority(activityUuid, priority);
            _http.put(priUrl, new OapPutHandler());
        }
        catch (HttpException ex)
        {
            throw new OpenActivitiesException(ex.getMessage(), ex);
        }
        catch (IOException ex)
        {
            throw new OpenActivitiesException(ex.getMessage(), ex);
        }
    	
    }
    
	public void tuneOut(String objectUuid) throws OpenActivitiesException
	{
		try
		{
			String tuneOutUrl = _urlbuilder.urlForTuneOut(objectUuid);
			_http.put(tuneOutUrl, new OapPutHandler());
		}
		catch (HttpException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (IOException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
	}

	public void tuneIn(String objectUuid) throws OpenActivitiesException
	{
		try
		{
			String tuneInUrl = _urlbuilder.urlForTuneIn(objectUuid);
			_http.put(tuneInUrl, new OapPutHandler());
		}
		catch (HttpException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (IOException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
	}

	/**
	 * Subject and predicate are sent as query parameters; the result is null unless the status is
	 * 200 with a body.
	 */
	public Statement[] getStatements(String subjectIri, String predicate) throws OpenActivitiesException
	{
		Statement[] statements = null;
		OapGetHandler getHandler = new OapGetHandler();
		try
		{
			HashMap options = new HashMap();
			options.put("subject", subjectIri);
			options.put("predicate", predicate);

			String statementUrl = _urlbuilder.urlForStatements(null, options);
			int retCode = _http.get(statementUrl, getHandler);
			if (retCode == HttpServletResponse.SC_NOT_FOUND)
				throw new NotFoundException();

			if (HttpServletResponse.SC_OK == retCode)
			{
				InputStream istream = getHandler.getResponseBodyInputStream();
				if (istream != null)
				{
					StatementParser parser = new StatementParser();
					statements = parser.parse(istream, null);
				}
			}
		}
		catch (FeedException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (HttpException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (IOException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		finally
		{
			getHandler.closeConnection();
		}
		return statements;
	}

	public void removeStatement(String statementUuid) throws OpenActivitiesException
	{
		// A uuid with no options addresses one statement, while createStatement passes neither to
		// reach the collection.
		String statementUrl = _urlbuilder.urlForStatements(statementUuid, null);
		try
		{
			_http.delete(statementUrl);
		}
		catch (HttpException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (IOException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
	}

	public String createStatement(Statement statement) throws OpenActivitiesException
	{
		String uuid = null;
		String statementUrl = _urlbuilder.urlForStatements(null, null);

		// The serializer takes an array, so the single statement is wrapped in a one-element
		// array.
		Statement statements[] = new Statement[1];
		statements[0] = statement;

		try
		{
			//	serialize the statement into the byte stream
			StatementSerializer ser = new StatementSerializer(statements);
			SharedByteArrayOutputStream baos = new SharedByteArrayOutputStream(SERIALIZER_BUFFER_SIZE);
			ser.writeTo(baos);

			//	place the byte array output stream into a new post handler 
			OapPostHandler postHandler = new OapPostHandler();
			postHandler.setRequestEntitySource(new ByteArrayInputStream(baos.getByteArray(), 0, baos
					.count()));

			int retCode = _http.post(statementUrl, postHandler);
			// A 403 maps to NotFoundException; the uuid is null unless the answer was 201 with an
			// X-UUID header.
			if (retCode == HttpServletResponse.SC_FORBIDDEN)
				throw new NotFoundException();

			//	Get uuid from new instance
			uuid = postHandler.uuid();
		}
		catch (SAXException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (HttpException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (IOException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		return uuid;
	}
	
	/**
	 * Returns the names parsed by SimpleListParser, or null when the status is neither 200 nor
	 * 404.
	 */
	public String [] findActivityByName(String name, NodeRetrievalOptions options) throws OpenActivitiesException
	{
		String[] names = null;
		OapGetHandler getHandler = new OapGetHandler();
		try
		{
			//  AUTO-COMPLETE ACTIVITY
			HashMap optionsMap = getAutoCompleteUriOptions(options);
            // The name is added after the flag map is built, so it cannot be displaced by the
            // flags.
            optionsMap.put("name", name);
            String activitiesAutoCompleteAtomUrl = _urlbuilder.urlForAutoCompleteActivity(optionsMap); 
			int retCode = _http.get(activitiesAutoCompleteAtomUrl, getHandler);
			if (retCode == HttpServletResponse.SC_NOT_FOUND)
				throw new NotFoundException();

			if (HttpServletResponse.SC_OK == retCode)
			{
				InputStream istream = getHandler.getResponseBodyInputStream();
				if (istream != null)
				{
				    SimpleListParser parser = new SimpleListParser();
					names = parser.parse(istream, null);
				}
			}
		}
		catch (FeedException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (HttpException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (IOException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		finally
		{
			getHandler.closeConnection();
		}
		return names;  //  return null if doesn't exist 

	}
	
	public String [] findEntriesInActivityByName(String name, String activityUuid, NodeRetrievalOptions options) throws OpenActivitiesException
	{
		String[] names = null;
		OapGetHandler getHandler = new OapGetHandler();
		try
		{
			// Only the name and, when non-empty, the node type are sent; the other options are not
			// used here.
			HashMap optionsMap = new HashMap();
            optionsMap.put("name", name);
            // Get specific node type if defined
            if (options != null)
            {
            	String          type    =   options.getType ();
                                if (type != null && type.length() > 0)
                                {
                                	optionsMap.put("nodetype", type);
                                }
            }

            String activityNodesAutoCompleteAtomUrl = _urlbuilder.urlForAutoCompleteEntry(activityUuid, optionsMap); 
  
			int retCode = _http.get(activityNodesAutoCompleteAtomUrl, getHandler);
			if (retCode == HttpServletResponse.SC_NOT_FOUND)
				throw new NotFoundException();

			if (HttpServletResponse.SC_OK == retCode)
			{
				InputStream istream = getHandler.getResponseBodyInputStream();
				if (istream != null)
				{
					SimpleListParser parser = new SimpleListParser();					
					names = parser.parse(istream, null);
				}
			}
		}
		catch (FeedException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (HttpException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (IOException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		finally
		{
			getHandler.closeConnection();
		}    	
		return names;

	}

    public String [] findMemberDisplayNames(String name) throws OpenActivitiesException
    {
        // The plain lookup does not ask the server to search the directory.
        return findMemberDisplayNames(name, false);
    }
    
    public String [] findMemberDisplayNames(String name, boolean useDirectory) throws OpenActivitiesException
	{
		String[] names = null;
		OapGetHandler getHandler = new OapGetHandler();
		try
		{
 			// auto-complete member alias name
			HashMap optionsMap = new HashMap();
            optionsMap.put("member", name);
            // usedirectory=yes is added only when requested; otherwise the parameter is absent.
            if(useDirectory)
                optionsMap.put("usedirectory", "yes"); 
            
            String memberAutoCompleteAtomUrl = _urlbuilder.urlForAutoCompleteMemberName(optionsMap); 
  
			int retCode = _http.get(memberAutoCompleteAtomUrl, getHandler);
			
			if (retCode == HttpServletResponse.SC_NOT_FOUND)
				throw new NotFoundException();

			if (HttpServletResponse.SC_OK == retCode)
			{
				InputStream istream = getHandler.getResponseBodyInputStream();
				if (istream != null)
				{
					SimpleListParser parser = new SimpleListParser();					
					names = parser.parse(istream, null);
				}
			}
		}
		catch (FeedException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (HttpException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (IOException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		finally
		{
			getHandler.closeConnection();
		}    	
		return names;

	}
	public String duplicateActivity(String uuid, int flags) throws OpenActivitiesException 
	{
		return duplicateActivity(uuid,flags,null);
	}

	/**
	 * Asks the server to copy an activity by POSTing with no body to the duplicate URL. Returns
	 * the copy's uuid from a 201 answer, and null for other statuses except 404, which throws.
	 */
	private String duplicateActivity(String uuid, int flags, String name) throws OpenActivitiesException 
	{
		String duplicateUuid = null;
		try
		{
			// Set the appropriate flags
			HashMap optionsMap = new HashMap();
            // Flags are tested bit by bit and the pattern parameter is overwritten in order, so
            // with both COPY_AS_PATTERN and COPY_AS_ACTIVITY set it ends as activity.
            if ((flags & Activity.COPY_AS_PATTERN) != 0)
            	optionsMap.put("pattern", "template");
            if ((flags & Activity.COPY_AS_ACTIVITY) != 0)
            	optionsMap.put("pattern", "activity");
            if ((flags & Activity.DONT_COPY_MEMBERS) !=0)
            	optionsMap.put("dontCopyMembers", "on");
            
            // A non-null name is passed as the name parameter; only the Activity overload supplies
            // one.
            if (name != null) 
            	optionsMap.put("name", name);
            
            String activityDupUrl = _urlbuilder.urlForActivityDuplicate(uuid, optionsMap); 

            OapPostHandler postHandler = new OapPostHandler();

            int retCode = _http.post(activityDupUrl, postHandler);
			if (retCode == HttpServletResponse.SC_NOT_FOUND)
				throw new NotFoundException();

			if (HttpServletResponse.SC_CREATED == retCode)
				duplicateUuid = postHandler.uuid();
		}
		catch (HttpException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		catch (IOException ex)
		{
			throw new OpenActivitiesException(ex.getMessage(), ex);
		}
		return duplicateUuid;
	}

    @SuppressWarnings("deprecation")
	public String duplicateActivity(Activity activity, int flags) throws OpenActivitiesException
    {
        // A null activity gives null without any request; otherwise its uuid and name are used.
        return activity != null ? duplicateActivity(activity.getUuid(), flags, activity.getName()) : null;
    }
    
	// ---- getters and setters ----

	// server host name

	private String _serverName = null;

	/**
	 * Built once in the constructor from host and context root; every URL in this class comes from
	 * it.
	 */
	private UrlBuilder _urlbuilder;

	/**
	 * @return the url builder 
	 */
	public UrlBuilder getUrlBuilder()
	{
		return _urlbuilder;
	}

	/** 
	 * Code to generate thumbnail path.
	 *  
	 * The thumbnail uri is derived from the download uri of the resource.
	 *
  	 */ 	 
		 
 	public static Pattern thumbnailFilenameReplace = Pattern.compile("([^/]+)://([^/]+)/([^/]+)/service/download/([^/]+)/([^/]+)(\\.\\w+)?(\\?.*)?");

 	public String getThumbnailUri(String uri) throws OpenActivitiesException 
	{
 		String resourceUrl = null;

 		// Only a query starting exactly with ?timestamp is cut off; the rest of the URI is matched
 		// as it stands.
 		int idx = uri.indexOf("?timestamp");
 		if (idx != -1) uri = uri.substring(0, idx);
 		
 		Matcher match = thumbnailFilenameReplace.matcher(uri);
 		if (match.matches()) 
		{
 			// Groups 1 to 5 hold protocol, host, context root, uuid and file name; groups 6 and 7
 			// take part in matching but are not used.
 			String protocol = match.group(1);
 			String host  	= match.group(2);
 			String contextLiteral = match.group(3);
 			String uuid			  = match.group(4);
 			String originalName   = match.group(5);
 			
 			//	Thumbnail uri is an "imaginary" uri but can be derived from the download uri
 			
 			resourceUrl	= protocol + "://"
			+ host 			 + "/"
			+ contextLiteral + "/"
			+ "service/thumbnail/" + uuid + "/"
			+ "thumb_" + originalName + ".jpg"
			;
 		}
 		
 		return resourceUrl;
 	}

	/** Buffer the input stream in a temporary file */
	private InputStream cacheInputStream(InputStream istream)
	{
		// Copies the whole response into a temp file named OAP*.inp in 1024-byte chunks and
		// returns a stream over that file. On an IOException the stream passed in is returned,
		// positioned wherever copying stopped.
		InputStream retStream = istream;
		FileOutputStream ostream = null;
		try
		{
			File temp = File.createTempFile("OAP", ".inp");
			ostream = new FileOutputStream(temp);
			byte buffer[] = new byte[SERIALIZER_BUFFER_SIZE];
			int bytes;
			while ((bytes = istream.read(buffer)) > -1)
				ostream.write(buffer, 0, bytes);
			ostream.flush();
			ostream.close();

			retStream = new FileInputStream(temp);
			System.out.println("DEBUG: Response stream cached in file " + temp.getAbsolutePath());
		}
		catch (IOException e)
		{
			System.out.println("DEBUG: Error caching response stream");
		}
		finally
		{
			// Closes the file stream if the copy threw before the explicit close; on success this
			// second close has no further effect.
			if (ostream != null)
				try { ostream.close(); } catch (IOException e) { }
		}
		return retStream;
	}

	/**
	 * @param replayingActive - identify if we are replaying or reviewing online
	 */
	public void setReplayingActive(boolean replayingActive, ReplayDriver replayDriver)
	{
		// Turning replay on requires a driver; with false a null driver is accepted, and the write
		// methods check the flag before touching the driver.
		_replayingActive = replayingActive;
		if( replayingActive && replayDriver == null ) {
			throw new RuntimeException("A replay driver is needed when replaying is active!");
		}
		_replayDriver = replayDriver;
	}
}
