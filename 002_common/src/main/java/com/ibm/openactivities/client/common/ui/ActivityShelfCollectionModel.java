/*
 * Collection input that carries a TableViewerInput and reports fixed paging: start position 0 and
 * return count 30. Its setters for these values ignore their arguments.
 */
package com.ibm.openactivities.client.common.ui;

import com.ibm.rcp.jface.viewers.CollectionInput;

public class ActivityShelfCollectionModel extends CollectionInput
{
	private TableViewerInput _inputData;

	public ActivityShelfCollectionModel() 
	{
		super();
	}
	
	public int getInitialPosition() 
	{
		return 0;
	}

	public int getReturnCount() 
	{
		return 30;
	}

	public void setInitialPosition(int pos)
	{
	}

	public void setReturnCount(int cnt)
	{
	}

	public void setInput(TableViewerInput input)
	{
		_inputData = input;
	}
	public TableViewerInput getInput()
	{
		return _inputData;
	}
}
