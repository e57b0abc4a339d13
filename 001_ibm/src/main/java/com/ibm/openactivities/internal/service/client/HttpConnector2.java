/*
 * Sends GET, POST, PUT and DELETE requests to the activities server over HttpURLConnection and
 * turns status codes into return values or exceptions. Each request method optionally strips the
 * port, opens a connection carrying a user agent, language header and OAuth token, lets the shared
 * HttpHandler and then the per-call handler prepare it, and retries once with fresh tokens after
 * an OAuth 401. Redirects are followed by calling the same method again on the Location URL, and a
 * login-page redirect triggers relogin. isServerAvailable probes the version feed to tell a server
 * fault from a lost connection.
 */
package com.ibm.openactivities.internal.service.client;

import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.lconn.client.base.common.platform.ConnectionsAccountLoginListener;
import com.ibm.lconn.client.base.common.platform.HttpRequestHelper;
import com.ibm.lconn.client.service.LCDelegate;
import com.ibm.openactivities.client.common.service.Activator;
import com.ibm.openactivities.exception.AccessDeniedException;
import com.ibm.openactivities.exception.DisconnectException;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.exception.OpenActivitiesInternalServerException;
import com.ibm.openactivities.exception.OpenActivitiesSecurityException;
import com.ibm.openactivities.util.SidebarPreferences;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;

import org.eclipse.core.runtime.Platform;

/**
 * Open Activities http connector class
 */
public class HttpConnector2 {

    /**
     * Optional hooks run around every GET, POST, PUT and DELETE; when null, the raw request and
     * response steps do nothing.
     */
    private HttpHandler _defaultHttpHandler;
    /**
     * Read once from the plugin's resource bundle; when true every endpoint loses its ":port" part
     * before a connection is opened.
     */
    private static final boolean _stripPortNumbers;
    /**
     * Static, so setFollowRedirects on any instance changes redirect handling for all instances;
     * when false the 301/302 branches of each request method handle redirects themselves.
     */
    private static boolean _followRedirects = false;
    /**
     * True while a request is being repeated after relogin; relogin reads it to turn a second
     * login redirect into a session-expired error instead of another login.
     */
    private boolean tringAfterRelogin = false;

    static {
        // A missing bundle, missing key or any other failure keeps the default, so ports are
        // stripped and redirects are not followed unless the bundle says otherwise.
        String value = "true";
        try {
            value = Platform.getResourceBundle(Activator.getDefault().getBundle()).getString("strip.portnumbers.from.urls"); //$NON-NLS-1$
        } catch (Exception e) {}
        _stripPortNumbers = Boolean.parseBoolean(value);
        
        String followValue = "false";
        try {
            followValue = Platform.getResourceBundle(Activator.getDefault().getBundle()).getString("enable.http.follow.redirects"); //$NON-NLS-1$
        } catch (Exception e) {}
        _followRedirects = Boolean.parseBoolean(followValue);        
    }        
    /**
     * Returned by post in place of a login-page redirect, since post does not relogin itself.
     */
    public static final int Http_TemporaryRedirect = 307;	
    /**
     * Prefix of the server the version request was redirected to; redirects that start with it
     * (ignoring case) do not create a new child account.
     */
    private String _redirectionUri = null;
    /**
     * Static guard so a socket timeout in get is retried only once; it is cleared on the next
     * timeout or a completed get.
     */
    private static boolean _reentrantException = false;
    /**
     * Static marker set between the first and the confirming second DELETE of the same call chain.
     */
    private static boolean _deleteIssued = false;
    private Logger _logger;
    /**
     * Set when the package logger accepts FINE or the trace preference is on; then every request
     * is traced in the finally blocks.
     */
    protected boolean _traceRequests = false;
    /**
     * Only set when tracing comes from the preference rather than the logger, so trace lines go to
     * standard output when the logger would drop them.
     */
    private boolean _traceViaSysout = false;
    
    /**
     * The logger check comes first; the preference is consulted only when FINE logging is off, so
     * sysout tracing never replaces an active logger.
     */
    protected HttpConnector2() {
        _logger = Logger.getLogger(HttpConnector2.class.getPackage().getName());
        _traceRequests = _logger.isLoggable(Level.FINE);      
        if (!_traceRequests) {
            _traceRequests = SidebarPreferences.getBooleanPreference("trace.http.requests", false); //$NON-NLS-1$
            if (_traceRequests) {
    			_traceViaSysout = true;
            }
        }
    }
   
