/*
 * Stand-in for the host platform's API (mail client platform): a workbench window's shelf
 * (sidebar) pages, got as the window's adapter (ShelfAdapterFactory).
 */
package com.ibm.rcp.ui.shelf;

public interface IWorkbenchWindowWithShelfPages {

	/** "RIGHT" is the right-hand sidebar; this host has no other. */
	ShelfPage getShelfPage(String position);
}
