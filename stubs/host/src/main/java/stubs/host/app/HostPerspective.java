/*
 * Stand-in for the host platform's window layout: the host's own views on the left, the
 * activities sidebar on the right.
 */
package stubs.host.app;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class HostPerspective implements IPerspectiveFactory {

	public static final String ID = "stubs.host.perspective"; //$NON-NLS-1$

	static final String SIDEBAR = "com.ibm.openactivities.client.common.views.AEShelfViewPart"; //$NON-NLS-1$

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.addView(SIDEBAR, IPageLayout.RIGHT, 0.6f, layout.getEditorArea());
	}
}
