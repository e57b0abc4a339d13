/*
 * Stand-in for the host platform's paged table viewer: a page of content that a find in a paged content provider returns.
 */
package com.ibm.rcp.jface.viewers;

public class FindPagedContent extends PagedContent {
}
