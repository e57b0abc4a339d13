/*
 * Builds and drives the title bar of an activity panel: a stack of two title composites, one with
 * just a title and one with a title plus an Add/Display/More button row, and the parent panel's
 * display type picks which one shows. The class registers with the ActivityPanel and rebuilds the
 * title on display mode and display type changes. It is also the selection listener for its
 * buttons and menu items, and it dispatches on the "id" string stored as widget data. The Add and
 * Display menus are rebuilt on every click, while the More menu is built once and patched whenever
 * it is shown. Membership changes run in Jobs, which schedule UIJobs to switch the panel to the
 * members view.
 */
package com.ibm.openactivities.client.common.components;

import static com.ibm.openactivities.client.common.ActivityshelfPlugin.getImage;
import static com.ibm.openactivities.client.common.ActivityshelfPlugin.getResourceString;

import com.ibm.lconn.client.base.common.platform.BiDiUtils;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.actions.MenuCreator;
import com.ibm.openactivities.client.common.actions.PostMenuCreator;
import com.ibm.openactivities.client.common.components.ActivityPanel.DisplayMode;
import com.ibm.openactivities.client.common.components.ActivityPanel.DisplayType;
import com.ibm.openactivities.client.common.components.ActivityPanel.IActivityPanelListener;
import com.ibm.openactivities.client.common.dialog.AddMembersDialog;
import com.ibm.openactivities.client.common.dialog.DisplayData;
import com.ibm.openactivities.client.common.dialog.DlgConst;
import com.ibm.openactivities.client.common.dialog.MembershipHelper;
import com.ibm.openactivities.client.common.dialog.PublicAccessDialog;
import com.ibm.openactivities.client.common.dialog.TagDialog;
import com.ibm.openactivities.client.common.dnd.DropZone;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.ui.AnimatedGif;
import com.ibm.openactivities.client.common.ui.IContextMenuActionContributionItem;
import com.ibm.openactivities.client.common.util.FontHelper;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.FieldTextValue;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.rcp.swt.swidgets.SButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.progress.UIJob;

public class PanelTitleArea implements IActivityPanelListener, SelectionListener { 

	/**
	 * These ids are stored as "id" data on buttons and menu items, and widgetSelected compares
	 * against them to pick the action; an item whose id matches no branch there does nothing.
	 */
	private static String ID_BUTTON_ADD = "IdButtonAdd"; //$NON-NLS-1$
	private static String ID_BUTTON_DISPLAY = "IdButtonDisplay"; //$NON-NLS-1$
	private static String ID_BUTTON_MORE = "IdButtonMore"; //$NON-NLS-1$
	private static String ID_MENUITEM_LISTVIEW = "IdMenuItemListView"; //$NON-NLS-1$
	private static String ID_MENUITEM_OUTLINEVIEW = "IdMenuItemOutlineView"; //$NON-NLS-1$
	private static String ID_MENUITEM_TODOVIEW = "IdMenuItemToDoView"; //$NON-NLS-1$
	private static String ID_MENUITEM_MEMBERSVIEW = "IdMenuItemMembersView"; //$NON-NLS-1$
	private static String ID_MENUITEM_ADDMEMBERS = "IdMenuItemAddMembers"; //$NON-NLS-1$
	private static String ID_MENUITEM_OPEN_BROWSER = "IdMenuItemOpenInBrowser"; //$NON-NLS-1$
	private static String ID_MENUITEM_EDIT = "IdMenuItemEdit"; //$NON-NLS-1$
	private static String ID_MENUITEM_EDITTAGS = "IdMenuItemEditTags"; //$NON-NLS-1$
	private static String ID_MENUITEM_DELETE = "IdMenuItemDelete"; //$NON-NLS-1$
	private static String ID_MENUITEM_DYNAMIC = "IdMenuItemMoreMenuDynamic"; //$NON-NLS-1$
	private static String ID_MENUITEM_PUBLICACCESS = "IdMenuItemPublicAccess"; //$NON-NLS-1$
	private static String ID_MENUITEM_SECTIONVIEW = "IdMenuItemSectionsView"; //$NON-NLS-1$
	private static String ID_MENUITEM_ADD_SECTION = "IdMenuItemAddSection"; //$NON-NLS-1$
	private static String ID_MENUITEM_ADD_TEMPLATE_BASED_ENTRY = "IdMenuItemAddTemplateBasedEntry"; //$NON-NLS-1$
	/**
	 * Resolved once when the class loads; the More menu's show listener swaps between these two
	 * labels depending on whether the root node is deleted.
	 */
	private static String LABEL_MENUITEM_DELETE = ActivityshelfPlugin.getResourceString("str.ae.client.more.menu.delete"); //$NON-NLS-1$
	private static String LABEL_MENUITEM_UNDELETE = ActivityshelfPlugin.getResourceString("str.ae.client.more.menu.restore"); //$NON-NLS-1$
	/**
	 * Caller-supplied container; the title area and its separator are created inside it, and it
	 * gets the wait cursor while a title composite shows the busy animation.
	 */
	private Composite _rootPanel;
	private ActivityPanel _parent;
	/**
	 * Holds both TitleComposites; its StackLayout's topControl decides which one is visible, and
	 * the set/clear helpers below act only on that visible one.
	 */
	private Composite _titleDropAreaComposite;
	private StackLayout _stackLayout;
	private TitleComposite _titleOnlyComposite;
	/**
	 * Shown for ACTIVITY_CONTENT; it hosts the button row under the title, while
	 * _titleOnlyComposite serves the other display types.
	 */
	private TitleComposite _titleAndActionsComposite;
	private SButton _buttonAdd;
	private SButton _buttonDisplay;
	private SButton _buttonMore;
	private MenuItem _menuItemListView;
	private MenuItem _menuItemOutlineView;
	private MenuItem _menuItemToDoView;
	private MenuItem _menuItemMembersView;
	/**
	 * The Add Members, Public Access and Add Section items are recreated on each Add click, so
	 * these fields are null until the first click and then point at the latest menu; setRoot
	 * null-checks them for that reason.
	 */
	private MenuItem _menuItemAddMember;
	private MenuItem _menuItemEdit;
	private MenuItem _menuItemEditTags;
	private MenuItem _menuItemDelete;
	private MenuItem _menuItemSectionsView;
	private MenuItem _menuItemOpenInBrowser;
	private MenuItem _menuItemPublicAccess;
	private MenuItem _menuItemAddSection;
	/**
	 * The More menu's show listener can dispose and recreate this item depending on the server's
	 * email setting, so users must check isDisposed.
	 */
	private MenuItem _forwardLink;
	/**
	 * Node the title actions operate on; updateTitleArea clears it and sets it from the parent's
	 * current activity only for ACTIVITY_CONTENT, and setRoot replaces it directly.
	 */
	private NodeSummary _rootNode;
	/**
	 * Cached role for _rootNode; setRoot and the Add click refresh it, and the member handlers
	 * compute it only when it is still null.
	 */
	private String _userRole;
	/**
	 * Read only when the Display menu is built, to preselect the matching radio item; it changes
	 * when a view is chosen or a membership job finishes.
	 */
	private ActivityPanel.DisplayMode _currentDisplayMode;
	/**
	 * Holds every DropZone made by makeDropZone, so enableDropZones can switch the whole title
	 * area on or off at once.
	 */
	private ArrayList<DropZone> dropzones;
	/**
	 * While true, the More menu's show listener inserts a separator after each plain
	 * (non-cascading) plugin action it adds.
	 */
	private boolean showSeperator = true;
	/**
	 * Widgets are built before the panel listener is registered, so a mode or type callback
	 * arriving later finds _stackLayout and the buttons already in place.
	 */
	PanelTitleArea(ActivityPanel activityPanel, Composite parent) {
		_rootPanel = parent;
		_parent = activityPanel;
		dropzones = new ArrayList<DropZone>();
		createTitleArea();
		_parent.addPanelListener(this);
	}

