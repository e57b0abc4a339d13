/*
 * Stand-in for the host platform's window layout: the host's own views on the left (search box,
 * mail list, and below them the to-do, calendar and chat views), the activities sidebar on the right.
 */
package stubs.host.app;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class HostPerspective implements IPerspectiveFactory {

	public static final String ID = "stubs.host.perspective"; //$NON-NLS-1$

	static final String SIDEBAR = "com.ibm.openactivities.client.common.views.AEShelfViewPart"; //$NON-NLS-1$

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.addView(SIDEBAR, IPageLayout.RIGHT, 0.6f, layout.getEditorArea());
		layout.addView(SearchView.ID, IPageLayout.TOP, 0.2f, layout.getEditorArea());
		layout.addView(MailListView.ID, IPageLayout.TOP, 0.5f, layout.getEditorArea());
		IFolderLayout bottom = layout.createFolder("bottom", IPageLayout.BOTTOM, 0.5f, MailListView.ID); //$NON-NLS-1$
		bottom.addView(ExternalContentView.TODO_ID);
		bottom.addView(ExternalContentView.CALENDAR_ID);
		bottom.addView(ChatWindowView.ID);
	}
}
