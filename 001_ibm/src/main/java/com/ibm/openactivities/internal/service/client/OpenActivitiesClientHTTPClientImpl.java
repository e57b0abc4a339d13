/*
 * Wraps a caller-supplied HttpClient in an OapConnector, records the server details, then resolves
 * the member profile of the user whose credentials the client holds for any scope. Any other
 * connector type raises a runtime exception.
 */
package com.ibm.openactivities.internal.service.client;

import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.exception.OpenActivitiesRuntimeException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;

/**
 * Concrete implementation of OpenActivitiesClient.
 */
public class OpenActivitiesClientHTTPClientImpl extends OpenActivitiesClientImpl {
		
	/**
	 * Sets the  connector.  Supported types:
	 * <ul>
	 * <li>conn - an HttpClient object, with the server context root given separately
	 * </ul>
	 */
	public void setConnector(Object conn, String contextRoot) {
  
    // Create appropriately
    if (conn instanceof HttpClient) {     
    	HttpClient httpClient = (HttpClient) conn;
    	// The user name for profile lookup comes from the credentials registered on the client for
    	// AuthScope.ANY.
    	UsernamePasswordCredentials credentials = (UsernamePasswordCredentials)
    	httpClient.getState().getCredentials(AuthScope.ANY);
    	_oap = new OapConnector(httpClient, contextRoot);   
    	_serverDetails = ((OapConnector) _oap).getServerDetails();
    	try {
    		_profile = null;
    		if (credentials.getUserName().contains("@")) {
    			_profile = _oap.getMemberProfileByEmail(credentials.getUserName());
    		}
    		if (_profile == null) {
    			_profile = _oap.getMemberProfileByLoginName(credentials.getUserName());
    		}
    	} catch (OpenActivitiesException e) {
    		// If a lookup throws, a profile is built from the user name alone, so _profile is
    		// still set.
    		_profile = new MemberProfile(credentials.getUserName());
    	}
    	traceConnector("httpClient");
    	
    } else {
      throw new OpenActivitiesRuntimeException(_resources.getString("err.invalid.connector.type"));  
    }
  }
    
}