	private void createTitleArea() {
	   // Used as the text colour of both title composites.
	   Color barColor = FontHelper.getCustomColor(0x80, 0x90, 0xa0, 21);
		_titleDropAreaComposite = new Composite(_rootPanel, SWT.NONE);
		_titleDropAreaComposite.setBackground(_parent.getPanelBackgroundColor());
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		_titleDropAreaComposite.setLayout(layout);
		// FILL_HORIZONTAL lets the title area stretch across _rootPanel; the GridLayout set above
		// is replaced by the StackLayout a few lines down.
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		_titleDropAreaComposite.setLayoutData(layoutData);
		// Drop zones are registered on the container and then on its child controls, so a drop
		// over any part of the title reaches a DropZone bound to the parent panel.
		makeDropZone(_titleDropAreaComposite);		
		_stackLayout = new StackLayout();
		_titleDropAreaComposite.setLayout(_stackLayout);
		_titleOnlyComposite = new TitleComposite(_titleDropAreaComposite, SWT.NONE, FontHelper.getFont(FontHelper.FONT_STYLE_BOLD | FontHelper.FONT_SIZE_LARGE), barColor);
		_titleAndActionsComposite = new TitleComposite(_titleDropAreaComposite, SWT.NONE, FontHelper.getFont(FontHelper.FONT_STYLE_BOLD | FontHelper.FONT_SIZE_LARGE), barColor);		
		makeDropZone(_titleOnlyComposite);
		makeDropZone(_titleAndActionsComposite);
		// Must come before updateTitleArea, which calls _buttonAdd.setEnabled in the
		// ACTIVITY_CONTENT case and would hit a null button otherwise.
		addTitleAreaActions();
		updateTitleArea();
		_parent.createSeparator(_rootPanel, SWT.HORIZONTAL);
	}

	/**
	 * Wraps a control in a DropZone tied to the parent panel and records it so enableDropZones can
	 * toggle it later.
	 */
	private void makeDropZone(Control c) {
		DropZone z = new DropZone(_parent, c);
		dropzones.add(z);
	}
	
	/**
	 * Applies the same flag to every recorded zone, including those of the title hyperlinks and
	 * buttons.
	 */
	private void enableDropZones(boolean activate) {
		for (int i = 0; i < dropzones.size(); i++)
			dropzones.get(i).enableDropArea(activate);
	}

	


	/**
	 * The row is a child of the title-and-actions composite, whose grid has two columns; spanning
	 * both puts the buttons on their own line below the icon-and-title hyperlink.
	 */
	private void addTitleAreaActions() {
		// create button row
		Composite buttonRow = new Composite(_titleAndActionsComposite, SWT.NONE);
		
		// Three buttons fill the first three of the five columns, one per cell, so they stay on a
		// single line with 5 pixels between them.
		GridLayout layout2 = new GridLayout(5, false);
		layout2.verticalSpacing = 0;
		layout2.marginWidth = 0;
		layout2.marginHeight = 0;
		layout2.marginBottom = 2;
		layout2.horizontalSpacing = 5;
		layout2.marginLeft = 24;
		buttonRow.setLayout(layout2);
		GridData layoutData2 = new GridData();
		layoutData2.horizontalSpan = 2;
		buttonRow.setLayoutData(layoutData2);
		buttonRow.setBackground(_titleAndActionsComposite.getBackground());
		makeDropZone(buttonRow);
		
		createAddButton(buttonRow);
		createDisplayButton(buttonRow);
		createMoreButton(buttonRow);
	}

	/**
	 * Only the button is made here; its menu is built in widgetSelected on each click, so it
	 * reflects the current root node and the server's templates.
	 */
	private void createAddButton(Composite buttonRow) {
		_buttonAdd = new SButton(buttonRow, 1028);
		_buttonAdd.setText(getResourceString("str.ae.client.text.add")); //$NON-NLS-1$
		_buttonAdd.setToolTipText(getResourceString("str.ae.client.text.add")); //$NON-NLS-1$
		_buttonAdd.setData("id", ID_BUTTON_ADD); //$NON-NLS-1$
		_buttonAdd.addSelectionListener(this);
		_buttonAdd.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		makeDropZone(_buttonAdd);
	}

	/**
	 * Like Add, the Display menu is created in widgetSelected on each click, with the radio item
	 * for _currentDisplayMode preselected.
	 */
	private void createDisplayButton(Composite buttonRow) {
		_buttonDisplay = new SButton(buttonRow, 1028);
		_buttonDisplay.setText(getResourceString("str.ae.client.text.display")); //$NON-NLS-1$
		_buttonDisplay.setToolTipText(getResourceString("str.ae.client.text.display")); //$NON-NLS-1$
		_buttonDisplay.setData("id", ID_BUTTON_DISPLAY); //$NON-NLS-1$
		_buttonDisplay.addSelectionListener(this);
		makeDropZone(_buttonDisplay);
	}

