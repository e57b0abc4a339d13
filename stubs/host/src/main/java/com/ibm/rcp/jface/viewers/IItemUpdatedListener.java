/*
 * Stand-in for the host platform's paged table viewer: told when rows of the viewer were updated from a fetched page.
 */
package com.ibm.rcp.jface.viewers;

public interface IItemUpdatedListener {

	void itemUpdated(ItemUpdatedEvent event);
}
