package com.ibm.openactivities.client.common.ui;

/**
 * Wraps a node or history entry with the type code of the section that shows it.
 */
public class TableItemWrapper implements ITableItemWrapper
{
	private int type;

	private Object data;

	public TableItemWrapper(int type, Object data)
	{
		this.type = type;
		this.data = data;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public Object getData()
	{
		return data;
	}

	public void setData(Object data)
	{
		this.data = data;
	}
}
