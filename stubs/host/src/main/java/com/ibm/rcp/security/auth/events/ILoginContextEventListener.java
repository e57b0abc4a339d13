/*
 * Stand-in for the host platform's API (mail client platform): told of the secure platform's logins
 * and logouts.
 */
package com.ibm.rcp.security.auth.events;

public interface ILoginContextEventListener {
}
