/*
 * Renders typeahead entries: a String element is returned unchanged as its matching text, primary
 * label, tooltip and object name, and any other element yields null. Every element is selectable,
 * has no image or secondary label, and dispose has nothing to release.
 */
package com.ibm.openactivities.client.common.search;

import org.eclipse.swt.graphics.Image;

public class TypeAheadLabelProvider
{
	public boolean isSelectable(Object element)
	{
		return true;
	}
	
	public Image getImage(Object element)
	{
		return null;
	}
	
	public String getMatchingText(Object element)
	{
		if(element instanceof String)
		{
			return (String)element;
		}
		return null;
	}

	public String getPrimaryLabel(Object element)
	{
		if(element instanceof String)
		{
			return (String)element;
		}
		return null;
	}

	public String getSecondaryLabel(Object element)
	{
		return null ;
	}
	
	public void dispose()
	{
	}

	public String getToolTipText(Object element)
	{
		if(element instanceof String)
		{
			return (String)element;
		}
		return null;
	}
	
	public String getObjectName(Object element)
	{
		if(element instanceof String)
		{
			return (String)element;
		}
		return null;
	}

}
