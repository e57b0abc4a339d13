/*
 * Decides when to open and close the NodePreview slide-out for rows of an STable. Table selection
 * records the chosen node and row, and a left-button mouse-up or a direction key then schedules
 * openingSlideOutJob. That job opens the preview beside the row only if the table body still has
 * focus. The listeners share summary, tableRow, nodeSelected, previousSummary and
 * previousSlideOut; previousSummary lets a second click on the same node close its preview instead
 * of reopening it. Panel mode or type changes, double clicks, other mouse buttons, selecting a
 * non-node, preview deactivation and certain arrow keys all end in closeSlideOut.
 */
package com.ibm.openactivities.client.common.ui;

import com.ibm.openactivities.client.common.components.ActivityPanel;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.rcp.swt.swidgets.table.STable;
import com.ibm.rcp.swt.swidgets.table.STableRow;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.progress.UIJob;

public class NodePreviewManager {
	
	/**
	 * Shifts the preview 6 pixels left of the row's x position before converting to display
	 * coordinates.
	 */
	private static final int OFFSET_FROM_SIDESHELF_EDGE = -6;
	
	/**
	 * The most recently opened preview; its shell may already be disposed, so callers check
	 * getShell before use.
	 */
	private NodePreview previousSlideOut;

	/**
	 * summary is the latest selected node, read later by openPreview; previousSummary is the node
	 * whose preview was last shown or scheduled, and null means the next click opens a preview.
	 */
	private NodeSummary previousSummary, summary;
	
	private STableRow tableRow;
	
	/**
	 * Set by a node selection and cleared by the next mouse-up, so only clicks that actually
	 * selected a node act on the preview.
	 */
	private boolean nodeSelected;
	
	private final ActivityPanel activityPanel;
	private final STable table;
	
	private UIJob openingSlideOutJob = new UIJob("Open Preview") { //$NON-NLS-1$

		@Override
		public IStatus runInUIThread(IProgressMonitor monitor) {
		
			// Focus is checked when the job runs, so a delayed open is dropped if focus left the
			// table in the meantime.
			if(NodePreviewManager.this.table.getBody().isFocusControl()) {
				openPreview(monitor);
			}
		
			return Status.OK_STATUS;
		}
	};
	
	public NodePreviewManager(STable table, ActivityPanel activityPanel) {
		this.table = table;
		this.activityPanel = activityPanel;
		
		activityPanel.addPanelListener(new ActivityPanel.IActivityPanelListener() {
			@Override
			public void displayModeChanged(ActivityPanel.DisplayMode displayMode) {
				closeSlideOut();
			}
			
			@Override
			public void displayTypeChanged(ActivityPanel.DisplayType displayType) {
				closeSlideOut();
			}
		});
		
		
		// Only the arrow pointing toward the preview side (left in left-to-right layouts, right in
		// right-to-left ones) opens it at once; any other key just cancels a pending open.
		// Sections and a missing summary never open.
		table.getBody().addListener(SWT.KeyDown, new Listener(){
			public void handleEvent(Event e) {
				
				//on any key press, always cancel the opening slide out
				openingSlideOutJob.cancel();
				
				if(summary == null || summary.getType() == null || summary.getType().equals("activities/section")){
					return;
				}
				
				if (e.keyCode == SWT.ARROW_LEFT && Window.getDefaultOrientation() != SWT.RIGHT_TO_LEFT) {
					openingSlideOutJob.schedule();	
				}
				
				if (e.keyCode == SWT.ARROW_RIGHT && Window.getDefaultOrientation() == SWT.RIGHT_TO_LEFT) {
					openingSlideOutJob.schedule();	
				}
			}	
		});
		
		table.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				//do nothing
			}
			
