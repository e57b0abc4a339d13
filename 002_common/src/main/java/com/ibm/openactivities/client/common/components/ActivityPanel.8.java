package com.ibm.openactivities.client.common.components;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.dialog.DisplayData;
import com.ibm.openactivities.client.common.dialog.MembershipHelper;
import com.ibm.openactivities.client.common.dnd.DropZone;
import com.ibm.openactivities.client.common.dnd.ObjectPointerTransfer;
import com.ibm.openactivities.client.common.history.HistoryHandler;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.ui.AEShelfTableViewer;
import com.ibm.openactivities.client.common.ui.ActivityShelfContentProvider;
import com.ibm.openactivities.client.common.util.FontHelper;
import com.ibm.openactivities.client.common.util.LogUtils;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.Activity;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.data.helper.PermissionHelper;
import com.ibm.openactivities.util.ServiceUtilities;
import com.ibm.rcp.jface.viewers.TableViewer;
import com.ibm.rcp.ui.browser.launcher.BrowserLauncher;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.ScrolledFormText;
import org.eclipse.ui.progress.UIJob;

/**
 * This class provides the functionality and layout for a single section of the
 * activity panel.
 */
public class ActivityPanel implements IPropertyChangeListener, ActivityShelfContentProvider.IPageContentUpdateListener {
	
	/**
	 * Type-safe enumeration: the constructor is private, so these five constants are the only
	 * instances and can be compared with == or equals. The id is used only by toString.
	 */
	public static final class DisplayMode {
		public static final DisplayMode LIST           	   = new DisplayMode("List Mode"); //$NON-NLS-1$
		public static final DisplayMode OUTLINE        	   = new DisplayMode("Outline Mode"); //$NON-NLS-1$
		public static final DisplayMode TODO_VIEW      	   = new DisplayMode("ToDo View"); //$NON-NLS-1$
		public static final DisplayMode MEMBERSHIP_VIEW    = new DisplayMode("Membership View"); //$NON-NLS-1$
		public static final DisplayMode SECTIONS           = new DisplayMode("Sections"); //$NON-NLS-1$

		private String _id;
		
		private DisplayMode(String id) {
			_id = id;
		}

		@Override
		public String toString() {
			return _id;
		}
	}
	
	/**
	 * One record per DisplayType in _displayList. The welcome panels fill in only type and
	 * display; the viewer fields stay null for them.
	 */
	private class DisplayTypeRecord {
		public DisplayType type;
		public AEShelfTableViewer activityViewer;
		public Viewer viewer;
		public Control display;
	}
	
	private DisplayType _currentViewType = null;
	DisplayMode _contentDisplayMode = DisplayMode.LIST;
	private Composite _topStackComposite;
	private Composite _titleAndViewerComposite;
	private PanelTitleArea _titleArea = null;
	private StackLayout _topStack;
	private StackLayout _stackWithTitleArea;
	private Composite _viewerRoot;
	private NodeSummary _currentActivity;
	private HistoryHandler _historyHandler = null;
	private ActivityPanelConfig _viewConfig = null;
	private Hashtable<DisplayType, DisplayTypeRecord> _displayList = new Hashtable<>();
	/**
	 * Created on the default display when the panel is constructed, so the panel has to be
	 * constructed on the UI thread.
	 */
	private Clipboard _clipboard = new Clipboard(Display.getDefault());
	private ScrolledComposite _membershipCompositeParent;
	
	public void deleteCurrentSelection() {
		/* Always use the selected nodes to peg the selections for deletion */
		ObjectHandlerDelegate.deleteObjects(getSelectedNodes());
	}
	
