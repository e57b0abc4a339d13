/*
 * Stand-in for the host platform's API (mail client platform): the base of a delegate that carries
 * out the user's actions on documents from outside the mail store, in the host's views.
 */
package com.ibm.rcp.csiviews.actions;

import com.ibm.csi.runtime.types.IRuntimeFolder;
import com.ibm.csi.types.UserAction;
import com.ibm.rcp.csiviews.providers.IExternalRuntimeDocumentStore;
import com.ibm.rcp.csiviews.viewpart.CSIViewPart;

import java.util.List;

import org.eclipse.swt.widgets.Display;

public abstract class AbstractExternalActionDelegate {

	public abstract void executeAction(CSIViewPart viewPart, IRuntimeFolder folder, UserAction action) throws Exception;

	/** The actions that the documents of a folder category offer. */
	public abstract List getFolderActions(IExternalRuntimeDocumentStore store, String folderCategory) throws Exception;

	protected String getActionName(UserAction action) {
		return action.getName();
	}

	protected Object getActionParameter(UserAction action, String name) {
		return action.getParameter(name);
	}

	/** Lists the folder's documents again, on the UI thread. */
	protected void refreshUI(CSIViewPart viewPart, IRuntimeFolder folder) {
		Display.getDefault().asyncExec(() -> viewPart.refresh(folder));
	}
}
