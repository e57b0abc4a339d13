/*
 * Creates SWT links, labels and image labels in a shared way: each factory applies an optional
 * FontHelper font style and can copy the parent's background. Each three-argument or two-argument
 * overload passes false for the background flag to its fuller version.
 */
package com.ibm.openactivities.client.common.ui;

import com.ibm.openactivities.client.common.util.FontHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

public class WidgetFactory 
{
	public static Link createLink(Composite parent, int style)
	{
		return createLink(parent, style, false);
	}
	
	public static Link createLink(Composite parent, int style, boolean defaultBackgroundColor)
	{
        // The int style here is only a FontHelper font style, so the Link always gets SWT.NONE as
        // its widget style; the label factories instead take separate SWT flags.
        Link link = new Link(parent, SWT.NONE); 
        
      	// FontHelper.NO_STYLE means the widget keeps its default font.
      	if(style != FontHelper.NO_STYLE)
    		FontHelper.applyFont(link, style);
      	
      	if(defaultBackgroundColor)
      	{
          	// The parent's current colour is copied once at creation, so a later
          	// parent.setBackground does not reach this widget.
          	link.setBackground(parent.getBackground());
      	}
      	
     	return link;
	}
	
	public static Label createLabel(Composite parent, int flags, int style)
	{
		return createLabel(parent, flags, style, false);
	}
	
	public static Label createLabel(Composite parent, int flags, int style, boolean defaultBackgroundColor)
	{
		Label label = new Label(parent, flags); 
        
      	if(style != FontHelper.NO_STYLE)
    		FontHelper.applyFont(label, style);
      	
      	if(defaultBackgroundColor)
      	{
          	label.setBackground(parent.getBackground());
      	}
      	
        return label;
	}
	
	public static CLabel createImageLabel(Composite parent, int flags, int style)
	{
		return createImageLabel(parent, flags, style, false);
	}
	
	public static CLabel createImageLabel(Composite parent, int flags, int style, boolean defaultBackgroundColor)
	{
		CLabel imageLink = new CLabel(parent, flags); 

		if(style != FontHelper.NO_STYLE)
    		FontHelper.applyFont(imageLink, style);
      	
      	if(defaultBackgroundColor)
      	{
          	imageLink.setBackground(parent.getBackground());
      	}
      	
        return imageLink;
	}
}
