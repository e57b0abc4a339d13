/*
 * Stand-in for the chat client's API: a name shown live (with its online state), by contact id and
 * display name.
 */
package com.ibm.rcp.realtime.livenames;

public interface LiveName {

	String getContactId();

	String getDisplayName();
}
