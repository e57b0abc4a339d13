/*
 * Records one publication of a node: the node's uuid, a MemberStamp for the publishing, and the
 * PublishLibrary it went to, with getLibraryUuid reading through to that library.
 */
package com.ibm.openactivities.data;

import java.io.Serializable;

public class PublishHistoryEntry implements Serializable {

	private static final long serialVersionUID = 1L;
	private String _nodeUuid;
	private MemberStamp _published;
	private PublishLibrary _library;
	
	public PublishHistoryEntry()
	{}
	
	public void setNodeUuid( String nodeUuid )
	{
		_nodeUuid = nodeUuid;
	}
	
	public String getNodeUuid( )
	{
		return _nodeUuid;
	}
	
	/**
	 * Requires setPublishLibrary to have been called first, since it dereferences the library
	 * without a null check.
	 */
	public String getLibraryUuid( )
	{
		return _library.getUuid();
	}	
	public MemberStamp getPublished()
	{
		return _published;
	}
	
	public void setPublished( MemberStamp stamp )
	{
		_published = stamp;
	}	
	
	public void setPublishLibrary( PublishLibrary library )
	{
		_library = library;
	}
	
	public PublishLibrary getPublishLibrary()
	{
		return _library;
	}
	
	/**
	 * The new entry holds the same MemberStamp and PublishLibrary objects as this one.
	 */
	public Object clone()
	{
		PublishHistoryEntry entry = new PublishHistoryEntry();
		entry.setNodeUuid( getNodeUuid());
		entry.setPublished( getPublished());
		entry.setPublishLibrary( getPublishLibrary());
		return entry;
	}

}
