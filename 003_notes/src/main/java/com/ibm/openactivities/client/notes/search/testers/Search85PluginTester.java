/*
 * Reports whether the com.ibm.openactivities.client.notes85 bundle is installed, looking it up
 * through Platform once and caching the answer in a static string that every search tester reads.
 */
package com.ibm.openactivities.client.notes.search.testers;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class Search85PluginTester {

	// Used to cache if the notes85 plugin is 
	// available for loading or not
	static String b85PluginAvail = "";
	
	public static boolean testSearch85Plugin() {
    	// The initial empty string matches neither cached value, so only the first call reaches
    	// the bundle lookup.
    	if ( b85PluginAvail.equals("true") )
    		return true;
    	else if ( b85PluginAvail.equals("false") )
    		return false;
    	else {
    		// Platform.getBundle returns null when no bundle has this symbolic name.
    		Bundle search85Bundle = Platform.getBundle( "com.ibm.openactivities.client.notes85" );
    		if ( search85Bundle != null ) {
    			b85PluginAvail = "true";
    			return true;
    		} else {
    			b85PluginAvail = "false";
    			return false;
    		}
    	}						
	}
	
		
}
