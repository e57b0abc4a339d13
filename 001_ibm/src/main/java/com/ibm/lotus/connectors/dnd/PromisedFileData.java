package com.ibm.lotus.connectors.dnd;

// Represents an object that is dragged out
public abstract class PromisedFileData
{
	/**
	 * Public and mutable; nothing here ties it to createFile's returned name.
	 */
	public String  filename;
	
	// Create the file for this data and return its name
	public abstract String createFile(String sDirectory);
}
