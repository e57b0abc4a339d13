/*
 * Stand-in for the host platform's paged table viewer: the event of an update of rows; the source is the viewer.
 */
package com.ibm.rcp.jface.viewers;

import java.util.EventObject;

public class ItemUpdatedEvent extends EventObject {

	public ItemUpdatedEvent(Object source) {
		super(source);
	}
}
