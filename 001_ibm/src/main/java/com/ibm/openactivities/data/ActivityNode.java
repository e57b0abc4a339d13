/*
 * Represents a generic activity node: a Node whose constructors stamp the node family and type
 * "application/activitynode" before any copying. The Node-based constructor and clone both start
 * from these defaults and then let Node's cloneTo overwrite what it copies, so anything it leaves
 * out keeps the defaults.
 */
package com.ibm.openactivities.data;

import java.io.Serializable;

/**
 * Holds general Activity Node, section data.
 * 
 * Data Object. Provides setters/getters for member fields. 
 */
public class ActivityNode extends Node implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	//-------------------------------------------------------------------------
	//  setDefaults
	//-------------------------------------------------------------------------		
	private void setDefaults()
	{
		this.setFamily(NodeSummary.NodeFamily.NODE);
		
		this.setType("application/activitynode");
	}

	//-------------------------------------------------------------------------
	//  constructor
	//-------------------------------------------------------------------------		
	public ActivityNode()
	{
		this.setDefaults();
	}

	//-------------------------------------------------------------------------
	//  constructor
	//-------------------------------------------------------------------------		
	
	public ActivityNode(Node node)
	{
		this.setDefaults();
		node.cloneTo(this);
	}

	//-------------------------------------------------------------------------
	//  clone
	//-------------------------------------------------------------------------		
	public Object clone()
	{
		ActivityNode activityNode = new ActivityNode();
		// Calls the inherited cloneTo explicitly, since this class adds no fields of its own to
		// copy.
		super.cloneTo(activityNode);
	
		return activityNode;
	}
}
