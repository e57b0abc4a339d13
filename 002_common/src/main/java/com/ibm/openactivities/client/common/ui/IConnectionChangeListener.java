package com.ibm.openactivities.client.common.ui;

/**
 * Interface for a listener to implement if they need that tell them when a
 * connection to something was created or removed
 * 
 */
public interface IConnectionChangeListener
{
	/**
	 * Method that is called when connection changes.
	 * @param iConnChangeEvent
	 * @param isConnectedNow - The Communicator is connected now.
	 */
	public void connectionChange(IConnectionChangeEvent iConnChangeEvent, boolean isConnectedNow);
	
}
