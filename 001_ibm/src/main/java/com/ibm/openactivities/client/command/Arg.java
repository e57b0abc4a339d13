package com.ibm.openactivities.client.command;

import org.eclipse.emf.ecore.EObject;

/**
 * One serialized argument of a queued command.
 */
public interface Arg extends EObject {
	public byte[] getArgData();

	public void setArgData(byte[] value);
}
