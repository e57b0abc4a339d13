/*
 * Reports whether the blogs service is available, as ServiceFeedUtil answers. The receiver,
 * property, args and expected value are all ignored.
 */
package com.ibm.openactivities.client.notes85.search;

import com.ibm.lconn.client.service.helper.ServiceFeedUtil;

import org.eclipse.core.expressions.PropertyTester;

public class BlogsSearchTester extends PropertyTester {
	public BlogsSearchTester() {
	}

    /**
     * Tests whether the blogs service is available.
     */
    public synchronized boolean  test(Object receiver, String property1, Object[] args,
                                      Object expectedValue) {
        return(ServiceFeedUtil.isBlogsServiceAvailable());
    }		
}
