/*
 * Stand-in for the host platform's API (mail client platform): the content registry action
 * (id commoninbox.open) that opens a content.
 */
package com.ibm.content.operations.eclipse.api;

import java.net.URI;

public interface OpenAction {

	void open(URI uri);
}
