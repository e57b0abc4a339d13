/*
 * Builds identifiers meant to be GUID_VALUE_LENGTH (36) characters from a partition, a version
 * letter, a host and random prefix and a sequence counter, and reads or rewrites such identifiers.
 * nextGuid and nextGuidUnpartitioned share one lock-guarded counter and two prefixes; when the
 * counter passes its maximum, both prefixes are regenerated. The static next methods delegate to
 * one singleton. hasPartition and getPartition read the three-character partition by checking for
 * G or H at index 3. convert20GuidToPtnGuid rewrites an identifier lacking that letter into the H
 * layout, taking the partition from a parent or from its trailing sequence.
 */
package com.ibm.openactivities.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class GuidGenerator {

    private static final Log LOGGER = LogFactory.getLog(GuidGenerator.class);

	/**
	 * Expected length of a full identifier; the public hasPartition, getPartition, prettyPrint and
	 * convert20GuidToPtnGuid rely on it.
	 */
	public static final int GUID_VALUE_LENGTH = 36;

	/**
	 * ZEROES and ONE are special identifiers that hasPartition treats separately and
	 * convert20GuidToPtnGuid returns unchanged; ZEROES also supplies padding in padHexString.
	 */
	private static final String ZEROES = "000000000000000000000000000000000000";
	private static final String ONE = "000000000000000000000000000000000001";

	private static final byte[] LOCAL_IP_ADDRESS = new byte[] { (byte) 127, 0,
			0, 1 };

	
	private static final int SEQUENCE_BYTE_COUNT = 6;
	/**
	 * Checked before each increment, so 0xFFFFFF is the last sequence number before both prefixes
	 * are regenerated; six hex digits hold it exactly.
	 */
	private static final long MAX_SEQUENCE_NUMBER = 0xFFFFFF;  // a tad less than 2**24
	
	/**
	 * Number of leading characters of an old identifier kept as its host part when converting.
	 */
	private static final int IP_ADDR_BYTE_COUNT = 8;
    private static final int PTN_BYTE_COUNT = 3;

	private static final String VERSION_INDICATOR_NORMAL_DEFAULT = "G";
	private static final String VERSION_INDICATOR_MIGRATED_DEFAULT = "H";
	private static final String VERSION_INDICATOR_NORMAL = "G";
	private static final String VERSION_INDICATOR_MIGRATED = "H";
	public static final String INVALID_PTN = "000";
	public static final String DEFAULT_PTN = "001";
	private static final int VERSION_INDICATOR_COUNT = 1;
	/**
	 * The version letter sits right after the three-character partition, at index 3.
	 */
	private static final int VERSION_INDICATOR_INDEX = PTN_BYTE_COUNT;

	/**
	 * Random partitions fall in 1..0xFFF and converted ones are capped at 4095 (0xFFF), so both
	 * fit three hex digits.
	 */
	private static final int PTN_MAX_BUCKETS = 0xFFF;

    private static final int RAND_BYTE_COUNT = 18;	
    private static final int RAND_GENERATOR_COUNT = RAND_BYTE_COUNT / 2; // Each byte is 2 hex digits.
	

	/**
	 * Replaced under the instance lock on rollover; nextGuid appends it, while
	 * nextGuidUnpartitioned appends _oldRootPrefix instead.
	 */
	private StringBuffer _rootPrefix;
	private long _nextSequenceNumber;
	private Random _randGenerator;
	/**
	 * Read only in the constructor, so it must be set before the singleton below is created.
	 */
	private static boolean s_useSecureRandom = true;
	// Made after the static fields above, which its constructor reads.
	private static final GuidGenerator s_generatorSingleton = new GuidGenerator();
	
	private StringBuffer _oldRootPrefix;  // Prefix without a partition, used for unpartitioned guids.
		
	/**
	 * Instance initializers run before the constructor body, so the unpartitioned prefix gets 11
	 * random bytes.
	 */
	int old_RAND_BYTE_COUNT = 22;
	int old_RAND_GENERATOR_COUNT = old_RAND_BYTE_COUNT/2;


	// This class is publicly constructable ack'ing that we
	// sometimes want to create multiple <i>distinct</i> generators, i.e. multiple
	// <i>host-unique</i> prefixes.
	public GuidGenerator() {

		// The same random source also picks random partitions in nextGuid.
		_randGenerator = s_useSecureRandom ? new SecureRandom() : new Random();		
		_rootPrefix = new StringBuffer();
		_rootPrefix.append(computeHostUniqueValue());
		_rootPrefix.append(computeJvmUniqueValue());
		_nextSequenceNumber = 0;

        // If stringify gives two characters per byte and the host has an IPv4 address, this prefix
        // is 8 + 22 = 30 characters and _rootPrefix 8 + 18 = 26, so both kinds reach 36: 30 + 6
        // unpartitioned, 3 + 1 + 26 + 6 partitioned.
        _oldRootPrefix = new StringBuffer(computeHostUniqueValue());		
		_oldRootPrefix.append(oldComputeJvmUniqueValue());
	}
	
	/**
	 * Formats value as upper-case hex, padded with leading 0's to the
	 * specified number of characters.
	 */
	private static final String padHexString(long value, int length) {
		// Example: value 0x2A with length 3 gives "02A"; a value needing more digits than length
		// makes the substring end negative and throws StringIndexOutOfBoundsException.
		String rawString = Long.toHexString(value).toUpperCase();
		return ZEROES.substring(0, (length - rawString.length()))
				+ rawString;
	}

	private static final String computeHostUniqueValue() {
		byte[] pcbTextOrderByteArray;

		try {
			// Uses the local host's raw address bytes, four for IPv4, so the prefix length follows
			// the address family.
			pcbTextOrderByteArray = InetAddress.getLocalHost().getAddress();
		} catch (UnknownHostException e) {
			// Fall back to the loopback address:
			pcbTextOrderByteArray = LOCAL_IP_ADDRESS;
		}

		return TextMessageDigest.stringify(pcbTextOrderByteArray);
	}

	
	private final String oldComputeJvmUniqueValue() {
        // random part of the unpartitioned prefix
		byte[] w3cTextOrderByteArray = new byte[old_RAND_GENERATOR_COUNT];
		// Each call draws new bytes, so a regenerated prefix differs from the old one with high
		// probability.
		_randGenerator.nextBytes(w3cTextOrderByteArray);

		return TextMessageDigest.stringify(w3cTextOrderByteArray);
	}
	
    private final String computeJvmUniqueValue() {

		byte[] w3cTextOrderByteArray = new byte[RAND_GENERATOR_COUNT];
		_randGenerator.nextBytes(w3cTextOrderByteArray);

		return TextMessageDigest.stringify(w3cTextOrderByteArray);
	}

	/**
	 * Same value the constructor builds for _rootPrefix; used when nextGuidUnpartitioned resets
	 * the counter.
	 */
	private final String computeRootGuidPrefix() {

        return computeHostUniqueValue() + computeJvmUniqueValue();
	}

	public final String nextGuid() {

        return nextGuid(null);
	}


	/**
	 * Layout: partition (3), letter G, _rootPrefix, 6-digit hex sequence; the partition is copied
	 * from parent when parent qualifies, otherwise drawn at random.
	 */
	public final String nextGuid(String parent) {

        StringBuffer guidBuff = new StringBuffer();
   
        // Check to see if the given parent guid has a valid PTN
        boolean usedParent = false;
        
        if (parent != null) {
            // regionMatches returns false rather than throwing for a parent shorter than four
            // characters; ZEROES and ONE also qualify, so their children get partition 000.
            if ( ( parent.regionMatches(true, VERSION_INDICATOR_INDEX, VERSION_INDICATOR_NORMAL, 0, VERSION_INDICATOR_COUNT)) ||
                 ( parent.equalsIgnoreCase(ZEROES) ) ||
                 ( parent.equalsIgnoreCase(ONE) ) ||
                 ( parent.regionMatches(true, VERSION_INDICATOR_INDEX, VERSION_INDICATOR_MIGRATED, 0, VERSION_INDICATOR_COUNT)) ) {
                    // Parent has a valid partition, use parent ptn for child guid.
                    guidBuff.append(parent.substring(0,PTN_BYTE_COUNT));
                    usedParent = true;
            }
        }

        // Use a random ptn, since parent is invalid
        if (!usedParent) {
            // nextInt(0xFFF) gives 0..4094, so after +1 the partition is never INVALID_PTN "000".
            int ptnVal = _randGenerator.nextInt(PTN_MAX_BUCKETS) + 1; // values 1..PTN_MAX_BUCKETS
            String ptn = padHexString(ptnVal, PTN_BYTE_COUNT);
            guidBuff.append(ptn);
        }

		// Children always get G, even when the parent carried H.
		guidBuff.append(VERSION_INDICATOR_NORMAL);
        
        long seqNum;
		synchronized (this) {
		    // The counter is checked before the increment, so 0xFFFFFF is the last number issued
		    // before reset. The counter is shared with nextGuidUnpartitioned, so a reset renews
		    // both prefixes.
		    if ( _nextSequenceNumber > MAX_SEQUENCE_NUMBER ) {
            	// Rollover the sequence number and regenerate the JVM component of the guid prefix
            	// after every large number of guids to deal with (extremely improbable) rollwover.
            	// Regeneration ensures integrity/uniqueness with (extremely high probability).
		        _nextSequenceNumber = 0;
                _rootPrefix = new StringBuffer(computeHostUniqueValue());
                _rootPrefix.append(computeJvmUniqueValue());
		        _oldRootPrefix = new StringBuffer(computeHostUniqueValue());
		        _oldRootPrefix.append(oldComputeJvmUniqueValue());
		    }
			// The prefix is appended inside the lock, so the sequence number and the prefix it
			// belongs to come from the same generation.
			seqNum = _nextSequenceNumber++;
	        guidBuff.append(_rootPrefix);
		}
			
		// Padding happens outside the lock since seqNum is already fixed; the maximum 0xFFFFFF
		// fits six digits.
		guidBuff.append(padHexString(seqNum, SEQUENCE_BYTE_COUNT));

        return guidBuff.toString();
	}

	/**
	 * Layout: _oldRootPrefix followed by the 6-digit sequence, with no partition or version
	 * letter.
	 */
	public final String nextGuidUnpartitioned() {

        StringBuffer guidBuff = new StringBuffer();
        long seqNum;
		synchronized (this) {
		    // Same rollover rule and same counter as nextGuid, so calls to either method advance
		    // numbering for both.
		    if ( _nextSequenceNumber > MAX_SEQUENCE_NUMBER ) {
                // Use old prefix that is not partition-prepended.
		        _nextSequenceNumber = 0;
		        _oldRootPrefix = new StringBuffer(computeHostUniqueValue());
		        _oldRootPrefix.append(oldComputeJvmUniqueValue());
		        // _rootPrefix is regenerated too, since the counter it pairs with has just
		        // restarted.
		        _rootPrefix = new StringBuffer(computeRootGuidPrefix());
		    }
			seqNum = _nextSequenceNumber++;
	        guidBuff.append(_oldRootPrefix);
		}
			
		guidBuff.append(padHexString(seqNum, SEQUENCE_BYTE_COUNT));

        return guidBuff.toString();
	}

	
    /**
     * Uses the singleton's shared counter and its _oldRootPrefix.
     */
    public static final String nextUnpartitioned() {
		
        return s_generatorSingleton.nextGuidUnpartitioned();
    }
	
	/**
	 * All static entry points share one singleton, so their sequence numbers come from one
	 * counter.
	 */
	public static final String next() {
		
		return s_generatorSingleton.nextGuid(null);
	}


	public static final String next(String parent) {
		
		return s_generatorSingleton.nextGuid(parent);
	}

	/**
	 * Requires full length, so identifiers shorter than 36 characters report false.
	 */
	public static boolean hasPartition(String guid ) {
        return hasPartition(guid, true, false);
	}
	
	/**
	 * lengthCheck chooses between a 36-character minimum and a four-character minimum;
	 * specialCaseResult is returned for ZEROES and ONE, matched case-insensitively.
	 */
	private static boolean hasPartition(String guid, boolean lengthCheck, boolean specialCaseResult ) {
	    int len = 0;

        if ( guid == null ) {
            return false;
        }

	    len = guid.length();
	    
        if ( lengthCheck) {
    	    if (len < GUID_VALUE_LENGTH) {
                return false;
    	    }
	    }
	    else {
    	    if (len < PTN_BYTE_COUNT+1) {
                return false;
    	    }
        }

        if ( ! guid.equalsIgnoreCase(ZEROES) && ! guid.equalsIgnoreCase(ONE) ) {
    		// Example: "777H..." has H at index 3 and returns true; "11111111..." returns false.
    		if ( guid.substring(VERSION_INDICATOR_INDEX, VERSION_INDICATOR_INDEX+VERSION_INDICATOR_COUNT).equalsIgnoreCase(VERSION_INDICATOR_NORMAL)	||
    		     guid.substring(VERSION_INDICATOR_INDEX, VERSION_INDICATOR_INDEX+VERSION_INDICATOR_COUNT).equalsIgnoreCase(VERSION_INDICATOR_MIGRATED) ) {
                return true;
            }
            else {		
                return false;
            }
        }

        // special cases, these must be portal special 00*N GUIDs (e.g. 00000001 root) or dummy guids
        return specialCaseResult;
	}
	
	
	/**
	 * Returns the first three characters of a full-length partitioned identifier, otherwise
	 * DEFAULT_PTN "001", including for null.
	 */
	public static String getPartition(String guid) {
       
	    if (hasPartition(guid, true, false)) {
	        return guid.substring(0, PTN_BYTE_COUNT);
	    }
	    else {
	        return DEFAULT_PTN;
	    }
	}

    /**
     * Same test, but the caller's default is returned instead, and it may be null.
     */
    public static String getPartition(String guid, String defaultPtn) {
        
	    if (hasPartition(guid, true, false)) {
	        return guid.substring(0, PTN_BYTE_COUNT);
	    }
	    else {
	        return defaultPtn;
	    }
	}
  
	
    
    /**
     * Example: a 36-character input gives characters 0-7, 8-17 and 26-35 joined by dashes, 30 in
     * all, so characters 18-25 are dropped; a null guid throws NullPointerException.
     */
    public static final String prettyPrint(String guid) {

        if (guid.length() != GUID_VALUE_LENGTH) {
            return new StringBuilder("BOGUS:").append(guid).toString();
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append(guid.substring(0, 8));
            sb.append('-');
            sb.append(guid.substring(8, 18));
            sb.append('-');
            sb.append(guid.substring(26));
            return sb.toString();
        }
    }
    
    /**
     * Without a parent, an unpartitioned guid gets a partition derived from its sequence.
     */
    public static final String convert20GuidToPtnGuid(String guid) {
        return convert20GuidToPtnGuid(guid, null);

    }
    
    /**
     * Rewrites an identifier into the H layout: partition, H, eight host characters, two copied
     * characters, four base-32 groups, six-digit sequence. Inputs already carrying G or H at index
     * 3 are returned as they are, unless a partitioned parent disagrees, in which case only the
     * first three characters are replaced.
     */
    public static final String convert20GuidToPtnGuid(String guid, String parent) {

        // A null input is treated as empty and ends up as 001, H, eight '1's, then zeros for the
        // rest.
        if (guid == null) {
        	if ( LOGGER.isDebugEnabled() ) {
        		LOGGER.debug("convert20GuidToPtnGuid:null guid, using empty string");
        	}
            guid = "";
        }
        else {
        	// Trimming happens before the special-case checks, so ZEROES or ONE with surrounding
        	// spaces also come back unchanged, apart from the trim.
        	guid = guid.trim();
        	if ( (guid.equalsIgnoreCase(ZEROES) ) ){
        		if ( LOGGER.isDebugEnabled() ) {
        			LOGGER.debug("convert20GuidToPtnGuid:"+
        					"special-case guid, "+guid+
        					", leave alone");
        		}
        		return guid;
        	}

        	if ( (guid.equalsIgnoreCase(ONE) ) ){
        		if ( LOGGER.isDebugEnabled() ) {
        			LOGGER.debug("convert20GuidToPtnGuid:"+
        					"special-case guid, "+guid+
        					", leave alone");
        		}
        		return guid;
        	}
        }
        
        String newGuid = null;
        //First check if it already has a partition
       
        boolean hasPartition = hasPartition( guid, false, true );

        // Here the parent needs only four characters and G or H at index 3, but getPartition needs
        // full length, so a short parent such as "777H1111188888000012" yields partition "001".
        boolean hasParent = (parent == null ? false : hasPartition(parent,false,false));
        String parentPartition = null;
        if ( hasParent ) {
        	parentPartition = getPartition( parent, DEFAULT_PTN );
        }
        if ( hasPartition ) {
            if ( hasParent ) {
                String guidPartition = getPartition( guid, DEFAULT_PTN );
                // The guid's partition also comes from getPartition, so a guid shorter than 36
                // characters is compared as "001".
                if ( ! parentPartition.equalsIgnoreCase( guidPartition ) ) {
                    if ( LOGGER.isDebugEnabled() ) {
                    	LOGGER.debug("convert20GuidToPtnGuid:"+
                    				"guid has partition, "+guidPartition+
                    				", but it mismatches parent, "+parentPartition+
                    				", so RE-PARTITION!");
                    }
                    // The length and the version letter stay; only the partition characters
                    // change.
                    newGuid = new StringBuffer(guid).replace(0,parentPartition.length(),parentPartition.toString()).toString();
                    return newGuid;
                }                
            }
            if ( LOGGER.isDebugEnabled() ) {
                LOGGER.debug("convert20GuidToPtnGuid:"+
                			"guid="+guid+
                			" already has partition");
            }
            return guid;
        }
        
       
        StringBuffer newGuidBuff = new StringBuffer();        
        // From here the guid has no G or H at index 3; an empty string reaches this point from a
        // null input.
        int len = guid.length();
        
        float ratio = -1;
        StringBuffer seqBuff = new StringBuffer();
        // Sequence: the last six of the first 36 characters; for fewer than six characters, the
        // whole input left-padded with zeros (e.g. "11111" gives "011111"); empty input sets ratio
        // 0; otherwise the last six characters.
        if (len >= GUID_VALUE_LENGTH) {
            seqBuff.append(guid.substring(GUID_VALUE_LENGTH-SEQUENCE_BYTE_COUNT, GUID_VALUE_LENGTH));
        }
        else if ( len < SEQUENCE_BYTE_COUNT ) {
        	for (int i = len; i < SEQUENCE_BYTE_COUNT; ++i) {
        		seqBuff.append("0");
        	}
        	if ( len > 0 ) {
        		seqBuff.append(guid.substring(0, len));
        	} else {
        		ratio = 0;
        	}
        }
        else {
        	seqBuff.append(guid.substring(len-SEQUENCE_BYTE_COUNT, len));
        }
        	
        // parentPartition is set whenever hasParent holds, since getPartition falls back to
        // DEFAULT_PTN.
        if ( hasParent && (parentPartition != null) ) {
        	newGuidBuff.append(parentPartition);
        }
        else {
	        // Calculate the ratio for sequence in guid
			
			try {
				if ( ratio != 0 ) {  
					// A non-hex character in the sequence, such as a dash, throws and is handled
					// in the catch.
					long seq = Long.parseLong(seqBuff.toString(), 16); 
	                ratio = ((float)seq);
	                if ( ratio < 0 ) {
	                    ratio = -1 * ratio;
	                }
				}
			}
			catch (NumberFormatException nfe) {
		        if ( LOGGER.isDebugEnabled() ) {
		            LOGGER.debug("convert20GuidToPtnGuid:float sequence = 0");
		            LOGGER.debug("seqString="+seqBuff.toString()+" length="+seqBuff.length());
		            LOGGER.debug("guid="+guid+" length="+guid.length());
		        }
                LOGGER.error(nfe);
				ratio = 0;
			}
	        // A zero sequence, empty input or unparsable sequence all get DEFAULT_PTN and the
	        // sequence 000000.
	        if ( ratio == 0 ) {
	        	newGuidBuff.append(DEFAULT_PTN);
				seqBuff = new StringBuffer("000000");
	        }
	        else {
				// Scales the sequence into 1..4095: hex 000012 is 18, and 18*4094/999999 rounds to
				// 0, giving partition 001; hex 012345 is 74565, giving round(305.27)+1 = 306 =
				// "132"; decimal 999999 and above reach 4095.
				long ptn = Math.round((ratio*(PTN_MAX_BUCKETS-1))/999999);
				ptn = ptn + 1;
				if ( ptn > 4095 ) {
					ptn = 4095;
				}
				newGuidBuff.append(padHexString(ptn, PTN_BYTE_COUNT));
	        }
        }
               
        
        // Host part: the first eight characters, or the whole short input followed by '1's up to
        // eight, e.g. "11111" gives "11111111".
        newGuidBuff.append(VERSION_INDICATOR_MIGRATED);
        if (len < IP_ADDR_BYTE_COUNT) {
            if ( len > 0 ) {
                newGuidBuff.append(guid.substring(0, len));
            }

            for (int i = 0; i < IP_ADDR_BYTE_COUNT-len; ++i) {
                newGuidBuff.append("1");
            }
        }
        else {
            newGuidBuff.append(guid.substring(0, IP_ADDR_BYTE_COUNT));            
        }
        
        StringBuffer randNum = new StringBuffer();
        // randNum is characters 8..29, 22 in all; shorter inputs keep whatever lies past index 8
        // and are padded with '0's to 22.
        if (len < GUID_VALUE_LENGTH - SEQUENCE_BYTE_COUNT) {
            int pad = GUID_VALUE_LENGTH - SEQUENCE_BYTE_COUNT - IP_ADDR_BYTE_COUNT; 
            if (len > IP_ADDR_BYTE_COUNT) {
                randNum.append(guid.substring(IP_ADDR_BYTE_COUNT, len));
                pad -= (len - IP_ADDR_BYTE_COUNT);
            }
            
            for (int i = 0; i < pad ; ++i) {
                randNum.append("0");
            }
        }
        else {
            randNum = new StringBuffer(guid.substring(IP_ADDR_BYTE_COUNT, GUID_VALUE_LENGTH - SEQUENCE_BYTE_COUNT));            
        }  
        
        // Two characters are copied as they are; the following 20 are re-encoded below into 4 × 4,
        // so this part is 18 characters.
        newGuidBuff.append(randNum.substring(0, 2));

        // Convert four 5-digit hex segments of the random number (from offset 2) into 4-digit base-32 values

        long segVal = -1;
        int offset = 2;
        int segLen = 5;
        int base32Len = 0;
        String segVal16Str = "";
        String segVal32Str = "";
        // Each 5-digit hex group is at most 0xFFFFF = 32^4 - 1, so it always fits four base-32
        // digits; e.g. "88888" = 559240 = digits 17, 2, 4, 8 in base 32, written "H248".
        for (int i = 0; i < 4; ++i) {

            try {
        		// default to ludicrous value, so we can tell which part broke in log;
        		segVal = -1;
    			segVal32Str = "na";
    			base32Len = -1;
                segVal16Str = randNum.substring(offset, offset+segLen);
                // A group with a non-hex character, such as a dash or an X, lands in the catch and
                // becomes "0000".
                segVal = Long.parseLong(segVal16Str, 16);
                segVal32Str = Long.toString(segVal, 32);
                base32Len = segVal32Str.length();
                if (base32Len < 4) {
                    for (int ii = base32Len; ii <4 ; ii++) {
                        newGuidBuff.append("0");
            		}
            	}                                                                                    
                newGuidBuff.append(segVal32Str.toUpperCase());
            }
            catch (NumberFormatException nfe) {
                // use a zero segment and go on
                newGuidBuff.append("0000");
                if ( LOGGER.isDebugEnabled() ) {
                    LOGGER.debug("convert20GuidToPtnGuid:sequence (default)= 0000"+
                    		" current newGuid="+newGuidBuff.toString());
        			LOGGER.debug("randNum="+randNum+
        					" offset="+offset+
        					" segLen="+segLen);
        			LOGGER.debug("segVal16Str="+segVal16Str+
        					" segVal="+segVal+
        					" segVal32Str="+segVal32Str+
        					" base32Len="+base32Len);
                }

                LOGGER.error(nfe);
            }            
            // The offset advances by five whatever happened, so a bad group does not shift the
            // later ones.
            offset = offset + segLen;
        }        
        newGuidBuff.append(seqBuff);
        // The parts add up to 3 + 1 + 8 + 18 + 6 = 36 characters.
        newGuid = newGuidBuff.substring(0, GUID_VALUE_LENGTH);
        return newGuid;

    }

    /**
     * Prints the conversion of each sample identifier and parent pair, then ten random-partition
     * and ten parent-partition identifiers.
     */
    public static void main(String[] args) {

        String[][] guidPairs = 
        {
        		{ null, null },
        		{ "", "" },
        		{ "BAD-GUID-BAD-GUID-BAD-GUID-BAD-GUID-", "BAD-GUID-BAD-GUID-BAD-GUID-BAD-GUID-" },
                { "BAD-GUID-BAD-GUID-BAD-GUID-BAD-GUID-", "111G11118888888888888888888888000000" },
                { ZEROES, ZEROES },
                { ZEROES, null },
                { "111G11118888888888888888888888000000",  "111G11118888888888888888888888000000" },
                { "121H11118888888888888888888888000000",  "111H11118888888888888888888888000000"}, 
                { "11111111FFFFFFFFFFFFFFFFFFFFFFFFFFFF", null }, 
                { "111111118888888888888888888888000012", "777H11111888888888888888888888000012" }, 
                { "1111111188888888888X8888888888000123", "A77H11111888888888888888888888000012" }, 
                { "111111118888888888888888888888001234", "777H11111888888888888888888888000012" }, 
                { "111111118888888888888888888888012345", "707G11111888888888888888888888000012" }, 
                { "111111118888888888888888888888120000", "777H11111888888888888888888888000012" }, 
                { "111111118888888888888888888888234000", "777H11111888888888888888888888000012" }, 
                { "111111118888888888888888888888345600", "777H11111888888888888888888888000012" }, 
                { "1111111888888456780", "777H1111188888000012" }, 
                { "11111", "777H11111888888888888888888888000012" }, 
                { "1111111188888888888888888888889999934544454", "665G1111188888888888888888888889999934544454" }, 
        };

        
        for (int i = 0; i < guidPairs.length; i++)
        {
            System.out.println("+++++INPUT: "+guidPairs[i][0]+" parent "+guidPairs[i][1]);
            String newGuid = GuidGenerator.convert20GuidToPtnGuid(guidPairs[i][0], guidPairs[i][1]);
            System.out.println("+++++OUTPUT: "+newGuid+" (from INPUT: "+guidPairs[i][0]+" parent "+guidPairs[i][1]+")");
        
        } // end for

        for (int i = 0; i < 10; ++i) {
            String guid = next();
            System.out.println("+++++PARTITIONED:"+guid+" LEN:"+guid.length());
        }
        
        String parentGuid = "111G11118888888888888888888888000000" ;
        
        for (int i = 0; i < 10; ++i) {
            String guid = next(parentGuid);
            System.out.println("+++++PARTITIONED FROM PARENT:"+guid+" LEN:"+guid.length()+ " PARENT PARTITION:"+GuidGenerator.getPartition(parentGuid));
        }
        
    }
	
    
}
