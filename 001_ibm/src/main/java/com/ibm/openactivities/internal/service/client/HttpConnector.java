package com.ibm.openactivities.internal.service.client;

import java.io.IOException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;

/**
 * Send HTTP GET/POST/PUT/DELETE requests through optional handlers, and
 * return the response status code.
 */
public class HttpConnector
{
    /**
     * The Apache Jakarta HTTP client implementation
     */
    protected HttpClient _http;

    /**
     * GET request handler
     */
    public static interface GetHandler
    {
        /**
         * @param method The GET method
         */
        public void onGetRequest(GetMethod method);

        /**
         * GET response handler
         * 
         * @param status HTTP response status
         * @param method The GET method
         */
        public void onGetResponse(int status, GetMethod method);
    }

    /**
     * POST request handler
     */
    public static interface PostHandler
    {
        /**
         * @param method The POST method
         */
        public void onPostRequest(PostMethod method);

        /**
         * POST response handler
         * 
         * @param status HTTP response status
         * @param method The POST method
         */
        public void onPostResponse(int status, PostMethod method);

        /**
         * Close any stream opened by the handler.
         * Called after the request, also when an exception occurs.
         */
        public void closeStream();
    }

    /**
     * PUT request handler
     */
    public static interface PutHandler
    {
        /**
         * @param method The PUT method
         */
        public void onPutRequest(PutMethod method);

        /**
         * PUT response handler
         * 
         * @param status HTTP response status
         * @param method The PUT method
         */
        public void onPutResponse(int status, PutMethod method);
    }

    /**
     * DELETE request handler
     */
    public static interface DeleteHandler
    {
        /**
         * @param method The DELETE method
         */
        public void onDeleteRequest(DeleteMethod method);

        /**
         * DELETE response handler
         * 
         * @param status HTTP response status
         * @param method The DELETE method
         */
        public void onDeleteResponse(int status, DeleteMethod method);
    }

    /**
     * Default HTTP handler
     */
    public static interface HttpHandler
    {
        /**
         * @param method The HTTP method
         */
        public void onHttpRequest(HttpMethodBase method);

        /**
         * HTTP response handler
         * 
         * @param status HTTP response status
         * @param method The HTTP method
         */
        public void onHttpResponse(int status, HttpMethodBase method);
    }

    /**
     * Constructor
     * 
     * @param http The HTTP client
     */
    public HttpConnector(HttpClient http)
    {
        _http = http;
    }

    /**
     * The default HTTP handler to which all received requests and responses are passed.
     * Useful for logging, or some general-purpose handling.
     */
    protected HttpHandler _defaultHttpHandler;

    /**
     * Set the default HTTP handler
     * 
     * @param handler The default HTTP handler
     */
    public void setDefaultHttpHandler(HttpHandler handler)
    {
        _defaultHttpHandler = handler;
    }

    /**
     * Send a GET request
     * 
     * @param url The URL
     * @param handler GET handler
     * @return status The response status
     * @throws IOException If there was a network failure
     * @throws HttpException If there was a protocol failure
     */
    public int get(String url, GetHandler handler) throws IOException, HttpException
    {
        // Hooks run in this order: default request hook, handler request hook, execute, handler
        // response hook, default response hook. No redirect is followed here, and no finally
        // releases the connection.
        GetMethod get = new GetMethod(url);
        boolean hasHandler = (handler != null);

        // The initial 200 is always replaced by the executed status, because every earlier failure
        // throws.
        int status = HttpStatus.SC_OK;
        try
        {
            // Optional raw HTTP request handler
            handleRawHttpRequest(get);

            // Optional GET request handler
            if (hasHandler)
                handler.onGetRequest(get);

            // Send request
            status = _http.executeMethod(get);

            // Optional GET response handler
            if (hasHandler)
                handler.onGetResponse(status, get);

            // Optional raw HTTP response handler
            handleRawHttpResponse(get);
        }
        catch (HttpException he)
        {
            // HttpException is a subclass of IOException, so its catch clause has to stay before
            // the IOException one. Both rethrow unchanged.
            throw he;
        }
        catch (IOException ie)
        {
            throw ie;
        }
        return status;
    }

