/*
 * Stand-in for the host platform's API (mail client platform): a document's position in a listing.
 * This host's views show documents in the order they are listed, so the position is not kept.
 */
package com.ibm.csi.types;

public class CollectionPosition {

	public CollectionPosition(String position) {
	}
}
