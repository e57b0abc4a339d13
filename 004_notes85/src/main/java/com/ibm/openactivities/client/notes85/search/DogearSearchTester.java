/*
 * Reports whether the dogear service is available, as ServiceFeedUtil answers. The receiver,
 * property, args and expected value are all ignored.
 */
package com.ibm.openactivities.client.notes85.search;

import com.ibm.lconn.client.service.helper.ServiceFeedUtil;

import org.eclipse.core.expressions.PropertyTester;

public class DogearSearchTester extends PropertyTester {
	public DogearSearchTester() {
	}

    /**
     * Tests whether the dogear service is available.
     */
    public synchronized boolean  test(Object receiver, String property1, Object[] args,
                                      Object expectedValue) {
        return(ServiceFeedUtil.isDogearServiceAvailable());
    }		
}
