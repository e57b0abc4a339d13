/*
 * Property tester that answers the Eclipse expression framework with the boolean account
 * preference stored under "communities".
 */
package com.ibm.openactivities.client.notes.search.testers;

import com.ibm.lconn.client.base.common.platform.AccountsHelper;

import org.eclipse.core.expressions.PropertyTester;

public class CommunitiesSearchTester extends PropertyTester {

	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		// Returns false whenever the notes85 bundle is installed, so the preference is never read.
		if ( Search85PluginTester.testSearch85Plugin() )
			return false;
	    return AccountsHelper.getPref().getBoolean("communities");
	}
	
}