			public void widgetSelected(SelectionEvent event) {
				
				if (event.data instanceof NodeSummary || 
						(event.data instanceof ITableItemWrapper && ((ITableItemWrapper)event.data).getData() instanceof NodeSummary)) {
				
					if(event.data instanceof NodeSummary) {
						summary = (NodeSummary) event.data;
					} else {
						summary = (NodeSummary) ((ITableItemWrapper)event.data).getData();
					}
					
					tableRow = (STableRow)event.item;
					
					nodeSelected = true;
					
					// For mouse selection, reselecting a node whose preview is still open returns
					// early and leaves it open, so mouseUp can then toggle it. Any other preview
					// is closed without animation, and the new node becomes previousSummary.
					if (event.detail == SWT.NONE) {//specific to when mouse fires the event
						
						if(NodePreviewManager.this.previousSummary == NodePreviewManager.this.summary 
								&& NodePreviewManager.this.previousSlideOut != null && NodePreviewManager.this.previousSlideOut.getShell() != null 
								&& !NodePreviewManager.this.previousSlideOut.getShell().isDisposed()) {
							return;
						} else if(NodePreviewManager.this.previousSlideOut != null) {
							NodePreviewManager.this.previousSlideOut.close(false);
						}
						
						NodePreviewManager.this.previousSummary = NodePreviewManager.this.summary;
					}
				} else {
					closeSlideOut();
				}
				
			}

		});
		
		// In SWT the double-click event comes before the second mouse-up, so doubleClicked makes
		// that mouse-up skip opening, and it is reset afterwards.
		table.getBody().addMouseListener(new MouseAdapter(){
			
			private boolean doubleClicked = false;
			
			public void mouseUp(MouseEvent e){
				
				//Only care about left mouse button
				if(e.button != 1) {
					closeSlideOut();
					return;
				}
				
				if(doubleClicked == false && nodeSelected == true) {
					
					boolean previousPreviewClosed = false;
					
					if(NodePreviewManager.this.previousSlideOut != null && NodePreviewManager.this.previousSlideOut.getShell() != null 
							&& !NodePreviewManager.this.previousSlideOut.getShell().isDisposed()) {
						NodePreviewManager.this.previousSlideOut.close(false);
						openingSlideOutJob.cancel();
						previousPreviewClosed = true;
					}
					
					//if the node selected is the same from previous selection, then don't re-open the slideout again.
					if(NodePreviewManager.this.summary.equals(NodePreviewManager.this.previousSummary) && previousPreviewClosed) {
						NodePreviewManager.this.previousSummary = null;
					} else {
						//if it's a section node, don't open the preview.
						if(NodePreviewManager.this.summary.getType().equals("activities/section")) {
							NodePreviewManager.this.previousSummary = null;
						} else {
							openingSlideOutJob.cancel();	
							// The open is delayed by the double-click time so that a following
							// double click can cancel it through closeSlideOut.
							openingSlideOutJob.schedule(Display.getCurrent().getDoubleClickTime());
							NodePreviewManager.this.previousSummary = NodePreviewManager.this.summary;
						}
					}
					
					nodeSelected = false;
				}
				
				doubleClicked = false;
			}
			
			public void mouseDoubleClick(MouseEvent e) {
				closeSlideOut();
				doubleClicked = true;
			}
		} );	
	}

	private void openPreview(IProgressMonitor monitor) {
		// ensure that the setting hasn't been turned off
		if(!ActivitiesPreferences.getDefault().getEnableShowPreview()){
			return;
		}

		Rectangle r = tableRow.getBounds();

		Point location = new Point(r.x + OFFSET_FROM_SIDESHELF_EDGE, r.y);
		location = tableRow.getParentTable().toDisplay(location);
		
		// selects the slide-out effect direction of the preview
		boolean compact = false;
		// determine if it is to be displayed to the right or left of the STableRow it is to represent
		if (Window.getDefaultOrientation() == SWT.RIGHT_TO_LEFT) {
			compact = true;
			if (location.x + 275 > Display.getCurrent().getBounds().width) {
				// not enough room on this side, so reverse the direction
				compact = false;
				location.x -= 275;
			}
		} else {
			if (location.x < NodePreview.NODE_PREVIEW_WIDTH) {
				compact = !compact;
				location.x += 275;
			}
		}
			
		// Example: on a screen 1080 high, a row at y=950 would overflow by 70, so y becomes 880.
		if (location.y + NodePreview.NODE_PREVIEW_HEIGHT > Display.getCurrent().getBounds().height) {
			location.y = Display.getCurrent().getBounds().height - NodePreview.NODE_PREVIEW_HEIGHT;
		}


		previousSlideOut = new NodePreview(summary, activityPanel, compact);
		
		NodePreview slideout = NodePreviewManager.this.previousSlideOut;
		slideout.open(Display.getCurrent().getActiveShell(), location);
		// If the job was cancelled while the preview opened, the preview stays open but no
		// listeners are attached to it.
		if(monitor.isCanceled()) {
			return;
		}
		
		if(slideout.getShell() == null || slideout.getShell().isDisposed()) {
			return;
		}
		
		slideout.getShell().forceActive();

		slideout.getShell().addShellListener(new ShellAdapter(){
			public void shellDeactivated(ShellEvent e){
				// The check runs in a later UI job, after the deactivation has been handled. The
				// preview stays open if it is still the active shell, and it closes only when
				// openingSlideOutJob is idle (Job.NONE).
				new UIJob(""){

					@Override
					public IStatus runInUIThread(IProgressMonitor monitor) {

						
						if(Display.getCurrent().getActiveShell() == NodePreviewManager.this.previousSlideOut.getShell()){
							return Status.OK_STATUS;
						}
						
						if(NodePreviewManager.this.openingSlideOutJob.getState() == Job.NONE){
							closeSlideOut();
						}
							
						return Status.OK_STATUS;
					}
				}.schedule();
			}
		});
		
		slideout.getShell().addListener(SWT.KeyDown,new Listener(){
			public void handleEvent(Event e) {
				
				// The arrow pointing back toward the table side closes the preview, mirroring the
				// key that opens it; up and down also close it.
				if(e.keyCode == SWT.ARROW_RIGHT && Window.getDefaultOrientation() != SWT.RIGHT_TO_LEFT) {
					closeSlideOut();	
				}
				
				if(e.keyCode == SWT.ARROW_LEFT && Window.getDefaultOrientation() == SWT.RIGHT_TO_LEFT) {
					closeSlideOut();	
				}	
				
				if(e.keyCode == SWT.ARROW_UP || e.keyCode == SWT.ARROW_DOWN) {
					closeSlideOut();	
				}
			}	
		});
		
		// Forcing doit to true lets traversal keys such as Tab act normally inside the preview.
		slideout.getShell().addListener(SWT.Traverse, new Listener() { //let traversal keys through
			@Override
			public void handleEvent(Event event) {
				event.doit = true;
			}
		});
	}
	
	/**
	 * Clearing previousSummary makes the next click on the same node reopen its preview, and
	 * cancelling the job stops any pending open.
	 */
	private void closeSlideOut() {
		if(previousSlideOut != null){
			previousSlideOut.close(false);
		}
		previousSummary = null;
		openingSlideOutJob.cancel();
	}
	
	
}
