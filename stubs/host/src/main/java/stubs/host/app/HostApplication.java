/*
 * Stand-in for the host platform's start (the Eclipse-based mail client the plug-ins were made for):
 * an Eclipse application that opens one workbench window with the activities sidebar on the right,
 * the window switcher (the perspective bar: the main window and the opened tab) and Window > Show View.
 */
package stubs.host.app;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPreferenceConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.application.IWorkbenchConfigurer;

public class HostApplication implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		// the host's data folder (the workspace given with -data), as its desktop settings give it
		Platform.getPreferencesService().getRootNode().node("NotesPreferences/com.ibm.notes.desktopsets") //$NON-NLS-1$
				.put("Directory", new File(Platform.getInstanceLocation().getURL().getFile()).getPath()); //$NON-NLS-1$
		Display display = PlatformUI.createDisplay();
		try {
			int code = PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				public void initialize(IWorkbenchConfigurer configurer) {
					configurer.setSaveAndRestore(false);
					PlatformUI.getPreferenceStore().setValue(IWorkbenchPreferenceConstants.SHOW_TRADITIONAL_STYLE_TABS, true);
					PlatformUI.getPreferenceStore().setValue(IWorkbenchPreferenceConstants.SHOW_TEXT_ON_PERSPECTIVE_BAR, true);
				}

				public void postStartup() {
					Replication.startSchedule();
				}

				public String getInitialWindowPerspectiveId() {
					return HostPerspective.ID;
				}

				public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
					return new WorkbenchWindowAdvisor(configurer) {
						public void preWindowOpen() {
							getWindowConfigurer().setInitialSize(new org.eclipse.swt.graphics.Point(1200, 800));
							getWindowConfigurer().setShowMenuBar(true);
							getWindowConfigurer().setShowPerspectiveBar(true);
							getWindowConfigurer().setTitle("Mail"); //$NON-NLS-1$
						}
					};
				}
			});
			return code == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	public void stop() {
		if (PlatformUI.isWorkbenchRunning()) {
			Display display = PlatformUI.getWorkbench().getDisplay();
			display.syncExec(() -> PlatformUI.getWorkbench().close());
		}
	}
}
