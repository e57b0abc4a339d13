/*
 * Holds the details of one publish target: a uuid, title, two URLs, description and a frequency
 * value. It can be filled all at once by the six-argument constructor, or field by field through
 * the setters after the no-argument constructor; no value is checked.
 */
package com.ibm.openactivities.data;

import java.io.Serializable;

public class PublishLibrary implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String _uuid;
	private String _title;
	private String _selfUrl;
	private String _alternateUrl;
	private String _description;		
	/**
	 * Stays -1 when the no-argument constructor is used and setFrequency is never called.
	 */
	private int _frequency = -1;
	
	public PublishLibrary()
	{}
	
	/**
	 * Arguments are stored as given, in this order, with no null or range checks on any of them.
	 */
	public PublishLibrary( String uuid, String title, String selfUrl, String alternateUrl, String description, int frequency )
	{
		_uuid = uuid;
		_title = title;
		_selfUrl = selfUrl;
		_alternateUrl = alternateUrl;
		_description = description;
		_frequency = frequency;
	}
	
	public void setUuid( String uuid) 
	{
		_uuid = uuid;
	}
	
	public String getUuid()
	{
		return _uuid;
	}
	
	public String getTitle() 
	{
		return _title;
	}
	
	public void setTitle( String title )
	{
		_title = title;
	}
	
	public String getSelfUrl()
	{
		return _selfUrl;
	}
	
	public void setSelfUrl( String selfUrl )
	{
		_selfUrl = selfUrl;
	}
	
	public String getAlternateUrl()
	{
		return _alternateUrl;
	}
	
	public void setAlternateUrl( String alternateUrl )
	{
		_alternateUrl = alternateUrl;
	}
	
	public String getDescription()
	{
		return _description;
	}
	
	public void setDescription(String description)
	{
		_description = description;
	}
	
	public int getFrequency()
	{
		return _frequency;
	}
	
	public void setFrequency( int freq )
	{
		_frequency = freq;
	}
}
