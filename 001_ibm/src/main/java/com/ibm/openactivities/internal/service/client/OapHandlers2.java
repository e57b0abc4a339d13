package com.ibm.openactivities.internal.service.client;

import com.ibm.lconn.client.service.LCDelegate;
import com.ibm.openactivities.atom.util.AtomHelper;
import com.ibm.openactivities.atom2.serializer.CommonSerializerBase;
import com.ibm.openactivities.exception.OpenActivitiesRuntimeException;
import com.ibm.openactivities.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;

import javax.mail.internet.MimeUtility;

import org.apache.commons.httpclient.util.DateUtil;
import org.xml.sax.SAXException;

/**
 * Interface to Open Social OAP calls, specializations for Open Atom. 
 */
public class OapHandlers2 {

    /**
     * Socket read timeout for resource replay, in milliseconds (5 minutes).
     */
    protected static final int REPLAY_READ_TIMEOUT = 300000;   

    /**
     * Chunk size used when copying a caller-supplied stream into the request body.
     */
    private static final int SERIALIZER_BUFFER_SIZE = 1024;

    /**
     * Response header carrying the identifier of a resource created by POST.
     */
    private static final String HEADER_X_UUID = "X-UUID";
    private static final String HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";

    protected static final String DFLT_CONTEXTROOT = "activities";
    protected String _userAgent;

    /** 
     * By setting _traceInputStream we will cause the connector to dump the response
     * to a temporary file for tracing.
     */
    private boolean _traceInputStream = false;

    protected class DefaultOapHandler implements HttpConnector2.HttpHandler {

        public void onHttpRequest(HttpURLConnection connection) {
            connection.setRequestProperty("User-Agent", _userAgent);
        }

        public void onHttpResponse(HttpURLConnection connection) {
        }
    }

    /**
     * Common PUT/POST handling.
     */
    protected class OapResourceUpdateHandler {

        private CommonSerializerBase serializer;
        private InputStream in;
        private String contentType = "application/atom+xml";

        public void setSerializer(CommonSerializerBase serializer) {
            this.serializer = serializer;
        }

        /**
         * Set input stream
         * @param in
         */
        public void setInputStream(InputStream in) {
            this.in = in;
        }

