/*
 * Stand-in for the host platform's API (mail client platform): the drop of XML (text/xml,
 * application/xml) as a String.
 */
package com.ibm.rcp.swt.dnd;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

public class XMLTransfer extends ByteArrayTransfer {

	private static final String[] TYPE_NAMES = { "text/xml", "application/xml" }; //$NON-NLS-1$ //$NON-NLS-2$

	private static final int[] TYPE_IDS = { registerType(TYPE_NAMES[0]), registerType(TYPE_NAMES[1]) };

	private static final XMLTransfer INSTANCE = new XMLTransfer();

	private XMLTransfer() {
	}

	public static XMLTransfer getInstance() {
		return INSTANCE;
	}

	@Override
	protected int[] getTypeIds() {
		return TYPE_IDS;
	}

	@Override
	protected String[] getTypeNames() {
		return TYPE_NAMES;
	}

	@Override
	protected Object nativeToJava(TransferData transferData) {
		return URLTransfer.text((byte[]) super.nativeToJava(transferData));
	}
}
