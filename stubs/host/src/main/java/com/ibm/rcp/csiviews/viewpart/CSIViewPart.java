/*
 * Stand-in for the host platform's API (mail client platform): a host view that lists documents of a
 * folder, and lists them again when asked.
 */
package com.ibm.rcp.csiviews.viewpart;

import com.ibm.csi.runtime.types.IRuntimeFolder;

import org.eclipse.ui.part.ViewPart;

public abstract class CSIViewPart extends ViewPart {

	public abstract void refresh(IRuntimeFolder folder);
}
