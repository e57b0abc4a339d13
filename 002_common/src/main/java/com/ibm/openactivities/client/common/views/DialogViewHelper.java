/*
 * Hosts an activity dialog inside a workbench view opened through the switcher service, and wires
 * that view's toolbar, keyboard shortcuts and save logic to the dialog. openInTabView is the entry
 * point: it opens the view, then either embeds an editable dialog in one scrolled composite or
 * builds a stack holding a read-only page and an editable page, which the Edit action flips
 * between. The save paths (Save & Close, Ctrl+S, saveActivityData and the synchronous save) share
 * _node, _hasBeenSaved and _isNewlyCreatedByCtlS to decide between creating and updating. A
 * display-wide filter shows numbered Alt tooltips over the first toolbar items and runs Alt+digit
 * shortcuts; it is removed when the tab closes or the view's parent composite is disposed.
 */
package com.ibm.openactivities.client.common.views;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.actions.ActivityDisplayMenu;
import com.ibm.openactivities.client.common.actions.PostMenuCreator;
import com.ibm.openactivities.client.common.components.ActivityPanel;
import com.ibm.openactivities.client.common.dialog.BaseDialog;
import com.ibm.openactivities.client.common.dialog.DisplayData;
import com.ibm.openactivities.client.common.dialog.DlgConst;
import com.ibm.openactivities.client.common.dialog.EntryCommentDialog;
import com.ibm.openactivities.client.common.dialog.EntryCommentDialogReadOnly;
import com.ibm.openactivities.client.common.dialog.EntryDialog;
import com.ibm.openactivities.client.common.dialog.EntryDialogReadOnly;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.ui.IContextMenuActionContributionItem;
import com.ibm.openactivities.client.common.util.ConfirmationHelper;
import com.ibm.openactivities.client.common.util.FontHelper;
import com.ibm.openactivities.client.common.util.JobStatus;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.rcp.jface.launcher.SwitcherGroupInfo;
import com.ibm.rcp.jface.launcher.SwitcherParam;
import com.ibm.rcp.jface.launcher.SwitcherResult;
import com.ibm.rcp.rte.RichTextEditor;
import com.ibm.rcp.swt.swidgets.SToolBar;
import com.ibm.rcp.swt.swidgets.SToolItem;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;
import org.w3c.dom.events.EventListener;

/**
 * One helper serves one dialog and one opened view; most fields are set in openInTabView and later
 * read by the actions and listeners created there.
 */
public class DialogViewHelper {

	/**
	 * _type, _parentActivity and _activityId are passed unchanged to createActivity on the first
	 * save of a new object; _activityId also picks the tag type-ahead scope.
	 */
	private String _type, _parentActivity, _activityId;

	/**
	 * Null while the object has not been created; the save paths fill it from
	 * ObjectHandlerDelegate.getNode after a create.
	 */
	private NodeSummary _node;

	/**
	 * Toolbar of the opened view; it is cleared and refilled whenever Save or Edit changes which
	 * buttons apply.
	 */
	private IToolBarManager _toolbarManager;

	private DialogView _part;

	private BaseDialog _dlg;

	private ConfirmationHelper _confirmHelper;

	private Color _white = null;

	/**
	 * True when the view opened read-only; the Edit action sets it to false, and fillToolBar reads
	 * it to pick which buttons to add.
	 */
	private boolean _readOnly;
	
	private Composite _parent;

	/**
	 * The dialog given here supplies the title, icon, content and results; the white color is
	 * fetched once and reused as the background of every scrolled composite.
	 */
	public DialogViewHelper(BaseDialog dlg) {
		_dlg = dlg;
		_white = FontHelper.getColor(FontHelper.FONT_COLOR_WHITE);
	}

