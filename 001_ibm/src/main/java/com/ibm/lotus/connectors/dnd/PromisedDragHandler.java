package com.ibm.lotus.connectors.dnd;

import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;

// Shared handler for drags of promised file data
public class PromisedDragHandler
{
	/**
	 * Not final and package-private, so code in this package can swap in a subclass that
	 * getInstance returns.
	 */
	static PromisedDragHandler _instance = new PromisedDragHandler();

	PromisedDragHandler()
	{
	}

	public static PromisedDragHandler getInstance()
	{
		return _instance;
	}

	// Default implementation ignores the drag
	public void handleDrag(DragSourceListener source, DragSourceEvent event)
	{
	}
}
