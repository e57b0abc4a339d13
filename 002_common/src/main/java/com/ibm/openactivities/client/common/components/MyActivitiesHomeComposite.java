/*
 * Builds the activities home view, a single-column list of activities placed in a StackLayout. As
 * soon as it is constructed it loads the "ActivitiesHomeDueThisWeek" content and becomes the
 * stack's visible page. Everything is set up once in showActivitiesHome, which ties the viewer to
 * the ActivityPanel for content updates, keyboard handling, the context menu, opening on
 * double-click and tracking the selection. getViewer hands that same viewer to callers.
 */
package com.ibm.openactivities.client.common.components;

import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.ui.AEShelfTableViewer;
import com.ibm.openactivities.client.common.ui.ActivityShelfContentProvider;
import com.ibm.openactivities.client.common.ui.ContextMenu;
import com.ibm.openactivities.client.common.ui.ITableItemWrapper;
import com.ibm.openactivities.client.common.ui.SingleColumnListViewer;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.rcp.swt.swidgets.table.STable;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Widget;

/**
 * The Class MyActivitiesHomeComposite.
 */
public class MyActivitiesHomeComposite extends Composite {

	/** The parent. */
	private Composite parent;
	
	/** The panel. */
	private ActivityPanel panel;
	
	/** The stack. */
	private StackLayout stack;

	/** The viewer. */
	private AEShelfTableViewer viewer;
	
	/** The key listener. */
	private ActivityPanelKeyListener keyListener;
	
	/**
	 * Instantiates a new my activities home composite.
	 * 
	 * @param parent the parent
	 * @param style the style
	 * @param panel the panel
	 * @param stack the stack
	 */
	public MyActivitiesHomeComposite(Composite parent, int style, ActivityPanel panel, StackLayout stack) {
		super(parent, style);	
		this.parent = parent;
		this.panel = panel;
		this.stack = stack;
		
		showActivitiesHome();
	}

	/**
	 * Show activities home.
	 */
	private void showActivitiesHome() {
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 0;
		gridLayout.marginTop = 0;
		gridLayout.marginRight = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginBottom = 0;
		
		this.setLayout(gridLayout);
		// The content provider is attached to the viewer and given the panel as its page-content
		// update listener before refreshViewer loads the named content.
		viewer = new SingleColumnListViewer(this, true, true, panel);
		ActivityShelfContentProvider contentProvider = new ActivityShelfContentProvider();	
		viewer.setActivityShelfContentProvider(contentProvider);
		contentProvider.setPageContentUpdateListener(panel);
		viewer.refreshViewer("ActivitiesHomeDueThisWeek");
		keyListener = new ActivityPanelKeyListener(panel);
		viewer.getViewer().getTable().getBody().addKeyListener(keyListener);
		
		// enable popup preview
		viewer.enablePopupPreview();
		
		this.addControlListener(new ControlListener(){
			public void controlMoved(ControlEvent e) {}
			// Keeps the single column 15 pixels narrower than the composite, e.g. a 400-pixel-wide
			// composite gives a 385-pixel column; a missing or disposed widget is ignored.
			public void controlResized(ControlEvent e) {
				Widget w = e.widget;
				if (w == null || w.isDisposed()) return;
				if (w instanceof Composite) {
					STable table = viewer.getViewer().getTable();
					int sizeX = ((Composite) w).getSize().x - 15;
					table.getColumn(0).setWidth(sizeX);
					table.justify();
					table.redraw();
				}	
			}
		});
		// A StackLayout shows its top control only after the parent is laid out again, so both
		// steps are needed for this view to appear.
		stack.topControl = this;
		parent.layout();
		
		//Add context menu
		new ContextMenu(panel, parent, viewer.getViewer());
		
		viewer.getViewer().addDoubleClickListener(new IDoubleClickListener() {
			// Double-clicking an entry of type "activities/entry" first sets the
			// open-by-double-click flag; the panel then opens its current selection on every
			// double-click, whatever row was clicked.
			public void doubleClick(DoubleClickEvent event) {
				if (event.getSelection() instanceof StructuredSelection) {
					StructuredSelection sselection = (StructuredSelection) event.getSelection();
					if (sselection.getFirstElement() instanceof ITableItemWrapper) {
						ITableItemWrapper item = (ITableItemWrapper)sselection.getFirstElement();
						Object nodeObject = item.getData();
						if(nodeObject instanceof NodeSummary
								&& ((NodeSummary)nodeObject).getType().equals("activities/entry") ) {
							ObjectHandlerDelegate.setOpenByDoubleClick(true);
						}
					}
				}

				panel.openCurrentSelection();
			}

		});	
		viewer.getViewer().addSelectionChangedListener(new ISelectionChangedListener() {
			// Only rows that wrap a NodeSummary update the panel's selection; other rows and empty
			// selections leave it unchanged.
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sselection = (IStructuredSelection) event.getSelection();
					if (sselection.getFirstElement() instanceof ITableItemWrapper) {
						ITableItemWrapper item = (ITableItemWrapper)sselection.getFirstElement();
						if (item.getData() instanceof NodeSummary) {
							NodeSummary nodeSummary = (NodeSummary)item.getData();
							panel.setSelection(nodeSummary);
						}
					}					
				}
		});
	}
	
	/**
	 * Gets the viewer that displays ActivitiesHome activities.
	 * 
	 * @return the viewer.
	 */
	public AEShelfTableViewer getViewer() {
		return viewer;
	}

}
