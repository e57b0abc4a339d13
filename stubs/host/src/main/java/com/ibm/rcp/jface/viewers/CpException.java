/*
 * Stand-in for the host platform's paged table viewer: the error a paged content provider reports.
 */
package com.ibm.rcp.jface.viewers;

public class CpException extends Exception {
}
