/*
 * Stand-in for the host platform's API (mail client platform): what a content location tells about
 * one of its URIs.
 */
package com.ibm.content.operations.registry.spi;

import com.ibm.content.operations.registry.api.Context;

import java.net.URI;
import java.util.Properties;

public interface Introspector {

	String getDisplayName(URI uri, Context context);

	Properties getMetaData(URI uri, Context context);
}
