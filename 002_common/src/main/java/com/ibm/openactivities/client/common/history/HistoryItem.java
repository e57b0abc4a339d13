/*
 * Base class for entries in a HistoryHandler. The constructor registers the item at once, before
 * any subclass constructor assigns its own fields.
 */
package com.ibm.openactivities.client.common.history;

public abstract class HistoryItem {
	
	protected HistoryHandler _handler = null;
	
	public HistoryItem(HistoryHandler handler)
	{
		_handler = handler;
		register();
	}
	
	abstract public String getTitle();
	
	abstract public void show();
	
	public void register()
	{
		_handler.register(this);
	}
	
	public HistoryHandler getHandler()
	{
		return _handler;
	}
}
