/*
 * Stand-in for the host platform's API (mail client platform): a login or logout of the secure
 * platform, with its type.
 */
package com.ibm.rcp.security.auth.events;

public class LoginContextEvent {

	public int type;
}