    /**
     * Passing null disables the raw request and response hooks.
     */
    public void setDefaultHttpHandler(HttpHandler defaultHttpHandler) {
        _defaultHttpHandler = defaultHttpHandler;
    }

	/**
     * Performs and HTTP GET
     */
    public int get(String endPoint, GetHandler handler) throws IOException, OpenActivitiesException {
		// When network calls are stopped, 500 is returned without any request, so callers see a
		// server error rather than an exception.
		if (AccountsHelper.stopNetworkCalls()) {
			return HttpURLConnection.HTTP_INTERNAL_ERROR;
		}
		
		LCDelegate.getInstance().setCancelEventListener();
        // The endpoint is adjusted before port stripping and before the loop, so retries and
        // recursive calls reuse the adjusted form.
        endPoint = AccountsHelper.adjustApiEndpoint(endPoint);
        int response = HttpURLConnection.HTTP_OK;
        
        if (_stripPortNumbers) {
            Matcher m = Pattern.compile("(.*):\\d+?(/.*)").matcher(endPoint); //$NON-NLS-1$
            if (m.find()) {
                endPoint = m.group(1) + m.group(2);
            }
        }
        
        Date startTime = new Date();
        boolean retry = true;
        HttpURLConnection urlConnection = null;
        boolean reauthed = false;
        // Runs twice at most: a second pass happens only for the first 401 under OAuth, after
        // tokens are reset.
        while (retry) {
            retry = false;
            urlConnection = getConnection(endPoint);
            // With redirects not followed, 301/302 reach the code below so login pages and child
            // accounts can be handled.
            urlConnection.setInstanceFollowRedirects(_followRedirects);
            urlConnection.setRequestMethod("GET"); //$NON-NLS-1$
            urlConnection.setRequestProperty("Accept-Encoding", "gzip"); //$NON-NLS-1$
            urlConnection.setRequestProperty("Accept-Language", HttpRequestHelper.getAcceptLanguageHeader());
            AccountsHelper.addOAuthToken(urlConnection);

            try {
                // The shared hook runs before the per-call handler, and both run before
                // getResponseCode sends the request, so they can still set headers.
                handleRawHttpRequest(urlConnection);
                if (handler != null) {
                    handler.onGetRequest(urlConnection);
                }
                response = urlConnection.getResponseCode();
            } catch (UnknownHostException e) {
	        	LCDelegate.getInstance().set_bootStrapCallSucceded(false);
                throw e;
			} catch (SocketTimeoutException e) {
	            // Second timeout in a row: clear the flag and let the caller see the timeout.
	            if (_reentrantException) {
	                _reentrantException = false;
	                throw e;
	            }
	            // If the server answers the version probe, the timeout is treated as transient and
	            // the whole get is repeated once with the guard set; otherwise the timeout
	            // propagates.
	            if (this.isServerAvailable()) {
	                _reentrantException = true;
	                return get(endPoint, handler);
	            }
	            else {
	            	_reentrantException = false;
	                throw e;
	            }
			} finally {
                // Tracing happens in finally so failed attempts are logged too; a 500 is skipped
                // here and logged at WARNING below.
                if (_traceRequests) {
                    traceRequestResponse(urlConnection, startTime);
                }
            }
            // Only one token reset per call; a second 401 leaves the loop and becomes a security
            // exception.
            if (!reauthed && AccountsHelper.isOAuth() && (response == HttpURLConnection.HTTP_UNAUTHORIZED)) {
                reauthed = true;
                retry = true;
				AccountsHelper.resetTokens();
            }
        }
        
        if (response == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new OpenActivitiesSecurityException("Wrong authorization credentials"); //$NON-NLS-1$
        }

        // A 500 becomes a DisconnectException when the version probe fails, otherwise a server
        // error, so callers can tell offline from server faults.
        if (response == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            logRequestResponse(urlConnection, Level.WARNING);
            if (!this.isServerAvailable()) {
                throw new DisconnectException();
            }
            else {
	            throw new OpenActivitiesInternalServerException("Internal Server Error"); //$NON-NLS-1$
            }
        }
        
        if (response == HttpURLConnection.HTTP_FORBIDDEN) {
        	// without permission, stop further API use on this session
        	LCDelegate.getInstance().set_bootStrapCallSucceded(false);
            throw new AccessDeniedException("Access Forbidden"); //$NON-NLS-1$
        }
        
        // A 404 while the server still answers the probe is not an error here and goes on to the
        // response handler.
        if (response == HttpURLConnection.HTTP_NOT_FOUND) {
            if (!this.isServerAvailable()) {
                throw new DisconnectException();
            }        	
        }

        // Only 301 and 302 are handled; other codes such as 307 fall through to the response
        // handler.
        if (response == HttpURLConnection.HTTP_MOVED_TEMP || response == HttpURLConnection.HTTP_MOVED_PERM) {
            String redirectUri = urlConnection.getHeaderField("Location"); //$NON-NLS-1$
            if (redirectUri == null) {
                throw new OpenActivitiesInternalServerException("No redirect location uri present in redirect response from server"); //$NON-NLS-1$
            }
            // After relogin the same endpoint is requested again with tringAfterRelogin set, so a
            // second login redirect ends in a session-expired exception.
            if (redirectUri.endsWith("auth/login.jsp")) { //$NON-NLS-1$
	        	this.relogin();
                tringAfterRelogin = true;
	        	int intresponse = get(endPoint, handler);
                tringAfterRelogin = false;
                return intresponse;
            }

            // a redirected version request determines the redirection uri
            if (endPoint.endsWith("atom2/version")) { //$NON-NLS-1$
                _redirectionUri = determineRedirectionURI(redirectUri);
                if (System.getProperty("oa.junit4", null) == null) { //$NON-NLS-1$
                    AccountsHelper.createChildAccount(false, "ActivitiesRedirect", _redirectionUri); //$NON-NLS-1$
                }
                return get(redirectUri, handler);
            }
 
            // create a child account only for redirects outside the known redirection uri
            if (_redirectionUri == null || !redirectUri.toLowerCase().startsWith(_redirectionUri.toLowerCase())){
            	AccountsHelper.createChildAccount(true, "ActivitiesDownload", redirectUri); //$NON-NLS-1$
			}            
            return get(redirectUri, handler);
        }
        // The per-call handler reads the response first, then the shared hook sees it.
        if (handler != null) {
            handler.onGetResponse(urlConnection);
        }
        handleRawHttpResponse(urlConnection);
        // A completed get re-arms the timeout retry for later calls.
        _reentrantException = false;
        return response;        
    }

