/*
 * Stand-in for the host platform's paged table viewer: the base of the inputs of a paged viewer.
 */
package com.ibm.rcp.jface.viewers;

public abstract class CollectionInput implements ICollectionInput {
}
