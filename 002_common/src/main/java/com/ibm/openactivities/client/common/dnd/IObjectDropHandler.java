package com.ibm.openactivities.client.common.dnd;

import com.ibm.openactivities.client.common.events.AMObjectUIEvent;
import com.ibm.openactivities.data.NodeSummary;

/**
 * 
 * Interface for Drop handlers for various type of object drops
 */
public interface IObjectDropHandler {
	/**
	 * 
	 * @param dropObject
	 * @param event
	 * @param targetNode
	 * @return true if successful
	 */
	public boolean handleDrop(Object dropObject, AMObjectUIEvent event, NodeSummary targetNode);
	/**
	 * Check whether this can accept the drop object
	 * @param dropObject
	 * @param targetNode
	 */
	public boolean isTarget(Object dropObject, NodeSummary targetNode);
}
