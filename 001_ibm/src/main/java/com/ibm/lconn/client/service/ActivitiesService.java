package com.ibm.lconn.client.service;

import com.ibm.lconn.client.service.helper.ActivitiesAccountsHelper;
import com.ibm.lconn.client.service.helper.ServiceFeedUtil;

/**
 * The activities service of the server now in use: the Connections account's or a secondary one.
 */
public class ActivitiesService extends LCService {

	ActivitiesService() {
		super(ServiceFeedUtil.ACTIVITIES);
	}

	@Override
	public String getBaseUrl() {
		return ActivitiesAccountsHelper.getCurrentServerWithContextRootUrl();
	}
}
