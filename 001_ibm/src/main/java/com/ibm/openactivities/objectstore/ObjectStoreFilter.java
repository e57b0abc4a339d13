/*
 * Returns a filtered stream for the given input, with a separate cleanup call.
 */
package com.ibm.openactivities.objectstore;

import java.io.InputStream;

public interface ObjectStoreFilter
{
	public InputStream filter(InputStream pisIn) throws Exception;

	public void cleanup();
}
