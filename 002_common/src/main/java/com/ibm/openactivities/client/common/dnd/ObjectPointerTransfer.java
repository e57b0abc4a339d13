/*
 * Passes a Java object through drag and drop without serializing it. Only a one-byte placeholder
 * crosses the native layer, while the object itself waits in the theObject field of the shared
 * singleton. javaToNative stores the object and nativeToJava hands it back and clears it.
 */
package com.ibm.openactivities.client.common.dnd;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

public class ObjectPointerTransfer extends ByteArrayTransfer
{

	private static final String TYPENAME = "object_pointer_tranfer";
	private static final int TYPEID = registerType(TYPENAME);

	private static ObjectPointerTransfer _instance = new ObjectPointerTransfer();
	private static byte[]		fakeData = new byte[1];
	
	private ObjectPointerTransfer()
	{
		super();
	}
	
	public static ObjectPointerTransfer getInstance()
	{
		return(_instance);
	}
	
	private Object theObject = null;
	
	@Override
	public void javaToNative(Object object, TransferData transferData)
	{
		if (null != object && isSupportedType(transferData))
		{
			theObject = object;
			super.javaToNative(fakeData, transferData);
		}
	}

	@Override
	public Object nativeToJava(TransferData transferData)
	{
		Object ret = null;
		if (isSupportedType(transferData))
		{
			super.nativeToJava(transferData);
			ret = theObject;
			// Because the field is cleared, a second read of the same transfer returns null.
			theObject = null;
		}
		return(ret);
	}

	@Override
	protected int[] getTypeIds()
	{
		return new int[] { TYPEID };
	}

	@Override
	protected String[] getTypeNames()
	{
		return new String[] { TYPENAME };
	}

	
}
