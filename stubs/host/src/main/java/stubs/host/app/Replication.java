/*
 * Stand-in for the host platform's replication (the mail client's replication schedule and its
 * "Replicate" command): each time replication runs, one new job of every driver contributed to the
 * extension point com.ibm.notes.client.notesSync is scheduled. It runs from the Tools menu and every
 * stubs.host.replication.minutes minutes (default 60, 0 for never).
 */
package stubs.host.app;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class Replication extends AbstractHandler {

	static final String EXTENSION_POINT = "com.ibm.notes.client.notesSync"; //$NON-NLS-1$

	public Object execute(ExecutionEvent event) {
		replicate();
		return null;
	}

	/** Schedules a new job of each contributed driver; one that can't be made is logged. */
	static void replicate() {
		for (IConfigurationElement driver : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
			try {
				((Job) driver.createExecutableExtension("class")).schedule(); //$NON-NLS-1$
			} catch (CoreException e) {
				Platform.getLog(Replication.class).log(e.getStatus());
			}
		}
	}

	/** Starts the replication schedule. */
	static void startSchedule() {
		final long minutes = Long.getLong("stubs.host.replication.minutes", 60); //$NON-NLS-1$
		if (minutes <= 0)
			return;
		Job schedule = new Job("Replication") { //$NON-NLS-1$
			protected IStatus run(IProgressMonitor monitor) {
				replicate();
				schedule(minutes * 60000);
				return Status.OK_STATUS;
			}
		};
		schedule.setSystem(true);
		schedule.schedule(minutes * 60000);
	}
}
