/*
 * Stand-in for the host platform's paged table viewer: the options of a find in a paged content provider.
 */
package com.ibm.rcp.jface.viewers;

public class FindOptions {
}
