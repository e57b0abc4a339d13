/*
 * Stand-in for the host platform's API (mail client platform): the drop of XML (text/xml,
 * application/xml) as a String.
 */
package com.ibm.rcp.swt.dnd;

import org.eclipse.swt.dnd.TransferData;

public class XMLTransfer extends HostTransfer {

	private static final XMLTransfer INSTANCE = new XMLTransfer();

	private XMLTransfer() {
		super("text/xml", "application/xml"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static XMLTransfer getInstance() {
		return INSTANCE;
	}

	@Override
	protected Object nativeToJava(TransferData transferData) {
		return text((byte[]) super.nativeToJava(transferData));
	}
}
