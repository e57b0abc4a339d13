/*
 * Stand-in for the chat client's API: a policy that the chat server sets for the user, with its value.
 */
package com.ibm.collaboration.realtime.policy;

public interface Policy {

	Object getAttrValue();
}
