/*
 * Tells whether the communities service is available, as given by ServiceFeedUtil. All four
 * arguments are ignored and calls are synchronized per tester.
 */
package com.ibm.openactivities.client.notes85.search;

import com.ibm.lconn.client.service.helper.ServiceFeedUtil;

import org.eclipse.core.expressions.PropertyTester;

public class CommunitiesSearchTester extends PropertyTester {
	public CommunitiesSearchTester() {
	}

    /**
     * Tests whether the communities service is available.
     */
    public synchronized boolean  test(Object receiver, String property1, Object[] args,
                                      Object expectedValue) {
        return(ServiceFeedUtil.isCommunitiesServiceAvailable());
    }		
}
