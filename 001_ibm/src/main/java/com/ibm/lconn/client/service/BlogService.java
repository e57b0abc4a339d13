package com.ibm.lconn.client.service;

import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.lconn.client.service.helper.ServiceFeedUtil;

/**
 * The blogs service; the user's own blog is named by its handle (preference "blogs.home.handle").
 */
public class BlogService extends LCService {

	BlogService() {
		super(ServiceFeedUtil.BLOGS);
	}

	/** @return the handle of the user's blog, or "" */
	public String getHomeHandle() {
		return AccountsHelper.getPref().getString("blogs.home.handle"); //$NON-NLS-1$
	}
}
