package com.ibm.openactivities.internal.service.client;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream that allows access to the raw byte array and byte count.
 * 
 */
public class SharedByteArrayOutputStream extends ByteArrayOutputStream {
	/** Constructor. */
	public SharedByteArrayOutputStream(int size) {
		super(size);
	}

	/** Returns current byte array. */
	public byte[] getByteArray() {
		// This is the live internal buffer, not a copy. Only the first count() bytes are valid,
		// and a later write may replace the array.
		return buf;
	}

	/** Returns current byte count. */
	public int count() {
		return count;
	}
}