	/**
	 * The More menu is created once here and stored as "MenuCreator" data on the button, which
	 * widgetSelected reads back to pop it up.
	 */
	private void createMoreButton(Composite buttonRow) {
		_buttonMore = new SButton(buttonRow, 1028);
		_buttonMore.setText(getResourceString("str.ae.client.text.more")); //$NON-NLS-1$
		_buttonMore.setToolTipText(getResourceString("str.ae.client.text.more")); //$NON-NLS-1$
		_buttonMore.setData("id", ID_BUTTON_MORE); //$NON-NLS-1$
		_buttonMore.addSelectionListener(this);
		makeDropZone(_buttonMore);
		final MenuCreator moreMenuCreator = new MenuCreator(_buttonMore);
		_buttonMore.setData("MenuCreator", moreMenuCreator); //$NON-NLS-1$
		// Fixed order of the static part: separator, Open in Browser, separator, Edit Tags,
		// separator, Edit, Delete, separator, then Copy Link and Forward Link appended after the
		// show listener is registered.
		moreMenuCreator.addMenuSeparator();
		// open in browser
		_menuItemOpenInBrowser = moreMenuCreator.addMenuItem(getResourceString("str.ae.client.context.menu.open.activity.browser"), getImage("image.web"), this, SWT.NULL); //$NON-NLS-1$ //$NON-NLS-2$
		_menuItemOpenInBrowser.setData("id", ID_MENUITEM_OPEN_BROWSER); //$NON-NLS-1$
		moreMenuCreator.addMenuSeparator();
		// edit tags
		_menuItemEditTags = moreMenuCreator.addMenuItem(getResourceString("str.ae.client.more.menu.edit.tags"), getImage("Icon.Tags"), this, SWT.NULL); //$NON-NLS-1$ //$NON-NLS-2$
		_menuItemEditTags.setData("id", ID_MENUITEM_EDITTAGS); //$NON-NLS-1$
		moreMenuCreator.addMenuSeparator();
		// edit
		_menuItemEdit = moreMenuCreator.addMenuItem(getResourceString("str.ae.client.more.menu.edit"), null, this, SWT.NULL);  //$NON-NLS-1$
		_menuItemEdit.setData("id", ID_MENUITEM_EDIT); //$NON-NLS-1$
		// delete
		_menuItemDelete = moreMenuCreator.addMenuItem(getResourceString("str.ae.client.more.menu.delete"), getImage("Icon.Delete"), this, SWT.NULL); //$NON-NLS-1$ //$NON-NLS-2$
		_menuItemDelete.setData("id", ID_MENUITEM_DELETE); //$NON-NLS-1$		
		// dynamic menus (i.e. plugins)
		moreMenuCreator.addMenuSeparator();
		// Runs each time the More menu opens, refreshing enablement, the delete label, the
		// forward-link item and the plugin contributions against the current _rootNode.
		moreMenuCreator.getMenu().addMenuListener(new MenuListener() {
			// Plugin items and their separators added on the previous show; they are disposed
			// before new ones are added so contributions do not pile up across openings.
			private Set<MenuItem> dynamicItems = new HashSet<MenuItem>();

			public void menuHidden(MenuEvent e) {				
			}

			public void menuShown(MenuEvent e) {
				// open in browser
				if (_menuItemOpenInBrowser!=null && !_menuItemOpenInBrowser.isDisposed())
					_menuItemOpenInBrowser.setEnabled(!ActivitiesPreferences.getDefault().getOffline());
				
				// delete/restore action

				if (_menuItemDelete!=null && !_menuItemDelete.isDisposed()) {
					if (_rootNode!=null && _rootNode.isDeleted())
						_menuItemDelete.setText(LABEL_MENUITEM_UNDELETE);
					else
						_menuItemDelete.setText(LABEL_MENUITEM_DELETE);
				}
								
				// remove and re-add context menu items
				MenuItem [] menuItems = moreMenuCreator.getMenu().getItems();			

				boolean foundForwardLinkMenu = false;
				
				if (menuItems!=null) {
					for (int i=0; i<menuItems.length; i++) {
						// If the server no longer shows email, the item is disposed but still
						// counted as found, so it is not re-added this time; on a later show it is
						// absent from the items and the block below adds it back once the setting
						// allows it.
						if (_forwardLink==menuItems[i]) {
							if (!OAServiceManager.getOAService().getServerDisplayEmail())
								_forwardLink.dispose();
							foundForwardLinkMenu = true;
						}
						// Removing from the set before disposing keeps dynamicItems limited to
						// live items.
						if (dynamicItems.contains(menuItems[i])) {
							dynamicItems.remove(menuItems[i]);
							menuItems[i].dispose();
						}
					}
				}
				
				// show forward link
				if (!foundForwardLinkMenu) {
					// Appends a fresh Forward Link item only when none was found and the server
					// displays email.
					if (OAServiceManager.getOAService().getServerDisplayEmail()) {
						_forwardLink = moreMenuCreator.addMenuItem(getResourceString("str.ae.client.more.menu.forward.link"), getImage("Icon.ForwardLink"), PanelTitleArea.this, SWT.NULL); //$NON-NLS-1$ //$NON-NLS-2$
						_forwardLink.setData("id", "context.notifyMembers"); //$NON-NLS-1$							
					}
				}
				
				// re-add new contributions
				IContextMenuActionContributionItem[] contributions = ObjectHandlerDelegate.getContextMenuContributions(_rootNode);
				if (contributions!=null) {
					for (int i = 0; i < contributions.length; i++) {
						// Only ActionContributionItems become menu items; other contribution kinds
						// are skipped.
						if (contributions[i].getContributionItem() instanceof ActionContributionItem) {
							IAction action = ((ActionContributionItem)contributions[i].getContributionItem()).getAction();
							MenuItem newItem;
							Image actionImage = createActionImage(action);
							// An action with its own menu creator becomes a cascade item; the last
							// argument passed is 0 for a single contribution and
							// contributions.length otherwise, e.g. 3 when there are three.
							if (action.getMenuCreator() != null) {
								if (contributions.length == 1) {
									newItem = moreMenuCreator.addMenuItem(action.getText(), actionImage, PanelTitleArea.this, SWT.CASCADE, 0);
								}
								else {
									newItem = moreMenuCreator.addMenuItem(action.getText(), actionImage, PanelTitleArea.this, SWT.CASCADE, contributions.length);
								}
								Menu subMenu = action.getMenuCreator().getMenu(newItem.getParent());
								newItem.setMenu(subMenu);							
							}
							else {							
								try {
									// Plain actions are added with 0 as the index argument and
									// mirror the action's disabled state.
									newItem = moreMenuCreator.addMenuItem(action.getText(), actionImage, PanelTitleArea.this, SWT.NONE, 0);
									if (!action.isEnabled())
										newItem.setEnabled(false);
								}
								catch (NullPointerException e1) {
									// fall back to an item without image
									newItem = moreMenuCreator.addMenuItem(action.getText(), null, PanelTitleArea.this, SWT.NONE, 0);
									if (!action.isEnabled())
										newItem.setEnabled(false);
								}
								// The separator is passed 1 as its index and tracked in
								// dynamicItems so it is disposed with the other plugin items on
								// the next show.
								if (showSeperator) {
									MenuItem sep = moreMenuCreator.addMenuSeparator(1);
									dynamicItems.add(sep);
								}
							}
							// The "action" data lets widgetSelected run the action when the item
							// is picked.
							newItem.setData("id", ID_MENUITEM_DYNAMIC); //$NON-NLS-1$
							newItem.setData("action", action); //$NON-NLS-1$
							// createActionImage makes a new Image on every show, so tying it to
							// the item's disposal frees it when the item is disposed on the next
							// show.
							disposeImageWithItem(newItem, actionImage);
							dynamicItems.add(newItem);
						}
					}
				}
			}
			
		});

		// Copy Link!
		MenuItem item = moreMenuCreator.addMenuItem(getResourceString("str.ae.client.more.menu.copy.link"), getImage("Icon.CopyLink"), this, SWT.NULL); //$NON-NLS-1$ //$NON-NLS-2$
		item.setData("id", "context.copyLink"); //$NON-NLS-1$				

		// forward link
		_forwardLink = moreMenuCreator.addMenuItem(getResourceString("str.ae.client.more.menu.forward.link"), getImage("Icon.ForwardLink"), this, SWT.NULL); //$NON-NLS-1$ //$NON-NLS-2$
		_forwardLink.setData("id", "context.notifyMembers"); //$NON-NLS-1$
	}


