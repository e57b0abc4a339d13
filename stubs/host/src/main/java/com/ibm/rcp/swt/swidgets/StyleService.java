/*
 * Stand-in for the host platform's API (mail client platform): the service that applies the host's
 * theme to a control, found in the control's data under this class's name. This host has no theme,
 * so no control carries one.
 */
package com.ibm.rcp.swt.swidgets;

import org.eclipse.swt.widgets.Control;

public interface StyleService {

	void style(Control control, boolean recurse, boolean layout);
}