	/**
     * Performs HTTP POST
     */
    public int post(String endPoint, PostHandler handler) throws IOException, OpenActivitiesSecurityException, OpenActivitiesInternalServerException {
        // A timeout of 0 keeps the connection's default read timeout.
        return post(endPoint, handler, 0);
    }
    
    /**
     * Same flow as get, except a 500 is never probed for connectivity and a login redirect returns
     * Http_TemporaryRedirect instead of relogging in.
     */
    public int post(String endPoint, PostHandler handler, int timeout) throws IOException, OpenActivitiesSecurityException, OpenActivitiesInternalServerException {
		if (AccountsHelper.stopNetworkCalls()) {
			return HttpURLConnection.HTTP_INTERNAL_ERROR;
		}
		
        if (_stripPortNumbers) {
            Matcher m = Pattern.compile("(.*):\\d+?(/.*)").matcher(endPoint); //$NON-NLS-1$
            if (m.find()) {
                endPoint = m.group(1) + m.group(2);
            }
        }
        
        Date startTime = new Date();
        int response = HttpURLConnection.HTTP_OK;
        HttpURLConnection urlConnection = null;
		boolean retry = true;
		boolean reauthed = false;
        while (retry) {
			retry = false;
			// Unlike get, the endpoint is adjusted again on each pass of the loop.
			endPoint = AccountsHelper.adjustApiEndpoint(endPoint);
			urlConnection = getConnection(endPoint);
			// Output must be enabled so the post handler can write a request body.
			urlConnection.setDoOutput(true);
            // Remembered so a custom read timeout applies only to this request and is restored in
            // finally.
            int defaultTimeout = urlConnection.getReadTimeout();
			if (timeout > 0) {
			    urlConnection.setReadTimeout(timeout);
			}
			urlConnection.setInstanceFollowRedirects(_followRedirects);
			urlConnection.setRequestMethod("POST"); //$NON-NLS-1$
			urlConnection.setRequestProperty("Accept-Language", HttpRequestHelper.getAcceptLanguageHeader()); //$NON-NLS-1$
			AccountsHelper.addOAuthToken(urlConnection);

			try {
			    handleRawHttpRequest(urlConnection);
			    if (handler != null) {
			        handler.onPostRequest(urlConnection);
        }
			    response = urlConnection.getResponseCode();
			} finally {
			    if (_traceRequests) {
			        traceRequestResponse(urlConnection, startTime);
			    }
                // The connection is disconnected on every pass, including the one that is retried
                // after a token reset.
                if (timeout > 0) {
                    urlConnection.setReadTimeout(defaultTimeout);
                }
			    urlConnection.disconnect();
			}
			if (!reauthed && AccountsHelper.isOAuth() && (response == HttpURLConnection.HTTP_UNAUTHORIZED)) {
				reauthed = true;
                retry = true;
				AccountsHelper.resetTokens();
			}
    	}
        
        if (response == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new OpenActivitiesSecurityException("Wrong authorization credentials"); //$NON-NLS-1$
        }

        if (response == HttpURLConnection.HTTP_MOVED_TEMP || response == HttpURLConnection.HTTP_MOVED_PERM) {
            String redirectUri = urlConnection.getHeaderField("Location"); //$NON-NLS-1$
            if (redirectUri == null) {
                throw new OpenActivitiesInternalServerException("No redirect location uri present in redirect request from server"); //$NON-NLS-1$
            }
            if (redirectUri.endsWith("auth/login.jsp")) { //$NON-NLS-1$
            	return HttpConnector2.Http_TemporaryRedirect;
            }

            // create a child account only for redirects outside the known redirection uri
            if (_redirectionUri == null || !redirectUri.toLowerCase().startsWith(_redirectionUri.toLowerCase())){
               	AccountsHelper.createChildAccount(true, "ActivitiesDownload", redirectUri); //$NON-NLS-1$
			}            
            // The two-argument post is used, so a custom timeout does not carry over to the
            // redirected request.
            return post(redirectUri, handler);
        }

        // No connectivity probe here, so a 500 on POST is always an internal server error.
        if (response == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            logRequestResponse(urlConnection, Level.WARNING);

            throw new OpenActivitiesInternalServerException("Internal Server Error"); //$NON-NLS-1$
        }

        if (handler != null) {
            handler.onPostResponse(urlConnection);
        }
        handleRawHttpResponse(urlConnection);
        return response;            
    }

