/*
 * Stand-in for the host platform's API (mail client platform): the drop of links from a browser
 * (text/x-moz-url, _NETSCAPE_URL: lines of address and title) as URIDescriptor[].
 */
package com.ibm.rcp.swt.dnd;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

public class URLTransfer extends ByteArrayTransfer {

	private static final String[] TYPE_NAMES = { "text/x-moz-url", "_NETSCAPE_URL" }; //$NON-NLS-1$ //$NON-NLS-2$

	private static final int[] TYPE_IDS = { registerType(TYPE_NAMES[0]), registerType(TYPE_NAMES[1]) };

	private static final URLTransfer INSTANCE = new URLTransfer();

	private URLTransfer() {
	}

	public static URLTransfer getInstance() {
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
		String text = text((byte[]) super.nativeToJava(transferData));
		if (text == null)
			return null;
		String[] lines = text.split("\r?\n"); //$NON-NLS-1$
		List<URIDescriptor> links = new ArrayList<>();
		for (int i = 0; i < lines.length; i += 2) {
			try {
				URI uri = new URI(lines[i].trim());
				links.add(new URIDescriptor(uri, i + 1 < lines.length ? lines[i + 1].trim() : uri.toString()));
			} catch (URISyntaxException e) {
				// not an address: left out
			}
		}
		return links.toArray(new URIDescriptor[0]);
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
