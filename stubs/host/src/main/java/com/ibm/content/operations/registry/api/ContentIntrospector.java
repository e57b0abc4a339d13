/*
 * Stand-in for the host platform's API (mail client platform): the content registry's answers about
 * a URI. Content locations are registered at the extension point
 * com.ibm.content.operations.registry:
 *   <location factory="ContentLocationFactory class">
 *     <action id="..." class="..."/>  <service id="..." class="..."/>
 *   </location>
 * A URI belongs to the first location whose factory finds it (findByURI); its introspector names
 * it and gives its metadata, and the location's actions and services act on it.
 */
package com.ibm.content.operations.registry.api;

import com.ibm.content.operations.registry.spi.ContentLocation;
import com.ibm.content.operations.registry.spi.ContentLocationFactory;
import com.ibm.content.operations.registry.spi.Introspector;

import java.net.URI;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class ContentIntrospector {

	private static final String EXTENSION_POINT = "com.ibm.content.operations.registry"; //$NON-NLS-1$

	private final Map<IConfigurationElement, ContentLocationFactory> factories = new ConcurrentHashMap<>();

	ContentIntrospector() {
	}

	/** null when no location knows the URI. */
	public String getDisplayName(URI uri, Context context) {
		Introspector introspector = introspector(uri);
		return introspector == null ? null : introspector.getDisplayName(uri, context);
	}

	/** Empty when no location gives metadata for the URI. */
	public Properties getMetaData(URI uri, Context context) {
		Introspector introspector = introspector(uri);
		Properties metaData = introspector == null ? null : introspector.getMetaData(uri, context);
		return metaData == null ? new Properties() : metaData;
	}

	/** null when the URI's location has no action of that id. */
	public ActionHandler getActionHandler(URI uri, String id, ContentType type, Context context) throws CoreException {
		IConfigurationElement element = registered(uri, "action", id); //$NON-NLS-1$
		return element == null ? null : new ActionHandler(element);
	}

	/** null when the URI's location has no service of that id. */
	public ServiceHandler getServiceHandler(URI uri, String id, ContentType type, Context context) throws CoreException {
		IConfigurationElement element = registered(uri, "service", id); //$NON-NLS-1$
		return element == null ? null : new ServiceHandler(element);
	}

	private IConfigurationElement registered(URI uri, String kind, String id) {
		IConfigurationElement location = location(uri);
		if (location != null) {
			for (IConfigurationElement element : location.getChildren(kind)) {
				if (id.equals(element.getAttribute("id"))) //$NON-NLS-1$
					return element;
			}
		}
		return null;
	}

	private Introspector introspector(URI uri) {
		IConfigurationElement element = location(uri);
		ContentLocation location = element == null ? null : factories.get(element).getContentLocation(uri);
		return location == null ? null : location.getIntrospector(uri);
	}

	/** A location whose factory cannot be made is logged and passed over. */
	private IConfigurationElement location(URI uri) {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		if (registry == null)
			return null;
		for (IConfigurationElement element : registry.getConfigurationElementsFor(EXTENSION_POINT)) {
			ContentLocationFactory factory = factories.get(element);
			if (factory == null) {
				try {
					factory = (ContentLocationFactory) element.createExecutableExtension("factory"); //$NON-NLS-1$
				} catch (CoreException e) {
					Platform.getLog(ContentIntrospector.class).log(e.getStatus());
					continue;
				}
				factories.put(element, factory);
			}
			if (factory.findByURI(uri) != null)
				return element;
		}
		return null;
	}
}
