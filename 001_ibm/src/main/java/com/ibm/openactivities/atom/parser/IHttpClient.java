/*
 * Declares fetching a URL as an InputStream, plus credential and trust-store setup for the client.
 */
package com.ibm.openactivities.atom.parser;

import com.ibm.openactivities.atom.parser.client.HttpClientImpl2;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public interface IHttpClient {
	/**
	 * The shared instance is a HttpClientImpl2, whose two setters have empty bodies, so
	 * credentials and trust stores passed through it have no effect.
	 */
	public final static IHttpClient INSTANCE = new HttpClientImpl2();
	
	public InputStream getInputStream(URL url) throws IOException;
	
	public void setCredentials(String host, String username, String password);
	
	public void setTrustStore(String trustStore, String password);
}
