/*
 * Stand-in for the host platform's API (mail client platform): the date that was picked.
 */
package com.ibm.workplace.ui.widgets.events;

import java.util.Date;

public class DateChangedEvent {

	public Date _date;

	public DateChangedEvent(Date date) {
		_date = date;
	}
}
