package com.ibm.openactivities.client.common.ui;

/**
 * A category row of the grouped views (by priority, and the Home overview): a name with its
 * running count, the number of children, and a tag kept as data. Equality is by instance, since
 * the content provider keys its child lists by the category while renaming it.
 */
public class PriorityCategory implements ICategory
{
	private String name;

	private int childrenCount;

	private Object data;

	public PriorityCategory(String name, int childrenCount)
	{
		this.name = name;
		this.childrenCount = childrenCount;
	}

	public void setName(String strData)
	{
		name = strData;
	}

	public String getName()
	{
		return name;
	}

	public void setChildernCount(int cnt)
	{
		childrenCount = cnt;
	}

	public int getChildrenCount()
	{
		return childrenCount;
	}

	public void setData(Object object)
	{
		data = object;
	}

	public Object getData()
	{
		return data;
	}
}
