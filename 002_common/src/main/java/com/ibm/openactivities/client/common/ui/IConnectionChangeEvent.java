package com.ibm.openactivities.client.common.ui;

public interface IConnectionChangeEvent
{
	int NONE = 0; // There was no change in connection status

	int CONNECTION_ABOUT_TO_CHANGE = 1; // The connection status is about to change.

	int DO_NOT_CONNECT = 2; // The user cancelled the connection process.
	
	int CONNECT = 4; // The user connected.
	
	int getDetails();
	
	void setDetails(int details);
}
