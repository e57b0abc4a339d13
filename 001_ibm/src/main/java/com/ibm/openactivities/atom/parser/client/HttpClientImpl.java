/*
 * Fetches URLs with Apache Commons HttpClient. The constructor sets a JVM-wide protocol handler
 * property and enables preemptive authentication. setCredentials stores a host login in the client
 * state, and setTrustStore sets process-wide SSL system properties.
 */
package com.ibm.openactivities.atom.parser.client;

import com.ibm.openactivities.atom.parser.IHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;

public class HttpClientImpl implements IHttpClient {
	private HttpClient client = null;
	
	
	public HttpClientImpl(){
		// A system property, so it affects every URL in the JVM that looks up a protocol handler
		// after this point, not just this client.
		System.setProperty("java.protocol.handler.pkgs", "com.ibm.net.ssl.www2.protocol");
		
		client = new HttpClient();
		// Preemptive mode sends stored credentials with the first request rather than waiting for
		// a challenge.
		client.getParams().setAuthenticationPreemptive(true);
	}
	
	/**
	 * Executes a GET on the URL's string form and hands back the response body as a stream for the
	 * caller to read.
	 */
	public InputStream getInputStream(URL url) throws HttpException, IOException {
		GetMethod method = new GetMethod(url.toString());
		client.executeMethod(method);
		return method.getResponseBodyAsStream();
	}

	public void setCredentials(String host, String username, String password){
		// The scope covers the given host on any port and in any realm.
		client.getState().setCredentials(
				new AuthScope(host, AuthScope.ANY_PORT, AuthScope.ANY_REALM), 
				new UsernamePasswordCredentials(username, password));
	}

	
	/**
	 * These are process-wide system properties, so they apply to all SSL use in the JVM, not only
	 * to this client.
	 */
	public void setTrustStore(String trustStore, String password){
		System.setProperty("javax.net.ssl.trustStore", trustStore);
		System.setProperty("javax.net.ssl.trustStorePassword", password);
	}
}
