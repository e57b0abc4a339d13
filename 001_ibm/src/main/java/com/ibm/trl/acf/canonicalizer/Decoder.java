package com.ibm.trl.acf.canonicalizer;

/**
 * Interface that is used by all the decoders.
 * 
 * 
 */
public interface Decoder {
	/**
	 * Returns the decoded text, or null if it cannot be decoded. Callers then keep their input.
	 */
	public String decode();
}
