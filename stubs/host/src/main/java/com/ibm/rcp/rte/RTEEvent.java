/*
 * Stand-in for the host platform's API (mail client platform): an event of the rich text editor.
 */
package com.ibm.rcp.rte;

import java.util.EventObject;

public class RTEEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	RTEEvent(RichTextEditor source) {
		super(source);
	}
}
