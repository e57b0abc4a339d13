/*
 * Shows a scrollable preview of a selected node and its descendants, which are fetched page by
 * page off the UI thread. createControl must run first, because it builds the ScrolledComposite
 * that selectionChanged fills and that the shared key listener scrolls. Each new selection
 * disposes the old content, cancels any earlier fetch job by name, and starts a background job one
 * second later. That job's first run fetches 30 descendants, learns the total and hands the shared
 * node list to a UI job that builds a VirtualTable sized to that total. Later runs of the same job
 * append further pages and ask the table to fill rows that had no node yet.
 */
package com.ibm.openactivities.client.common.components;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.ui.VirtualTable;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeSummary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.ui.progress.UIJob;

public class ActivityPreviewPanel implements IPreviewContainer {

	/**
	 * Job names also serve as job families: both belongsTo methods compare the family to the name,
	 * so cancel(name) reaches earlier jobs of the same kind.
	 */
	private static final String PREVIEW_UI_JOB_NAME = ActivityshelfPlugin.getResourceString("str.ae.client.job.name.preview.ui"); //$NON-NLS-1$
	private static final String PREVIEW_JOB_NAME = ActivityshelfPlugin.getResourceString("str.ae.client.job.name.preview.background"); //$NON-NLS-1$
	private ScrolledComposite scrolledComposite;
	private NodeSummary nodeToShow;
	/**
	 * Kept only for the repeat check in selectionChanged.
	 */
	private NodeSummary previousNodeShown;
	/**
	 * Shared by the composite, the table and every row, so a key pressed in any of them scrolls
	 * the panel.
	 */
	private Listener scrollingBehaviour = new Listener() {
		public void handleEvent(Event event) {
			ScrollBar verticalBar = scrolledComposite.getVerticalBar();
			Event scrollEvent = new Event();
			scrollEvent.detail = SWT.NULL;
			// Only KeyDown moves the origin; KeyUp passes through with detail SWT.NULL.
			if (event.type == SWT.KeyDown) {
				switch (event.keyCode) {
				case SWT.ARROW_UP: {
					scrolledComposite.setOrigin(0, verticalBar.getSelection()-verticalBar.getIncrement());
					break;
				}
				case SWT.ARROW_DOWN: {
					scrolledComposite.setOrigin(0, verticalBar.getSelection()+verticalBar.getIncrement());
					break;
				}
				case SWT.PAGE_UP: {
					scrolledComposite.setOrigin(0, verticalBar.getSelection()-verticalBar.getPageIncrement());
					break;
				}
				case SWT.PAGE_DOWN: {
					scrolledComposite.setOrigin(0, verticalBar.getSelection()+verticalBar.getPageIncrement());
					break;
				}
				}
				// Set for any key press, including keys that did not move the origin.
				scrollEvent.detail = SWT.DRAG;
			}
			// Lets Selection listeners on the bar learn of a key-driven move.
			verticalBar.notifyListeners(SWT.Selection, scrollEvent);
		}
	};
	
	public Control createControl(Composite parent) {
		scrolledComposite = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
		scrolledComposite.setBackground(parent.getBackground());
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.addListener(SWT.KeyDown, this.scrollingBehaviour);
		scrolledComposite.addListener(SWT.KeyUp, this.scrollingBehaviour);
		ScrollBar verticalBar = scrolledComposite.getVerticalBar();
		verticalBar.setIncrement(verticalBar.getPageIncrement());
		verticalBar.setPageIncrement(5*verticalBar.getPageIncrement());
		return this.scrolledComposite;
	}

