/*
 * Stand-in for the host platform (mail client platform): gives each workbench window its shelf
 * pages (registered for IWorkbenchWindow in the host's plugin.xml).
 */
package com.ibm.rcp.ui.shelf;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.ui.IWorkbenchWindow;

public class ShelfAdapterFactory implements IAdapterFactory {

	@Override
	public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
		if (adapterType != IWorkbenchWindowWithShelfPages.class || !(adaptableObject instanceof IWorkbenchWindow))
			return null;
		IWorkbenchWindow window = (IWorkbenchWindow) adaptableObject;
		IWorkbenchWindowWithShelfPages pages = position -> "RIGHT".equals(position) ? new ShelfPage(window) : null; //$NON-NLS-1$
		return adapterType.cast(pages);
	}

	@Override
	public Class<?>[] getAdapterList() {
		return new Class<?>[] { IWorkbenchWindowWithShelfPages.class };
	}
}