	/**
     * Performs HTTP PUT
     */
    public int put(String endPoint, PutHandler handler) throws IOException, OpenActivitiesSecurityException, OpenActivitiesInternalServerException {
		if (AccountsHelper.stopNetworkCalls()) {
			return HttpURLConnection.HTTP_INTERNAL_ERROR;
		}
		
        if (_stripPortNumbers) {
            Matcher m = Pattern.compile("(.*):\\d+?(/.*)").matcher(endPoint); //$NON-NLS-1$
            if (m.find()) {
                endPoint = m.group(1) + m.group(2);
            }
        }
        
        Date startTime = new Date();
        int response = HttpURLConnection.HTTP_OK;
        HttpURLConnection urlConnection = null;
		boolean retry = true;
		boolean reauthed = false;
        // All status handling sits inside the try, so each pass, whether it returns, throws or
        // continues, is traced and disconnected by the finally block.
        while (retry) {
			retry = false;
			urlConnection = getConnection(endPoint);
			urlConnection.setDoOutput(true);
			urlConnection.setInstanceFollowRedirects(_followRedirects);
			urlConnection.setRequestMethod("PUT"); //$NON-NLS-1$
			urlConnection.setRequestProperty("Accept-Language", HttpRequestHelper.getAcceptLanguageHeader()); //$NON-NLS-1$
			AccountsHelper.addOAuthToken(urlConnection);

			// The shared hook runs before the put handler, and both run before getResponseCode
			// sends the request.
			try {
			    handleRawHttpRequest(urlConnection);
			    if (handler != null) {
			        handler.onPutRequest(urlConnection);
        }
			    response = urlConnection.getResponseCode();
			    if (!reauthed && AccountsHelper.isOAuth() && (response == HttpURLConnection.HTTP_UNAUTHORIZED)) {
			        reauthed = true;
			        retry = true;
			        AccountsHelper.resetTokens();
			        // With retry set, continue re-evaluates the loop and sends the PUT again with
			        // fresh tokens.
			        continue;
			    }

			    if (response == HttpURLConnection.HTTP_UNAUTHORIZED) {
			        throw new OpenActivitiesSecurityException("Wrong authorization credentials"); //$NON-NLS-1$
			    }

			    if (response == HttpURLConnection.HTTP_MOVED_TEMP || response == HttpURLConnection.HTTP_MOVED_PERM) {
			        String redirectUri = urlConnection.getHeaderField("Location"); //$NON-NLS-1$
			        if (redirectUri == null) {
			            throw new OpenActivitiesInternalServerException("No redirect location uri present in redirect request from server"); //$NON-NLS-1$
			        }
			        // Relogin then repeat the PUT on the same endpoint; a second login redirect
			        // during that repeat throws a session-expired exception.
			        if (redirectUri.endsWith("auth/login.jsp")) { //$NON-NLS-1$
			            this.relogin();
			            tringAfterRelogin = true;
			            int intresponse = put(endPoint, handler);
			            tringAfterRelogin = false;
			            return intresponse;
			        }

			        if (_redirectionUri == null || !redirectUri.toLowerCase().startsWith(_redirectionUri.toLowerCase())){
			            AccountsHelper.createChildAccount(true, "ActivitiesDownload", redirectUri); //$NON-NLS-1$
			        }
			        // Follows the redirect by repeating the PUT on the Location URL, creating a
			        // child account first when it lies outside the known redirection prefix.
			        return put(redirectUri, handler);
			    }

			    if (response == HttpURLConnection.HTTP_INTERNAL_ERROR) {
			        logRequestResponse(urlConnection, Level.WARNING);

			        throw new OpenActivitiesInternalServerException("Internal Server Error"); //$NON-NLS-1$
			    }

			    if (handler != null) {
			        handler.onPutResponse(urlConnection);
			    }
			    handleRawHttpResponse(urlConnection);
			} finally {
			    if (_traceRequests) {
			        traceRequestResponse(urlConnection, startTime);
			    }
			    urlConnection.disconnect();
			}
    	}
        return response;            
    }