        /**
         * Set the Contet-Type.
         * @param contentType 
         */
        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        /**
         * Content-Type has to be set before getOutputStream, because HttpURLConnection rejects
         * header changes once the connection is open. The serializer output goes first and the raw
         * stream is appended after it, so both can be used together.
         */
        public void onRequest(HttpURLConnection connection) {
            connection.setRequestProperty("Content-Type", contentType);
            OutputStream outputStream = null;
            try {
                outputStream = connection.getOutputStream();
                if (serializer != null) {
                    serializer.writeTo(outputStream);
                }
                if (in != null) {
                    // Copies in 1024-byte chunks until read returns -1.
                    byte[] buffer = new byte[SERIALIZER_BUFFER_SIZE];
                    int count = -1;
                    while ((count = in.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, count);
                    }
                }
            } catch (SAXException e) {
                // The body is incomplete: fail the request instead of sending it truncated.
                throw new OpenActivitiesRuntimeException(e);
            } catch (IOException e) {
                if (outputStream != null) {
                    // The body is incomplete: fail the request instead of sending it truncated.
                    throw new OpenActivitiesRuntimeException(e);
                }
                // Connecting failed; getResponseCode reports it again as an IOException.
                e.printStackTrace();
            } finally {
                // The supplied input stream is always closed, even when writing fails. The
                // connection's output stream is left to the connector.
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
    }

    /**
     * Common OAP POST handling.
     */
    protected class OapPostHandler extends OapResourceUpdateHandler implements HttpConnector2.PostHandler {

        protected String _uuid;

        public String uuid() {
            return _uuid;
        }

        public void onPostRequest(HttpURLConnection connection) {
            try {
                connection.setRequestMethod("POST");
            } catch (java.net.ProtocolException pe) {
            }
            super.onRequest(connection);
        }

        public void onPostResponse(HttpURLConnection connection) {
            try {
                int rc = connection.getResponseCode();
                // The X-UUID header is read only on 201 Created. Otherwise uuid() returns whatever
                // _uuid held before.
                if (rc == HttpURLConnection.HTTP_CREATED) {
                    _uuid = connection.getHeaderField(HEADER_X_UUID);
                }
            } catch (java.io.IOException ioe) {
            }
        }
    }

    /**
     * Handle POST of an Atom entry with an attached Content entry.
     */
    protected class OapContentPostHandler extends OapPostHandler {

        protected String _fileName;

        public void setFileName(String fileName) {
            _fileName = fileName;
        }

        public void onPostRequest(HttpURLConnection connection) {
            if (_fileName != null) {
                // The file name is sent as a Slug header in the form produced by getSlugFilename.
                connection.setRequestProperty("Slug", AtomHelper.getSlugFilename(_fileName));
            }
            super.onRequest(connection);
        }

        public void onPostResponse(HttpURLConnection connection) {
            super.onPostResponse(connection);
        }
    }

    /**
     * Common PUT handling.
     */
    protected class OapPutHandler extends OapResourceUpdateHandler implements HttpConnector2.PutHandler {

        public void onPutRequest(HttpURLConnection connection) {
            super.onRequest(connection);
        }

        public void onPutResponse(HttpURLConnection connection) {
            // Nothing to do in the current implementation
        }
    }

    /**
     * Handle PUT of an Atom entry with an attached Content entry.
     */
    protected class OapContentPutHandler extends OapPutHandler {

        protected String _fileName;
        protected String _location;

        public String location() {
            return _location;
        }
        
        public void setFileName(String fileName) {
            _fileName = fileName;
        }

        public void onPutRequest(HttpURLConnection connection) {
            try {
                // The method has to be set here, before onRequest calls getOutputStream and opens
                // the connection.
                connection.setRequestMethod("PUT");
            } catch (java.net.ProtocolException pe) {
                pe.printStackTrace();
            }
            if (_fileName != null) {
                connection.setRequestProperty("Slug", AtomHelper.getSlugFilename(_fileName));
            }
            super.onRequest(connection);
        }

        @Override
        public void onPutResponse(HttpURLConnection connection) {
            super.onPutResponse(connection);
            // If the status cannot be read, rc stays 0, so _location is not touched.
            int rc = 0;
            try {
                rc = connection.getResponseCode();
            // 201 OK Creation
            } catch (java.io.IOException ioe) {
                ioe.printStackTrace();
            }
            if (rc == HttpURLConnection.HTTP_CREATED) {
                _location  = connection.getHeaderField("Location");
            }
        }
    }

    /**
     * Exposes the results of a GET: body stream, headers and server-provided flags. onGetResponse
     * fills them in, and they are valid only after it has run.
     */
    protected class OapGetHandler implements HttpConnector2.GetHandler {

        private InputStream _body;
        private String _mimeType;
        private Date _lastModSince;
        private String _title;
        private String _contentLength;

        // Server version. A response is not guaranteed to contain version info
        // so this value my be null.
        private String _serverVersion;

        // Server Time.  The number of milliseconds represented by the server clock 
        // when it processed the request.  A value of zero is included as a default
        // to indicate that the real value is not known.
        private long _serverTime = 0;

        /**
         * These flags only ever move one way in this class. A handler reused for several responses
         * keeps a restriction once it has been seen.
         */
        private boolean _displayEmail = true;
        private boolean _hidePublic = false;
        private HttpURLConnection  connection;

        /**
         * lastMod will be check if non-null
         * @param lastModSince
         */
        public OapGetHandler(Date lastModSince) {
            _lastModSince = lastModSince;
        }

        public OapGetHandler() {
            _lastModSince = null;
        }

        public InputStream getResponseBodyInputStream() {
            return _body;
        }

        public String getMimeType() {
            return _mimeType;
        }

        public String getTitle() {
            return _title;
        }

        /**
         * Get the API Version level.
         * @return the server API Version if determinable, null otherwise
         */
        public String getServerVersion() {
            return _serverVersion;
        }

        /**
         * Get the server time.  The returned value represents the time on the server
         * clock when the server processed the request.
         * @return number of milliseconds.  The value zero (0) is returned if the server
         * did not provide this information.
         */
        public long getServerTime() {
            return _serverTime;
        }

        /**
         * Find out whether email addresses may be displayed.  Some implementations
         * may indicate that the address should not be displayed by returning a 
         * response header named "X-ShowEmail" with a value of "false"
         * @return boolean value
         */
        public boolean getDoDisplayEmail() {
            return _displayEmail;
        }

        /**
         * Find out whether public items may be displayed, as indicated by the
         * "X-HidePublic" response header.
         * @return boolean value
         */
        public boolean getDoHidePublic() {
            return _hidePublic;
        }

        public long getContentLength() {
        	// Content-Length is taken from the header, so for a gzip response it is the compressed
        	// size, not the number of bytes _body yields. A missing header gives 0, and a
        	// non-numeric value throws NumberFormatException.
        	return (_contentLength != null) ? Long.parseLong(_contentLength) : 0; 
        }

        public void onGetRequest(HttpURLConnection connection) {
            // The connection is kept so that closeConnection can disconnect it. _body reads from
            // this connection unless tracing cached it, so close it only after the body has been
            // consumed.
            this.connection = connection;
            try {
                connection.setRequestMethod("GET");
            } catch (java.net.ProtocolException pe) {
            }
            if (_lastModSince != null) {
                // DateUtil.formatDate writes an RFC 1123 date in GMT. A 304 reply then goes to the
                // else branch and leaves the body null.
                String ifMod = DateUtil.formatDate(_lastModSince);
                connection.setRequestProperty(HEADER_IF_MODIFIED_SINCE, ifMod);
            }
        }

        public void onGetResponse(HttpURLConnection connection) {
            // The body and MIME type are cleared on every response, so they stay null for any
            // non-200 status or I/O failure.
            _body = null;
            _mimeType = null;

            try {
                int rc = connection.getResponseCode();

                if (rc == HttpURLConnection.HTTP_OK) {
                    // don't really trust auto-magic getHeaderField(Title),
                    // usually ASCII, but might be UTF-8
                    _title = connection.getHeaderField("Title");
                    if (_title != null) {
                        // Decodes RFC 2047 encoded-words such as =?UTF-8?B?...?=. Plain ASCII text
                        // comes back unchanged.
                        try {
                            _title = MimeUtility.decodeText(_title);
                        } catch (java.io.UnsupportedEncodingException uee) {
                            // Unknown charset: keep the raw header value.
                            LogUtil.traceMessage(
                                "OapConnector2:OapGetHandler",
                                "onGetResponse",
                                "Unable to decode Title header value " + _title);
                        }
                    }

                    // API Version...
                    _serverVersion = connection.getHeaderField("X-APIVersion");

                    // Server time
                    String serverTimeStr = connection.getHeaderField("X-ServerTime");
                    // Zero means unknown. A missing header and an unparseable one both leave it at
                    // 0.
                    _serverTime = 0;
                    if (serverTimeStr != null) {
                        try {
                            _serverTime = Long.parseLong(serverTimeStr);
                        } catch (NumberFormatException nfe) {
                            _serverTime = 0;
                            LogUtil.traceMessage(
                                "OapConnector2:OapGetHandler",
                                "onGetResponse",
                                "Unable to interpret X-ServerTime header value " + serverTimeStr);
                        }
                    }

                    // Show ShowEmail?
                    String showEmailFlag = connection.getHeaderField("X-ShowEmail");
                    // Only "false", in any case, turns display off. An absent header or any other
                    // value leaves the current flag as it is.
                    if (showEmailFlag != null && showEmailFlag.equalsIgnoreCase("false")) {
                        LogUtil.traceMessage(
                            "OapConnector2:OapGetHandler",
                            "onGetResponse",
                            "ShowEmail set to FALSE");
                        _displayEmail = false;
                    }

                    // Show HidePublic?
                    String hidePublicFlag = connection.getHeaderField("X-HidePublic");
                    // Only "true", in any case, sets the flag. Other values leave it unchanged.
                    if (hidePublicFlag != null && hidePublicFlag.equalsIgnoreCase("true")) {
                        LogUtil.traceMessage(
                            "OapConnector2:OapGetHandler",
                            "onGetResponse",
                            "HidePublic set to TRUE");
                        _hidePublic = true;
                    }

                    // Want Content-Type of atom, but that wouldn't allow for an atomsvc
                    _mimeType = connection.getHeaderField("Content-Type");
                    
                    // Pull Content-Length
                    _contentLength = connection.getHeaderField("Content-Length");

                    // Probe for gzip compression, and proces accordingly
                    String contentEncoding = connection.getContentEncoding();
                    // Only a Content-Encoding of "gzip" (any case) is unwrapped, so callers always
                    // read decoded bytes. Any other encoding is passed through as it arrives.
                    if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                    	_body = new GZIPInputStream(new BufferedInputStream(connection.getInputStream()));
                    } else {
                    	_body = connection.getInputStream();
                    }
                    
                    // Tracing copies the already decoded body to a temporary file and hands back a
                    // stream over that file. The network stream is read to the end first.
                    if (_traceInputStream) {
                        // Cache the input stream in a temporary file
                        _body = cacheInputStream(_body);
                    }
                } else {
                    // 204 appears to indicate empty search results
                    if (rc != HttpURLConnection.HTTP_NO_CONTENT && rc != HttpURLConnection.HTTP_NOT_MODIFIED && LogUtil.isDebugEnabled()) {
                        LogUtil.debugMessage(
                            "OapConnector2:OapGetHandler",
                            "onGetResponse",
                            "error response code - " + rc);
                    }
                }
            } catch (java.io.IOException ioe) {
                LogUtil.traceMessage(
                    "OapConnector2:OapGetHandler",
                    "onGetResponse",
                    "Unable to read response: " + ioe);
            }
        }

        public void closeConnection() {
        	try {
        		if (connection != null) {
        			connection.disconnect();
        		}
        	} catch (Exception e) {
        		// Fail silently
        	}
        }
        
        public HttpURLConnection  getConnection() {
        	return connection;
        }
        
    }

