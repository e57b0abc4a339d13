package com.ibm.openactivities.client.common.ui;

/**
 * An event for when there is a change in connection. This can help tell listeners
 * about changes so that they can take any necessary actions.
 * 
 */
public class ConnectionChangeEvent implements IConnectionChangeEvent
{
	private int details = NONE;

	public ConnectionChangeEvent(int details)
	{
		super();
		this.details = details;
	}

	public int getDetails()
	{
		return details;
	}

	public void setDetails(int details)
	{
		this.details = details;
	}
}
