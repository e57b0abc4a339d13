package com.ibm.lconn.client.base.common.platform;

import java.util.Locale;

/**
 * Header values shared by the client's HTTP requests.
 */
public class HttpRequestHelper {

	/** The user's locale, with English as the fallback, e.g. "de-DE,en;q=0.5". */
	public static String getAcceptLanguageHeader() {
		String tag = Locale.getDefault().toLanguageTag();
		return tag.startsWith("en") ? tag : tag + ",en;q=0.5"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
