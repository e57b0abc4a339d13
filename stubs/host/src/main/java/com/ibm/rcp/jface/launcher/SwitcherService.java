/*
 * Stand-in for the host platform's API (mail client platform): the window switcher, an OSGi service
 * (OSGI-INF/switcherService.xml). It shows a view by id and secondary id in the window's page,
 * labelled with the given title, in the given perspective or else in the host's tab perspective.
 * In this host the switcher's button for what is shown is the tab of the active view, so its text
 * and icon are set there.
 */
package com.ibm.rcp.jface.launcher;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.IPresentationEngine;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

import stubs.host.app.TabPerspective;

public class SwitcherService {

	public SwitcherResult show(SwitcherParam param) throws PartInitException {
		IWorkbenchPage page = param.window.getActivePage();
		IPerspectiveDescriptor perspective = param.window.getWorkbench().getPerspectiveRegistry()
				.findPerspectiveWithId(param.perspectiveId != null ? param.perspectiveId : TabPerspective.ID);
		if (perspective != null)
			page.setPerspective(perspective);
		IViewPart view = page.showView(param.viewId, param.secondaryId, IWorkbenchPage.VIEW_ACTIVATE);
		if (param.title != null)
			setText(param.window, page.getPerspective(), param.title);
		return new SwitcherResult(param.window, (IViewReference) page.getReference(view));
	}

	public void setIcon(IWorkbenchWindow window, IPerspectiveDescriptor perspective, Image image) {
		MPart part = activePart(window, perspective);
		if (part != null)
			part.getTransientData().put(IPresentationEngine.OVERRIDE_ICON_IMAGE_KEY, image);
	}

	public void setText(IWorkbenchWindow window, IPerspectiveDescriptor perspective, String text) {
		MPart part = activePart(window, perspective);
		if (part != null)
			part.setLabel(text);
	}

	private static MPart activePart(IWorkbenchWindow window, IPerspectiveDescriptor perspective) {
		IWorkbenchPage page = window.getActivePage();
		if (page == null || perspective == null || !perspective.equals(page.getPerspective()))
			return null;
		IWorkbenchPart active = page.getActivePart();
		return active == null ? null : active.getSite().getService(MPart.class);
	}
}
