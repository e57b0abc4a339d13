package com.ibm.openactivities.data.helper;

/**
 * Helper class for UUID related operations.
 */
public class UuidHelper {
    /**
     * String length of an UUID.
     */
    public static final int UUID_LENGTH = 36;
    
    /**
     * Basic UUID string validation method.
     * 
     * @param uuid The string to be validated.
     * @return true if the string is 36 chars long
     */
    public static boolean validUuidString(final String uuid) {
        // Only null and length are checked, so any 36-character string passes whatever its
        // characters.
        return (uuid != null && uuid.length() == UUID_LENGTH); 
    }
}
