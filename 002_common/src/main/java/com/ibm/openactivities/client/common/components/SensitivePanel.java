package com.ibm.openactivities.client.common.components;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 
 * A composite that passes the "setEnabled(boolean)" method on to all children controls.
 *
 */
public class SensitivePanel extends Composite {

	/**
	 * Creates a Sensitive Panel.
	 * 
	 * @param parent - parent composite
	 * @param style - SWT style value
	 */
	public SensitivePanel(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Recurses through nested composites, so every descendant takes this state, including
		// controls that were disabled on their own before.
		setChildrenEnabled(getChildren(), enabled);
	}

	private void setChildrenEnabled(Control[] children, boolean enabled) {
		for (int i = 0; i < children.length; i++) {
			children[i].setEnabled(enabled);
			if (children[i] instanceof Composite) {
				Composite comp = (Composite) children[i];
				setChildrenEnabled(comp.getChildren(), enabled);
			}
		}
	}
}
