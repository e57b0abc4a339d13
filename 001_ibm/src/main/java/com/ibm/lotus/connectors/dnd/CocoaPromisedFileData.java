package com.ibm.lotus.connectors.dnd;

/**
 * This class is designed to wrap a data drop object when the file drop is done in a lazy mode.  This means
 * that the receiver will need to contact the sender when needed to get the content data for the file for a drop.
 * 
 * An example of this may be to send an e-mail attachment to the Finder.<br><br>
 * 
 * The filename that is set in the descendant is used as the name of the file in the receiving destination.
 *
 * @exclude
 */
public abstract class CocoaPromisedFileData {
	/**
	 * Name of the file to be placed in the drop destination.
	 */
	public String filename;
	
/*
 * Replace with necessary information in order to provide data needed to create the file.
 * @param outputFolderPath The path where the file should be placed.
 * @return The name of the file created.  If none has been done this should be null.
 */
	public abstract String createFile(String outputFolderPath );
}
