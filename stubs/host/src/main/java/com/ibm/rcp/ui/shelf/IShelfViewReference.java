/*
 * Stand-in for the host platform's API (mail client platform): a reference to a view that stands in
 * a shelf (sidebar) page.
 */
package com.ibm.rcp.ui.shelf;

import org.eclipse.ui.IViewReference;

public interface IShelfViewReference extends IViewReference {
}
