/*
 * Integer option constants used when opening objects; the four values are distinct, one through
 * four.
 */
package com.ibm.openactivities.internal.service.core;

public interface OpenFlags {
	
    public final static int OVERRIDE_PERMISSION_CHECK   = 1;  
    public final static int SKIP_LASTACCESSED_UPDATE    = 2;
    public final static int NO_SELF_ENROLL_AS_OWNER     = 3;
    public final static int KEEP_UUID					= 4;
}
