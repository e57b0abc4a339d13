/*
 * Stand-in for the host platform's API (mail client platform): told when a date is picked.
 */
package com.ibm.workplace.ui.widgets.events;

public interface IDateListener {

	void dateChanged(DateChangedEvent event);
}
