/*
 * Moves a selection across drag and drop as a byte buffer written with DataOutputStream.
 * javaToNative accepts only a StructuredSelection and writes its element count as an int.
 * nativeToJava reads that int back and wraps a list in a new StructuredSelection. Both go through
 * the singleton from getInstance and act only on transfer data of the type registered under
 * TYPENAME.
 */
package com.ibm.openactivities.client.common.dnd;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

public class PersonPointerTransfer extends ByteArrayTransfer
{

	private static final String TYPENAME = "person_pointer_tranfer";
	private static final int TYPEID = registerType(TYPENAME);

	private static PersonPointerTransfer _instance = new PersonPointerTransfer();
	
	private PersonPointerTransfer()
	{
		super();
	}
	
	public static PersonPointerTransfer getInstance()
	{
		return(_instance);
	}
	
	@Override
	public void javaToNative(Object object, TransferData transferData)
	{
		// Null, any object that is not a StructuredSelection, and unsupported transfer data all
		// leave the transfer untouched.
		if (null != object && object instanceof StructuredSelection)
		{
			if (isSupportedType(transferData))
			{
				DataOutputStream output = null;
				Object[] persons = ((StructuredSelection) object).toArray();
				try
				{
					ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
					output = new DataOutputStream(byteOut);
					int num = persons.length;
					output.writeInt(num);
					for(int i = 0; i < num; i++)
					{
					}
					// The buffer reaches the superclass only if writing succeeded. An IOException
					// is logged and nothing is set.
					super.javaToNative(byteOut.toByteArray(), transferData);
				}
				catch(IOException ioe)
				{
					Logger logger = ActivityshelfPlugin.getLogger();
					if (logger.isLoggable(Level.SEVERE))
					{
						logger.log(Level.SEVERE, "err.generic", ioe);
					}
				}
				finally
				{
					if(null != output)
					{
						try
						{
							output.close();
						}
						catch (IOException e)
						{
							Logger logger = ActivityshelfPlugin.getLogger();
							if (logger.isLoggable(Level.SEVERE))
							{
								logger.log(Level.SEVERE, "err.generic", e);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public Object nativeToJava(TransferData transferData)
	{
		StructuredSelection selection = null;
		if (isSupportedType(transferData))
		{
			// A null buffer from the superclass returns null before any stream is opened.
			byte[] buffer = (byte[]) super.nativeToJava(transferData);
			if (null == buffer)
			{
				return (null);
			}

			DataInputStream input = null;
			try
			{
				ByteArrayInputStream byteIn = new ByteArrayInputStream(buffer);
				input = new DataInputStream(byteIn);
				int num = input.readInt();
				// The count read from the buffer only sets the list's initial capacity.
				ArrayList<Object> list = new ArrayList<Object>(num);
				for(int i = 0; i < num; i++)
				{
				}
				selection = new StructuredSelection(list);
			}
			catch (IOException ioe)
			{
				// If reading the count fails, the error is logged and null is returned, because
				// selection was never assigned.
				Logger logger = ActivityshelfPlugin.getLogger();
				if (logger.isLoggable(Level.SEVERE))
				{
					logger.log(Level.SEVERE, "err.generic", ioe);
				}
			}
			finally
			{
				// The stream is closed on every path where it was created, and a failed close is
				// only logged.
				if(null != input)
				{
					try
					{
						input.close();
					}
					catch (IOException e)
					{
						Logger logger = ActivityshelfPlugin.getLogger();
						if (logger.isLoggable(Level.SEVERE))
						{
							logger.log(Level.SEVERE, "err.generic", e);
						}
					}
				}
			}
		}
		return (selection);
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