	public void cutCurrentSelection() {
		ISelection sel = getSelection();
		if (sel == null) {
			return;
		} else if (sel instanceof StructuredSelection) {
			/* Activities themselves cannot be cut */
			Object o = ((StructuredSelection)sel).getFirstElement();
			if (o instanceof NodeSummary) {
				if (((NodeSummary)o).isActivity()) {
					return;
				}
			}
		}
		/* Must do our business in a job */
		Job job = new Job(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.selectingentries")) { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// Runs off the UI thread so resolving the parent nodes does not block the display;
				// the clipboard and table are touched only in the nested UIJob, because SWT
				// widgets and the clipboard may be used only from the UI thread.
				final NodeSummary[] preg = Utilities.selectedParentNodes((Object) sel);
				UIJob job = new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.selectingentries")) { //$NON-NLS-1$
					@Override
					public IStatus runInUIThread(IProgressMonitor monitor) {
						_clipboard.clearContents();
						_clipboard.setContents(new Object[] { preg }, new Transfer[] { ObjectPointerTransfer.getInstance() });
						Viewer viewer = getViewer();
						if (viewer instanceof TableViewer) {
							((TableViewer)viewer).getTable().deselectAll();
						}
						return Status.OK_STATUS;
					}};
				job.schedule();
				return Status.OK_STATUS;
			}};
		
		job.schedule();
		return;
	}
	
	public void pasteClipboardContents() {
		Object pregs = _clipboard.getContents(ObjectPointerTransfer.getInstance());
		NodeSummary selected_node = null;
		NodeSummary[] sel_nodes = getSelectedNodes();
		/* try to use one of our selected nodes */
		if (sel_nodes != null) {
			if (sel_nodes.length > 0) {
				selected_node = sel_nodes[0]; /* just take the first one */
			}
		}
		/* if that didn't work, try to get the current activity */
		if (selected_node == null) {
			selected_node = getCurrentActivity();
			if (selected_node == null) { /* ok, out of options on where to paste this */
				return;
			}
		}
		/* Kick off a move object */
		ObjectHandlerDelegate.moveObject((NodeSummary[])pregs, selected_node);
		_clipboard.clearContents(); /* clear the contents */
		return;		
	}
	
	public void showContextMenu() {
		/* Locate the context menu and pop it up so the user knows it's there */
		Viewer viewer = getViewer();
		if (viewer instanceof TableViewer) {
			((TableViewer)viewer).getTable().getMenu().setVisible(true);
		}
	}
	
	/**
	 * Display the membership page
	 */
	private void openMembersView(final NodeSummary fNode) {
		// Any earlier membership composite is disposed first, so repeated calls leave only one in
		// _viewerRoot.
		if (_membershipCompositeParent != null) {
			if (!_membershipCompositeParent.isDisposed()) {
				_membershipCompositeParent.dispose();
			}
		}
		int flags = 0;
		flags |= SWT.H_SCROLL;
		flags |= SWT.V_SCROLL;
		_membershipCompositeParent = new ScrolledComposite(_viewerRoot, flags);
		_membershipCompositeParent.setExpandHorizontal(true);
		_membershipCompositeParent.setExpandVertical(true);
		_membershipCompositeParent.setBackground(_viewerRoot.getBackground());
		GridData gridData = new GridData(GridData.FILL_BOTH);

		_membershipCompositeParent.setLayoutData(gridData);
		GridLayout layout = new GridLayout();
		layout.marginBottom = 0;
		layout.marginRight = 0;
		layout.marginTop = 0;
		layout.marginLeft = 0;
		_membershipCompositeParent.setLayout(layout);
		_stackWithTitleArea.topControl = _membershipCompositeParent;
		_viewerRoot.layout();
		
		// The ACL and membership data are fetched in this background job while the empty scrolled
		// composite is already on top; the MembershipComposite is built later in the UIJob because
		// widget creation must happen on the UI thread.
		Job job = new Job("ActivityPanel: showMembersView") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor arg0) {
				/* first and foremost, if we can't get the filter, just leave */
				final DisplayData data = (new MembershipHelper()).getDisplayData(fNode);
				
				// A null DisplayData is treated as a cancel; the panel is left showing the empty
				// scrolled composite.
				if (data == null) {
					return Status.OK_STATUS; /* cancelled */
				}
				final PermissionHelper ph = data.getPermissionHelper(fNode);
				String activityUuid = fNode.getActivityUuid();
				// Community activities query the ACL by a marked UUID: explicit-membership ones
				// mark the activity UUID, the others use the community UUID instead.
				if (fNode.isCommunityActivity() && 
						fNode.getCommunityUuid() != null) {
					if (fNode.isExplicitMembershipCommunityActivity()) {
						activityUuid = ServiceUtilities.markAsCommunityExplicitUuid(activityUuid);
					} else {
						activityUuid = ServiceUtilities.markAsCommunityUuid(fNode.getCommunityUuid());
					}
				}
				final AclEntry[] aclEntries = OAServiceManager.getOAService().getACLEntries(activityUuid);
				final UIJob uiJob = new UIJob("ActivityPanel:showMembersView:uijob") //$NON-NLS-1$
				{
					@Override
					public IStatus runInUIThread(IProgressMonitor monitor) {
						MembershipComposite memberComposite = new MembershipComposite(_membershipCompositeParent, 0, data,
								fNode, ph, aclEntries);
						_membershipCompositeParent.setContent(memberComposite);
						memberComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
						_membershipCompositeParent.layout();
						return Status.OK_STATUS;
					}
				};
				uiJob.schedule();
							
				return Status.OK_STATUS;
			}};
		
		job.schedule();
	}
	
	public void showMembersView(NodeSummary fNode) {
		// The members view is reached through setDisplayType with MEMBERSHIP_VIEW, which keeps
		// _contentDisplayMode in step with isMembersView.
		setDisplayType(DisplayType.ACTIVITY_CONTENT, fNode, null, true, DisplayMode.MEMBERSHIP_VIEW);
	}
	
	/**
	 * Only table viewers are handled; every selected element is collapsed, and an empty or
	 * non-structured selection does nothing.
	 */
	public void collapseCurrentSelection() {
		Viewer viewer = getViewer();
		if (viewer instanceof TableViewer) {
			TableViewer tViewer = (TableViewer)viewer;
			ISelection selection = getSelection();
			IStructuredSelection structSel = null;
			
			if (selection instanceof IStructuredSelection) {
				structSel = (IStructuredSelection)selection;
				if (structSel != null && structSel.size() > 0) {
					Object element = null;
					Iterator<?> iter = structSel.iterator();
					while (iter.hasNext()) {
						element = iter.next();
						tViewer.expandItem(element, false);
					}
				}
			}
		}
	}

	/**
	 * Only table viewers are handled; every selected element is expanded, and an empty or
	 * non-structured selection does nothing.
	 */
	public void expandCurrentSelection() {
		Viewer viewer = getViewer();
		if (viewer instanceof TableViewer) {
			TableViewer tViewer = (TableViewer)viewer;
			ISelection selection = getSelection();
			IStructuredSelection structSel = null;
			
			if (selection instanceof IStructuredSelection) {
				structSel = (IStructuredSelection)selection;
				if (structSel != null && structSel.size() > 0) {
					Object element = null;
					Iterator<?> iter = structSel.iterator();
					while (iter.hasNext()) {
						element = iter.next();
						tViewer.expandItem(element, true);
					}
				}
			}
		}
	}
	
	public void editCurrentSelection() {
		NodeSummary node[] = getSelectedNodes();
		// Only the first selected node is edited; with no selection nothing happens.
		if (node == null || node.length == 0) {
			return;
		}
		
		ObjectHandlerDelegate.editObject(node[0]);
	}
	
	/**
	 * Convenience helper method for formats with links. Changes the link color so that it is visible against the background.
	 */
	public static void setForegroundForLink(Hyperlink link, Color color) {
		Display current = Display.getCurrent();
		link.setForeground(current.getHighContrast() ? current.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND) : color);
		// The ".lc" data slot marks a link that already has the mouse listener, so the listener is
		// added only on the first call; later calls just replace the stored colour, which the
		// existing listener then reads.
		Object alternateColor = link.getData(".lc"); //$NON-NLS-1$
		if (alternateColor != null) {
			link.setData(".lc", color); //$NON-NLS-1$
		} else {
			link.setData(".lc", color); //$NON-NLS-1$
			link.addMouseTrackListener(new MouseTrackListener() {

				public void mouseEnter(MouseEvent e) {
					setColor();
				}

				public void mouseExit(MouseEvent e) {
					setColor();
				}

				public void mouseHover(MouseEvent e) {
					setColor();
				}
				
				// Applied again on every enter, exit and hover so the stored colour is restored
				// after any change made while the pointer is over the link. In high contrast the
				// system widget foreground is used instead; with no stored colour and no high
				// contrast nothing is changed.
				private void setColor() {
					Display display = Display.getCurrent();
					Color alternate = (Color) link.getData(".lc"); //$NON-NLS-1$
					boolean highContrast = display.getHighContrast();
					if (alternate == null && ! highContrast)
						return;
					link.setForeground(highContrast ? display.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND) : alternate);
				}
				
			});
		}
	}
	
	/**
	 * Check if the view is members view or not
	 */
	public boolean isMembersView() {
		// Depends on the display mode only, not on which control is on top of the stack.
		if (_contentDisplayMode == DisplayMode.MEMBERSHIP_VIEW) {
			return true;
		}
		return false;
	}
		
	/**
	 * This will update the summary of the node that was passed into 
	 * this panel.
	 */
	public NodeSummary updateNode() {
		Activity activity = null;
		
		try {
			// Needs _currentActivity to be set. Any failure is logged and null is returned, so
			// callers must handle a null result.
			activity = OAServiceManager.getOAService().getActivity(_currentActivity.getActivityUuid());
		} catch (Exception e) {
			Logger logger = ActivityshelfPlugin.getLogger();
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
			}
		}
		
		return activity;
	}
	
	public ActivityPanelConfig getViewConfig() {
		return _viewConfig;
	}
	
	private void createWelcomeToNewActivityPanel() {
		Composite newTabComp = new Composite(_viewerRoot, 0);
		newTabComp.setBackground(_viewerRoot.getBackground());
		GridLayout pgl = new GridLayout();
		pgl.horizontalSpacing = 0;
		pgl.verticalSpacing = 0;
		pgl.marginLeft = 10;
		pgl.marginWidth = 0;
		pgl.marginHeight = 0;
		pgl.marginBottom = 0;
		pgl.marginTop = 0;
		pgl.marginRight = 0;
		newTabComp.setLayout(pgl);
		
		new DropZone(this, newTabComp);
		
		ScrolledFormText scrIntroTextComp = new ScrolledFormText(newTabComp, false);
		scrIntroTextComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		scrIntroTextComp.setBackground(newTabComp.getBackground());
		GridLayout stgl = new GridLayout();
		stgl.horizontalSpacing = 0;
		stgl.verticalSpacing = 0;
		stgl.marginWidth = 10;
		stgl.marginHeight = 10;
		scrIntroTextComp.setLayout(stgl);

		FormText introTextComp = new FormText(scrIntroTextComp, SWT.WRAP);
		GridData gd2 = new GridData(GridData.FILL_BOTH);
		introTextComp.setLayoutData(gd2);
		introTextComp.setBackground(newTabComp.getBackground());
		String content = null;
		try {
			URL url = ActivityshelfPlugin.getDefault().getResourceFileURL("/html/welcomeActivity.html"); //$NON-NLS-1$
			content = Utilities.getTextContentFromUrl(url, "UTF8"); //$NON-NLS-1$
			if (content != null) {
				url = new URL("http://localhost");
				content = MessageFormat.format(content, new Object[] {
					url.toString() });
			}
		} catch (Throwable e) {
			Logger logger = ActivityshelfPlugin.getLogger();
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
			}
		}
		
		FontRegistry registry = FontHelper.getFontRegistry(); 
		// Both help fonts are put into the shared registry only once; later calls reuse them. The
		// names "body" and "header" are the font keys the FormText markup refers to.
		if (!registry.hasValueFor("com.ibm.openactivities.client.common.components.help.body.font")) { //$NON-NLS-1$
			registry.put("com.ibm.openactivities.client.common.components.help.body.font", FontHelper.HELP_BODY_FONT_DATA); //$NON-NLS-1$
		}
		if (!registry.hasValueFor("com.ibm.openactivities.client.common.components.help.header.font")) { //$NON-NLS-1$
			registry.put("com.ibm.openactivities.client.common.components.help.header.font", FontHelper.HELP_HEADER_FONT_DATA); //$NON-NLS-1$
		}
		introTextComp.setFont("body", registry.get("com.ibm.openactivities.client.common.components.help.body.font")); //$NON-NLS-1$ //$NON-NLS-2$
		introTextComp.setFont("header", registry.get("com.ibm.openactivities.client.common.components.help.header.font")); //$NON-NLS-1$ //$NON-NLS-2$
		
		try {
			// The two true flags make FormText parse the text as tagged markup and expand URLs
			// into links; badly formed markup throws IllegalArgumentException, which is logged.
			introTextComp.setText(content, true, true);
			introTextComp.addHyperlinkListener(new HyperlinkAdapter()
			{
				@Override
				public void linkActivated(HyperlinkEvent e) {
					// Every link in the welcome text opens the same help page in the external
					// browser, whatever its href.
					URL url = PlatformUI.getWorkbench().getHelpSystem()
							.resolve("/com.ibm.openactivities.client.doc/r_oa_c_welcome_to_activities.html", false);
					BrowserLauncher.getLauncher().launchURLasExternal(url.toString());
				}
			});

		} catch (IllegalArgumentException e) {
			Logger logger = ActivityshelfPlugin.getLogger();
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
			}
		}
		
		scrIntroTextComp.setFormText(introTextComp);
		
		// Registered in _displayList so the welcome panel is built only once and reused by
		// showWelcomeToNewActivityView.
		DisplayTypeRecord recDisplayItem = new DisplayTypeRecord();
		recDisplayItem.type = DisplayType.EMPTY_ACTIVITY;
		recDisplayItem.display = newTabComp;
		_displayList.put(recDisplayItem.type, recDisplayItem);

		// Drop zones are attached to every layer of the panel so a drop is accepted wherever the
		// pointer is over it.
		new DropZone(this, introTextComp); 
		new DropZone(this, scrIntroTextComp);
	}
	
	private void createWelcomeToMyActivitiesPanel() {
		// Unlike the new-activity welcome, this panel is a child of the top stack and replaces the
		// whole title-and-viewer area.
		Composite newTabComp = new Composite(_topStackComposite, 0);
		newTabComp.setBackground(_topStackComposite.getBackground());
		GridLayout pgl = new GridLayout();
		pgl.horizontalSpacing = 0;
		pgl.verticalSpacing = 0;
		pgl.marginLeft = 10;
		pgl.marginWidth = 0;
		pgl.marginHeight = 0;
		pgl.marginBottom = 0;
		pgl.marginTop = 0;
		pgl.marginRight = 0;
		newTabComp.setLayout(pgl);
		
		new DropZone(this, newTabComp);
		
		ScrolledFormText scrIntroTextComp = new ScrolledFormText(newTabComp, false);
		scrIntroTextComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		scrIntroTextComp.setBackground(newTabComp.getBackground());
		GridLayout stgl = new GridLayout();
		stgl.horizontalSpacing = 0;
		stgl.verticalSpacing = 0;
		stgl.marginWidth = 10;
		stgl.marginHeight = 10;
		scrIntroTextComp.setLayout(stgl);

		FormText introTextComp = new FormText(scrIntroTextComp, SWT.WRAP);
		GridData gd2 = new GridData(GridData.FILL_BOTH);
		introTextComp.setLayoutData(gd2);
		introTextComp.setBackground(newTabComp.getBackground());
		String content = null;
		try {
			URL url = ActivityshelfPlugin.getDefault().getResourceFileURL("/html/welcomeMyActivities.html"); //$NON-NLS-1$
			content = Utilities.getTextContentFromUrl(url, "UTF8"); //$NON-NLS-1$
			if (content != null) {
				url = new URL("http://localhost"); //$NON-NLS-1$
				content = MessageFormat.format(content, new Object[] {url.toString()});
			}
		} catch (Throwable e) {
			Logger logger = ActivityshelfPlugin.getLogger();
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
			}
		}
		
		FontRegistry registry = FontHelper.getFontRegistry(); 
		if (!registry.hasValueFor("com.ibm.openactivities.client.common.components.help.body.font")) { //$NON-NLS-1$
			registry.put("com.ibm.openactivities.client.common.components.help.body.font", FontHelper.HELP_BODY_FONT_DATA); //$NON-NLS-1$
		}
		if (!registry.hasValueFor("com.ibm.openactivities.client.common.components.help.header.font")) { //$NON-NLS-1$
			registry.put("com.ibm.openactivities.client.common.components.help.header.font", FontHelper.HELP_HEADER_FONT_DATA); //$NON-NLS-1$
		}
		introTextComp.setFont("body", registry.get("com.ibm.openactivities.client.common.components.help.body.font")); //$NON-NLS-1$ //$NON-NLS-2$
		introTextComp.setFont("header", registry.get("com.ibm.openactivities.client.common.components.help.header.font")); //$NON-NLS-1$ //$NON-NLS-2$
		
		try {
			introTextComp.setText(content, true, true);
			introTextComp.addHyperlinkListener(new HyperlinkAdapter()
			{
				@Override
				public void linkActivated(HyperlinkEvent e) {
					URL url = PlatformUI.getWorkbench().getHelpSystem().resolve("/com.ibm.openactivities.client.doc/r_oa_c_welcome_to_activities.html", false); //$NON-NLS-1$
					BrowserLauncher.getLauncher().launchURLasExternal(url.toString());
				}
			});

		} catch (IllegalArgumentException e) {
			Logger logger = ActivityshelfPlugin.getLogger();
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
			}
		}
		scrIntroTextComp.setFormText(introTextComp);

		DisplayTypeRecord recDisplayItem = new DisplayTypeRecord();
		recDisplayItem.type = DisplayType.EMPTY_MY_ACTIVITIES;
		recDisplayItem.display = newTabComp;
		_displayList.put(recDisplayItem.type, recDisplayItem);

		new DropZone(this, introTextComp); 
		new DropZone(this, scrIntroTextComp);
	}

	private void showWelcomeToNewActivityView() {
		/* welcome message is only displayed in list, outline and sections modes */
		if (DisplayMode.LIST.equals(_contentDisplayMode) ||
				DisplayMode.OUTLINE.equals(_contentDisplayMode) ||
				DisplayMode.SECTIONS.equals(_contentDisplayMode)) {
			// Built lazily on first use; in other display modes the current top control is left as
			// it is.
			DisplayTypeRecord recDisplayItem = _displayList.get(DisplayType.EMPTY_ACTIVITY);
			if (recDisplayItem == null) {
				createWelcomeToNewActivityPanel();
				recDisplayItem = _displayList.get(DisplayType.EMPTY_ACTIVITY);
			}
			if (_titleArea != null) {
				// The title count is cleared because an empty activity shows no entries.
				_titleArea.clearTitleCount();
			}
			_stackWithTitleArea.topControl = recDisplayItem.display;
			_viewerRoot.layout();
		}
	}
	
	private void showWelcomeToMyActivitiesView() {
		DisplayTypeRecord recDisplayItem = _displayList.get(DisplayType.EMPTY_MY_ACTIVITIES);
		if (recDisplayItem == null) {
			createWelcomeToMyActivitiesPanel();
			recDisplayItem = _displayList.get(DisplayType.EMPTY_MY_ACTIVITIES);
		}
		_topStack.topControl = recDisplayItem.display;
		_topStackComposite.layout();
	}
	
	public boolean isEmptyActivityView() {
		if (_currentViewType == DisplayType.ACTIVITY_CONTENT) {
			DisplayTypeRecord recDisplayItem = _displayList.get(DisplayType.EMPTY_ACTIVITY);
			if (recDisplayItem != null) {
				// Returns false when the welcome panel was never created, even if the activity is
				// empty.
				if (_stackWithTitleArea.topControl == recDisplayItem.display) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}
	
	public boolean isEmptyMyActivitiesView() {
		if ((_currentViewType == DisplayType.MY_ACTIVITIES) ||
				 (_currentViewType == DisplayType.VIEW_CENTER)	) {
			DisplayTypeRecord recDisplayItem = _displayList.get(DisplayType.EMPTY_MY_ACTIVITIES);
			if (recDisplayItem != null) {
				/* the my activities welcome panel lives in the top stack */
				if (_topStack.topControl == recDisplayItem.display) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	private void showTitleAndViewerComposite() {
		// Skips the relayout when the title and viewer area is already on top.
		if (_topStack.topControl == _titleAndViewerComposite) {
			return;
		}
		_topStack.topControl = _titleAndViewerComposite;
		_topStackComposite.layout();
	}
	
	public HistoryHandler getHistoryHandler() {
		return _historyHandler;
	}
	
	public DisplayType getCurrentDisplayType() {
		return _currentViewType;
	}
	
	/**
	 * Forwarded only once the title area exists; earlier notifications are dropped.
	 */
	@Override
	public void networkActivityChange(boolean started) {
		if (_titleArea != null) {
			_titleArea.networkActivityChange(started);
		}
	}
	
	private void logConnectivityInfo() {
		Logger logger = ActivityshelfPlugin.getLogger();
		if (logger.isLoggable(Level.INFO)) {
			LogUtils utils = new LogUtils();
			logger.log(Level.INFO, utils.getActivitiesConnectivityInfo());
		}
	}

	
	public void processToggleOnLineOffLine() {
		processToggleOnLineOffLine(true);
	}

	
	public void processToggleOnLineOffLine(final boolean displayErrors) {
		// The toggle runs in a background job; this job always reports OK_STATUS.
		Job job = new Job("ActivityPanel:ToggleOnlineOffline") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor arg0) {
				processToggleOnLineOffLineInternal(displayErrors);
				return Status.OK_STATUS;
			}};
		
		job.schedule();
	}
}
