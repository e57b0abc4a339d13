package com.ibm.openactivities.util;

/**
 * The outcome of replaying one offline command on the server.
 */
public enum OAStatus {
	OK, ERROR, CONNECT_ERROR, REPLAY_CONFLICT, REPLAY_ACL_ISSUE
}
