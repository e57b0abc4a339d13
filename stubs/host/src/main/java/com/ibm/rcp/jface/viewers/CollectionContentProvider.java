/*
 * Stand-in for the host platform's paged table viewer: the content provider set on the viewer. It
 * fetches pages from the paged content provider it wraps, one page at a time, in a job.
 */
package com.ibm.rcp.jface.viewers;

import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;

public abstract class CollectionContentProvider implements IContentProvider {

	private final ITreePagedContentProvider provider;
	private int pageSize = 30;

	public CollectionContentProvider(ITreePagedContentProvider provider) {
		this.provider = provider;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/** The family of the jobs that fetch pages; null for none. */
	protected abstract Object getJobFamily();

	/** Each page request hands the wrapped provider the element it is for (see fetch). */
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@Override
	public void dispose() {
		provider.dispose();
	}

	boolean hasChildren(Object element) {
		return provider.hasChildren(element);
	}

	/**
	 * Fetches, in a job, the page from start of the content of parent (the viewer's input for the
	 * top level, else a row's element), and hands it to done in the UI thread; null when the fetch
	 * failed.
	 */
	void fetch(Viewer viewer, Object parent, int start, Consumer<PagedContent> done) {
		Display display = viewer.getControl().getDisplay();
		Job job = new Job("") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				PagedContent page = null;
				IStatus status = Status.OK_STATUS;
				try {
					synchronized (provider) {
						provider.inputChanged(viewer, null, parent);
						page = start == 0 ? provider.getInitialPage(pageSize) : provider.getNextPage(start, pageSize);
					}
				} catch (CpException | RuntimeException e) {
					status = Status.error("page fetch failed", e);
				}
				PagedContent result = page;
				if (!display.isDisposed())
					display.asyncExec(() -> done.accept(result));
				return status;
			}

			@Override
			public boolean belongsTo(Object family) {
				return family != null && family.equals(getJobFamily());
			}
		};
		job.setSystem(true);
		job.schedule();
	}
}