	/**
	 * Opens the dialog as a view. strViewPart picks floating, grouped or tab mode, and readOnly
	 * picks between a single editable page and the read-only/edit stack. Example: a null node with
	 * a dialog whose title is blank gets the shelf title resource and a random secondary id.
	 */
	public void openInTabView(NodeSummary node, String type,
			String parentActivity, String activityId, boolean readOnly,
			String strViewPart) {
		_node = node;
		_type = type;
		_parentActivity = parentActivity;
		_activityId = activityId;
		_readOnly = readOnly;
		// The node's uuid as secondary id ties the view instance to that node; a new object has no
		// uuid, so a random string gives it an id of its own.
		String secondaryId = node != null ? node.getUuid() : Utilities
				.getRandomString();

		String viewTitle = null;
		if (node != null) {
			viewTitle = node.getName();
			_icon = ObjectHandlerDelegate.getIcon(node.getType(), node);
		} else if (_dlg != null) {
			viewTitle = _dlg.getDialogTitle();
			_icon = _dlg.getIcon();
		}

		// A null or whitespace-only title, such as "  ", falls back to the shelf title resource.
		if (viewTitle == null || viewTitle.trim().equals("")) {
			viewTitle = ActivityshelfPlugin
					.getResourceString("str.ae.client.shelf.title");
		}
		// Membership options are only turned off when an existing node asks for it; new objects
		// keep them.
		if (node != null && !node.showMembershipOptions() && _dlg != null) {
			_dlg.disableMembershipOptions();
		}

		try {
			IWorkbenchWindow[] windows = PlatformUI.getWorkbench()
					.getWorkbenchWindows();
			// The switcher is bound to the first workbench window in the returned array, not the
			// active one.
			switchParam = new SwitcherParam(windows[0]);
			switchParam.setTitle(viewTitle);
			// Mode 3 is used for the floating constant, the grouped constant takes its settings
			// from setGroupingParameter, and any other value, including an unknown string, gets
			// mode 1.
			if (strViewPart.equals(DlgConst.FLOATING_VIEW)) {
				switchParam.setMode(3);
			} else if (strViewPart.equals(DlgConst.GROUPED_VIEW)) {
				switchParam = setGroupingParameter(switchParam);
			} else {
				// default to tab mode
				switchParam.setMode(1);
			}
			switchParam.setViewId(viewPrimaryId);
			switchParam.setSecondaryId(secondaryId);

			// A null result, view reference or view ends the method before any toolbar, filter or
			// content is built.
			result = ActivityshelfPlugin.getDefault().getSwitcherService()
					.show(switchParam);
			if (result == null)
				return;
			if (result.getViewReference() == null)
				return;

			// getView(true) restores the view if needed; the cast requires the view registered
			// under viewPrimaryId to be a DialogView.
			_part = (DialogView) result.getViewReference().getView(true);
			if (_part == null)
				return;

			_part.setTitleImage(_icon);
			_part.setTitle(viewTitle);

			_toolbarManager = _part.getViewSite().getActionBars()
					.getToolBarManager();
			_parent = _part.getParentComposite();
			_part.setId(viewPrimaryId);
			_part.setSecondaryId(secondaryId);
			// When isViewIdChanged is false the method stops here, before the toolbar, display
			// filters and content are created.
			if (!_part.isViewIdChanged())
				return;

			// The toolbar is filled before the content exists; the Edit action it creates only
			// later reads _stack and _editableSC, which createStackForROAndEditMode sets below.
			fillToolBar();

			display = _part.getViewSite().getShell().getDisplay();
			// getDisplayListener returns one cached listener, so the same instance is registered
			// for every event type and removeDisplayListener can remove it by the same reference.
			// Display filters see events for all shells; the listener itself ignores events while
			// another shell is active.
			display.addFilter(SWT.KeyDown, getDisplayListener());
			display.addFilter(SWT.KeyUp, getDisplayListener());
			display.addFilter(SWT.MouseDown, getDisplayListener());
			display.addFilter(SWT.Traverse, getDisplayListener());
			display.addFilter(SWT.Deactivate, getDisplayListener());
			display.addFilter(SWT.Move, getDisplayListener());
			// FocusOut is only filtered on GTK; removeDisplayListener mirrors this check.
			if (isGtk)
				display.addFilter(SWT.FocusOut, getDisplayListener());

			// Editable opening: the dialog is placed directly in one scrolled composite, with no
			// read-only page and no stack.
			if (!readOnly) {

				_parent.setLayout(noMarginGridLayout());

				ScrolledComposite sc = new ScrolledComposite(_parent,
						SWT.V_SCROLL | SWT.H_SCROLL);
				// Expanding both ways together with setMinSize below makes the content fill the
				// view, with scrollbars only when the view is smaller than the content's preferred
				// size.
				sc.setExpandHorizontal(true);
				sc.setExpandVertical(true);
				sc
						.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
								true, 1, 1));

				sc.setLayout(noMarginGridLayout());

				sc.setBackground(_white);
				_parent.setBackground(_white);

				Composite comp = null;
				if (readOnly)
					comp = _dlg.getDialogAsComposite(sc, readOnly);
				else
					comp = _dlg.getDialogAsComposite(sc);

				// Tag type-ahead scope: with no activity id it searches activities by priority;
				// with one it searches that activity's content and marks it as the expanded
				// activity.
				if (_dlg.getTagTypeAheadOptions() != null) {
					if (_activityId == null)
						_dlg
								.getTagTypeAheadOptions()
								.setSearchScope(
										ActivityPanel.DisplayType.ACTIVITIES_BY_PRIORITY
												.getDisplayName());
					else {
						_dlg.getTagTypeAheadOptions().setExpandedActivityId(
								_activityId);
						_dlg
								.getTagTypeAheadOptions()
								.setSearchScope(
										ActivityPanel.DisplayType.ACTIVITY_CONTENT
												.getDisplayName());
					}
				}

				sc.setContent(comp);
				// Use layout data of fill, fill, true, true here so
				// the widget's content changes size when the shell changes size.
				comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
						1, 1));
				// The minimum size is the content's preferred size at open time; nothing in this
				// class recomputes it when fields are added later.
				sc.setMinSize(comp.computeSize(SWT.DEFAULT, SWT.DEFAULT));

				Shell sh = _part.getViewSite().getShell();
				// The confirmation helper gets the dialog and listens on the widgets under
				// _parent, so edits mark it modified; the save paths clear it with
				// setModified(false).
				_confirmHelper = new ConfirmationHelper(sh);
				_confirmHelper.setBaseDialog(_dlg);
				_confirmHelper.addWidgetListeners(_parent);
				// Ctrl+S listeners are attached after the content exists, because
				// addControlSaveListeners only walks the children present at call time.
				addControlSaveListeners(_parent);
				_part.setConfirmHelper(_confirmHelper);
				if (_dlg instanceof EntryDialog) {
					((EntryDialog) _dlg)
							.setConfirmationHelper(_confirmHelper);
				}
				_part.setHelper(this);
				confirmEscapeKey(_parent);

				// Layout, redraw and update make the shell show the new content at once, and
				// updateActionBars puts the items added by fillToolBar on screen.
				_part.getViewSite().getShell().layout();
				_part.getViewSite().getShell().redraw();
				_part.getViewSite().getShell().update();
				_part.getViewSite().getActionBars().updateActionBars();

				// Disposing the view's parent composite removes the display filters and the
				// tooltip shells; display filters otherwise stay registered on the display after
				// the view is gone.
				_part.getParentComposite().addDisposeListener(
						new DisposeListener() {

							@Override
							public void widgetDisposed(DisposeEvent e) {
								dispose();

							}
						});

			} else {
				// Read-only opening builds both pages in a stack and then gets the same dispose
				// hook.
				createStackForROAndEditMode();

				_part.getParentComposite().addDisposeListener(
						new DisposeListener() {

							@Override
							public void widgetDisposed(DisposeEvent e) {
								dispose();

							}
						});
			}
		} catch (PartInitException e) {
			Logger logger = ActivityshelfPlugin.getLogger();
			if (logger.isLoggable(Level.SEVERE))
				logger.log(Level.SEVERE, "err.generic", e);
		}
	}

	/**
	 * Builds the toolbar actions and adds the set that fits the current mode. Editable mode gets
	 * Save & Close, Cancel or Close, the display drop-down and the entry actions, then returns
	 * early. Read-only mode gets Edit, Delete, Reply and handler contributions when the user can
	 * edit, or Reply alone when they can only add. An email whose creator email matches the
	 * signed-in profile also gets Open in Notes. _saveAction is not added to the toolbar; it runs
	 * through the Ctrl+S listener.
	 */
	private void fillToolBar() {
		createEntryFieldActions();
		// Computed once: a tab opened for a new, unsaved object shows Cancel instead of Close
		// whenever the Edit action rebuilds the toolbar, even after a later save.
		final boolean newObj = _node == null && !_hasBeenSaved;
		// Cancel and Close behave the same: both ask the view to confirm unsaved changes and then
		// close the tab; only the label differs.
		final Action cancelAction = new Action(ActivityshelfPlugin
				.getResourceString("str.ae.client.tab.view.cancel")) {
			public void run() {
				_part.setNeedsConfirmDialog(true);
				closeTab();
			}
		};
		final Action closeAction = new Action(ActivityshelfPlugin
				.getResourceString("str.ae.client.tab.view.close")) {
			public void run() {
				_part.setNeedsConfirmDialog(true);
				closeTab();
			}
		};
		ImageDescriptor save = ImageDescriptor
				.createFromImage(ActivityshelfPlugin.getImage(ICON_SAVE));

		_saveAndCloseAction = new Action(ActivityshelfPlugin
				.getResourceString("str.ae.client.tab.view.save"), save) {
			public void run() {
				// Save & Close does nothing when the server connection is down or the dialog
				// returns null results, so the tab stays open.
				if (!Utilities.isServerConnectionLive())
					return;
				DisplayData dd = _dlg.getCompositeResults();
				if (dd == null)
					return;
				// First save of a new object creates it and reads the created node back from the
				// delegate. Example: New, Ctrl+S, then Save & Close: Ctrl+S created the object but
				// left _node null with _isNewlyCreatedByCtlS true, so this branch is skipped and
				// the node is fetched below before the update.
				if (_node == null && !_hasBeenSaved) {
					ObjectHandlerDelegate.createActivity(dd, _type,
							_parentActivity, _activityId);
					_hasBeenSaved = true;
					_node = ObjectHandlerDelegate.getNode();
				} else {
					if (_isNewlyCreatedByCtlS) {
						_node = ObjectHandlerDelegate.getNode();
						_isNewlyCreatedByCtlS = false;
					}
					ObjectHandlerDelegate.updateActivity(_node, dd);
				}
				// Clearing the modified flag and the confirm request before closeTab keeps the
				// close from asking to save what was just saved.
				_confirmHelper.setModified(false);
				_part.setNeedsConfirmDialog(false);
				closeTab();
			}
		};
		final ActionContributionItem saveAndCloseActItem = new ActionContributionItem(
				_saveAndCloseAction);
		// MODE_FORCE_TEXT shows the label beside the image on the toolbar.
		saveAndCloseActItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);

		// Save without closing, run by Ctrl+S. Unlike Save & Close, a first create does not read
		// the node back; it sets _isNewlyCreatedByCtlS so the next save fetches the node from the
		// delegate before updating it.
		_saveAction = new Action(ActivityshelfPlugin
				.getResourceString("str.ae.client.tab.view.save"), save) {
			public void run() {
				if (!Utilities.isServerConnectionLive())
					return;
				DisplayData dd = _dlg.getCompositeResults();
				if (dd == null)
					return;

				if (!_hasBeenSaved && _node == null) {
					ObjectHandlerDelegate.createActivity(dd, _type,
							_parentActivity, _activityId);
					_hasBeenSaved = true;
					_isNewlyCreatedByCtlS = true;
				} else if (_isNewlyCreatedByCtlS) {
					_node = ObjectHandlerDelegate.getNode();
					ObjectHandlerDelegate.updateActivity(_node, dd);
					_isNewlyCreatedByCtlS = false;
				} else
					ObjectHandlerDelegate.updateActivity(_node, dd);
				_confirmHelper.setModified(false);
				_part.setNeedsConfirmDialog(false);

				// resetDirtyFlag on the dialog plus setModified(false) on the helper mark both
				// change trackers clean after the save.
				_dlg.resetDirtyFlag();

				// Rebuild the toolbar with the save and close button
				// and the entry actions.
				_toolbarManager.removeAll();
				// After a save the object exists, so the toolbar is rebuilt with Close instead of
				// Cancel, followed by the entry actions for entry dialogs and the display
				// drop-down for activities.
				_toolbarManager.add(saveAndCloseActItem);
				_toolbarManager.add(closeAction);
				if (_dlg instanceof EntryDialog
						|| _dlg instanceof EntryDialogReadOnly) {
					_toolbarManager.add(_attachFileActContribute);
					_toolbarManager.add(_createBookmarkActContribute);
					if (!(_dlg instanceof EntryCommentDialog)) {
						AddPropertiesMenuCreator menu = new AddPropertiesMenuCreator(
								DialogViewHelper.this);
						_addPropertiesAction.setMenuCreator(menu);
						_toolbarManager.add(_addPropertiesAction);
					}
				}
				createDisplayDropDownToolbarButton();

				_part.getViewSite().getActionBars().updateActionBars();

				// Tab title after a save: the name field, or the title field for entry dialogs,
				// falling back to the activity field when that is null.
				String newTitle = (String) dd.getResult(DlgConst.NAMEK);
				if(_dlg instanceof EntryDialog 
						|| _dlg instanceof EntryDialogReadOnly) {
					newTitle = (String) dd.getResult(DlgConst.TITLE);
				}
				if(newTitle==null){
					newTitle = (String) dd.getResult(DlgConst.ACTIVITYK);
				}
				 
				// Update the title of the tab with name/title changes.
				_part.setTitle(newTitle);
			}
		};
		// Switches a read-only view to edit mode: rebuilds the toolbar as in editable mode and
		// raises the editable page of the stack.
		_editAction = new Action(ActivityshelfPlugin
				.getResourceString("str.ae.client.tab.view.edit")) {
			public void run() {
				_part.setNeedsConfirmDialog(false);
				_readOnly = false;
				_toolbarManager.removeAll();
				// Add save & close button.
				_toolbarManager.add(saveAndCloseActItem);
				if (newObj)
					_toolbarManager.add(cancelAction);
				else
					_toolbarManager.add(closeAction);
				// Add the file, bookmark and properties actions if it is an entry dialog.
				if (_dlg instanceof EntryDialogReadOnly) {
					_toolbarManager.add(_attachFileActContribute);
					_toolbarManager.add(_createBookmarkActContribute);
					if (!(_dlg instanceof EntryCommentDialogReadOnly)) {
						AddPropertiesMenuCreator menu = new AddPropertiesMenuCreator(
								DialogViewHelper.this);
						_addPropertiesAction.setMenuCreator(menu);
						_toolbarManager.add(_addPropertiesItem);
					}

				}

				// Raising the editable page needs a layout of the stack owner; the parent and
				// shell layout, redraw and update show the change at once.
				_stack.topControl = _editableSC;
				_baseComposite.layout(true);
				_baseComposite.redraw();
				_baseComposite.update();
				_parent.layout(true);
				_parent.redraw();
				_parent.update();
				_part.getViewSite().getShell().layout(true);
				_part.getViewSite().getShell().redraw();
				_part.getViewSite().getShell().update();
				_part.getViewSite().getActionBars().updateActionBars();
				// Set the focus at first field
				if (_editableDlg != null)
					_editableDlg.setFocusField();
			}
		};

		// Reply is a drop-down action. A click on the button body is turned into a Selection event
		// with detail ARROW, so ActionContributionItem opens the drop-down menu just as for a
		// click on the arrow.
		Action replyAction = new Action(ActivityshelfPlugin
				.getResourceString("str.ae.client.context.text.reply"),
				Action.AS_DROP_DOWN_MENU) {
			public void runWithEvent(Event e) {
				if (e.detail != SWT.ARROW) {
					// Action button clicked
					Event ev = new Event();
					ev.type = SWT.Selection;
					ev.widget = e.widget;
					ev.detail = SWT.ARROW;
					e.widget.notifyListeners(SWT.Selection, ev);
				} else {
					// Arrow clicked
					super.runWithEvent(e);
				}
			}
		};

		replyAction.setImageDescriptor(ImageDescriptor
				.createFromImage(ActivityshelfPlugin.getImage(ICON_TRANSPARENT)));
		ActionContributionItem replyActItem = new ActionContributionItem(
				replyAction);
		replyActItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);

		// The return keeps the editable toolbar free of the read-only items and the Open in Notes
		// button that follow.
		if (!_readOnly) {
			_toolbarManager.add(saveAndCloseActItem);
			if (newObj)
				_toolbarManager.add(cancelAction);
			else
				_toolbarManager.add(closeAction);

			createDisplayDropDownToolbarButton();

			// Add file/bookmark/properties actions if it is an entry dialog.
			if (_dlg instanceof EntryDialog) {
				_toolbarManager.add(_attachFileActContribute);
				_toolbarManager.add(_createBookmarkActContribute);
				if (!(_dlg instanceof EntryCommentDialog)) {
					AddPropertiesMenuCreator menu = new AddPropertiesMenuCreator(
							DialogViewHelper.this);
					_addPropertiesAction.setMenuCreator(menu);
					_toolbarManager.add(_addPropertiesItem);
				}
			}
			return;

		} else if (Utilities.canEdit(_node) && _readOnly) {
			// The post menu is told to reply to this node, so Reply opens choices for replying to
			// the shown object.
			PostMenuCreator menu = new PostMenuCreator();
			menu.setReplyToSelectedNode(true);
			menu.setNode(_node);
			replyAction.setMenuCreator(menu);
			_toolbarManager.add(_editAction);
			if (Utilities.canDelete(_node)) {
				ImageDescriptor delete = ImageDescriptor
						.createFromImage(ActivityshelfPlugin
								.getImage(ICON_DELETE));
				Action deleteAction = new Action(ActivityshelfPlugin
						.getResourceString("str.ae.client.context.text.delete"),
						delete) {
					@Override
					public void run() {
						delete();
					}
				};
				ActionContributionItem deleteActItem = new ActionContributionItem(
						deleteAction);
				deleteActItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);
				_toolbarManager.add(deleteActItem);
			}
			_toolbarManager.add(replyActItem);
			addMenuContributionsFromObjectHanlders();
		} else if (Utilities.canAddPermission(_node) && _readOnly) {
			PostMenuCreator menu = new PostMenuCreator();
			menu.setReplyToSelectedNode(true);
			menu.setNode(_node);
			replyAction.setMenuCreator(menu);
			_toolbarManager.add(replyActItem);
			if ("activities/task".equals(_node.getType())) {
				addMenuContributionsFromObjectHanlders();
			}
		}
		// Add Open in Notes toolbar item if this an email that belongs to current
		// user
		if ("activities/email".equals(_node.getType())) {
			String creatorEmail = _node.getCreated().getMemberProfile()
					.getEmail();
			String ownerEmail = null;
			// Open in Notes appears only when both emails are known and equal; a missing service
			// or profile leaves ownerEmail null and the button off.
			if (OAServiceManager.getOAService() != null
					&& OAServiceManager.getOAService().getMembershipProfile() != null)
				ownerEmail = OAServiceManager.getOAService()
						.getMembershipProfile().getEmail();
			if (ownerEmail != null && ownerEmail.equals(creatorEmail)) {
				ImageDescriptor notes = ImageDescriptor
						.createFromImage(ActivityshelfPlugin
								.getImage(ICON_NOTES));
				Action openInNotesAction = new Action(ActivityshelfPlugin
						.getResourceString("str.ae.client.tab.view.openinnotes"),
						notes) {
					public void run() {
						ObjectHandlerDelegate.openObjectInNotes(_node);
					}
				};
				ActionContributionItem openActItem = new ActionContributionItem(
						openInNotesAction);
				openActItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);
				_toolbarManager.add(openActItem);
			}
		}
	}

	/**
	 * Adds toolbar actions for the context menu contributions of the node.
	 * Running one of them also closes the tab.
	 */
	private void addMenuContributionsFromObjectHanlders() {
		// Only contributions backed by an ActionContributionItem are wrapped; others are skipped.
		// The wrapper copies only the text, so the new toolbar button has no image.
		final IContextMenuActionContributionItem[] objectActions = ObjectHandlerDelegate
				.getContextMenuContributions(_node);
		if (objectActions != null) {
			for (int i = 0; i < objectActions.length; i++) {
				if (objectActions[i].getContributionItem() instanceof ActionContributionItem) {
					final IAction oae = ((ActionContributionItem) objectActions[i]
							.getContributionItem()).getAction();
					_toolbarManager.add(new Action(oae.getText()) {
						@Override
						public void run() {
							oae.run();
							closeTab();
						}
					});
				}
			}
		}
	}

	/**
	 * Closes the tab only when deleteObjects reports success; a null node or a delete that returns
	 * false leaves it open.
	 */
	private void delete() {
		if (_node != null) {
			if (ObjectHandlerDelegate
					.deleteObjects(new NodeSummary[] { _node })) {
				closeTab();
			}
		}
	}

	/**
	 * True once Escape closed the tab through confirmEscapeKey; this class never resets it except
	 * through the setter.
	 */
	public boolean getEscapeKeyPressed() {
		return escapeKeyPressed;
	}

	public void setEscapeKeyPressed(boolean escapeKeyPressed) {
		this.escapeKeyPressed = escapeKeyPressed;
	}

	/**
	 * Escape traversal on the view content records the key, asks the view to confirm unsaved
	 * changes and closes the tab.
	 */
	private void confirmEscapeKey(Composite parent) {
		parent.addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event event) {
				if (event.detail == SWT.TRAVERSE_ESCAPE) {
					escapeKeyPressed = true;
					_part.setNeedsConfirmDialog(true);
					closeTab();
				}
			}
		});
	}

	/**
	 * Closing the tab means closing the page's current perspective with the given save flags; the
	 * view gets focus first.
	 */
	private void closeTab(boolean save, boolean forceSave) {
		_part.setFocus();
		_part.getViewSite().getPage().closePerspective(
				_part.getViewSite().getPage().getPerspective(), save, forceSave);
	}
	
	/**
	 * Both flags are passed as true, and the display filters are removed right after, so shortcut
	 * handling stops with the tab.
	 */
	public void closeTab() {
		closeTab(true, true);
		removeDisplayListener();
	}

	/**
	 * Set after the first create so later saves update instead of creating again, even while _node
	 * is still null.
	 */
	private boolean _hasBeenSaved = false;

	// This boolean will allow us to offer an object to the save action
	// and the save for node branch at the same time in the case of
	// create-new-object + control-s followed by regular save on the same
	// object.
	private boolean _isNewlyCreatedByCtlS = false;

	/**
	 * Saves the activity data only if the validation is not failed.
	 */
	public void saveActivityData() {
		// A null result sets the view's _validationError and skips saving; otherwise the same
		// create/update rules as the Ctrl+S action apply, without closing the tab or rebuilding
		// the toolbar.
		DisplayData dd = _dlg.getCompositeResults();

		if (dd == null) {
			_part._validationError = true;
			return;
		} else
			_part._validationError = false;

		if (!_hasBeenSaved && _node == null) {
			ObjectHandlerDelegate.createActivity(dd, _type, _parentActivity,
					_activityId);
			_hasBeenSaved = true;
			_isNewlyCreatedByCtlS = true;
		} else if (_isNewlyCreatedByCtlS) {
			_node = ObjectHandlerDelegate.getNode();
			ObjectHandlerDelegate.updateActivity(_node, dd);
			_isNewlyCreatedByCtlS = false;
		} else
			ObjectHandlerDelegate.updateActivity(_node, dd);
	}

	/**
	 * Resource keys passed to ActivityshelfPlugin.getImage for the toolbar icons.
	 */
	private final String ICON_NOTES = "image.notes";

	private final String ICON_DELETE = "image.delete";

	private final String ICON_SAVE = "image.save";

	private final String ICON_TRANSPARENT = "image.transparent";

	private final String ICON_FILE = "image.clip";

	private final String ICON_BOOKMARK = "image.bookmark";

	private final String ICON_CUSTOM = "image.custom.field";

	/**
	 * Stack state for read-only opening: _baseComposite holds _readOnlySC and _editableSC, and
	 * _stack.topControl picks which one shows.
	 */
	private StackLayout _stack;

	private Composite _editableComposite;

	private Composite _baseComposite;

	private ScrolledComposite _readOnlySC;

	private ScrolledComposite _editableSC;

	/**
	 * Dialog built for the editable page; the entry field actions use it when _dlg is the
	 * read-only entry variant.
	 */
	private BaseDialog _editableDlg;

	/**
	 * Both listeners are created once on first use and shared by every widget they are added to.
	 */
	private MouseAdapter _doubleClickEditListener = null;

	private KeyListener _controlSaveListener = null;

	private Action _saveAction, _saveAndCloseAction, _editAction;
	
	/**
	 * Set by the Escape handler; read through getEscapeKeyPressed.
	 */
	private boolean escapeKeyPressed = false;

	private ActivityDisplayMenu activityDisplayMenu;

	/**
	 * Builds the read-only page from _dlg and the editable page from a separate tool dialog, wires
	 * confirmation, Ctrl+S and double-click-to-edit, shows the read-only page and moves focus to
	 * the toolbar that holds Edit.
	 */
	private void createStackForROAndEditMode() {
		_parent.setLayout(noMarginGridLayout());
		_baseComposite = new Composite(_parent, SWT.NONE);
		_baseComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true, 1, 1));
		// Zero margins let the pages fill the view edge to edge; the instance initializer sets the
		// fields because StackLayout has only a no-argument constructor.
		_stack = new StackLayout() {
			{
				marginHeight = 0;
				marginWidth = 0;
			}
		};
		_baseComposite.setLayout(_stack);

		_readOnlySC = new ScrolledComposite(_baseComposite, SWT.V_SCROLL
				| SWT.H_SCROLL);
		_readOnlySC.setExpandHorizontal(true);
		_readOnlySC.setExpandVertical(true);
		_readOnlySC.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
				1, 1));

		_readOnlySC.setLayout(noMarginGridLayout());

		_readOnlySC.setBackground(_white);
		_parent.setBackground(_white);

		// Passing true asks the dialog for its read-only form.
		Composite comp = _dlg.getDialogAsComposite(_readOnlySC, true);
		_readOnlySC.setContent(comp);
		// Use layout data of fill, fill, true, true here so
		// the widget's content changes size when the shell changes size.
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		_readOnlySC.setMinSize(comp.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		_editableComposite = createEditableScrolledComposite(_dlg);
		Shell sh = _part.getViewSite().getShell();
		_confirmHelper = new ConfirmationHelper(sh);
		_confirmHelper.setBaseDialog(_dlg);
		_confirmHelper.addWidgetListeners(_parent);
		addControlSaveListeners(_readOnlySC);

		// Add confirmation helper for editable composite
		if (_editableComposite != null) {
			_confirmHelper.addWidgetListeners(_editableComposite);
			if (_editableDlg != null && _editableDlg instanceof EntryDialog)
				((EntryDialog) _editableDlg).setConfirmationHelper(_confirmHelper);
			addControlSaveListeners(_editableComposite);
		}

		// Once all the widgets are added to confirmation helper, set them to
		// the _part.
		_part.setConfirmHelper(_confirmHelper);
		_part.setHelper(this);
		confirmEscapeKey(_parent);

		// Double clicking the read-only composite switches to edit mode
		if (Utilities.canEdit(_node))
			addDoubleClickListeners(comp);

		// The read-only page shows first; the Edit action later raises _editableSC.
		_stack.topControl = _readOnlySC;
		_baseComposite.layout(true);
		_parent.layout(true);
		_part.getViewSite().getShell().layout(true);
		_part.getViewSite().getShell().redraw();
		_part.getViewSite().getShell().update();
		_part.getViewSite().getActionBars().updateActionBars();
		
		
		// Give the focus to the toolbar that holds the edit button.
		try {
			// The toolbar is looked up among the children two levels above _parent, and a toolbar
			// with an item whose label equals the Edit text gets focus. Any exception in this walk
			// is logged and the view still opens.
			Control[] composites = _parent.getParent().getParent().getChildren();
			for(int i=0; i<composites.length; i++){
				Control comp1 = composites[i];
				if(comp1 instanceof SToolBar){
					if(((SToolBar)comp1).getItems().length>0){
						for(int j=0; j<((SToolBar)comp1).getItems().length; j++){
							SToolItem item = ((SToolBar)comp1).getItem(j);
							if(item!=null){
								String text = item.getText();
								if(text!=null&&text.equals(ActivityshelfPlugin.getResourceString("str.ae.client.tab.view.edit"))){
									((SToolBar) comp1).forceFocus();
									break;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic", e);
		}
	}

	/**
	 * Creates the editable scrolled composite
	 */
	private ScrolledComposite createEditableScrolledComposite(BaseDialog dlg) {
		// Returns null when ObjectHandlerDelegate has no editing tool for the type. Tasks on a
		// server whose trimmed version string compares at or above "2.0" use the
		// "activities/task2.0" tool; for example "2.5" does. The comparison is on strings,
		// character by character.
		DisplayData dd = dlg.getDisplayData();
		String activityType = _node.getType();
		if (activityType != null && activityType.equals("activities/task")) {
			try {
				String ver = OAServiceManager.getOAService().getServerVersion();
				if (ver != null && ver.trim().compareTo("2.0") >= 0) {
					activityType = "activities/" + "task2.0";
				}
			} catch(OpenActivitiesException e){
				e.printStackTrace();
			}
		}
		_editableDlg = ObjectHandlerDelegate.getTool(activityType, true);
		if (_editableDlg == null)
			return null;
		// The editable dialog starts from the read-only dialog's display data, so both pages show
		// the same values.
		_editableDlg.setData(dd);
		_editableDlg.setIcon(ObjectHandlerDelegate.getIcon(activityType));
		// Orientation follows the currently active shell.
		int orStyle = Utilities.getOrientationStyle(Display.getCurrent().getActiveShell());
		_editableDlg.setOrientation(orStyle);
		// Add a scrolled composite for the data entry composite.
		_editableSC = new ScrolledComposite(_baseComposite, SWT.V_SCROLL
				| SWT.H_SCROLL);
		_editableSC.setExpandHorizontal(true);
		_editableSC.setExpandVertical(true);
		_editableSC.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
				1, 1));

		_editableSC.setLayout(noMarginGridLayout());
		_editableSC.setBackground(_white);

		// Create the contents for the new scrolled composite.
		Composite noteComp = null;
		// Entry dialogs get the node being edited.
		if (_editableDlg instanceof EntryDialog)
			((EntryDialog) _editableDlg).setNodeForEditMode(_node);
		// Entry dialogs are told which node they edit before their content is built.
		noteComp = _editableDlg.getDialogAsComposite(_editableSC);
		_editableSC.setContent(noteComp);
		// Use layout data of fill, fill, true, true here so
		// the widget's content changes size when the shell
		// changes size.
		noteComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1,
				1));
		_editableSC.setMinSize(noteComp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		return _editableSC;
	}

	/**
	 * Create Drop down button for display order preference
	 * 
	 */
	private void createDisplayDropDownToolbarButton() {
		// Only activities (type "application/activity") get the display drop-down; its menu is
		// built from _dlg and kept in activityDisplayMenu. As with Reply, a click on the button
		// body opens the menu.
		Action arrowAction = null;
		if (_type != null && _toolbarManager != null) {
			if (_type.equals("application/activity")) {
				this.activityDisplayMenu = new ActivityDisplayMenu(_dlg);
				arrowAction = new Action(
						ActivityshelfPlugin
								.getResourceString(
										ActivityshelfPlugin
												.getResourceString("str.ae.client.text.display")),
						Action.AS_DROP_DOWN_MENU) {
					@Override
					public void runWithEvent(Event e) {
						if (e.detail != SWT.ARROW) {
							// Action button clicked
							Event ev = new Event();
							ev.type = SWT.Selection;
							ev.widget = e.widget;
							ev.detail = SWT.ARROW;
							e.widget.notifyListeners(SWT.Selection, ev);
						} else {
							// Arrow clicked
							super.runWithEvent(e);
						}
					}
				};
				arrowAction.setImageDescriptor(ImageDescriptor
						.createFromImage(ActivityshelfPlugin
								.getImage(ICON_TRANSPARENT)));
				final ActionContributionItem replyActItem = new ActionContributionItem(
						arrowAction);
				replyActItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);
				arrowAction.setMenuCreator(this.activityDisplayMenu);
				_toolbarManager.add(replyActItem);
			}
		}
	}

	private void updateControlSaveKeyAction(Composite comp) {
		if (comp == null) {
			return;
		}
		Control[] controls = comp.getChildren();
		for (int i = 0; i < controls.length; i++) {
			if (controls[i] instanceof Composite) {
				updateControlSaveKeyAction((Composite) controls[i]);
			}
		}
	}

	/**
	 * Walks the widget tree depth first and adds the shared Ctrl+S listener to every rich text
	 * editor, Text and Button found. Only widgets present at call time are covered.
	 */
	private void addControlSaveListeners(Composite comp) {
		Control[] controls = comp.getChildren();
		for (int i = 0; i < controls.length; i++) {
			if (controls[i] instanceof Composite) {
				addControlSaveListeners((Composite) controls[i]);
			}
			if (controls[i] instanceof RichTextEditor) {
				setControlSaveKeyAction((RichTextEditor) controls[i]);
			} else if (controls[i] instanceof Text) {
				setControlSaveKeyAction((Text) controls[i]);
			} else if (controls[i] instanceof Button) {
				setControlSaveKeyAction((Button) controls[i]);
			}
		}
	}

	/**
	 * One key listener is created lazily and reused. The modifier mask must equal COMMAND on macOS
	 * or CTRL elsewhere exactly, so Ctrl+Shift+S does not save; both 's' and 'S' key codes are
	 * accepted.
	 */
	private void setControlSaveKeyAction(Object control) {
		if (_controlSaveListener == null) {
			_controlSaveListener = new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					// Ctrl+S (Command+S on Mac) runs the save action
					if (Platform.getOS().equalsIgnoreCase("macosx")) {
						if (e.stateMask == SWT.COMMAND
								&& (e.keyCode == 's' || e.keyCode == 'S')) {
							_saveAction.run();
						}
					} else {
						if (e.stateMask == SWT.CTRL
								&& (e.keyCode == 's' || e.keyCode == 'S')) {
							_saveAction.run();
						}
					}

				}
			};
		}
		if (control instanceof Text)
			((Text) control).addKeyListener(_controlSaveListener);
		else if (control instanceof RichTextEditor)
			((RichTextEditor) control).addKeyListener(_controlSaveListener);
		else if (control instanceof Button)
			((Button) control).addKeyListener(_controlSaveListener);
	}

	/**
	 * Adds the shared double-click listener to every nested Composite, Text, Button and Label, and
	 * a document listener to rich text editors, all running the Edit action.
	 */
	private void addDoubleClickListeners(Composite comp) {
		Control[] controls = comp.getChildren();
		for (int i = 0; i < controls.length; i++) {
			if (controls[i] instanceof Composite) {
				setDoubleClickEditAction((Composite) controls[i]);
				addDoubleClickListeners((Composite) controls[i]);
			}
			if (controls[i] instanceof RichTextEditor) {
				addRTEDoubleClickListener((RichTextEditor) controls[i]);
			} else if (controls[i] instanceof Text) {
				setDoubleClickEditAction((Text) controls[i]);
			} else if (controls[i] instanceof Button) {
				setDoubleClickEditAction((Button) controls[i]);
			} else if (controls[i] instanceof Label) {
				setDoubleClickEditAction((Label) controls[i]);
			}
		}
	}

	/**
	 * Every widget passed here gets the same listener, which runs the Edit action on a
	 * double-click.
	 */
	private void setDoubleClickEditAction(Object control) {
		if (_doubleClickEditListener == null) {
			_doubleClickEditListener = new MouseAdapter() {
				public void mouseDoubleClick(MouseEvent e) {
					_editAction.run();
				}
			};
		}
		if (control instanceof Composite)
			((Composite) control).addMouseListener(_doubleClickEditListener);
		else if (control instanceof Control)
			((Control) control).addMouseListener(_doubleClickEditListener);
		else if (control instanceof Label)
			((Label) control).addMouseListener(_doubleClickEditListener);
	}

	/**
	 * Listens for the "dblclick" event of the editor's DOM document, which also runs the Edit
	 * action.
	 */
	private void addRTEDoubleClickListener(RichTextEditor control) {
		control.addDocumentEventListener("dblclick",
				new EventListener() {
					@Override
					public void handleEvent(org.w3c.dom.events.Event evt) {
						_editAction.run();
					}
				});
	}

	/**
	 * Sets the grouping parameters for the switcher. If an activities
	 * perspective is already open, the view is grouped into it; otherwise
	 * the view is opened in tab mode.
	 * 
	 * @param param
	 */
	private SwitcherParam setGroupingParameter(SwitcherParam param) {
		// Returns null when the active window has no active page. Mode 2 with the found
		// perspective id groups the view into it; group style 0 is set in both cases.
		IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench(
				).getActiveWorkbenchWindow();
		IWorkbenchPage activePage = workbenchWindow.getActivePage();
		if (activePage == null) {
			return null;
		}
		activePage.getOpenPerspectives();
		String perspectiveId = null;
		if ((perspectiveId = getActivitiesPerspectiveID()) != null) {
			param.setPerspectiveId(perspectiveId);
			param.setMode(2);
			SwitcherGroupInfo groupinfo = new SwitcherGroupInfo();
			groupinfo.setGroupStyle(0);
			param.setGroupInfo(groupinfo);

		} else {
			SwitcherGroupInfo groupinfo = new SwitcherGroupInfo();
			param.setMode(1);
			groupinfo.setGroupStyle(0);
			param.setGroupInfo(groupinfo);
		}

		return param;

	}

	/**
	 * Returns the id of an open perspective in the active workbench window
	 * whose id contains the view id, or null if there is none.
	 */
	private String getActivitiesPerspectiveID() {
		IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench(
				).getActiveWorkbenchWindow();
		IWorkbenchPage activePage = workbenchWindow.getActivePage();
		if (activePage == null) {
			return null;
		}
		IPerspectiveDescriptor[] perspectiveDescriptors = activePage
				.getOpenPerspectives();
		String id = null;
		for (int i = 0; i < perspectiveDescriptors.length; i++) {
			id = perspectiveDescriptors[i].getId();

			// Substring match: any open perspective whose id contains the full view id counts, and
			// the first one in the page's order wins.
			if (id.indexOf(viewPrimaryId) > -1) {
				return id;

			}
		}

		return null;

	}

	public NodeSummary getNode() {
		return _node;
	}

	public boolean isReadOnly() {
		return _readOnly;
	}

	/**
	 * Post field actions for entry field entry dialogs pop up.
	 */
	private Action _addPropertiesAction;

	private ActionContributionItem _attachFileActContribute,
			_createBookmarkActContribute, _addPropertiesItem;

	/**
	 * Creates the attach-file, bookmark and add-properties items, kept in fields so toolbar
	 * rebuilds reuse them. Attach and bookmark add widgets to the dynamic area of _dlg when it is
	 * an editable entry dialog, or of _editableDlg when _dlg is the read-only entry variant.
	 */
	private void createEntryFieldActions() {
		// Create Attach file action
		ImageDescriptor attachFile = ImageDescriptor
				.createFromImage(ActivityshelfPlugin.getImage(ICON_FILE));
		Action attachFileAction = new Action(ActivityshelfPlugin
				.getResourceString("str.ae.client.entry.dialog.attach.file")) {
			public void run() {
				if (_dlg instanceof EntryDialog) {
					Composite bottomComp = ((EntryDialog) _dlg)
							.getDynamicComposite().createFileWidgets(null, null);
					updateControlSaveKeyAction(bottomComp);
				} else if (_dlg instanceof EntryDialogReadOnly) {
					((EntryDialog) _editableDlg).getDynamicComposite()
							.createFileWidgets(null, null);
				}
			}
		};
		_attachFileActContribute = new ActionContributionItem(attachFileAction);
		_attachFileActContribute.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		attachFileAction.setImageDescriptor(attachFile);

		// Create add/edit URL action for URL bookmarking
		ImageDescriptor addBookmark = ImageDescriptor
				.createFromImage(ActivityshelfPlugin.getImage(ICON_BOOKMARK));
		Action createBookmarkAction = new Action(ActivityshelfPlugin
				.getResourceString("str.ae.client.entry.dialog.add.bookmark")) {
			public void run() {
				if (_dlg instanceof EntryDialog) {
					Composite bottomComp = ((EntryDialog) _dlg)
							.getDynamicComposite().createBookmarkWidgets(null,
									null);
					updateControlSaveKeyAction(bottomComp);
				} else if (_dlg instanceof EntryDialogReadOnly) {
					((EntryDialog) _editableDlg).getDynamicComposite()
							.createBookmarkWidgets(null, null);
				}
			}
		};
		createBookmarkAction.setImageDescriptor(addBookmark);
		_createBookmarkActContribute = new ActionContributionItem(
				createBookmarkAction);
		_createBookmarkActContribute.setMode(ActionContributionItem.MODE_FORCE_TEXT);

		// Add properties is a drop-down whose menu is set where it is added to the toolbar; a
		// click on the body opens that menu like Reply.
		_addPropertiesAction = new Action(ActivityshelfPlugin
				.getResourceString("str.ae.client.entry.dialog.add.properties"),
				Action.AS_DROP_DOWN_MENU) {
			@Override
			public void runWithEvent(Event e) {
				if (e.detail != SWT.ARROW) {
					// Action button clicked
					Event ev = new Event();
					ev.type = SWT.Selection;
					ev.widget = e.widget;
					ev.detail = SWT.ARROW;
					e.widget.notifyListeners(SWT.Selection, ev);
				} else {
					// Arrow clicked
					super.runWithEvent(e);
				}
			}
		};

		ImageDescriptor addProperties = ImageDescriptor
				.createFromImage(ActivityshelfPlugin
						.getImage(ICON_CUSTOM));
		_addPropertiesAction.setImageDescriptor(addProperties);
		_addPropertiesItem = new ActionContributionItem(_addPropertiesAction);
		_addPropertiesItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);
	}

	/**
	 * Public field creators for callers holding this helper: each adds widgets to the same dynamic
	 * area the entry actions use, choosing _dlg or _editableDlg the same way.
	 */
	public void createDateField() {
		if (_dlg instanceof EntryDialog) {
			Composite bottomComp = ((EntryDialog) _dlg).getDynamicComposite()
					.createDueDateWidgets(null, null);
			updateControlSaveKeyAction(bottomComp);
		} else if (_dlg instanceof EntryDialogReadOnly) {
			((EntryDialog) _editableDlg).getDynamicComposite()
					.createDueDateWidgets(null, null);
		}
	}

	public void createTextField() {
		if (_dlg instanceof EntryDialog) {
			Composite bottomComp = ((EntryDialog) _dlg).getDynamicComposite()
					.createTextWidgets(null, null);
			updateControlSaveKeyAction(bottomComp);
		} else if (_dlg instanceof EntryDialogReadOnly) {
			((EntryDialog) _editableDlg).getDynamicComposite()
					.createTextWidgets(null, null);
		}
	}

	public void createNameField() {
		if (_dlg instanceof EntryDialog) {
			Composite bottomComp = ((EntryDialog) _dlg).getDynamicComposite()
					.createNameWidgets(null, null);
			updateControlSaveKeyAction(bottomComp);
		} else if (_dlg instanceof EntryDialogReadOnly) {
			((EntryDialog) _editableDlg).getDynamicComposite()
					.createNameWidgets(null, null);
		}
	}

	private Image _icon;

	/**
	 * View id passed to the switcher and stored on the view; an open perspective whose id contains
	 * it is the grouping target.
	 */
	private String viewPrimaryId = "com.ibm.openactivities.client.common.ActivitiesDialogView";

	/**
	 * Collects the dialog results in the UI thread, then creates or updates
	 * the activity synchronously.
	 */
	public void saveActivityDataSynchronously() {
		// Results are read inside a UIJob so widget access runs on the UI thread; join blocks the
		// caller until the job ends, so this is meant for a thread other than the UI thread.
		UIJob dialogJob = new UIJob("") {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {

				DisplayData b = _dlg.getCompositeResults();
				return new JobStatus(b);
			}
		};
		dialogJob.schedule();
		try {
			dialogJob.join();
		} catch (InterruptedException e) {
			ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic", e);
		}
		// If the wait was interrupted or the job gave no JobStatus holding DisplayData, dd stays
		// null and nothing is saved.
		IStatus stat = dialogJob.getResult();
		DisplayData dd = null;
		if (stat instanceof JobStatus) {
			JobStatus result = (JobStatus) stat;
			if (result.getData() instanceof DisplayData)
				dd = (DisplayData) result.getData();
		}
		// Same create/update rules as Save & Close, but through the synchronous delegate calls.
		if (dd != null) {
			if (_node == null && !_hasBeenSaved) {
				ObjectHandlerDelegate.createActivitySynchronously(dd, _type,
						_parentActivity, _activityId);
				_node = ObjectHandlerDelegate.getNode();
				_hasBeenSaved = true;
			} else {
				if (_isNewlyCreatedByCtlS) {
					_node = ObjectHandlerDelegate.getNode();
					_isNewlyCreatedByCtlS = false;
				}
				ObjectHandlerDelegate.updateActivitySynchronously(_node, dd);
			}
		}
	}

	/**
	 * Kept from the last show call; the tooltip and shortcut code re-read the view from it.
	 */
	private SwitcherResult result;

	private SwitcherParam switchParam;

	/**
	 * True while the numbered tooltips are shown, so focus changes only hide them when needed.
	 */
	private boolean shortcutToolTipsVisible;

	/**
	 * Number of numbered tooltips, shown over toolbar items 1 to 5.
	 */
	private static final int TOOLBAR_TOOLTIPS = 5;

	private Listener displayKeyListener;

	private Display display;

	/**
	 * Tooltip shells are created on first use and disposed in dispose.
	 */
	private Shell[] toolBarToolTips = null;

	private static final boolean isGtk = "gtk".equalsIgnoreCase(SWT
			.getPlatform());

	/**
	 * This method returns SwitcherResult Object.
	 */
	public SwitcherResult getSwitcherResult() {
		return result;

	}

	public SwitcherParam getSwitchParam() {
		return switchParam;

	}

	/**
	 * 
	 * This method removes the display filters added in openInTabView method.
	 * 
	 */

	public void removeDisplayListener() {
		// Removes the same cached listener for each type added in openInTabView; nothing is
		// removed once the display is disposed, and any exception is logged.
		try {
			if (getDisplayListener() != null) {
				if(!display.isDisposed()){
					display.removeFilter(SWT.KeyDown, getDisplayListener());
					display.removeFilter(SWT.KeyUp, getDisplayListener());
					display.removeFilter(SWT.MouseDown, getDisplayListener());
					display.removeFilter(SWT.Traverse, getDisplayListener());
					display.removeFilter(SWT.Deactivate, getDisplayListener());
					display.removeFilter(SWT.Move, getDisplayListener());

					if (isGtk)
						display.removeFilter(SWT.FocusOut, getDisplayListener());
				}
			}
		} catch (Exception e) {
			ActivityshelfPlugin.getLogger().log(Level.SEVERE,
					"err.removeDisplayListener", e);
		}
	}

	/**
	 * defining display listener.
	 */
	private Listener getDisplayListener() {
		// Events are ignored while a shell other than the view's is active, and visible tooltips
		// are hidden. Alt pressed alone (key code ALT, no character) shows the tooltips; any other
		// key down hides them. Each key event also goes to processShortcutKey, and key up hides
		// tooltips unless it is Escape. Clicks, traversal, deactivation, moves and GTK focus loss
		// hide them.
		if (displayKeyListener == null) {
			displayKeyListener = new Listener() {
				@Override
				public void handleEvent(Event event) {
					if (_part != null && _part.getViewSite() != null) {

						if (event != null && event.display != null
								&& _part.getViewSite().getShell() != event.display.getActiveShell()) {

							if (shortcutToolTipsVisible)
								showShortcutToolTips(false);
							return;
						}

					}

					switch (event.type) {
					case SWT.KeyDown:
						showShortcutToolTips(event.keyCode == SWT.ALT
								&& event.character == 0);
						processShortcutKey(event);
						break;
					case SWT.KeyUp:
						if (event.keyCode != SWT.ESC) {
							showShortcutToolTips(false);
							processShortcutKey(event);
						}
						break;
					case SWT.Traverse:
					case SWT.MouseDown:
					case SWT.Deactivate:
					case SWT.Move:
					case SWT.FocusOut:
						if (shortcutToolTipsVisible) {
							showShortcutToolTips(false);
						}
						break;
					}

				}
			};

		}
		return displayKeyListener;
	}

	/**
	 * Disposing resources.
	 */
	public void dispose() {
		// Removes the filters, then disposes any live tooltip shells and drops the array so a
		// later showShortcutToolTips would build new ones.
		removeDisplayListener();

		if (toolBarToolTips != null) {
			for (int i = 0; i < toolBarToolTips.length; i++) {
				if (toolBarToolTips[i] != null
						&& !toolBarToolTips[i].isDisposed())
					toolBarToolTips[i].dispose();
			}
			toolBarToolTips = null;
		}

	}

	/**
	 * Creates five on-top shells labeled 1 to 5 on first use, then shows or hides them over the
	 * first child of the view's toolbar area when that child is a toolbar.
	 */
	private void showShortcutToolTips(boolean show) {
		if (toolBarToolTips == null) {
			toolBarToolTips = new Shell[TOOLBAR_TOOLTIPS];
			for (int i = 0; i < toolBarToolTips.length; i++) {
				toolBarToolTips[i] = new Shell(_part.getViewSite().getShell(),
						SWT.ON_TOP);
				Label label = new Label(toolBarToolTips[i], SWT.CENTER);
				label.setForeground(display
						.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
				label.setBackground(display
						.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
				label.setText(Integer.toString(i + 1));
				Point size = label.computeSize(SWT.DEFAULT, SWT.DEFAULT);
				// Example: a label measuring 7 by 15 becomes 15 by 15, so each tooltip is square.
				size.x = size.y = Math.max(size.x, size.y);
				label.setSize(size);
				toolBarToolTips[i].pack();
				Rectangle shellRect = toolBarToolTips[i].getClientArea();
				label.setSize(shellRect.width, shellRect.height);
			}
		}

		try {

			if (result != null && result.getViewReference() != null) {

				// The view is fetched again from the switcher result, so _part and _parent follow
				// the current view instance.
				_part = (DialogView) result.getViewReference().getView(true);
				if (_part != null
						&& _part.getParentComposite() != null
						&& !_part.getParentComposite().toString().contains(
								"Dispose")) {

					_parent = _part.getParentComposite();

					Control[] composites = _parent.getParent().getParent()
							.getChildren();
					Control comp = composites[0];
					SToolBar tb = null;

					if (comp instanceof SToolBar) {
						tb = (SToolBar) comp;
						int toolbarItemCount = tb.getItemCount();

						// Tooltip i sits at the top-left corner of toolbar item i, in display
						// coordinates; with three toolbar items, tooltips 4 and 5 stay hidden.
						for (int i = 0; i < toolBarToolTips.length; i++) {
							if (show && i < toolbarItemCount) {
								final Rectangle bounds = tb.getItem(i)
										.getBounds();
								Point p = new Point(bounds.x, bounds.y);
								toolBarToolTips[i].setLocation(tb.toDisplay(p));
								toolBarToolTips[i].setVisible(true);
							} else
								toolBarToolTips[i].setVisible(false);
						}
					}

					shortcutToolTipsVisible = show;
				}
			}

		} catch (Exception e) {
			ActivityshelfPlugin.getLogger().log(Level.SEVERE,
					"err.generic", e);
		}

	}

	/**
	 * This method sends the hover item along with the action of the item
	 * according to the input integer.
	 * 
	 * @param event
	 */

	private boolean processShortcutKey(Event event) {
		// Runs Alt+digit shortcuts: Alt+3 hovers the third toolbar item and sends the toolbar an
		// event of the same type carrying Enter, or Down arrow when the item is a drop-down. The
		// modifier mask must be exactly ALT. Returns whether an event was sent.
		boolean didIt = false;
		if (event.stateMask == SWT.ALT) {
			int toolBarNumber;
			try {
				// A non-digit character gives -1 and Alt+0 gives 0; both are ignored, and numbers
				// above the toolbar's item count do nothing.
				toolBarNumber = Integer.parseInt(Character
						.toString(event.character));
			} catch (NumberFormatException e) {
				toolBarNumber = -1;
			}
			if (toolBarNumber > 0) {
				try {
					if (result == null || result.getViewReference() == null)
						return didIt;
					_part = (DialogView) result.getViewReference().getView(
							true);
					if (_part == null)
						return didIt;

					_parent = _part.getParentComposite();
					Control[] composites = _parent.getParent().getParent()
							.getChildren();
					Control comp = composites[0];
					SToolBar tb = null;

					if (comp instanceof SToolBar) {
						tb = (SToolBar) comp;

						if (toolBarNumber <= tb.getItemCount()) {
							SToolItem item = tb.getItem(toolBarNumber - 1);
							final boolean isDropDown = (item.getStyle() & SWT.DROP_DOWN) == SWT.DROP_DOWN;
							tb.setHoverItem(item);
							Event event2 = new Event();
							event2.type = event.type;
							event2.gc = event.gc;
							if (isDropDown) {
								event2.keyCode = SWT.ARROW_DOWN;
							} else {
								event2.character = SWT.CR;
							}
							if (!display.isDisposed()) {

								tb.notifyListeners(event2.type, event2);
								didIt = true;
							}
						}
					}
				} catch (SWTException e) {
					Logger logger = ActivityshelfPlugin.getLogger();
					if (logger.isLoggable(Level.INFO))
						logger.log(Level.INFO, "err.generic", e);
				}
			}
		}
		return didIt;
	}

	/**
	 * A one-column grid layout without margins (GridLayout is final, so it is set up here).
	 */
	private static GridLayout noMarginGridLayout() {
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		return layout;
	}

}