	/**
	 * Performs HTTP DELETE
	 */
	public int delete(String endPoint) throws IOException, OpenActivitiesSecurityException, OpenActivitiesInternalServerException {
		// Starts at 200, so a FileNotFoundException on the first pass is treated as success and
		// leads to the confirming second DELETE.
		int response = HttpURLConnection.HTTP_OK;
		if (AccountsHelper.stopNetworkCalls()) {
			return HttpURLConnection.HTTP_INTERNAL_ERROR;
		}

		if (_stripPortNumbers) {
			Matcher m = Pattern.compile("(.*):\\d+?(/.*)").matcher(endPoint); //$NON-NLS-1$
			if (m.find()) {
				endPoint = m.group(1) + m.group(2);
			}
		}

		Date startTime = new Date();
		HttpURLConnection urlConnection = null;
		boolean retry = true;
		boolean reauthed = false;
        // Each status check sits inside the try, so the finally disconnects every pass, including
        // ones that continue or return.
        while (retry) {
            retry = false;
            urlConnection = getConnection(endPoint);
            urlConnection.setInstanceFollowRedirects(_followRedirects);
            urlConnection.setRequestMethod("DELETE"); //$NON-NLS-1$
            urlConnection.setRequestProperty("Accept-Language", HttpRequestHelper.getAcceptLanguageHeader()); //$NON-NLS-1$
            AccountsHelper.addOAuthToken(urlConnection);
            try {
                handleRawHttpRequest(urlConnection);
                // a FileNotFoundException keeps the previous response code
                try {
                    response = urlConnection.getResponseCode();
                } catch (FileNotFoundException e) {
                    // do nothing
                }
                // Traced before any status branch, so even 500 responses are traced here as well
                // as logged at WARNING.
                if (_traceRequests) {
                    traceRequestResponse(urlConnection, startTime);
                }
                // The first 401 under OAuth resets tokens and sends the DELETE again.
                if (!reauthed && AccountsHelper.isOAuth() && (response == HttpURLConnection.HTTP_UNAUTHORIZED)) {
                    reauthed = true;
                    retry = true;
                    AccountsHelper.resetTokens();
                    continue;
                }

                if (response == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw new OpenActivitiesSecurityException("Wrong authorization credentials"); //$NON-NLS-1$
                }

                if (response == HttpURLConnection.HTTP_MOVED_TEMP || response == HttpURLConnection.HTTP_MOVED_PERM) {
                    String redirectUri = urlConnection.getHeaderField("Location"); //$NON-NLS-1$
                    if (redirectUri == null) {
                        throw new OpenActivitiesInternalServerException("No redirect location uri present in redirect request from server"); //$NON-NLS-1$
                    }
                    if (redirectUri.endsWith("auth/login.jsp")) { //$NON-NLS-1$
                        this.relogin();
                        tringAfterRelogin = true;
                        int intresponse = delete(endPoint);
                        tringAfterRelogin = false;
                        return intresponse;
                    }

                    if (_redirectionUri == null || !redirectUri.toLowerCase().startsWith(_redirectionUri.toLowerCase())){
                        AccountsHelper.createChildAccount(true, "ActivitiesDownload", redirectUri); //$NON-NLS-1$
                    }
                    return delete(redirectUri);
                }

                if (response == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    logRequestResponse(urlConnection, Level.WARNING);

                    throw new OpenActivitiesInternalServerException("Internal Server Error"); //$NON-NLS-1$
                }

                // Any other non-200 code runs the response hook and leaves the loop because retry
                // is false, so that code is returned.
                if (response != HttpURLConnection.HTTP_OK) {
                    handleRawHttpResponse(urlConnection);
                    continue;
                }

                // reentrant: a 200 is confirmed by issuing the delete once more
                if (_deleteIssued) {
                    _deleteIssued = false;
                    return response;
                }
                // E.g. first DELETE 200 sets the flag and recurses; if the second gets 404 it
                // leaves the loop, clears the flag and returns 404, which the outer call returns.
                _deleteIssued = true;
                return delete(endPoint);
            } finally {
                urlConnection.disconnect();
            }
        }
        // Clearing the flag here re-arms the confirming DELETE after any non-200 outcome.
        _deleteIssued = false;
		return response;
	}
    
