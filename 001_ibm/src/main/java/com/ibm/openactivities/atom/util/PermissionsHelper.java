/*
 * Converts between an int permission bitmask and a comma-separated list of permission names.
 * Mask-to-name uses the Permission.PERMISSIONS table, and name-to-mask uses
 * Permission.getPermissionByName.
 */
package com.ibm.openactivities.atom.util;

import com.ibm.openactivities.constant.Permission;

import java.util.StringTokenizer;

public final class PermissionsHelper {

    // private constructor since this is a helper class
    private PermissionsHelper() {}
    
    /**
     * True only when every bit of entry is set in mask: mask 6 with entry 2 passes, while mask 6
     * with entry 3 fails.
     */
    private static boolean check(int mask, int entry) {
        if ((mask & entry) == entry) {
            return true;
        } else {
            return false;
        }
    }
    
    private static void append(final StringBuffer sb, final String str) {
        if (sb.length() > 0) {
            sb.append(", ");
        }
        sb.append(str);
    }
    
    /**
     * Names come out in table order, joined by ", "; a mask matching no entry gives an empty
     * string.
     */
    public static String toString(final int mask) {
        StringBuffer sb = new StringBuffer(); 
        for (int i = 0; i < Permission.PERMISSIONS.length; i++) {
            Permission per = Permission.PERMISSIONS[i];
            if (check(mask, per.getMask())) {
                append(sb, per.getName());
            }
        }
        return sb.toString();
    }
 
    public static int toMask(final String permissions) {
        int result = Permission.NONE.getMask();
        // Commas and spaces both separate names, so "a, b" and "a b" split the same way; names are
        // lowercased before lookup, and unknown names add no bits.
        StringTokenizer tokens = new StringTokenizer(permissions, ", ");
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken().toLowerCase();
            Permission perm = Permission.getPermissionByName(token);
            if (perm != null) {
                result |= perm.getMask();
            }
        }
        return result;
    }
}
