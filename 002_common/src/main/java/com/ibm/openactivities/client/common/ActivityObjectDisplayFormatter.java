package com.ibm.openactivities.client.common;

import com.ibm.openactivities.client.common.util.DateHelper;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.NodeSummary;

import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.PlatformUI;

/**
 * Formatter to display a log or task specifically
 * according to the design
 **/
public class ActivityObjectDisplayFormatter extends ObjectDisplayFormatter {

	public ActivityObjectDisplayFormatter(NodeSummary obj) {
	    super(obj);
    }

	/**
	 * Returns an modified title including switch display regarding the completed state
	 */
	public String getTitle() {
		String title = null;
        NodeSummary obj = getObject();

		// A completed state of 0 gets the due-date prefix; any other value uses the "done" format.
		// Unlike the base class, this adds no private marker and no BiDi wrapping.
		if (obj.getCompletedState() == 0) {
			String date = DateHelper.formatToRelativeDate(obj.getDueDate());
			if (date == null || date.trim().length() == 0) {
				title = obj.getName();
			}
			else {
				title = Utilities.getDueDateText(obj);
				if (title == null){
					title = obj.getName();
				}else {
					title = title + " - " + obj.getName();
				}
			}
		} else {
			title = ActivityshelfPlugin.getResourceString("str.ae.client.text.done", obj.getName());
		}
		return title;
	}


	/**
	 * Returns a color used to draw the title's foreground, to reflect the due date
	 */
	public Color getTitleForeground() {
        NodeSummary obj = getObject();
		// Only open items past their due date get the theme color; null keeps the default
		// foreground.
		if (obj.getCompletedState() == 0
				&& DateHelper.isOverdue(obj.getDueDate())) {
	        return PlatformUI.getWorkbench().getThemeManager().getCurrentTheme().getColorRegistry().get("COLOR_DUE_DATE_FOREGROUND");
		}
		return null;
	}
}