    /**
     * Called after the connection is configured and before the method-specific handler, for every
     * request method.
     */
    private void handleRawHttpRequest(HttpURLConnection connection) {
    	if (_defaultHttpHandler != null) {
    		_defaultHttpHandler.onHttpRequest(connection);
    	}
    }
    
    /**
     * Called after the method-specific response handler on success paths; skipped when an
     * exception is thrown.
     */
    private void handleRawHttpResponse(HttpURLConnection connection) {
    	if (_defaultHttpHandler != null) {
    		_defaultHttpHandler.onHttpResponse(connection);
    	}
    }
    
    /**
     * Minimal connection interface
     */
    public interface HttpHandler {

        /**
         * Called before the status is read, so headers can still be added.
         */
        public void onHttpRequest(HttpURLConnection connection);

        /**
         * Called after the status checks, on responses that are not turned into exceptions or
         * redirects.
         */
        public void onHttpResponse(HttpURLConnection connection);
        
    }
    
    /**
     * Service connection interface for GET requests
     */
    public interface GetHandler {

        /**
         * Called before getResponseCode, so request properties can still be set.
         */
        public void onGetRequest(HttpURLConnection connection);

        /**
         * Called only for responses not turned into exceptions or followed redirects, including a
         * 404 while the server is reachable.
         */
        public void onGetResponse(HttpURLConnection connection);
        
    }
    
    /**
     * Service connection interface for POST requests
     */
    public interface PostHandler {

        /**
         * Called with output enabled and before the status is read, so the request body is written
         * here.
         */
        public void onPostRequest(HttpURLConnection connection);

        public void onPostResponse(HttpURLConnection connection);
        
    }

    /**
     * Service connection interface for PUT requests
     */
    public interface PutHandler {

        /**
         * Called with output enabled and before the status is read, so the request body is written
         * here.
         */
        public void onPutRequest(HttpURLConnection connection);

        public void onPutResponse(HttpURLConnection connection);
        
    }
    
