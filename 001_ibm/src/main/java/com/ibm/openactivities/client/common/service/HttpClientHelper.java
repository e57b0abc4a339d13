/*
 * Builds an Apache commons HttpClient for one endpoint. It registers an https protocol backed by
 * TestProtocolSocketFactory, pools connections in a multi-threaded manager, sends the given
 * credentials preemptively for any scope, and sets the host configuration from the endpoint. Each
 * socket factory wraps one SSLContext. That context is created for the protocol named by
 * AccountsHelper.getSslProtocol(), or is the platform default if that fails. Every createSocket
 * variant hands off to that context's socket factory.
 */
package com.ibm.openactivities.client.common.service;

import com.ibm.lconn.client.base.common.platform.AccountsHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

public class HttpClientHelper {

	public static HttpClient getClient(String endpoint, String name, String password) {
		System.out.println("Using HttpClient for "+name+" on "+endpoint);
		TestProtocolSocketFactory factory = new TestProtocolSocketFactory();
		// registerProtocol changes JVM-wide state, so each call replaces the https handler for
		// every HttpClient in the process, not only the one returned. The 443 applies when a URL
		// gives no port.
		Protocol.registerProtocol("https", new Protocol("https", factory, 443));
		MultiThreadedHttpConnectionManager manager = new MultiThreadedHttpConnectionManager();
		HttpConnectionManagerParams params = manager.getParams();
		// Up to 25 connections to one host and 40 in total can be open at once. Further requests
		// wait for a free pooled connection.
		params.setMaxConnectionsPerHost(HostConfiguration.ANY_HOST_CONFIGURATION, 25);
		params.setMaxTotalConnections(40);
		HttpClient client = new HttpClient(manager);

		client.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(name, password));
		// Preemptive mode sends the credentials with the first request instead of waiting for an
		// authentication challenge.
		client.getParams().setAuthenticationPreemptive(true);

		HostConfiguration config = new HostConfiguration();
		java.net.URI uri = java.net.URI.create(endpoint.indexOf("://") < 0 ? "http://" + endpoint : endpoint);
		config.setHost(uri.getHost(), uri.getPort(), uri.getScheme());
		client.setHostConfiguration(config);
		return client;
	}

	/**
	 * Socket factory using the configured SSL protocol with the platform's
	 * default certificate validation.
	 *
	 */
	protected static class TestProtocolSocketFactory implements SecureProtocolSocketFactory {

		SSLContext _sslContext;

		protected class TestTrustManager implements X509TrustManager {

			public void checkClientTrusted(
					X509Certificate[] cert, String authType)
			{ }
			public void checkServerTrusted(
					X509Certificate[] cert, String authType)
			{ }
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}
		}

		public TestProtocolSocketFactory() {
			try {
				_sslContext = SSLContext.getInstance(AccountsHelper.getSslProtocol());
				// Null key managers, trust managers and random source make init use the JSSE
				// defaults for each.
				_sslContext.init(null, null, null) ;
			} catch (Exception e) {
				// An unusable ssl.protocol keeps the platform's default context, as SearchUtils
				// does, so secure connections still work and plain ones are not blocked.
				try {
					// Reached on NoSuchAlgorithmException for an unknown protocol name,
					// KeyManagementException from init, or a runtime error while reading the
					// protocol setting. Construction throws only if the default context is also
					// unavailable.
					_sslContext = SSLContext.getDefault();
				} catch (Exception e2) {
					throw new IllegalStateException("Cannot initialise SSL context", e2);
				}
			}
		}

		/* (non-Javadoc)
		 * @see org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory#
		 * createSocket(java.net.Socket, java.lang.String, int, boolean)
		 */
		public Socket createSocket(Socket socket, String host, int port,
		    boolean autoClose) throws IOException, UnknownHostException
		{
			// Layers TLS over an already connected socket, the form HttpClient uses when
			// tunnelling through a proxy. autoClose decides whether closing the TLS socket also
			// closes the underlying one.
			return _sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}

		/* (non-Javadoc)
		 * @see org.apache.commons.httpclient.protocol.ProtocolSocketFactory#
		 * createSocket(java.lang.String, int, java.net.InetAddress, int)
		 */
		public Socket createSocket(String host, int port, InetAddress clientHost,
		    int clientPort) throws IOException, UnknownHostException
		{
			// Connects at once and binds the local side to clientHost and clientPort.
			return _sslContext.getSocketFactory().createSocket(host, port, clientHost, clientPort);
		}

		/* (non-Javadoc)
		 * @see org.apache.commons.httpclient.protocol.ProtocolSocketFactory#
		 * createSocket(java.lang.String, int)
		 */
		public Socket createSocket(String host, int port) throws IOException,
		    UnknownHostException
		{
			// Connects at once from any local address and port.
			return _sslContext.getSocketFactory().createSocket(host, port);
		}

		/* (non-Javadoc)
		 * @see org.apache.commons.httpclient.protocol.ProtocolSocketFactory#
		 * createSocket(java.lang.String, int, java.net.InetAddress, int,
		 * org.apache.commons.httpclient.params.HttpConnectionParams)
		 */
		public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
		    HttpConnectionParams params) throws IOException, UnknownHostException, ConnectTimeoutException
		{
			// The params argument is not used. The socket is opened the same way as the
			// four-argument form above.
			return _sslContext.getSocketFactory().createSocket(host, port, localAddress, localPort);
		}
	}
}
