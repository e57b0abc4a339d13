/*
 * Stand-in for the host platform's API (mail client platform): a place that content comes from, with
 * the introspector for its URIs.
 */
package com.ibm.content.operations.registry.spi;

import java.net.URI;

public interface ContentLocation {

	Introspector getIntrospector(URI uri);
}