    /**
     *  opens an URL connection on the given endpoint and adds a user agent header
     */
    private HttpURLConnection getConnection(String endPoint) throws IOException, OpenActivitiesSecurityException {
    	// MalformedURLException and other IOExceptions pass through unchanged; any other failure,
    	// e.g. a ClassCastException when the URL's protocol gives no HttpURLConnection, is wrapped
    	// as a security exception.
    	try {
            HttpURLConnection conn = (HttpURLConnection) new URL(endPoint).openConnection();
            conn.setRequestProperty("User-Agent", LCDelegate.getUserAgent()); //$NON-NLS-1$
            return conn;
        }
        catch (Exception e) {
			if (e instanceof IOException) {
				throw (IOException)e;
			}
			throw new OpenActivitiesSecurityException(e);
        }
    }
    
    /**
     * Cuts at the first "/service/atom"; when it is missing or at index 0 the URI is returned
     * unchanged.
     */
    private String determineRedirectionURI(String redirectUri) {
        int index = redirectUri.indexOf("/service/atom");  //$NON-NLS-1$
        if (index > 0) {
            redirectUri = redirectUri.substring(0, index);
        }
        return redirectUri;
    }
    
    /**
     * Returns the redirection uri determined, null if the request has not been redirected.
     * It is only set by requests targeted at atom2/version.
     * 
     * @return redirection uri or null
     */
    public String getRedirectionUri() {
        return _redirectionUri;
    }
    
    /**
     * Writes a static flag, so the change applies to every instance and to requests already
     * running.
     */
    public void setFollowRedirects(boolean follow) {
        _followRedirects = follow;
    }
    
    /**
     * Three outcomes: return without relogin when bootstrap failed on a first attempt, relogin on
     * a first attempt the user did not cancel, or throw a session-expired exception.
     */
    private void relogin()throws OpenActivitiesSecurityException {
        
    	// Returning here lets the caller repeat the request once without a new login; that repeat
    	// then fails on a second login redirect.
    	if (!LCDelegate.get_bootStrapCallSucceded() && !tringAfterRelogin) {
    		return;
        }

        // A login redirect while already retrying, or a cancelled login, falls to the else branch.
        if (!tringAfterRelogin && !ConnectionsAccountLoginListener.didUserHitCancel()) {

    	try {
    		LCDelegate.getInstance().reloginActivities();
    		// We successfully logged back in. 
        	LCDelegate.getInstance().set_bootStrapCallSucceded(true);
        } catch (LoginException e) {
        	LCDelegate.getInstance().set_bootStrapCallSucceded(false);
			throw new OpenActivitiesSecurityException("Session Expired", e); //$NON-NLS-1$
		}      
		  	
    	} else {
        	// Resets the retry flag and marks bootstrap failed so later calls stop relogging in.
        	tringAfterRelogin = false;
        	LCDelegate.getInstance().set_bootStrapCallSucceded(false);
            throw new OpenActivitiesSecurityException("Session Expired"); //$NON-NLS-1$
        }
    }
    
