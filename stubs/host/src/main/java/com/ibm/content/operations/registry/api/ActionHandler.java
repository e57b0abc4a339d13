/*
 * Stand-in for the host platform's API (mail client platform): gives the action that a content
 * location registered under an id (element action, attributes id and class).
 */
package com.ibm.content.operations.registry.api;

import java.net.URI;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class ActionHandler {

	private final IConfigurationElement element;

	ActionHandler(IConfigurationElement element) {
		this.element = element;
	}

	/** A new instance of the registered class. */
	public Object getAction(URI uri, Context context) throws CoreException {
		return element.createExecutableExtension("class"); //$NON-NLS-1$
	}
}
