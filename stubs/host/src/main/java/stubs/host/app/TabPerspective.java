/*
 * Stand-in for the host platform's tabs: what the window switcher shows (a view with a secondary id)
 * opens in a tab (a perspective) of its own, in one stack with the activities sidebar; closing the
 * tab's perspective goes back to the host's own views.
 */
package stubs.host.app;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class TabPerspective implements IPerspectiveFactory {

	public static final String ID = "stubs.host.tab"; //$NON-NLS-1$

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.addView(HostPerspective.SIDEBAR, IPageLayout.RIGHT, 0.6f, layout.getEditorArea());
	}
}
