/*
 * Stand-in for the host platform's API (mail client platform): the content location registered in
 * the content registry (extension point com.ibm.content.operations.registry, element location,
 * attribute factory). findByURI answers null for the URIs that are not its own.
 */
package com.ibm.content.operations.registry.spi;

import java.net.URI;

public interface ContentLocationFactory {

	ContentLocation getContentLocation(URI uri);

	ContentLocation getContentLocation(String id);

	URI findByURI(URI uri);
}
