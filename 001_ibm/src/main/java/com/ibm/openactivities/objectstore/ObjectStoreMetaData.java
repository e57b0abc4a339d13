/*
 * Mutable holder for the activity title, last-modified date and creator ID passed to
 * ObjectStore.saveMetaData. Every field starts as null, and each setter stores its value as given,
 * including the Date reference.
 */
package com.ibm.openactivities.objectstore;

import java.util.Date;

public class ObjectStoreMetaData
{
	private String activityTitle = null;

	private Date lastModified = null;

	private String creatorID = null;

	public String getActivityTitle()
	{
		return this.activityTitle;
	}

	public void setActivityTitle(String activityTitle)
	{
		this.activityTitle = activityTitle;
	}

	public Date getLastModified()
	{
		return this.lastModified;
	}

	public void setLastModified(Date lastModified)
	{
		this.lastModified = lastModified;
	}

	public String getCreatorID()
	{
		return this.creatorID;
	}

	public void setCreatorID(String creatorID)
	{
		this.creatorID = creatorID;
	}
}
