package com.ibm.openactivities.internal.service.store.helper;

public class Utf8Helper {

	// Since UTF8 characters may be between 1 and 4 bytes, this method will find the boundary where this occurs
	public static int findBoundary(byte[] b, int limit) {
		int numBytesToSeek = 0;

		numBytesToSeek = findTagBoundary(b, limit);
		if ( numBytesToSeek == 0 ) {
			numBytesToSeek = findUtf8Boundary(b, limit);
		}
		
		return numBytesToSeek;
	}

	// Number of bytes to back up from limit to land on the start of an HTML tag, 0 if none is near
	public static int findTagBoundary (byte[] b, int limit) {
		int numbBytesFromHTMLTagStart = 0;
		int maxTagLength = 20;
		
		for ( numbBytesFromHTMLTagStart = 0; numbBytesFromHTMLTagStart < maxTagLength && numbBytesFromHTMLTagStart <= limit; numbBytesFromHTMLTagStart++) {
			char startByte = (char) b[limit - numbBytesFromHTMLTagStart];
			if (startByte == '<') {
				return numbBytesFromHTMLTagStart;
			}
		}
		
		return 0;
	}

	public static int findUtf8Boundary (byte[] b, int limit) {
		// UTF-8 can have a first byte which indicate the start of the character and subsequent bytes for the rest
		// The final character may have a first byte but not all its subsequent bytes
		// Using the predictable patterns to find the number of bytes we should back up to avoid this problem
		
		char startByte;
		int numBytesFromRealBoundary = 0;
		int maxBytesInUTFCharacter = 4;	
		
		for ( numBytesFromRealBoundary = 0; numBytesFromRealBoundary < maxBytesInUTFCharacter && numBytesFromRealBoundary <= limit; numBytesFromRealBoundary++) {
			startByte = (char) b[limit - numBytesFromRealBoundary];
			if ( ((startByte & 0x80) >>> 7 ) == 0 ) {
				// Single byte character
				return numBytesFromRealBoundary;
			} else if ( ((startByte & 0xE0) >>> 5 ) == 6 ) {
				// Two bytes character start
				return numBytesFromRealBoundary;
			} else if ( ((startByte & 0xF0) >>> 4 ) == 0xE ) {
				// Three bytes character start
				return numBytesFromRealBoundary;
			} else if ( ((startByte & 0xF8) >>> 3 ) == 0x1E ) {
				//Four bytes character start
				return numBytesFromRealBoundary;	
			}
		}

		// No starting byte found within the searched range
		return 0;
	}

	public static int getNumBytesForStartingByte(byte startingByte) {
		// Return the number of bytes necessary for this starting Byte
		
		if ( ((startingByte & 0x80) >>> 7 ) == 0 ) {
			// Single byte character
			return 1;
		} else if ( ((startingByte & 0xE0) >>> 5 ) == 6 ) {
			// Two bytes character start
			return 2;
		} else if ( ((startingByte & 0xF0) >>> 4 ) == 0xE ) {
			// Three bytes character start
			return 3;
		} else if ( ((startingByte & 0xF8) >>> 3 ) == 0x1E ) {
			//Four bytes character start
			return 4;	
		} else {
			// start byte is not valid
			return 0;
		}	
	}
}
