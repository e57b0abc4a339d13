/*
 * Stand-in for the host platform's API (mail client platform): gives the service that a content
 * location registered under an id (element service, attributes id and class).
 */
package com.ibm.content.operations.registry.api;

import java.net.URI;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class ServiceHandler {

	private final IConfigurationElement element;

	ServiceHandler(IConfigurationElement element) {
		this.element = element;
	}

	/** A new instance of the registered class. */
	public Object getService(URI uri, Context context) throws CoreException {
		return element.createExecutableExtension("class"); //$NON-NLS-1$
	}
}
