package com.ibm.lconn.client.service;

import com.ibm.lconn.client.service.helper.ServiceFeedUtil;

/**
 * One Connections service, reached at the base URL that the service registry gives it.
 */
public class LCService {

	private final String name;

	LCService(String name) {
		this.name = name;
	}

	/** @return the base URL, without a trailing slash; null when the service is not available */
	public String getBaseUrl() {
		return ServiceFeedUtil.getServiceUrl(name);
	}

	/** @return the server URL with the service's context root */
	public String getServerUrlWithContextRoot() {
		return getBaseUrl();
	}
}
