/*
 * Fetches a URL through the JDK's URLConnection; the credential and trust-store setters have empty
 * bodies.
 */
package com.ibm.openactivities.atom.parser.client;

import com.ibm.openactivities.atom.parser.IHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class HttpClientImpl2 implements IHttpClient {
	public  InputStream getInputStream(URL url) throws IOException  {
			// Uses whichever protocol handler the JVM resolves for the URL's scheme.
			return  url.openConnection().getInputStream();
	}

	public void setCredentials(String host, String username,
			String password) {
		
	}

	public void setTrustStore(String trustStore, String password) {
		
	}
}
