package com.ibm.lotus.connectors.dnd;

import org.eclipse.swt.internal.cocoa.NSObject;

/**
 * Java wrapper for the native SWTPromiseDelegate class that serves as the
 * source delegate of a promised file drag.
 *
 * @exclude
 */
public class SWTPromiseDelegate extends NSObject
{
	/**
	 * Construct an SWTPromiseDelegate
	 */
	public SWTPromiseDelegate()
	{
		// This starts with no native object. CocoaPromisedDragHandler obtains a real one through
		// alloc().init().
		super( 0 );
	}
	public SWTPromiseDelegate(int id) {
		super(id);
	}

}
