/*
 * Stand-in for the host platform's API (mail client platform): what its byte transfers share, the
 * native types each is registered for and the dropped bytes read as text.
 */
package com.ibm.rcp.swt.dnd;

import java.nio.charset.StandardCharsets;

import org.eclipse.swt.dnd.ByteArrayTransfer;

abstract class HostTransfer extends ByteArrayTransfer {

	private final String[] typeNames;

	private final int[] typeIds;

	HostTransfer(String... typeNames) {
		this.typeNames = typeNames;
		typeIds = new int[typeNames.length];
		for (int i = 0; i < typeNames.length; i++)
			typeIds[i] = registerType(typeNames[i]);
	}

	@Override
	protected int[] getTypeIds() {
		return typeIds;
	}

	@Override
	protected String[] getTypeNames() {
		return typeNames;
	}

	/** The dropped bytes as text: UTF-16 (little endian unless marked) when they hold zero bytes, else UTF-8. */
	static String text(byte[] bytes) {
		if (bytes == null)
			return null;
		boolean utf16 = false;
		for (int i = 0; i < bytes.length && !utf16; i++)
			utf16 = bytes[i] == 0;
		String text;
		if (!utf16)
			text = new String(bytes, StandardCharsets.UTF_8);
		else if (bytes.length > 1 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff)
			text = new String(bytes, StandardCharsets.UTF_16);
		else
			text = new String(bytes, StandardCharsets.UTF_16LE);
		return text.replace("\ufeff", "").replace("\u0000", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