	/**
	 * Null is ignored, and a node with the same uuid and the same last-modified time as the one
	 * already shown is not reloaded.
	 */
	public void selectionChanged(final NodeSummary nodeToShow) {
		if (nodeToShow == null) {
			return;
		}
		this.previousNodeShown = this.nodeToShow;
		this.nodeToShow = nodeToShow; 		
		if (this.previousNodeShown != null && this.previousNodeShown.getUuid().equals(this.nodeToShow.getUuid())) {
			if (this.previousNodeShown.getLastModified().getDate().getTime() == this.nodeToShow.getLastModified().getDate().getTime()) {
				return; // Same node is being shown
			}
		}
		// The old preview is removed before any new rows are built into the same composite.
		Control content = this.scrolledComposite.getContent();
		if (null != content && !content.isDisposed() ) {
			content.dispose();
		}
		// A job still waiting out its one-second delay is cancelled here, so a quick run of
		// selections fetches only for the last one.
		Job.getJobManager().cancel(PREVIEW_JOB_NAME);
		new Job(PREVIEW_JOB_NAME) {
			
			// These fields live on the job instance and survive each schedule() call, so every
			// later run continues the same list and total.
			private final static int PAGE_SIZE = 30;
			private List downloadedNodes;
			private int totalNodes;
			private boolean isThisFirstPageDownloaded = true;
			private VirtualTable table;

			protected IStatus run(IProgressMonitor monitor) {
				// Synchronized because the UI thread reads the list while this job appends to it.
				if (isThisFirstPageDownloaded) {
					downloadedNodes = Collections.synchronizedList(new ArrayList());
					// A non-activity node is shown as its own first row ahead of its descendants;
					// an activity is not.
					if (!ActivityPreviewPanel.this.nodeToShow.isActivity()) {
						downloadedNodes.add(ActivityPreviewPanel.this.nodeToShow);
						totalNodes++;
					}
				}
				// The offset is the number of descendants fetched so far. When the selected
				// node itself is stored first, that is the entries held minus one: the
				// node plus 30 descendants gives 31 entries and a next offset of 30.
				NodeCollection descendents = OAServiceManager.getOAService().getDescendents(ActivityPreviewPanel.this.nodeToShow.getUuid(), downloadedNodes.size()-(ActivityPreviewPanel.this.nodeToShow.isActivity() ? 0 : 1), PAGE_SIZE); 
				// A null collection or null node array adds nothing.
				if (null != descendents && null != descendents.getNodes()) {
					for ( int i=0; i<descendents.getNodes().length; i++ ) {
						downloadedNodes.add(descendents.getNodes()[i]);
					}
				}
				if (isThisFirstPageDownloaded) {
					if (null != descendents) {
						// The row count is the service total plus one for a stored non-activity
						// node, e.g. 1 + 75 = 76 rows.
						totalNodes += descendents.getTotal();
					}
					isThisFirstPageDownloaded = false;
					// Show the previously downloaded nodes in the virtual listing
					Job.getJobManager().cancel(PREVIEW_UI_JOB_NAME);
					// Only the first run builds the table; a pending UI job from an earlier
					// selection is cancelled first.
					new UIJob(PREVIEW_UI_JOB_NAME) {
						
						public IStatus runInUIThread(IProgressMonitor monitor) {
							Map additionalInformation = new HashMap();
							additionalInformation.put("downloadedNodes", downloadedNodes); //$NON-NLS-1$
							additionalInformation.put("scrollingBehaviour", scrollingBehaviour); //$NON-NLS-1$							
							// The table gets the list object that later runs append to, so rows
							// can be filled as pages arrive.
							table = new VirtualTable(scrolledComposite, SWT.NONE, 200, totalNodes, additionalInformation) {
								private List nodes;
								private Listener scrollingBehaviour;
								
								protected void initialize(Map additionalInformation) {
									this.nodes = (List)additionalInformation.get("downloadedNodes"); //$NON-NLS-1$
									this.scrollingBehaviour = (Listener)additionalInformation.get("scrollingBehaviour"); //$NON-NLS-1$
								}

								// Returns false while no node exists yet for this index; otherwise
								// the result of getPreviewWidget is returned.
								protected boolean populateRow(Composite row, int rowIndex) {
									if ( rowIndex>=nodes.size() ) {
										return false; // Didn't populate row. Will be retried, as nodes list is populated
									}
									row.setLayout(ActivityPreviewPanel.getLayout(1, 0, 0, 0));
									NodeSummary node = (NodeSummary)nodes.get(rowIndex);
									Composite actualRow = new Composite(row, SWT.NONE);
									actualRow.setLayout(ActivityPreviewPanel.getLayout(1, 0, 0, 0));
									actualRow.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
									actualRow.setBackground(getParent().getBackground());
									boolean result = true;
									// A null entry still gets a row that counts as populated.
									if ( null != node ) {
										result = ObjectHandlerDelegate.getPreviewWidget(this, actualRow, node);
									}
									if ( rowIndex<getNumberOfRows()-1 ) {
										// No separator after the last row
										Label separator = new Label(actualRow, SWT.SEPARATOR | SWT.HORIZONTAL);
										separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
										separator.setBackground(actualRow.getBackground());
									}
									// Hooks the shared key listener onto the row so key presses
									// inside a preview scroll the panel.
									Utilities.traverseAndAddListener(row, SWT.KeyDown, this.scrollingBehaviour);
									Utilities.traverseAndAddListener(row, SWT.KeyUp, this.scrollingBehaviour);
									return result;
								}
							};
							table.addListener(SWT.KeyDown, scrollingBehaviour);
							table.addListener(SWT.KeyUp, scrollingBehaviour);
							return Status.OK_STATUS;
						}
						
						public boolean belongsTo(Object family) {
							return this.getName().equals(family);
						}
						
					}.schedule();
				}
				else {
					// The needed nodes were loaded into downloadedNodes. If there is cached information that virtual list didn't finish populating, could be populated now
					if (null != this.table) {
						// The table stays null until the UI job has run, and then nothing is
						// retried on this run.
						this.table.tryPopulationOfDeferedRows();
					}
				}
				// Rescheduling with no delay runs this same instance again. Example: 76 rows with
				// 31 held after run one gives runs at offsets 30 and 60, ending at 76.
				if (!monitor.isCanceled() && downloadedNodes.size()<totalNodes) {
					schedule(); // More to download
				}
				return Status.OK_STATUS;
			}
			
			public boolean belongsTo(Object family) {
				return this.getName().equals(family);
			}
			
		}.schedule(1000);
	}
	
	/**
	 * Fields not set here keep their GridLayout defaults.
	 */
	public static GridLayout getLayout(int numColumns, int marginHeight, int marginWidth, int horizontalSpacing ) {
		GridLayout layout = new GridLayout();
		layout.numColumns = numColumns;
		layout.marginHeight = marginHeight;
		layout.marginWidth = marginWidth;
		layout.horizontalSpacing = horizontalSpacing;
		return layout;
	}
	
}
