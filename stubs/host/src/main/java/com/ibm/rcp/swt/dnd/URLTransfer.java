/*
 * Stand-in for the host platform's API (mail client platform): the drop of links from a browser
 * (text/x-moz-url, _NETSCAPE_URL: lines of address and title) as URIDescriptor[].
 */
package com.ibm.rcp.swt.dnd;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.dnd.TransferData;

public class URLTransfer extends HostTransfer {

	private static final URLTransfer INSTANCE = new URLTransfer();

	private URLTransfer() {
		super("text/x-moz-url", "_NETSCAPE_URL"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static URLTransfer getInstance() {
		return INSTANCE;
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
}
