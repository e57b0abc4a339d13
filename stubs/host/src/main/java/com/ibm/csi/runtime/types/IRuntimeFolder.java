/*
 * Stand-in for the host platform's API (mail client platform): the folder (listing) that a view
 * shows.
 */
package com.ibm.csi.runtime.types;

public interface IRuntimeFolder {
}
