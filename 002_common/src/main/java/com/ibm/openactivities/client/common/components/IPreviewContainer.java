/*
 * Preview container contract: builds its control in a parent composite and reacts to node
 * selection changes.
 */
package com.ibm.openactivities.client.common.components;

import com.ibm.openactivities.data.NodeSummary;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public interface IPreviewContainer {
	void selectionChanged(NodeSummary nodeSummary);
	Control createControl(Composite parent);	
}
