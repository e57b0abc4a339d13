/*
 * Decides whether dropped data may be accepted, and beeps when it may not. A String[] is refused
 * when it is empty or when its first path names a directory. Any other data is allowed.
 */
package com.ibm.openactivities.client.common.dnd;

import java.io.File;

import org.eclipse.swt.widgets.Display;

public class TransferHelper
{

	public TransferHelper()
	{
		super();
	}
	
	public static boolean isDropAllowed(Object data, Display display)
	{
		boolean rc = true;
		
		if (data instanceof String[])
		{
			String[] tempData = (String[]) data;
			if (tempData.length <= 0)
			{
				rc = false;
			}
			else
			{
				File f = new File(tempData[0]);
				if (f.isDirectory())
				{
					rc = false;
				}
			}
		}
		
		if (!rc)
		{
			display.beep();
		}
		
		return rc;
	}
	
}
