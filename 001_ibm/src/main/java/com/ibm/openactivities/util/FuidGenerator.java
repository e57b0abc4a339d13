/*
 * Produces process-unique strings: a random hex int and the class-load time in hex, joined by
 * dashes, form a fixed root, and next appends a counter taken under the class lock.
 */
package com.ibm.openactivities.util;

import java.util.Random;

public class FuidGenerator {

	private static final String VAL_SEPERATOR = "-";
	private static final String RANDOM_VALUE = computeRandomValue();
	private static final String TIME_VALUE = computeTimeValue();

	private static final String FUID_ROOT = RANDOM_VALUE + VAL_SEPERATOR
			+ TIME_VALUE + VAL_SEPERATOR;
	private static long s_lastSeqNumber = 0;

	private FuidGenerator() {

	}

	private static String computeTimeValue() {
		return Long.toString(System.currentTimeMillis(), 16).toUpperCase();
	}

	/**
	 * A negative random int gives a leading minus sign, so the root can then hold an extra dash.
	 */
	private static String computeRandomValue() {
		return Integer.toString(new Random().nextInt(), 16).toUpperCase();
	}

	public static final String next() {

		long seqNumber;

		// Note in the usual case there is no contention, so synchronized
		// is relatively cheap.	
		
		synchronized (FuidGenerator.class) {
			// The counter starts at 0 and each call gets the next value, so the call that draws
			// 255 gets the suffix FF.
			seqNumber = s_lastSeqNumber++;			
		}
		return FUID_ROOT + Long.toString(seqNumber, 16).toUpperCase();
	}

}
