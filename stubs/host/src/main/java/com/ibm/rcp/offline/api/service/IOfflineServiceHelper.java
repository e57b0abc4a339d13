/*
 * Stand-in for the host platform's API (mail client platform): the platform's side of a service that
 * follows its offline state.
 */
package com.ibm.rcp.offline.api.service;

public interface IOfflineServiceHelper {
}