	/**
	 * Picks the visible composite from the parent's display type, refreshes its title, icon and
	 * drop zones, then relayouts and applies setActive.
	 */
	private void updateTitleArea() {
		// Cleared first, so every type other than ACTIVITY_CONTENT leaves _rootNode null, as does
		// ACTIVITY_CONTENT with no current activity.
		_rootNode = null;
		// GENERAL_LIST: drop zones off and no icon; the existing title text is kept.
		if (_parent.getDisplayType()== DisplayType.GENERAL_LIST) {
			enableDropZones(false);
			_titleOnlyComposite.setIcon(null);
			_titleOnlyComposite.pack();		
			_titleOnlyComposite.layout();			
			_stackLayout.topControl = _titleOnlyComposite;
		}
		else if (_parent.getDisplayType()==DisplayType.ACTIVITY_CONTENT) {
			// A members view in the parent takes priority over its display mode for which Display
			// radio item gets preselected.
			enableDropZones(true);
			if (_parent.isMembersView()) 
				setCurrentDisplayMode(DisplayMode.MEMBERSHIP_VIEW);
			else
				setCurrentDisplayMode(_parent.getDisplayMode());		
			if (_parent.getCurrentActivity()!=null) {
				_rootNode = _parent.getCurrentActivity();
				_titleAndActionsComposite.setTitle(_rootNode.getName());
			}
			// Uses whatever _rootNode is at this point, which is null when the parent has no
			// current activity.
			_buttonAdd.setEnabled(Utilities.canAddPermission(_rootNode));
			Image icon = null;
			if (_rootNode!=null) {
				icon = ObjectHandlerDelegate.getIcon(_rootNode.getType(), _rootNode);
			}
			_titleAndActionsComposite.setIcon(icon);
			_titleAndActionsComposite.pack();		
			_titleAndActionsComposite.layout();			
			_stackLayout.topControl = _titleAndActionsComposite;
		}
		else {
			enableDropZones(true);
			if (_parent.getDisplayType()!=null && _parent.getDisplayType().getDisplayName()!=null)
				_titleOnlyComposite.setTitle(_parent.getDisplayType().getDisplayName());
			_titleOnlyComposite.setIcon(null);
			_titleOnlyComposite.pack();		
			_titleOnlyComposite.layout();			
			_stackLayout.topControl = _titleOnlyComposite;
		}
		// Both containers are relaid out so the newly chosen top control is sized and shown.
		_titleDropAreaComposite.layout();
		_rootPanel.layout();	
		// A null display type counts as inactive; setActive(false) also switches the drop zones
		// off again after the branches above enabled them.
		setActive(_parent.getDisplayType()!=null ? _parent.getDisplayType().allowActivePanel() : false);
	}

	/**
	 * This setter and the three after it act only on the composite currently on top; the hidden
	 * one keeps its old values.
	 */
	public void setIcon(Image icon) {
		if( _stackLayout.topControl instanceof TitleComposite ){
			((TitleComposite)_stackLayout.topControl).setIcon(icon);
		}
	}

	public void setTitle(String title) {
		if( _stackLayout.topControl instanceof TitleComposite ){
			((TitleComposite)_stackLayout.topControl).setTitle(title);
		}
	}
	
