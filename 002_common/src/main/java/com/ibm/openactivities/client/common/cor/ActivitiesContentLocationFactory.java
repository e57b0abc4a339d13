/*
 * Supplies an ActivitiesContentLocation for any URI and recognises a URI as its own only when the
 * text before the first colon is "activities", ignoring case.
 */
package com.ibm.openactivities.client.common.cor;

import com.ibm.content.operations.registry.spi.ContentLocation;
import com.ibm.content.operations.registry.spi.ContentLocationFactory;

import java.net.URI;
import java.util.StringTokenizer;

public class ActivitiesContentLocationFactory implements ContentLocationFactory {

	/**
	 * The URI is not inspected, so every call gets a new location object.
	 */
	@Override
	public ContentLocation getContentLocation(URI uri) {
		// a new ContentLocation for any URI
		return new ActivitiesContentLocation();
	}

	@Override
	public ContentLocation getContentLocation(String s) {
		return null;
	}

	@Override
	public URI findByURI(URI uri)
	{
		String scheme = new StringTokenizer(uri.toString(), ":").nextToken();
		  if (scheme.equalsIgnoreCase("activities")) return uri;
	      return null;
	}

}
