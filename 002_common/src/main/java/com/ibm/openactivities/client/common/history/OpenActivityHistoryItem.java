/*
 * A history entry that reopens one activity node in a stored display mode through the host panel's
 * openActivity. Its title is the node's name, or empty when the node is null.
 */
package com.ibm.openactivities.client.common.history;

import com.ibm.openactivities.client.common.components.ActivityPanel;
import com.ibm.openactivities.data.NodeSummary;

public class OpenActivityHistoryItem extends HistoryItem {

	private NodeSummary _activity = null;
	private ActivityPanel.DisplayMode _mode;
	
	public OpenActivityHistoryItem(HistoryHandler handler, NodeSummary aNode, ActivityPanel.DisplayMode mode)
	{
		super(handler);
		
		_activity = aNode;
		_mode = mode;
	}
	

	public String getTitle() {
		if (_activity != null)
		{
			return _activity.getName();
		}
		
		return "";
	}

	public void show() {
		// Does nothing when the handler has no host or the mode is null.
		if ((getHandler().getHost() != null) && (_mode != null))
		{
			getHandler().getHost().openActivity(_activity, false, _mode);
		}
		else
		{
			return;
		}
	}

}
