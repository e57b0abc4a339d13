/*
 * Stand-in for the host platform's API (mail client platform): the login context of the secure
 * platform, with the subject of the logged-in user and the listeners to its logins and logouts.
 */
package com.ibm.rcp.security.auth.service;

import com.ibm.rcp.security.auth.events.ILoginContextEventListener;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

public interface ILoginContextService {

	Subject getSubject() throws LoginException;

	void removeListener(ILoginContextEventListener listener);
}
