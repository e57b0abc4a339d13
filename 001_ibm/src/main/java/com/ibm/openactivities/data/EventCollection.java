/*
 * Bundles an array of event log entries with a separate integer total. setEvents and setTotal are
 * independent, so nothing keeps the total equal to the array length. A collection made with the
 * default constructor has null events and a total of 0.
 */
package com.ibm.openactivities.data;

import java.io.Serializable;

/**
 * Holds activities eventlog data
 * 
 * Data Object. Provides setters/getters for member fields. 
 */
public class EventCollection implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	//------------------------------------------------------------------------------------------
	//  member variables
	//------------------------------------------------------------------------------------------
	private EventLogEntry[] _events;
	/**
	 * Kept apart from the array, so this class allows a total larger than the number of events
	 * held.
	 */
	private int _total; 

	//-------------------------------------------------------------------------
	//  getEvents 
	//-------------------------------------------------------------------------		
	
	public EventLogEntry[] getEvents()
	{
		// Returns the stored array itself, so changes to its elements show through every holder.
		return _events;
	}	
	
	//-------------------------------------------------------------------------
	//  setEvents 
	//-------------------------------------------------------------------------		
	public void setEvents(EventLogEntry[] events)
	{
		_events = events;
	}

	//-------------------------------------------------------------------------
	//  getTotal 
	//-------------------------------------------------------------------------		
	public int getTotal() 
	{
		return _total;
	}
	
	//-------------------------------------------------------------------------
	//  setTotal 
	//-------------------------------------------------------------------------		
	public void setTotal(int total)
	{
		_total = total;
	}
}
