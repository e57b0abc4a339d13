package com.ibm.lotus.connectors.dnd;

import java.io.InputStream;

// Represent a file in a simple data structure
public abstract class FileDescriptorData
{
	public boolean bFolder;  // Is this a folder
	public String  filename; // The name - not including path
	public long    size;     // File/folder size
	/**
	 * No unit or epoch is fixed here, so producers and consumers must agree on it.
	 */
	public long    modified; // Last Modified Time
	public long    accessed; // Last Access Time
	public long    created;  // Creation Time

	// Return the stream to be written
	public abstract InputStream getContents();
}