    /**
     * Send a POST request
     * 
     * @param url The URL
     * @param handler POST handler. If the handler has opened an output stream, the handler must
     *            implement closeStream() to close the stream even in case of any exception.
     * @return status The response status
     * @throws IOException If there was a network failure
     * @throws HttpException If there was a protocol failure
     */
    public int post(String url, PostHandler handler) throws IOException, HttpException
    {
        PostMethod post = new PostMethod(url);
        boolean hasHandler = (handler != null);

        int status = HttpStatus.SC_OK;
        try
        {
            // Optional raw HTTP request handler
            handleRawHttpRequest(post);

            // Optional POST request handler
            if (hasHandler)
                handler.onPostRequest(post);

            // Send request
            status = _http.executeMethod(post);

            // Follow a redirect once to the location given by the server
            if (HttpStatus.SC_MOVED_TEMPORARILY == status || HttpStatus.SC_MOVED_PERMANENTLY == status)
            {
                // Only 301 and 302 are followed, and only one hop. The same POST, with the same
                // request body, is sent again to the Location value, which is parsed as an already
                // escaped UTF-8 URI.
                Header locationHeader = post.getResponseHeader("location"); //$NON-NLS-1$
                if (null != locationHeader)
                {
                    String location = locationHeader.getValue();
                    post.setURI(new org.apache.commons.httpclient.URI(location, true, "utf-8")); //$NON-NLS-1$
                    // The second status replaces the first. A further redirect is passed to the
                    // handler and returned as is.
                    status = _http.executeMethod(post);
                }
            }

            // Optional POST response handler
            if (hasHandler)
                handler.onPostResponse(status, post);

            // Optional raw HTTP response handler
            handleRawHttpResponse(post);
        }
        catch (HttpException he)
        {
            throw he;
        }
        catch (IOException ie)
        {
            throw ie;
        }
        finally
        {
            // closeStream runs on success and on failure, even if onPostRequest was never reached.
            // It must therefore cope with a stream that was never opened.
            if (handler != null)
                handler.closeStream();

            // After release the response body is no longer readable, so handlers must consume it
            // in onPostResponse.
            post.releaseConnection();
        }
        return status;
    }

    /**
     * Send a PUT request
     * 
     * @param url The URL
     * @param handler PUT handler
     * @return status The response status
     * @throws IOException If there was a network failure
     * @throws HttpException If there was a protocol failure
     */
    public int put(String url, PutHandler handler) throws IOException, HttpException
    {
        PutMethod put = new PutMethod(url);
        boolean hasHandler = (handler != null);

        int status = HttpStatus.SC_OK;
        try
        {
            // Optional raw HTTP request handler
            handleRawHttpRequest(put);

            // Optional PUT request handler
            if (hasHandler)
                handler.onPutRequest(put);

            // Send request
            status = _http.executeMethod(put);

            // Follow a redirect once to the location given by the server
            if (HttpStatus.SC_MOVED_TEMPORARILY == status || HttpStatus.SC_MOVED_PERMANENTLY == status)
            {
                // Same single-hop redirect as in post, resending the same PUT to the Location
                // value.
                Header locationHeader = put.getResponseHeader("location"); //$NON-NLS-1$
                if (null != locationHeader)
                {
                    String location = locationHeader.getValue();
                    put.setURI(new org.apache.commons.httpclient.URI(location, true, "utf-8")); //$NON-NLS-1$
                    status = _http.executeMethod(put);
                }
            }

            // Optional PUT response handler
            if (hasHandler)
                handler.onPutResponse(status, put);

            // Optional raw HTTP response handler
            handleRawHttpResponse(put);
        }
        catch (HttpException he)
        {
            throw he;
        }
        catch (IOException ie)
        {
            throw ie;
        }
        finally
        {
            // After release the response body is no longer readable, so handlers must read it in
            // onPutResponse.
            put.releaseConnection();
        }
        return status;
    }

    /**
     * Send a DELETE request
     * 
     * @param url The URL
     * @return status The response status
     * @throws IOException If there was a network failure
     * @throws HttpException If there was a protocol failure
     */
    public int delete(String url) throws IOException, HttpException
    {
        DeleteMethod delete = new DeleteMethod(url);
        // DELETE relies on HttpClient's own redirect handling instead of the manual single hop
        // used by post and put.
        delete.setFollowRedirects(true);

        // Optional raw HTTP request handler
        try
        {
            handleRawHttpRequest(delete);

            // Send request
            _http.executeMethod(delete);

            // Optional raw HTTP response handler
            handleRawHttpResponse(delete);
        }
        catch (HttpException he)
        {
            throw he;
        }
        catch (IOException ie)
        {
            throw ie;
        }
        finally
        {
            delete.releaseConnection();
        }

        // The status code is still available after release. After a followed redirect it is the
        // last response's status.
        return delete.getStatusCode();
    }

    /**
     * The default HTTP handler to which all received requests are passed.
     * Useful for logging, or some general-purpose handling.
     * 
     * @param method The HTTP method
     */
    protected void handleRawHttpRequest(HttpMethodBase method)
    {
        if (_defaultHttpHandler != null)
        {
            _defaultHttpHandler.onHttpRequest(method);
        }
    }

    /**
     * The default HTTP handler to which all received responses are passed.
     * Useful for logging, or some general-purpose handling.
     * 
     * @param method The HTTP method
     */
    protected void handleRawHttpResponse(HttpMethodBase method)
    {
        if (_defaultHttpHandler != null)
        {
            // The status comes from the method, so after a redirect the hook sees the final
            // response.
            _defaultHttpHandler.onHttpResponse(method.getStatusCode(), method);
        }
    }
}
