/*
 * Stand-in for the host platform's paged table viewer: the input of a paged viewer, a position and count in a collection.
 */
package com.ibm.rcp.jface.viewers;

public interface ICollectionInput {
}
