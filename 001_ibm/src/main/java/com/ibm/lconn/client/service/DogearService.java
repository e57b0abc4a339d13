package com.ibm.lconn.client.service;

import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.lconn.client.base.common.platform.HttpRequestHelper;
import com.ibm.lconn.client.service.helper.ServiceFeedUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;

/**
 * The bookmarks service. A bookmark is posted as an Atom entry to the user's bookmarks
 * collection, BASE/atom/mybookmarks: title, the description as text content, the bookmarked URL
 * as link, one category per tag, the flag "private", and the people to notify as contributors.
 */
public class DogearService extends LCService {

	private static final String SN = "http://www.ibm.com/xmlns/prod/sn"; //$NON-NLS-1$

	DogearService() {
		super(ServiceFeedUtil.DOGEAR);
	}

	public boolean addBookmark(String title, String tags, String url, String description, boolean isPrivate) {
		return addBookmark(title, tags, url, description, null, isPrivate);
	}

	/** @return whether the service stored the bookmark */
	public boolean addBookmark(String title, String tags, String url, String description, String[] members, boolean isPrivate) {
		String base = getBaseUrl();
		if (base == null || AccountsHelper.stopNetworkCalls()) {
			return false;
		}
		StringBuilder entry = new StringBuilder("<entry xmlns=\"http://www.w3.org/2005/Atom\">"); //$NON-NLS-1$
		entry.append("<title>").append(xml(title)).append("</title>"); //$NON-NLS-1$ //$NON-NLS-2$
		entry.append("<content type=\"text\">").append(xml(description)).append("</content>"); //$NON-NLS-1$ //$NON-NLS-2$
		entry.append("<link href=\"").append(xml(url)).append("\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
		entry.append("<category scheme=\"").append(SN).append("/type\" term=\"bookmark\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
		if (tags != null) {
			for (String tag : tags.trim().split("[\\s,]+")) { //$NON-NLS-1$
				if (tag.length() > 0) {
					entry.append("<category term=\"").append(xml(tag)).append("\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		if (isPrivate) {
			entry.append("<category scheme=\"").append(SN).append("/flags\" term=\"private\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (members != null) {
			for (String member : members) {
				entry.append("<contributor><name>").append(xml(member)).append("</name></contributor>"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		entry.append("</entry>"); //$NON-NLS-1$
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(base + "/atom/mybookmarks").openConnection(); //$NON-NLS-1$
			c.setRequestMethod("POST"); //$NON-NLS-1$
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/atom+xml; charset=UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
			c.setRequestProperty("User-Agent", LCDelegate.getUserAgent()); //$NON-NLS-1$
			c.setRequestProperty("Accept-Language", HttpRequestHelper.getAcceptLanguageHeader()); //$NON-NLS-1$
			AccountsHelper.addOAuthToken(c);
			try (OutputStream out = c.getOutputStream()) {
				out.write(entry.toString().getBytes("UTF-8")); //$NON-NLS-1$
			}
			int code = c.getResponseCode();
			c.disconnect();
			return code == HttpURLConnection.HTTP_CREATED || code == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			Activator.getLogger().logp(Level.WARNING, "DogearService", "addBookmark", e.toString()); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
	}

	private static String xml(String s) {
		if (s == null) {
			return ""; //$NON-NLS-1$
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}
}
