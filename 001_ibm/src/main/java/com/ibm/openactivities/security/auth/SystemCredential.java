package com.ibm.openactivities.security.auth;

import java.util.Properties;

public class SystemCredential {

	private String _user = null;
	private String _password = null;
		
	/**
	 * A non-empty "authentry" leaves user and password null. Only when it is absent or empty are
	 * they read from props.
	 */
	public SystemCredential(Properties props) {
        // If we have an auth entry (Application server name for container-managed authentication), then no user/password should be set. 
        if (props.getProperty("authentry", "").length() == 0) {
		    _user = props.getProperty("user");
		    _password = props.getProperty("password");		
        }
	}
	
	public String getUser() {
		return _user;
	}

	public String getPassword() {
		return _password;
	}
}
