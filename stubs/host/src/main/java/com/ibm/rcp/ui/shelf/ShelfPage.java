/*
 * Stand-in for the host platform's API (mail client platform): the right-hand sidebar of a workbench
 * window. In this host the sidebar's views stand in the right-hand part of the window's page
 * (stubs.host.app.HostPerspective), so they are found and shown through that page.
 */
package com.ibm.rcp.ui.shelf;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

public class ShelfPage {

	private final IWorkbenchWindow window;

	ShelfPage(IWorkbenchWindow window) {
		this.window = window;
	}

	public IViewReference findView(String viewId) {
		IViewReference reference = window.getActivePage() == null ? null : window.getActivePage().findViewReference(viewId);
		if (reference == null)
			return null;
		return (IViewReference) Proxy.newProxyInstance(IShelfViewReference.class.getClassLoader(),
				new Class<?>[] { IShelfViewReference.class }, (proxy, method, args) -> {
					try {
						return method.invoke(reference, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	public IViewPart showView(String viewId) throws PartInitException {
		return window.getActivePage().showView(viewId);
	}
}
