/*
 * Represents an activity as a Node that also carries an ACL. Each constructor first stamps the
 * activity family, type "application/activity" and a plain-text description MIME type. The
 * Node-based constructor then lets the source node's cloneTo overwrite whatever it copies. clone
 * builds a fresh Activity the same way and then copies the ACL through its own clone().
 */
package com.ibm.openactivities.data;

import java.io.Serializable;

/**
 * Holds all Activity data.
 * 
 * Data Object. Provides setters/getters for member fields. 
 */
public class Activity extends Node implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	// Constants used when duplicating Activities

	public static final int COPY_AS_PATTERN = 1;
	public static final int COPY_AS_ACTIVITY = 2;
	public static final int COPY_AS_DUPLICATE = 0;
	/**
	 * Has its own bit, 4, apart from 1 and 2, so it can be ORed with either copy mode without the
	 * values colliding.
	 */
	public static final int DONT_COPY_MEMBERS = 4;
	
	//------------------------------------------------------------------------------------------
	//  member variables
	//------------------------------------------------------------------------------------------
	private Acl _acl;
	
	//-------------------------------------------------------------------------
	//  setDefaults
	//-------------------------------------------------------------------------		
	private void setDefaults()
	{
		this.setFamily(NodeSummary.NodeFamily.ACTIVITY);
		
		this.setType("application/activity");
		
		this.setDescriptionMimeType("text/plain");	
	}

	//-------------------------------------------------------------------------
	//  constructor
	//-------------------------------------------------------------------------		
	public Activity()
	{
		this.setDefaults();
	}
	
	//-------------------------------------------------------------------------
	//  constructor
	//-------------------------------------------------------------------------		
	
	public Activity(Node node)
	{
		this.setDefaults();
		node.cloneTo(this);
	}

	//-------------------------------------------------------------------------
	//  getAcl
	//-------------------------------------------------------------------------		
	public Acl getAcl()
	{
		return _acl;
	}

	//-------------------------------------------------------------------------
	//  setAcl
	//-------------------------------------------------------------------------		
	public void setAcl(Acl acl)
	{
		_acl = acl;
	}

	
	//-------------------------------------------------------------------------
	//  cloneTo
	//-------------------------------------------------------------------------		
	public void cloneTo(Activity activity)
	{
		super.cloneTo(activity);
		// When this ACL is null the target keeps whatever ACL it already had instead of being
		// cleared.
		if (_acl != null)
		{
			activity._acl = (Acl)this._acl.clone();
		}
	}

	//-------------------------------------------------------------------------
	//  clone 
	//-------------------------------------------------------------------------		
	public Object clone()
	{
		// Going through the constructor sets the defaults first, so any field Node.cloneTo does
		// not copy keeps the activity default.
		Activity activity = new Activity();
		this.cloneTo(activity);
		
		return activity;
	}
}
