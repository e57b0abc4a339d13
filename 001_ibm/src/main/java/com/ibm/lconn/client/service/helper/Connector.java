package com.ibm.lconn.client.service.helper;

import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.lconn.client.base.common.platform.HttpRequestHelper;
import com.ibm.lconn.client.service.LCDelegate;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Reads a feed of a Connections service with the account's credentials (which the host's
 * accounts answer the server's challenge with). A URL may name alternatives, joined by the
 * separator; they are tried in turn.
 */
public class Connector {

	private final String endpoint;
	private final String separator;

	public Connector(String endpoint, String separator) {
		this.endpoint = endpoint;
		this.separator = separator;
	}

	/** @return the body of the first alternative that answers 200, or null */
	public InputStream get(String url) {
		if (AccountsHelper.stopNetworkCalls()) {
			return null;
		}
		for (String candidate : (url != null ? url : endpoint).split(Pattern.quote(separator))) {
			HttpURLConnection c = null;
			try {
				c = (HttpURLConnection) new URL(candidate.trim()).openConnection();
				c.setRequestProperty("User-Agent", LCDelegate.getUserAgent()); //$NON-NLS-1$
				c.setRequestProperty("Accept-Language", HttpRequestHelper.getAcceptLanguageHeader()); //$NON-NLS-1$
				AccountsHelper.addOAuthToken(c);
				if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
					return c.getInputStream();
				}
				c.disconnect();
			} catch (Exception e) {
				// try the next alternative
				if (c != null) {
					c.disconnect();
				}
			}
		}
		return null;
	}
}
