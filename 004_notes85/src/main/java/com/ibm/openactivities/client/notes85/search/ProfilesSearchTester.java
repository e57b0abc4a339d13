/*
 * Answers every property test with whether the Profiles service is currently available.
 */
package com.ibm.openactivities.client.notes85.search;

import com.ibm.lconn.client.service.helper.ServiceFeedUtil;

import org.eclipse.core.expressions.PropertyTester;

public class ProfilesSearchTester extends PropertyTester {

	public ProfilesSearchTester() {
	}

	public synchronized boolean test(Object receiver, String property,
			Object[] args, Object expectedValue) {
		
			return ServiceFeedUtil.isProfilesServiceAvailable();
	}

}
