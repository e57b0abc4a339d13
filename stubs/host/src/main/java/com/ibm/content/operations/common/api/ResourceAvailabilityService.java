/*
 * Stand-in for the host platform's API (mail client platform): the content registry service
 * (id com.ibm.content.operations.common.data.isAvailable) that tells whether a content can still be
 * had.
 */
package com.ibm.content.operations.common.api;

import com.ibm.content.operations.registry.api.Context;

import java.net.URI;

public interface ResourceAvailabilityService {

	boolean isAvailable(URI uri, Context context);
}
