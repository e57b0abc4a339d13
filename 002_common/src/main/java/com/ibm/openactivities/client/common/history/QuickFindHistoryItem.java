/*
 * A history entry for a search result, titled "Search" unless a title is passed. The search-text
 * constructors store the text and the criterion (default "name") but leave _result null, and show
 * redisplays only a stored result array.
 */
package com.ibm.openactivities.client.common.history;

import com.ibm.openactivities.client.common.components.ActivityPanel;
import com.ibm.openactivities.data.NodeSummary;

public class QuickFindHistoryItem extends HistoryItem {
	private String _searchText = "";
	private String _searchBy = "name";
	private NodeSummary[] _result = null;
	private String _title = "Search";
	
	public QuickFindHistoryItem(HistoryHandler handler, String seachText)
	{
		super(handler);
		_searchText = seachText;
	}
	
	public QuickFindHistoryItem(HistoryHandler handler, String seachText, String searchBy)
	{
		super(handler);
		_searchText = seachText;
		_searchBy = searchBy;
	}
	
	public QuickFindHistoryItem(HistoryHandler handler, NodeSummary[] itemsToShow)
	{
		super(handler);
		_result = itemsToShow;
	}
	
	public QuickFindHistoryItem(HistoryHandler handler, NodeSummary[] itemsToShow, String title)
	{
		super(handler);
		_result = itemsToShow;
		_title = title;
	}
	
	public String getTitle() {
		return _title;
	}
	
	public void show() {
		if (getHandler().getHost() != null) {
			if (_result != null) {
				// Shows the stored nodes as a general list under _title, then sets the title area
				// to the same text.
				getHandler().getHost().setDisplayType(ActivityPanel.DisplayType.GENERAL_LIST, _result, _title, false);
				getHandler().getHost().getTitleArea().setTitle(_title);
			}
		} else {
			return;
		}
	}
}
