/*
 * Stand-in for the host platform's API (mail client platform): the drop of file descriptors
 * (Windows' FileGroupDescriptorW, virtual files such as mail attachments), as the descriptor's
 * bytes.
 */
package com.ibm.rcp.swt.dnd;

public class FileDescriptorTransfer extends HostTransfer {

	private static final FileDescriptorTransfer INSTANCE = new FileDescriptorTransfer();

	private FileDescriptorTransfer() {
		super("FileGroupDescriptorW"); //$NON-NLS-1$
	}

	public static FileDescriptorTransfer getInstance() {
		return INSTANCE;
	}
}
