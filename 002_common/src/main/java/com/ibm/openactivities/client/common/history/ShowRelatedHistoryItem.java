/*
 * A history entry titled "Related Activities" whose show performs no action, with or without a
 * host.
 */
package com.ibm.openactivities.client.common.history;

public class ShowRelatedHistoryItem extends HistoryItem {
	
	private String _url = "";
	
	public ShowRelatedHistoryItem(HistoryHandler handler, String url)
	{
		super(handler);
	}
	
	public String getTitle() {
		return "Related Activities";
	}

	public void show() {
		if (getHandler().getHost() != null)
		{
		}
		else
		{
			return;
		}
	}

}
