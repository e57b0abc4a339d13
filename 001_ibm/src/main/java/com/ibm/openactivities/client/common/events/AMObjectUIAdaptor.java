/*
 * Implements every IAMObjectUIListener callback as an empty method, so a listener can extend it
 * and override only the events it needs, as EntryTemplatesCacher does for connectionDropped.
 */
package com.ibm.openactivities.client.common.events;

import java.util.List;

/**
 * An adaptor class for receiving AMObject UI events.
 *
 */
public class AMObjectUIAdaptor implements IAMObjectUIListener {

	public void objectExecute(AMObjectUIEvent e) { }

	public void objectCreated(AMObjectUIEvent e) { }
	
	public void objectRemoved(AMObjectUIEvent e) { }
	
	public void objectUndeleted(AMObjectUIEvent e) { }

	public void objectDropped(AMObjectUIEvent e) { }

	public void objectUpdated(AMObjectUIEvent e) { }

	public void connectionDropped(Throwable e) { }
	
	public void connectionReconnected() { }
	
	public void accessDenied() { }

	public void refresh(List<String> refreshedNodes) { }
	
}
