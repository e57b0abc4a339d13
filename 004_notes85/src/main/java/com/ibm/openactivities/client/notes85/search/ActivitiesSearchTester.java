/*
 * Enables the contribution only while the Activities service reports itself available, ignoring
 * receiver, property, arguments and expected value.
 */
package com.ibm.openactivities.client.notes85.search;

import com.ibm.lconn.client.service.helper.ServiceFeedUtil;

import org.eclipse.core.expressions.PropertyTester;

public class ActivitiesSearchTester extends PropertyTester {

	public synchronized boolean test(Object receiver, String property,
			Object[] args, Object expectedValue) {

		return ServiceFeedUtil.isActivitiesServiceAvailable();
	}

}