	/**
	 * Wraps the number in parentheses, e.g. 5 becomes "(5)", which setCount then joins to the
	 * title text.
	 */
	public void setTitleCount(int titleCount) {
		if( _stackLayout.topControl instanceof TitleComposite ){
			((TitleComposite)_stackLayout.topControl).setCount("(" + titleCount + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	public void clearTitleCount() {
		if( _stackLayout.topControl instanceof TitleComposite ){
			((TitleComposite)_stackLayout.topControl).setCount(""); //$NON-NLS-1$
		}
	}

	/**
	 * Both listener callbacks ignore their argument and rebuild the whole title area from the
	 * parent's current state.
	 */
	public void displayModeChanged(DisplayMode mode) {
		updateTitleArea();
	}

	public void displayTypeChanged(DisplayType type) {
		updateTitleArea();
	}
	
	/**
	 * Shows or hides the count on the visible composite; passing true does not re-enable drop
	 * zones, which keep the state updateTitleArea gave them.
	 */
	void setActive(boolean active) {
		if( _stackLayout.topControl instanceof TitleComposite ){
			((TitleComposite)_stackLayout.topControl).setTitleCountVisible(active);
		}
		if(!active)
			enableDropZones(active);
	}

	/**
	 * Refreshes enablement of the Add button and of whichever menu items exist so far; a null root
	 * disables Add, Edit, Edit Tags and Delete.
	 */
	void setRoot(NodeSummary root) {
		_rootNode = root;
		if (_buttonAdd != null)
			_buttonAdd.setEnabled(_rootNode!=null && Utilities.canAddPermission(_rootNode));	
		if (_menuItemAddMember!= null) {
			_userRole = Utilities.getRole(_rootNode);
			// When the root says membership options are hidden, Add Members is disabled whatever
			// the role; otherwise owners and authors get it.
			if(_rootNode!=null && !_rootNode.showMembershipOptions()) {
				_menuItemAddMember.setEnabled(false);
			}
			else if (Utilities.OWNERROLE.equals(_userRole) || Utilities.AUTHORROLE.equals(_userRole))
				_menuItemAddMember.setEnabled(true);
			else
				_menuItemAddMember.setEnabled(false);
		}
		// Public Access is enabled for owners only.
		if (_menuItemPublicAccess != null){
			_userRole = Utilities.getRole(_rootNode);
			if (Utilities.OWNERROLE.equals(_userRole))
				_menuItemPublicAccess.setEnabled(true);
			else 
				_menuItemPublicAccess.setEnabled(false);
		}
		if (_menuItemEdit != null)
			_menuItemEdit.setEnabled(_rootNode!=null && Utilities.canEdit(_rootNode));
		if (_menuItemEditTags != null)
			_menuItemEditTags.setEnabled(_rootNode!=null && Utilities.canTag(_rootNode));
		if (_menuItemDelete != null)
			_menuItemDelete.setEnabled(_rootNode!=null && Utilities.canDelete(_rootNode));
		// Forward Link follows the online state; the isDisposed checks are needed because the More
		// menu's show listener may have disposed the item.
		if (Utilities.isOffline()) {
			if (_forwardLink!=null && !_forwardLink.isDisposed())
				_forwardLink.setEnabled(false);			
		} else {
			if (_forwardLink!=null && !_forwardLink.isDisposed())
				_forwardLink.setEnabled(true);
		}

	}
	
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * Buttons open menus; menu items carry out actions, both chosen by their "id" data.
	 */
	public void widgetSelected(SelectionEvent e) {
		if (e.widget instanceof SButton) {
			SButton button = (SButton) e.widget;
			String id = (String)button.getData("id"); //$NON-NLS-1$
			// Add
			if (ID_BUTTON_ADD.equals(id)) {
				// A new PostMenuCreator is built per click with the current root, filled with the
				// standard post items, then extended with server-dependent entries.
				PostMenuCreator creator = new PostMenuCreator( _buttonAdd);
				creator.setNode(_rootNode);				
				creator.setMenuLocation(new Point(e.x, e.y + button.getBounds().height));
				creator.getMenu().setVisible(true);
				creator.fillPostMenu();
				creator.addMenuSeparator();
				// Taken after the standard items and their separator, so template entries are
				// inserted from that position on; e.g. with 6 items, three templates go at 6, 7
				// and 8 and their closing separator at 9.
				int currItemCount = creator.getMenu().getItemCount();
				
				String serverVersion = null;
				try {
					serverVersion = OAServiceManager.getOAService().getServerVersion();
				}
				catch (OpenActivitiesException e1) {
					Logger logger = ActivityshelfPlugin.getLogger();
					if (logger.isLoggable(Level.SEVERE))
						logger.log(Level.SEVERE, "err.generic", e1); //$NON-NLS-1$
				}
				// The version is compared as a string, e.g. "2.1" passes and "1.5" does not; a
				// null version from a failed lookup skips templates and Add Section.
				if (serverVersion != null && serverVersion.compareTo("2.0") >= 0) { //$NON-NLS-1$
					NodeCollection entryTemplates = OAServiceManager.getOAService().getEntryTemplates( _rootNode.getActivityUuid());
					if (entryTemplates!=null && entryTemplates.getNodes()!=null) {
						int i = 0;
						for (NodeSummary template: entryTemplates.getNodes()) {
							// Default icon when a template has no "$icon" field; otherwise the
							// first field's short text plus ".gif" is loaded from typeIcons/.
							String iconUrl = "tack_typeIcon.gif"; //$NON-NLS-1$
							List<?> list = template.getFields("$icon"); //$NON-NLS-1$
							if( list!=null && !list.isEmpty() ){
								FieldTextValue ftv = (FieldTextValue) list.get(0);
								iconUrl = ftv.getShortText() + ".gif"; //$NON-NLS-1$
							}
							Image icon = ActivityshelfPlugin.getImage("typeIcons/" + iconUrl); //$NON-NLS-1$
							
							// escape ampersands so they are not used as mnemonics
							MenuItem item = creator.addMenuItem(template.getName().replaceAll("&", "&&"), icon, this, SWT.NULL,  //$NON-NLS-1$ //$NON-NLS-2$
									currItemCount + i);
							item.setData("id", ID_MENUITEM_ADD_TEMPLATE_BASED_ENTRY); //$NON-NLS-1$
							item.setData("template", template); //$NON-NLS-1$
							i++;
						}
						// The closing separator is added only when at least one template was
						// listed.
						if(i>0)
							creator.addMenuSeparator(currItemCount + i);
					}

					_menuItemAddSection = creator.addMenuItem(getResourceString("str.ae.client.context.menu.section"), getImage("Icon.Section"), this, SWT.NULL); //$NON-NLS-1$ //$NON-NLS-2$
					_menuItemAddSection.setData("id", ID_MENUITEM_ADD_SECTION); //$NON-NLS-1$
					creator.addMenuSeparator();
				}
								

				// Recreated on each Add click, so the field now points at this menu's item and
				// setRoot updates the live one.
				_menuItemAddMember = creator.addMenuItem(getResourceString("str.ae.client.shelf.action.members"), getImage("Icon.Members"), this, SWT.NULL); //$NON-NLS-1$ //$NON-NLS-2$
				_menuItemAddMember.setData("id", ID_MENUITEM_ADDMEMBERS); //$NON-NLS-1$				
				_menuItemPublicAccess = creator.addMenuItem(getResourceString("str.ae.tab.Public.Access.Options"), null, this, SWT.NULL); //$NON-NLS-1$
				_menuItemPublicAccess.setData("id", ID_MENUITEM_PUBLICACCESS); //$NON-NLS-1$
				// A null root is treated as hiding membership options, disabling both membership
				// items.
				boolean showMembershipOptions = _rootNode!=null ? _rootNode.showMembershipOptions() : false; 
				if (!showMembershipOptions) {
					if (_menuItemAddMember!=null)
						_menuItemAddMember.setEnabled(false);
					if (_menuItemPublicAccess!=null)
						_menuItemPublicAccess.setEnabled(false);
								
				}
				else {				
					if (_menuItemPublicAccess!=null) {
						// The server's hide-public setting disables Public Access even for owners.
						boolean hidePublicAccessOptions = OAServiceManager.getOAService().getServerHidePublic();
						_userRole = Utilities.getRole(_rootNode);
						if (hidePublicAccessOptions)
							_menuItemPublicAccess.setEnabled(false);
						else if (Utilities.OWNERROLE.equals(_userRole) )
							_menuItemPublicAccess.setEnabled(true);
						else
							_menuItemPublicAccess.setEnabled(false);
					}
				}
			} 
			// Display
			else if (ID_BUTTON_DISPLAY.equals(id)) {				
				// A lookup failure is logged and leaves the version null, which sends the menu to
				// the Sections branch below rather than Outline.
				String serverVersion = null;
				try {
					serverVersion = OAServiceManager.getOAService().getServerVersion();
				}
				catch (OpenActivitiesException e1) {
					Logger logger = ActivityshelfPlugin.getLogger();
					if (logger.isLoggable(Level.SEVERE))
						logger.log(Level.SEVERE, "err.generic", e1); //$NON-NLS-1$
				}
				
				// The Display menu is rebuilt on each click; its radio items are created with a
				// null listener and this class is added as their listener right after.
				MenuCreator creator = new MenuCreator(_buttonDisplay);
				_buttonDisplay.setData("MenuCreator", creator);		 //$NON-NLS-1$
				_menuItemListView = creator.addMenuItem(getResourceString("str.ae.client.display.menu.listview"), //$NON-NLS-1$
						getImage("image.listview"), null, SWT.RADIO); //$NON-NLS-1$
				_menuItemListView.addSelectionListener(this);
				_menuItemListView.setData("id", ID_MENUITEM_LISTVIEW); //$NON-NLS-1$
				if (_currentDisplayMode == DisplayMode.LIST) 
					_menuItemListView.setSelection(true);				

				if (serverVersion !=null && serverVersion.compareTo("2.0") < 0){ //$NON-NLS-1$
					_menuItemOutlineView = creator.addMenuItem(getResourceString("str.ae.client.shelf.outlineview"), //$NON-NLS-1$
							getImage("image.outlineview"), null, SWT.RADIO); //$NON-NLS-1$
					_menuItemOutlineView.addSelectionListener(this);
					_menuItemOutlineView.setData("id", ID_MENUITEM_OUTLINEVIEW); //$NON-NLS-1$
					if (_currentDisplayMode == DisplayMode.OUTLINE)
						_menuItemOutlineView.setSelection(true);
				}
				else{
					_menuItemSectionsView = creator.addMenuItem(getResourceString("str.ae.client.shelf.sectionsview"), //$NON-NLS-1$
							getImage("image.outlineview"), null, SWT.RADIO); //$NON-NLS-1$
					_menuItemSectionsView.addSelectionListener(this);
					_menuItemSectionsView.setData("id", ID_MENUITEM_SECTIONVIEW); //$NON-NLS-1$
					if (_currentDisplayMode == DisplayMode.SECTIONS)
						_menuItemSectionsView.setSelection(true);
				}
				_menuItemToDoView = creator.addMenuItem(getResourceString("str.ae.client.shelf.todoview"), //$NON-NLS-1$
						getImage("image.todoview"), null, SWT.RADIO); //$NON-NLS-1$
				_menuItemToDoView.addSelectionListener(this);
				creator.addMenuSeparator();
				_menuItemToDoView.setData("id", ID_MENUITEM_TODOVIEW); //$NON-NLS-1$
				if (_currentDisplayMode == DisplayMode.TODO_VIEW)
					_menuItemToDoView.setSelection(true);
				_menuItemMembersView = creator.addMenuItem(getResourceString("str.ae.client.shelf.action.members"), //$NON-NLS-1$
						getImage("image.membersview"), null, SWT.RADIO); //$NON-NLS-1$
				_menuItemMembersView.addSelectionListener(this);
				_menuItemMembersView.setData("id", ID_MENUITEM_MEMBERSVIEW); //$NON-NLS-1$
				// Members is disabled only when a non-null root says not to show membership; a
				// null root leaves it enabled.
				if (_rootNode != null && _rootNode.showMembershipDisplay() == false)
					_menuItemMembersView.setEnabled(false);
				if (_currentDisplayMode == DisplayMode.MEMBERSHIP_VIEW)
					_menuItemMembersView.setSelection(true);
				_buttonDisplay.setLayoutData(new GridData(GridData.FILL_VERTICAL));
				creator.setMenuLocation(new Point(e.x, e.y + button.getBounds().height));
				creator.getMenu().setVisible(true);
			} 
			// More
			else if (ID_BUTTON_MORE.equals(id)) {
				// Reuses the More menu built in createMoreButton, whose show listener refreshes it
				// before display.
				MenuCreator menuCreator = (MenuCreator) button.getData("MenuCreator"); //$NON-NLS-1$
				menuCreator.setMenuLocation(new Point(e.x, e.y + button.getBounds().height));
				menuCreator.getMenu().setVisible(true);
			}
		} else if (e.widget instanceof MenuItem) {
			//Display Menu
			MenuItem item = (MenuItem) e.widget;
			String id = (String)item.getData("id"); //$NON-NLS-1$
			// SWT fires selection for both the radio item losing selection and the one gaining it,
			// so checking getSelection acts only on the newly chosen view.
			if (ID_MENUITEM_LISTVIEW.equals(id) && item.getSelection()) {
				// List, Outline and To Do are ignored while the parent reports an empty activity
				// view; Members and Sections do not check this.
				if (!_parent.isEmptyActivityView()) {
					_parent.openActivity(_rootNode, true, DisplayMode.LIST);
					setCurrentDisplayMode(DisplayMode.LIST);
				}
			} 
			else if (ID_MENUITEM_OUTLINEVIEW.equals(id) && item.getSelection()) {
				if (!_parent.isEmptyActivityView()) {
					_parent.openActivity(_rootNode, true, DisplayMode.OUTLINE);
					setCurrentDisplayMode(DisplayMode.OUTLINE);
				}
			}
			else if (ID_MENUITEM_TODOVIEW.equals(id) && item.getSelection()) {
				if (!_parent.isEmptyActivityView()) {
					_parent.openActivity(_rootNode, true, DisplayMode.TODO_VIEW);
					setCurrentDisplayMode(DisplayMode.TODO_VIEW);
				}
			}
			else if (ID_MENUITEM_MEMBERSVIEW.equals(id) && item.getSelection()) {
				_parent.openActivity(_rootNode, true, DisplayMode.MEMBERSHIP_VIEW);
				setCurrentDisplayMode(DisplayMode.MEMBERSHIP_VIEW);			
			}
			else if (ID_MENUITEM_SECTIONVIEW.equals(id) && item.getSelection()){			
				_parent.openActivity(_rootNode, true, DisplayMode.SECTIONS);
				setCurrentDisplayMode(DisplayMode.SECTIONS);
			}
			// More Menu 				
			else if (ID_MENUITEM_ADDMEMBERS.equals(id)) {
				if (_userRole==null) 
					_userRole = Utilities.getRole(_rootNode);
				// Users who are neither owner nor author get no dialog and no change.
				if (Utilities.OWNERROLE.equals(_userRole) || Utilities.AUTHORROLE.equals(_userRole)) {
					final AddMembersDialog dialog = new AddMembersDialog(
							PlatformUI.getWorkbench().getActiveWorkbenchWindow()
							.getShell());
					dialog.setIcon(getImage("image.membersview")); //$NON-NLS-1$
					// Only owners may fill in the owner field.
					dialog.enableOwnerField(Utilities.OWNERROLE.equals(_userRole));
					DisplayData data = dialog.start();
					if (dialog.getReturnCode() == Window.OK) {
						final String authors = (String) data.getResult(DlgConst.SHAREWITHK);
						final String owners = (String) data.getResult(DlgConst.OWNERSK);
						final String readers = (String) data.getResult(DlgConst.READERSK);										
						// The ACL update runs off the UI thread; the UIJob then switches the panel
						// to the members view, since widgets must be touched on the UI thread.
						Job job = new Job(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.add.member")) { //$NON-NLS-1$
							protected IStatus run(IProgressMonitor monitor) {
								Vector failedAdds = null;
								String nodeUuid = _rootNode.getActivityUuid();
								failedAdds = OAServiceManager.getOAService().addToACL(nodeUuid, Utilities.getMemberUserIds(authors), Utilities.getMemberUserIds(owners), Utilities.getMemberUserIds(readers));
								// The shared map in Utilities is cleared once the ACL call
								// returns, before failed additions are reported.
								Utilities.memberUserIdMap.clear();
								MembershipHelper.checkMembersNotAdded(failedAdds);						
								new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.add.member")) { //$NON-NLS-1$
									public IStatus runInUIThread(IProgressMonitor monitor) {
										_parent.showMembersView(_rootNode);
										setCurrentDisplayMode(DisplayMode.MEMBERSHIP_VIEW);
										return Status.OK_STATUS;
									}
								}.schedule();									
								return Status.OK_STATUS;
							}
						};
						job.schedule();
					}
				} 
			}

			else if (ID_MENUITEM_PUBLICACCESS.equals(id)) {
				if (_userRole==null) 
					_userRole = Utilities.getRole(_rootNode);
				if (Utilities.OWNERROLE.equals(_userRole)) {
					DisplayData result;
					DisplayData data = new DisplayData();
					// The dialog opens preloaded with the root's current public access setting.
					String initValue = MembershipHelper.getPublicAccessSetting(_rootNode);
					data.setDefaultValue(DlgConst.PUBLIC_ACCESS_SETTING, initValue);						
					final PublicAccessDialog dialog = new PublicAccessDialog(
							PlatformUI.getWorkbench().getActiveWorkbenchWindow()
							.getShell());
					dialog.setData(data);
					dialog.setIcon(getImage("image.membersview")); //$NON-NLS-1$
					result = dialog.start();
					String authors = ""; //$NON-NLS-1$
					String readers = ""; //$NON-NLS-1$
					if (dialog.getReturnCode() == Window.OK) {
						String accessOption = (String) result.getResult(DlgConst.PUBLIC_ACCESS_SETTING);
						// user pressed the OK button, but didn't change anything
						if (accessOption.equals("UNCHANGED")) //$NON-NLS-1$
							return;										
						// remove public setting
						else if (accessOption.equals(DlgConst.PUBLIC_DEFAULT_SETTING)) {
							// Removal runs in the background; any exception is logged and the job
							// still reports OK, so no error dialog is raised by the job framework.
							Job job = new Job(ActivityshelfPlugin.getResourceString("str.ae.tab.membership.options")) { //$NON-NLS-1$
								protected IStatus run(IProgressMonitor monitor) {		
									try {
										MembershipHelper.removePublicAccessSetting(_rootNode);
										new UIJob(ActivityshelfPlugin.getResourceString("str.ae.tab.Public.Access.Options")) { //$NON-NLS-1$
											public IStatus runInUIThread(IProgressMonitor monitor) {
												_parent.showMembersView(_rootNode);
												setCurrentDisplayMode(DisplayMode.MEMBERSHIP_VIEW);
												return Status.OK_STATUS;
											}
										}.schedule();																	
									} catch (Exception e) {
										Logger log = ActivityshelfPlugin.getLogger();
										if (log.isLoggable(Level.SEVERE))
											log.log(Level.SEVERE,"error.plugin.removemember", e); //$NON-NLS-1$
									}
									return Status.OK_STATUS;
								}
							};
							job.schedule();
							// Returning here keeps the add-public path below from also running.
							return;
						}
						// update/add public setting
						else if (accessOption.equals(DlgConst.PUBLIC_READER_SETTING)) 
							readers = "public"; //$NON-NLS-1$
						else if (accessOption.equals(DlgConst.PUBLIC_AUTHOR_SETTING)) 
							authors = "public"; //$NON-NLS-1$
						final String authorsFinal = authors;
						final String readersFinal = readers;
						Job job = new Job(ActivityshelfPlugin.getResourceString("str.ae.tab.Public.Access.Options")) { //$NON-NLS-1$
							protected IStatus run(IProgressMonitor monitor) {
								Vector failedAdds = null;
								failedAdds = OAServiceManager.getOAService().addToACL( _rootNode.getUuid(),
										Utilities.getMemberUserIds(authorsFinal),
										Utilities.getMemberUserIds(""), Utilities.getMemberUserIds(readersFinal)); //$NON-NLS-1$
								MembershipHelper.checkMembersNotAdded(failedAdds);

								new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.add.member")) { //$NON-NLS-1$
									public IStatus runInUIThread(IProgressMonitor monitor) {
										_parent.showMembersView(_rootNode);
										setCurrentDisplayMode(DisplayMode.MEMBERSHIP_VIEW);
										return Status.OK_STATUS;
									}
								}.schedule();
								return Status.OK_STATUS;
							}
						};
						job.schedule();
					}
				} 				
			}
			else if (ID_MENUITEM_EDIT.equals(id)) {
				ObjectHandlerDelegate.editObject(_rootNode);
			}
			else if (ID_MENUITEM_OPEN_BROWSER.equals(id)) {
				// The page link is the server's context-root URL plus a fragment naming the root
				// node's uuid.
				String nodeUuid = _rootNode.getUuid();
				String serverUrl = ActivitiesPreferences.getDefault().getServerWithContextRootUrl();
				String userUrl = serverUrl + "/service/html/mainpage#activitypage,"+nodeUuid; //$NON-NLS-1$
				Utilities.openInBrowser(userUrl);
			}						
			else if (ID_MENUITEM_EDITTAGS.equals(id)) {
				// The background job only schedules a UIJob, which opens the tag dialog for the
				// root node on the UI thread.
				Job job = new Job(ActivityshelfPlugin.getResourceString("str.ae.client.more.menu.edit.tags")) { //$NON-NLS-1$
					protected IStatus run(IProgressMonitor monitor) {
						new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.more.menu.edit.tags")) { //$NON-NLS-1$
							public IStatus runInUIThread(IProgressMonitor monitor) {										
								new TagDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), new NodeSummary[] {_rootNode});
								return Status.OK_STATUS;
							}
						}.schedule();
						return Status.OK_STATUS;
					}
				};						
				job.schedule();
			}				
			else if (ID_MENUITEM_DELETE.equals(id)) {
				// Picks restore or delete from the node's current state, matching the label the
				// More menu showed.
				if (_rootNode.isDeleted())
					ObjectHandlerDelegate.undeleteObjects(new NodeSummary[] {_rootNode});
				else
					ObjectHandlerDelegate.deleteObjects(new NodeSummary[] {_rootNode});
			}
			else if (ID_MENUITEM_DYNAMIC.equals(id)) {
				// Runs the plugin action stored on the item by the More menu's show listener.
				IAction action = (IAction)item.getData("action"); //$NON-NLS-1$
				if (action != null) {
					action.run();
				}
			}
			else if(ID_MENUITEM_ADD_SECTION.equals(id)){
				// Adds a section under the root node inside its activity.
				ObjectHandlerDelegate.addObject("activities/section", _rootNode.getUuid(), _rootNode.getActivityUuid()); //$NON-NLS-1$
			}
			else if(ID_MENUITEM_ADD_TEMPLATE_BASED_ENTRY.equals(id)){	
				// The template node stored on the item when the Add menu was built drives the new
				// entry.
				ObjectHandlerDelegate.addObject((NodeSummary)item.getData("template"), _rootNode.getUuid(), _rootNode.getActivityUuid());
			}
			else if ("context.notifyMembers".equals(id)) { //$NON-NLS-1$
				// Email notification runs in a background job so the UI is not held while it is
				// sent.
				Job job = new Job(ActivityshelfPlugin.getResourceString("str.ae.client.context.edit.tag")) { //$NON-NLS-1$
					protected IStatus run(IProgressMonitor monitor) {
						Utilities.notifyUsingEmail(_rootNode);				
						return org.eclipse.core.runtime.Status.OK_STATUS;
					}
				};
				job.schedule();
			}
			else if("context.copyLink".equals(id)) { //$NON-NLS-1$
				// Builds the activity view URL from the server context root and the root node's
				// uuid, then puts it on the system clipboard as text.
				String serverUrl = ActivitiesPreferences.getDefault().getServerWithContextRootUrl();			
				String urlLoc = serverUrl + "/service/html/activityview?activityUuid=" + _rootNode.getUuid(); //$NON-NLS-1$

				Clipboard cb = new Clipboard(Display.getDefault());
				cb.setContents(new Object[]{urlLoc}, new Transfer[]{TextTransfer.getInstance() });
				cb.dispose();
			}
		}
	}

	/**
	 * Only records the mode; it takes effect the next time the Display menu is built.
	 */
	private void setCurrentDisplayMode(DisplayMode displayMode) {
		_currentDisplayMode = displayMode;
	}

	/**
	 * Returns a new Image owned by the caller, or null when the action has no image descriptor.
	 */
	private static Image createActionImage(IAction action) {
		return action.getImageDescriptor() != null ? action.getImageDescriptor().createImage() : null;
	}

	/**
	 * Ties the image's lifetime to the menu item so it is freed when the item is disposed; a null
	 * image is ignored.
	 */
	private static void disposeImageWithItem(MenuItem item, final Image image) {
		if (image != null) {
			item.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					image.dispose();
				}
			});
		}
	}
	
	/**
	 * Forwards the network on/off signal to both title composites, each keeping its own counter;
	 * does nothing once the title area is disposed.
	 */
	public void networkActivityChange(boolean networkActivityOn) {
		if(_titleDropAreaComposite.isDisposed()){
			return;
		}
		for(int i=0;i<_titleDropAreaComposite.getChildren().length;i++){
			Control c = _titleDropAreaComposite.getChildren()[i];
			if(!(c instanceof TitleComposite)){
				continue;
			}
			TitleComposite tc = (TitleComposite)c;
			if(networkActivityOn){
				tc.networkActivityOn();
			}else{
				tc.networkActivityOff();
			}
		}		
	}
	/**
	 * Title widget showing an icon, the title text and an optional count, and swapping the icon
	 * for an animated busy indicator while network activity lasts.
	 */
	private class TitleComposite extends Composite {
		private ImageHyperlink title;
		private Font font;
		private Color foreGround;
		/**
		 * Title and count are kept separately so setTitleCountVisible and setCount can rebuild the
		 * displayed text from them.
		 */
		private String titleText = ""; //$NON-NLS-1$
		private String countText = ""; //$NON-NLS-1$
		private boolean busyDisplayed;
		/**
		 * While busy, icon changes are parked here and restored when the busy state ends.
		 */
		private Image temporaryImage;
		private Control busyIcon;
		private boolean notificationWasSent;
		/**
		 * Number of network activities still running; the busy indicator is tied to it going above
		 * and back to zero.
		 */
		private int numberOfNetworkActivitesOn;

		/**
		 * Passing null font and colour keeps the hyperlink's default styling.
		 */
		public TitleComposite(Composite parent, int style){
			this(parent, style, null, null);
		}
		public TitleComposite(Composite parent, int style, Font font, Color foreGround) {
			super(parent, style);			
			setBackground(parent.getBackground());
			this.font = font;
			this.foreGround = foreGround;
			createComposite();
		}

		private void createComposite() {
			GridLayout layout1 = new GridLayout(2, false);
			layout1.verticalSpacing = 0;
			layout1.horizontalSpacing = 0;
			layout1.marginWidth = 0;
			layout1.marginHeight = 0;
			layout1.marginLeft = 4;
			setLayout(layout1);

			GridData layoutData1 =  new GridData(GridData.FILL_BOTH);
			layoutData1.verticalAlignment = SWT.CENTER;
			setLayoutData(layoutData1);

			// title text label
			title = new ImageHyperlink(this, SWT.NONE);
			makeDropZone(title);

			if (font!=null)
				title.setFont(font);		
			if (foreGround!=null)
				title.setForeground(foreGround);
			title.setBackground(getBackground());
			title.setUnderlined(false);
			title.setText(" "); //$NON-NLS-1$
			GridData layoutData = new GridData(GridData.FILL_BOTH);
			layoutData.verticalAlignment = SWT.CENTER;
			title.setLayoutData(layoutData);
			title.addHyperlinkListener(new IHyperlinkListener() {
				public void linkActivated(HyperlinkEvent e) {
					title.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_ARROW));
				}
				public void linkEntered(HyperlinkEvent e) {
					title.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_ARROW));
				}
				public void linkExited(HyperlinkEvent e) {
					title.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_ARROW));
				}
			});
			title.addMouseListener(new MouseListener() {				
				public void mouseDoubleClick(MouseEvent e) {
					title.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_ARROW));
				}
				public void mouseDown(MouseEvent e) {
					title.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_ARROW));
				}
				public void mouseUp(MouseEvent e) {
					title.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_ARROW));
				}				
			});

			title.addKeyListener(new KeyListener() {
				public void keyPressed(KeyEvent e) {
					title.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_ARROW));
				}
				public void keyReleased(KeyEvent e) {
					title.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_ARROW));
				}				
			});
			// Screen readers announce the title as a plain label rather than a link.
			title.getAccessible().addAccessibleControlListener(new AccessibleControlAdapter () {
				@Override
				public void getRole(AccessibleControlEvent e) {
					e.detail = ACC.ROLE_LABEL;
				}
			});			
		}

		/**
		 * A null title becomes empty; setting it replaces the visible text without the count until
		 * setCount or setTitleCountVisible(true) runs.
		 */
		public void setTitle(String title) {
			if(title == null ){
				title = ""; //$NON-NLS-1$
			}
			titleText = title;
			this.title.setText(titleText);
		}

		public void setCount(String count) {
			if(count == null ){
				count = ""; //$NON-NLS-1$
			}
			countText = count;
			// BiDiUtils joins title and count so they keep their order in right-to-left layouts.
			String text = BiDiUtils.separateStringsWithControlChar(titleText, countText);
			this.title.setText(text);
		}

		/**
		 * While busy, the image is only stored and appears when setNetworkBusy(false) restores it.
		 */
		public void setIcon(Image image) {
			temporaryImage = image;
			if(!busyDisplayed)
				title.setImage(image);
		}

		/**
		 * Joins with a plain space, e.g. "Plans" and "(5)" give "Plans (5)"; false shows the title
		 * alone.
		 */
		public void setTitleCountVisible(boolean isVisible) {
			if (isVisible) {
				title.setText(titleText + " " + countText); //$NON-NLS-1$
			}
			else
				title.setText(titleText);
		}

		/**
		 * Repeated calls with the current state return early, so the busy icon is created and
		 * disposed in pairs.
		 */
		private void setNetworkBusy(boolean busy) {
			if(busy == busyDisplayed){
				return;
			}

			if(busy){
				busyDisplayed = true;
				// The current icon is saved before clearing it so it can be put back when the busy
				// state ends.
				temporaryImage = title.getImage();
				title.setImage(null);
				busyIcon = new AnimatedGif(this, "image.progressIcon");
				// Moving the animation to the front of the children makes the grid place it in the
				// first column, before the title.
				busyIcon.moveAbove(null);
				_rootPanel.setCursor(_rootPanel.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
			}else{
				busyDisplayed = false;
				title.setImage(temporaryImage);
				busyIcon.dispose(); 
				_rootPanel.setCursor(_rootPanel.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
			}
			// Pack and a deep layout resize the title area to fit the added or removed animation.
			_titleDropAreaComposite.pack();
			_titleDropAreaComposite.layout(true,true);
		}
		/**
		 * Scheduled with a delay by networkActivityOn; when it runs it shows the busy state and
		 * records that it did so networkActivityOff knows to undo it.
		 */
		private UIJob notifingJob = new UIJob(""){ //$NON-NLS-1$
			public IStatus runInUIThread(IProgressMonitor monitor){
				setNetworkBusy(true);
				notificationWasSent = true;
				return Status.OK_STATUS;
			}
		};
		/**
		 * Only the first outstanding activity schedules the job, 100 ms ahead; e.g. on, on gives a
		 * count of 2 with one job scheduled.
		 */
		private void networkActivityOn() {
			numberOfNetworkActivitesOn++;
			if(numberOfNetworkActivitesOn == 1){
				notifingJob.schedule(100);
			}
		}
		/**
		 * When the count returns to zero, a pending job is cancelled, so activity ending within
		 * 100 ms never shows the indicator; the busy state is undone only if the job had already
		 * run.
		 */
		private void networkActivityOff() {
			numberOfNetworkActivitesOn--;
			if(numberOfNetworkActivitesOn == 0){
				notifingJob.cancel();
				if(notificationWasSent){
					setNetworkBusy(false);
				}
				notificationWasSent = false;
			}	
		}
	}
}
