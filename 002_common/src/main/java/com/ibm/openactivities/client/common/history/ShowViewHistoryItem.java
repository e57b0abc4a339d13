/*
 * A history entry that switches the host panel to a stored display type. The title is the type's
 * display name, or "My Activities" when the type is null, in which case show does nothing.
 */
package com.ibm.openactivities.client.common.history;

import com.ibm.openactivities.client.common.components.ActivityPanel;

public class ShowViewHistoryItem extends HistoryItem {

	ActivityPanel.DisplayType _type;

	public ShowViewHistoryItem(HistoryHandler handler, ActivityPanel.DisplayType type) {
		super(handler);
		_type = type;
	}

	public String getTitle() {
		if (_type != null) {
			return _type.getDisplayName();
		}
		else
			return "My Activities";
	}

	public void show() {
		if ((getHandler().getHost() != null) && (_type != null)) {
			getHandler().getHost().setDisplayType(_type, false);
		}
		else
		{
			return;
		}
	}

}
