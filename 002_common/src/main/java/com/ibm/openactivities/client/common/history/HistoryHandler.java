/*
 * Keeps a browser-style back/forward list of HistoryItem objects for an ActivityPanel. Items
 * register themselves when they are constructed: any forward entries are dropped and the new item
 * is appended. prev and next call the neighbouring item's show and move the one-based position
 * _currentPos, so the current item sits at index _currentPos-1 and 0 means empty. Registrations
 * and moves fire a "prev-next" event so listeners can re-query hasPrev, hasNext and the
 * descriptions.
 */
package com.ibm.openactivities.client.common.history;

import com.ibm.openactivities.client.common.components.ActivityPanel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class HistoryHandler {
	protected Vector _historyItems = new Vector();
	static int MAX_HISTORY_ITEMS = 100;
	
	private ArrayList _listeners = null;

	protected long _currentPos = 0;
	protected HistoryItem _currentItem = null;
	
	ActivityPanel _host = null;
	
	/**
	 * Leaves _host null, so getHost returns null and the shown items' show methods do nothing.
	 */
	public HistoryHandler(Object host)
	{		
	}
	
	public HistoryHandler(ActivityPanel host)
	{
		_host = host;
	}
	
	public boolean hasNext()
	{
		if(_currentPos < _historyItems.size())
		{
			return true;
		}
		
		return false;
	}
	
	public boolean hasPrev()
	{
		if(_currentPos > 1)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Example: items [A,B,C] after two prev calls have _currentPos 1. Registering D removes C and
	 * B, giving [A,D] with _currentPos 2.
	 */
	public void register(HistoryItem item)
	{
		// remove history entries to the end to match the current position
		while (_currentPos < _historyItems.size()) {
			HistoryItem elem = (HistoryItem)_historyItems.lastElement();
			if (elem != null) {
				_historyItems.remove(elem);
			}
		}
		
		_historyItems.add(item);
		
		_currentPos = _currentPos + 1;
		
		firePrevNextStatusChange();
	}
	
	public void prev()
	{
		if(hasPrev())
		{
			// Index _currentPos-2 is the item before the current one. The position only moves if
			// that item is non-null.
			HistoryItem item = (HistoryItem)_historyItems.get((int)_currentPos-2);
			
			if (item != null)
			{
				item.show();
				_currentPos--;
			}
			
			firePrevNextStatusChange();
		}
	}
	
	public void current()
	{
		if (_historyItems.size() > 0
				&& _currentPos > 0
				&& _currentPos <= _historyItems.size()
		) {
			HistoryItem item = (HistoryItem)_historyItems.get((int)_currentPos-1);
			
			if (item != null)
			{
				item.show();
			}
		}
	}
	
	public void next()
	{
		if(hasNext())
		{
			HistoryItem item = (HistoryItem)_historyItems.get((int)_currentPos);
			
			if (item != null)
			{
				item.show();
				_currentPos++;
			}
			
			firePrevNextStatusChange();
		}
	}
	
	public String getPrevDescription()
	{
		if(hasPrev())
		{
			HistoryItem item = (HistoryItem)_historyItems.get((int)_currentPos-2);
			
			if (item != null)
			{
				return item.getTitle();
			}
			else
			{
				return "";
			}
		}
		else
		{
			return "";
		}
	}
	
	public String getNextDescription()
	{
		if(hasNext())
		{
			HistoryItem item = (HistoryItem)_historyItems.get((int)_currentPos);
			
			if (item != null)
			{
				return item.getTitle();
			}
			else
			{
				return "";
			}
		}
		else
		{
			return "";
		}
	}
	
	public void clear()
	{
		_historyItems.clear();
		_currentPos = 0;
	}
	
	
	public void addPrevNextListener(IPropertyChangeListener iListener)
	{
		// The list is created on first use, and adding an equal listener a second time is ignored.
		if(_listeners == null)
		{
			_listeners = new ArrayList();
		}
		
		if(_listeners.contains(iListener))
		{
			return;
		}
		
		_listeners.add(iListener);
	}
	
	public void firePrevNextStatusChange()
	{
		if(_listeners ==null || _listeners.isEmpty())
		{
			return;
		}
		
		// Old and new values are null, because the event only tells listeners to re-read the
		// navigation state.
		PropertyChangeEvent iEvent = new PropertyChangeEvent(this, "prev-next", null, null);

		for(Iterator iter = _listeners.iterator(); iter.hasNext();)
		{
			IPropertyChangeListener iListener = (IPropertyChangeListener)iter.next();
			iListener.propertyChange(iEvent);
		}
	}
	
	public ActivityPanel getHost()
	{
		return _host;
	}
	
}
