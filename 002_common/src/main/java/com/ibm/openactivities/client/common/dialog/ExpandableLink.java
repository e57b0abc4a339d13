package com.ibm.openactivities.client.common.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Hyperlink;

/**
 * ExpandableComposite whose title control is used as a Hyperlink.
 */
public class ExpandableLink extends ExpandableComposite
{

	/**
	 * Create the wrapper for linking an expandable composite
	 */
	public ExpandableLink(Composite parent, int style, int expansionStyle)
	{
		super(parent, style, expansionStyle);
	}
	
	/**
	 * Create the wrapper for linking an expandable composite
	 */
	public ExpandableLink(Composite parent, int expansionStyle)
	{
		super(parent, expansionStyle);
	}
	
	/**
	 * Set the proper hyperlink color
	 */
	public void setHyperlinkColor()
	{
		 ((Hyperlink)textLabel).setForeground(getDisplay().getSystemColor(SWT.COLOR_BLUE));
	}
	
	/**
	 * Get a handle to this hyperlink
	 * 
	 * @return The hyperlink handle
	 */
	public Hyperlink getHyperlink()
	{
		// textLabel is a Hyperlink only when the expansion style includes FOCUS_TITLE. Otherwise
		// this cast, and the one in setHyperlinkColor, throws ClassCastException.
		return (Hyperlink)textLabel;
	}
	
}