    /**
     * Used by the finally blocks; skips 500 responses so they are not logged twice.
     */
    private void traceRequestResponse(HttpURLConnection urlConnection, Date startTime) {
        if (urlConnection == null) {
            return;
        }
        try {
            int responseCode = urlConnection.getResponseCode();
            // Internal server errors are logged separately
            if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                return;
            }
        }
        catch (java.io.IOException e) {}
        // Also reached when reading the status fails, so the exception text is logged by the call
        // below.
        logRequestResponse(urlConnection, startTime, Level.FINE);
    }
    
    /**
     * Logs without timing, as for the WARNING entries on 500 responses.
     */
    private void logRequestResponse(HttpURLConnection urlConnection, Level level) {
        logRequestResponse(urlConnection, null, level);
    }

    private void logRequestResponse(HttpURLConnection urlConnection, Date startTime, Level level) {
        if (urlConnection == null) {
            return;
        }
        boolean trace = false;
        // A level the logger rejects still prints to standard output when sysout tracing is on;
        // otherwise nothing is logged.
        if (_logger == null || !_logger.isLoggable(level)){ 
            if (_traceViaSysout) {
                trace = true;
            }
            else {
                return;
            }
        } 
        String method = urlConnection.getRequestMethod();
        StringBuffer traceLM = new StringBuffer(method + " "); //$NON-NLS-1$
        try {
            int responseCode = urlConnection.getResponseCode();
            traceLM.append(responseCode);
            if (startTime != null) {
                Date endTime = new Date();
                traceLM.append(" [" + (endTime.getTime() - startTime.getTime()) + "ms]"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            String responseMessage = urlConnection.getResponseMessage();
            if (responseMessage != null) {
                traceLM.append(" " + responseMessage); //$NON-NLS-1$
            }
            URL endPoint = urlConnection.getURL();
            traceLM.append(" [" + endPoint.toString() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
            if (isRedirection(responseCode)) {
                traceLM.append(" Redirect to " + urlConnection.getHeaderField("Location")); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (responseCode >= 400) {
                InputStream errorStream = urlConnection.getErrorStream();
                if (errorStream != null) {
                    traceLM.append("\n ---- \n"); //$NON-NLS-1$
                    
                    int c;
                    // Reads the error body byte by byte, each byte taken as one character.
                    while ((c = errorStream.read()) != -1) {
                        traceLM.append((char) c);
                    }
                    traceLM.append("\n ---- \n"); //$NON-NLS-1$
                }
            }
        }
        catch (Exception e) {
            // Any failure while reading the status or body is appended to the partial line, which
            // is still logged.
            traceLM.append(e.toString());
        }
        if (trace) {
            System.out.println(traceLM.toString());
        }
        else {
            // The class name and HTTP method are passed as source class and source method.
            _logger.logp(level, "HttpConnector2", method, traceLM.toString()); //$NON-NLS-1$
        }    }
    
    /**
     * Only 301 and 302 count; 307 and other 3xx codes are not treated as redirects in trace lines.
     */
    private boolean isRedirection(int responseCode) {
        switch (responseCode) {
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
                return true;
        }
        return false;
    }
    
    /**
     * Method is used to help determine if there is a Connectivity issue when there is an UnknownHostException or IOException.
     */
    private boolean isServerAvailable() {
    	int response = HttpURLConnection.HTTP_OK;
        // A null server URL means no server is configured, so the server is reported unavailable
        // without a request.
        String endPoint = LCDelegate.getInstance().getActivityService().getServerUrlWithContextRoot();
        if (endPoint == null) {
            return false;
        }
    	
        if (!endPoint.endsWith("/")) { //$NON-NLS-1$
            endPoint += "/"; //$NON-NLS-1$
        }
        endPoint = endPoint + "service/atom2/version"; //$NON-NLS-1$
        if (_stripPortNumbers) {
            Matcher m = Pattern.compile("(.*):\\d+?(/.*)").matcher(endPoint); //$NON-NLS-1$
            if (m.find()) {
                endPoint = m.group(1) + m.group(2);
            }
        }
        HttpURLConnection urlConnection = null;
        
        boolean retry = true;
        boolean reauthed = false;
        while (retry) {
        	retry = false;
            Date startTime = new Date();

            try {  
                urlConnection = getConnection(endPoint);
                // Unlike the request methods, the probe follows redirects itself, so a redirected
                // server still answers.
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.setRequestMethod("GET"); //$NON-NLS-1$
                urlConnection.setRequestProperty("Accept-Encoding", "gzip"); //$NON-NLS-1$
                AccountsHelper.addOAuthToken(urlConnection);

                response = urlConnection.getResponseCode();
                // One token reset under OAuth; a second 401, or any code other than 200, 301 or
                // 302, leaves the loop and returns false.
                if (!reauthed && AccountsHelper.isOAuth() && (response == HttpURLConnection.HTTP_UNAUTHORIZED)) {
                    reauthed = true;
                    retry = true;
                    AccountsHelper.resetTokens();
                }
                else if (response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_MOVED_TEMP || response == HttpURLConnection.HTTP_MOVED_PERM) {
                    return true;
                }                
            } catch (UnknownHostException e) {
                // Unknown host, security failures and any other IOException all mean unavailable,
                // so no exception leaves the probe.
                return false;
            } catch (OpenActivitiesSecurityException e) {
            	return false;
            } catch (IOException e) {
            	return false;
            } finally {
                if (_traceRequests) {
                    traceRequestResponse(urlConnection, startTime);
                }
            }
        }

        return false;
    }


}
