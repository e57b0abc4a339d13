/*
 * Stand-in for the host platform's API (mail client platform): the key that tells a listed document
 * apart.
 */
package com.ibm.csi.keys;

public interface IDocumentKey {

	String getUniqueId();
}
