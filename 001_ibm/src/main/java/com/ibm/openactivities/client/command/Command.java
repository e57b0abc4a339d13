/*
 * Defines the model object for one queued command: a name, a byte-array result, and a list of
 * arguments. The arguments are reached through the args list or through indexed and numbered
 * byte-array accessors. CommandProcessor keeps these in a CommandSet's command list and logs each
 * one by its name.
 */
package com.ibm.openactivities.client.command;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface Command extends EObject {
	public String getName();

	public void setName(String value);

	public EList getArgs();

	public byte[] getResult();

	public void setResult(byte[] value);

	public byte[] getArg(int index);

	public byte[] getArg1();

	public byte[] getArg2();

	public byte[] getArg3();

	public byte[] getArg4();

	public byte[] getArg5();

	public byte[] getArg6();

	public byte[] getArg7();

	public byte[] getArg8();

	public byte[] getArg9();

	public byte[] getArg10();

	public void setArg(int index, byte[] value);

	public void setArg1(byte[] value);

	public void setArg2(byte[] value);

	public void setArg3(byte[] value);

	public void setArg4(byte[] value);

	public void setArg5(byte[] value);

	public void setArg6(byte[] value);

	public void setArg7(byte[] value);

	public void setArg8(byte[] value);

	public void setArg9(byte[] value);

	public void setArg10(byte[] value);
}
