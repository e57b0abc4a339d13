/*
 * Stand-in for the host platform's API (mail client platform): the drop of file descriptors
 * (Windows' FileGroupDescriptorW, virtual files such as mail attachments), as the descriptor's
 * bytes.
 */
package com.ibm.rcp.swt.dnd;

import org.eclipse.swt.dnd.ByteArrayTransfer;

public class FileDescriptorTransfer extends ByteArrayTransfer {

	private static final String[] TYPE_NAMES = { "FileGroupDescriptorW" }; //$NON-NLS-1$

	private static final int[] TYPE_IDS = { registerType(TYPE_NAMES[0]) };

	private static final FileDescriptorTransfer INSTANCE = new FileDescriptorTransfer();

	private FileDescriptorTransfer() {
	}

	public static FileDescriptorTransfer getInstance() {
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
}