    /**
     * Returns the User-Agent header value supplied by LCDelegate.
     * @return
     */
    protected String getUserAgent() {
        // Logged at FINE so the header value actually sent can be traced.
        String lcUserAgent = LCDelegate.getUserAgent();
        LogUtil.getLogger().logp(Level.FINE, "OapHandlers2", "getUserAgent", "HTTP request User-Agent header is " + lcUserAgent);
        return lcUserAgent;
    }

    /**
     * Save the InputStream content in a local file.  Return a FileInputStream over 
     * that content.
     * @param inStream
     * @return
     */
    private InputStream cacheInputStream(InputStream inStream) {
        // If copying fails, the stream passed in is returned in place of a file stream.
        InputStream theStream = inStream;
        FileOutputStream outStream = null;
        try {
            File tempFile = File.createTempFile("OAP", ".inp");
            outStream = new FileOutputStream(tempFile);

            byte[] buffer = new byte[1024];
            int length;
            while ((length = inStream.read(buffer)) > -1) {
                outStream.write(buffer, 0, length);
            }
            outStream.flush();
            outStream.close();

            theStream = new FileInputStream(tempFile);
            System.out.println("DEBUG: Response stream cached in file " + tempFile.getAbsolutePath());
        } catch (IOException ioe) {
            System.out.println("DEBUG: Error caching response stream");
        } finally {
            if (outStream != null)
                try { outStream.close(); } catch (IOException e) { }
        }

        return theStream;
    }

}
