/*
 * Builds the header strip of an activity panel, adding items according to the panel's config:
 * history back/forward buttons, a home drop-down that switches the panel's display type, a refresh
 * button that forces a cache sync and waits for it, and a New button that fires a UI event. The
 * constructor creates the toolbar first, and every later step adds items to it in order, so the
 * order of the calls decides the order of the buttons. The home menu is built once by getHomeMenu
 * and kept in fields, so the drop-down handler and updateHomeMenuItem can reach its items later.
 * Each time that menu opens, an overview entry is rebuilt at its top when the server version
 * allows it.
 */
package com.ibm.openactivities.client.common.components;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.actions.MenuCreator;
import com.ibm.openactivities.client.common.components.ActivityPanel.DisplayType;
import com.ibm.openactivities.client.common.eventmanagers.AMObjectUIEventManager;
import com.ibm.openactivities.client.common.events.AMObjectUIEvent;
import com.ibm.openactivities.client.common.service.CachedOAService2;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.exception.OpenActivitiesException;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;

public class MainToolBar extends SensitivePanel {

	/**
	 * Toolbar made by the JFace ToolBarManager, holding every item added here; it is only assigned
	 * when the config shows the main toolbar.
	 */
	private ToolBar toolBar;
	/**
	 * Owning panel, which supplies the config, history handler and current display type, and
	 * receives setDisplayType and refresh calls.
	 */
	private final ActivityPanel panel;

	/**
	 * Kept so the arrow click can position the home menu and the menu listener can insert the
	 * overview entry at a given index.
	 */
	private MenuCreator homeMenuCreator;

	/**
	 * The menu returned by getHomeMenu, stays null until createHomeToolAction has run, which
	 * updateHomeMenuItem checks before using it.
	 */
	private Menu homeMenu;
	/**
	 * Remembered so its enabled state can be refreshed from the server each time the drop-down
	 * opens; stays null when the public view is not configured.
	 */
	private MenuItem homeMenuPublicActivitiesItem;

	/**
	 * Assigned only in createNavigationToolAction, so it is null unless the navigation bar is
	 * shown.
	 */
	private ToolItem previousAction;

	private ToolItem nextAction;

	
	/**
	 * Dispatcher for the event fired by the New button.
	 */
	private AMObjectUIEventManager listener = new AMObjectUIEventManager();
	public MainToolBar(Composite parent, final ActivityPanel panel) {
		super(parent, SWT.NONE);

		this.panel = panel;
		// One column, so the main toolbar and the optional custom toolbar stack vertically in two
		// rows.
		GridLayout layout = new GridLayout(1, false);
		
		// Remove Margin
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		this.setLayout(layout);
		// Each flag is read once at construction, so later config changes do not add or remove
		// items.
		ActivityPanelConfig config = panel.getViewConfig();
		if (config.isShowMainToolBar()) {
			// Create a Toolbar
			ToolBarManager tbm = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
			toolBar = tbm.createControl(this);
			toolBar.setEnabled(true);
		}
		if (config.isShowNavigationBar())
			createNavigationToolAction(toolBar);
		if (config.isShowNewAction()) {
			new ToolItem(toolBar, SWT.SEPARATOR);
			createNewToolAction(toolBar);
		}
		if (config.isShowCustomToolBar()) {
			// The separator goes into the main toolbar, while the custom toolbar below is a
			// separate ToolBar child of this composite, filling the width of its own grid row.
			new ToolItem(toolBar, SWT.SEPARATOR);
			ToolBar customToolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
			customToolBar.setBackground(this.getBackground());
			GridData gd = new GridData();
			gd.horizontalAlignment = SWT.FILL;
			customToolBar.setLayoutData(gd);

		}
	}

	/**
	 * Only valid when the navigation bar was created, because previousAction is null otherwise.
	 */
	public void enablePreviousButton(boolean enable) {
		previousAction.setEnabled(enable);
	}

	/**
	 * Same precondition as enablePreviousButton: nextAction exists only when the navigation bar is
	 * shown.
	 */
	public void enableNextButton(boolean enable) {
		nextAction.setEnabled(enable);
	}

	/**
	 * Adds a push item labelled and imaged from plugin resources, with a separate image for the
	 * disabled state.
	 */
	private void createNewToolAction(ToolBar toolBar) {
		// create New button
		ToolItem toolNewItem = new ToolItem(toolBar, SWT.PUSH);

		toolNewItem.setText(ActivityshelfPlugin
				.getResourceString("str.ae.client.shelf.new"));
		toolNewItem.setImage(ActivityshelfPlugin.getImage("image.new"));
		toolNewItem.setDisabledImage(com.ibm.openactivities.client.common.ActivityshelfPlugin
				.getImage("image.new.disabled"));

		toolNewItem.setToolTipText(ActivityshelfPlugin
				.getResourceString("str.ae.client.create.activity.new"));

		toolNewItem.addSelectionListener(new SelectionAdapter() {

			/***************************************************************************************************************************************************************************************************************************
			 * 
			 * this method is invoked when the New button is selected
			 * 
			 * @param event
			 *            selection event informations
			 * 
			 ***********************************************************************
			 * **************************************************************************
			 ***********/
			@Override
			public void widgetSelected(SelectionEvent event) {

				// Here "this" is the anonymous SelectionAdapter, not the toolbar, so that adapter
				// becomes the event source; the object argument is null and the two strings
				// identify the action and its type.
				listener.objectExecute(new AMObjectUIEvent(this, null, "context_newactivity", "com.ibm.wplc.ae.activity"));
			}
		});
	}

	/**
	 * Adds items in this order: previous, next, optional home drop-down, then refresh.
	 */
	private void createNavigationToolAction(ToolBar toolBar) {
		previousAction = new ToolItem(toolBar, SWT.PUSH);
		previousAction.setImage(ActivityshelfPlugin.getImage("image.previous"));
		previousAction.setDisabledImage(ActivityshelfPlugin
				.getImage("image.previous.disabled"));

		previousAction.setToolTipText(ActivityshelfPlugin
				.getResourceString("str.ae.client.shelf.back"));

		previousAction.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent event) {
				// Navigation is left wholly to the panel's history handler; this item only
				// forwards the click.
				panel.getHistoryHandler().prev();
			}
		});

		nextAction = new ToolItem(toolBar, SWT.PUSH);
		nextAction.setImage(ActivityshelfPlugin.getImage("image.next"));
		nextAction.setDisabledImage(ActivityshelfPlugin
				.getImage("image.next.disabled"));

		nextAction.setToolTipText(ActivityshelfPlugin
				.getResourceString("str.ae.client.shelf.forward"));

		nextAction.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent event) {
				panel.getHistoryHandler().next();
			}
		});

		// Runs after both items exist and overwrites the images set above with mirrored ones, so
		// the arrows follow the reading direction.
		if (Utilities.getOrientationStyle(toolBar) == SWT.RIGHT_TO_LEFT) {
			previousAction.setImage(ActivityshelfPlugin
					.getImage("image.previousRTL"));
			nextAction.setImage(ActivityshelfPlugin.getImage("image.nextRTL"));

			previousAction.setDisabledImage(ActivityshelfPlugin
					.getImage("image.previousRTL.disabled"));
			nextAction.setDisabledImage(ActivityshelfPlugin
					.getImage("image.nextRTL.disabled"));
		}

		// The home drop-down sits between the history buttons and refresh only when the config
		// asks for it.
		if (panel.getViewConfig().isShowHomeAction()) {
			createHomeToolAction(toolBar);
		}

		ToolItem refreshAction = new ToolItem(toolBar, SWT.PUSH);
		refreshAction
				.setImage(ActivityshelfPlugin.getImage("image.refresh"));
		refreshAction.setDisabledImage(com.ibm.openactivities.client.common.ActivityshelfPlugin
				.getImage("image.refresh.disabled"));

		refreshAction.setToolTipText(com.ibm.openactivities.client.common.ActivityshelfPlugin
				.getResourceString("str.ae.client.context.text.refresh"));

		refreshAction
				.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent event) {
						try {
							// With fork set to true, ModalContext runs the runnable in another
							// thread and keeps the display processing events while this handler
							// waits for it to return.
							ModalContext
									.run(new IRunnableWithProgress() {

										public void run(
												IProgressMonitor iProgressMonitor)
												throws InvocationTargetException,
												InterruptedException {

											// Starts the sync, and the loop below then polls the
											// CachedOAService2 running flag until it drops.
											OAServiceManager.forceSyncCache();
											
											// Wait for the cache sync to finish, at most about 25 seconds
											boolean found = true;
											// Polls every 250 ms, and on the 100th pass it stops
											// without sleeping, so the wait is at most 99 × 250 ms
											// = 24.75 s. Because found starts true, there is
											// always at least one sleep before the flag is read.
											int countRunning=0;
											while(found){
												
												try {
													countRunning++;
													if(countRunning<100)
													{
													Thread.sleep(250);
													found=CachedOAService2.getActivitiesRunning;}
													else {
														found=false;
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
											}

										}
									}, true, new NullProgressMonitor(), PlatformUI.getWorkbench()
									.getDisplay());
						} catch (InvocationTargetException e1) {
						} catch (InterruptedException e1) {
						}
						// Reached after the wait, and also when run throws, since both exceptions
						// are caught with nothing done.
						panel.refresh();

					}
				});
	}





	// Instantiate Home Menu
	private void createHomeToolAction(ToolBar toolBar) {
		// Home ToolItem
		ToolItem homeAction = new ToolItem(toolBar, SWT.DROP_DOWN);

		// This image depends on whether it is RTL or not.
		if (Utilities.getOrientationStyle(this.toolBar) == SWT.RIGHT_TO_LEFT) {
			// Right-to-left layouts get a mirrored home image and disabled image, chosen from the
			// toolbar's orientation.
			homeAction.setImage(ActivityshelfPlugin.getImage("image.homeRTL"));
			homeAction.setDisabledImage(ActivityshelfPlugin
					.getImage("image.homeRTL.disabled"));
		} else {
			homeAction.setImage(ActivityshelfPlugin.getImage("image.home"));
			homeAction.setDisabledImage(ActivityshelfPlugin
					.getImage("image.home.disabled"));
		}

		homeAction.setToolTipText(ActivityshelfPlugin
				.getResourceString("str.ae.client.shelf.showactivities"));

		// The menu must exist before the listener is added, because the listener reads homeMenu
		// and homeMenuCreator.
		homeMenu = this.getHomeMenu(toolBar, homeAction);
		homeAction.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {

				// SWT sets detail to ARROW when the drop-down arrow part of the item is clicked,
				// and leaves it otherwise for a click on the button body.
				if (event.detail == SWT.ARROW) {
					Point pt = new Point(event.x, event.y);
					
					// Show the menu at the arrow location.
					homeMenuCreator.setMenuLocation(pt);
					homeMenu.setVisible(true);
					// Enable the public item only if the server shows public activities
					if ((homeMenuPublicActivitiesItem != null)
							&& (!homeMenuPublicActivitiesItem.isDisposed())) {
						// Asks the server again on every open, so the public entry follows the
						// server's current hide-public setting.
						homeMenuPublicActivitiesItem.setEnabled(showPublic());
					}
				} else {
					// A click on the button body re-applies the first checked item that carries a
					// DisplayType, which is the view last picked from the menu.
					MenuItem[] menuItems = homeMenu.getItems();
					if (menuItems == null)
						return;

					for (int i = 0; i < menuItems.length; i++) {
						MenuItem item = menuItems[i];
						if ((item.getSelection()) && (item.getData() != null)
								&& (item.getData() instanceof DisplayType)) {
							DisplayType type = (DisplayType) item.getData();
							panel.setDisplayType(type, true);
							break;
						}
					}
				}
			}
		});
	}

	/**
	 * Create the home menu based on the information from config.
	 * 
	 * @param parent
	 * @param toolItem
	 * @return
	 */
	private Menu getHomeMenu(Control parent, final ToolItem toolItem) {

		// A fresh creator is made for each call; the items below are added to its menu in the
		// order of the if-blocks.
		homeMenuCreator = new com.ibm.openactivities.client.common.actions.MenuCreator(parent);

		// Listener shared by the menu items
		SelectionAdapter ql = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The listener is shared by every item, so the item clicked is taken from the
				// event source.
				Object obj = e.getSource();
				if (!(obj instanceof MenuItem))
					return;

				MenuItem item = (MenuItem) obj;
				// SWT also sends a selection event to the radio item being unchecked, so only the
				// item that is now checked changes the display type.
				if (item.getSelection()) {
					if (item.getData() != null
							&& (item.getData() instanceof DisplayType)) {
						DisplayType type = (DisplayType) item.getData();
						panel.setDisplayType(type, true);
					}
				}
				// Update ToolTip
				toolItem.setToolTipText(com.ibm.openactivities.client.common.ActivityshelfPlugin
						.getResourceString(
								"str.ae.client.shelf.showactivities", item
										.getText()));
			}
		};

		// Create Menu
		MenuItem lastaddedItem = null;

		final ActivityPanelConfig config = panel.getViewConfig();
		// Set once an item of a group is added, and reset after its separator. For example, with
		// only the full view and the public view enabled the menu reads: full view, separator,
		// public, separator.
		boolean separator = false;
		if (config.isShowHomeFullView()) {
			lastaddedItem = homeMenuCreator.addMenuItem(
					DisplayType.VIEW_CENTER.getDisplayName(), null, ql,
					SWT.RADIO, DisplayType.VIEW_CENTER);

			// Checks the entry for the panel's current display type, so the radio group matches
			// the panel when the menu is built.
			if (panel.getCurrentDisplayType() == DisplayType.VIEW_CENTER)
				lastaddedItem.setSelection(true);

			separator = true;
		}
		
		// Show Activities
		if (config.isShowHomeMyActivitiesView()) {
			lastaddedItem = homeMenuCreator
					.addMenuItem(
							ActivityshelfPlugin
									.getResourceString("str.ae.client.shelf.myactivities.bydate"),
							null, ql, SWT.RADIO, DisplayType.MY_ACTIVITIES);

			if (panel.getCurrentDisplayType() == DisplayType.MY_ACTIVITIES)
				lastaddedItem.setSelection(true);

			separator = true;
		}
		
		
		// Activities By Priority
		if (config.isShowActivitiesByPriorityView()) {
			lastaddedItem = homeMenuCreator
					.addMenuItem(
							ActivityshelfPlugin
									.getResourceString("str.ae.client.shelf.myactivities.bypriority"),
							null, ql, SWT.RADIO,
							DisplayType.ACTIVITIES_BY_PRIORITY);

			if (panel.getCurrentDisplayType() == DisplayType.ACTIVITIES_BY_PRIORITY)
				lastaddedItem.setSelection(true);
			separator = true;
		}

		if (separator) {
			homeMenuCreator.addMenuSeparator();
			separator = false;
		}

		// Public View
		if (config.isShowHomePublicActivitiesView()) {
			lastaddedItem = homeMenuCreator.addMenuItem(
					DisplayType.PUBLIC_ACTIVITIES.getDisplayName(), null, ql,
					SWT.RADIO, DisplayType.PUBLIC_ACTIVITIES);

			if (panel.getCurrentDisplayType() == DisplayType.PUBLIC_ACTIVITIES)
				lastaddedItem.setSelection(true);

			// Keep track of the value.
			homeMenuPublicActivitiesItem = lastaddedItem;
			separator = true;
		}

		if (separator) {
			homeMenuCreator.addMenuSeparator();
			separator = false;
		}

		if (config.isShowHomeTasksView()) {
			lastaddedItem = homeMenuCreator.addMenuItem(
					DisplayType.ALL_TASKS.getDisplayName(), null, ql,
					SWT.RADIO, DisplayType.ALL_TASKS);

			if (panel.getCurrentDisplayType() == DisplayType.ALL_TASKS)
				lastaddedItem.setSelection(true);
			separator = true;
		}

		if (config.isShowHomeCompletedView()) {
			lastaddedItem = homeMenuCreator
					.addMenuItem(
							ActivityshelfPlugin
									.getResourceString("str.ae.client.shelf.completed.activities"),
							null, ql, SWT.RADIO, DisplayType.COMPLETED);

			if (panel.getCurrentDisplayType() == DisplayType.COMPLETED)
				lastaddedItem.setSelection(true);
			separator = true;
		}

		if (config.isShowHomeTunedoutView()) {
			lastaddedItem = homeMenuCreator
					.addMenuItem(
							ActivityshelfPlugin
									.getResourceString("str.ae.client.shelf.tunedout.activities"),
							null, ql, SWT.RADIO, DisplayType.TUNEDOUT);

			if (panel.getCurrentDisplayType() == DisplayType.TUNEDOUT)
				lastaddedItem.setSelection(true);
			separator = true;
		}

		// Trash
		if (config.isShowHomeTrashView()) {
			lastaddedItem = homeMenuCreator.addMenuItem(
					DisplayType.TRASH.getDisplayName(), null, ql, SWT.RADIO,
					DisplayType.TRASH);

			if (panel.getCurrentDisplayType() == DisplayType.TRASH)
				lastaddedItem.setSelection(true);
			separator = true;
		}

		// Everything
		if (config.isShowHomeEverythingView()) {
			lastaddedItem = homeMenuCreator.addMenuItem(ActivityshelfPlugin
					.getResourceString("str.ae.client.shelf.browse.all.entries"),
					null, ql, SWT.RADIO, DisplayType.ALL);

			if (panel.getCurrentDisplayType() == DisplayType.ALL)
				lastaddedItem.setSelection(true);
			separator = true;
		}

		// Templates
		if (config.isShowHomeTemplateView()) {
			lastaddedItem = homeMenuCreator.addMenuItem(
					DisplayType.TEMPLATES.getDisplayName(), null, ql,
					SWT.RADIO, DisplayType.TEMPLATES);

			if (panel.getCurrentDisplayType() == DisplayType.TEMPLATES)
				lastaddedItem.setSelection(true);
			separator = true;
		}

		
		// Update Tooltip
		toolItem
				.setToolTipText(ActivityshelfPlugin
						.getResourceString(
								"str.ae.client.shelf.showactivities",
								DisplayType.MY_ACTIVITIES.getDisplayName()));

		final Menu contextParent = homeMenuCreator.getMenu();
		contextParent.addMenuListener(new MenuListener() {

			public void menuHidden(MenuEvent e) {
			}

			public void menuShown(MenuEvent e) {
				// Runs on every open. Any existing overview entry and the item after it, its
				// separator, are disposed before a new one is added, so entries do not pile up
				// across opens.
				if (config.isShowActivitiesHome()) {
					// Update Overview.
					MenuItem[] menuItems = contextParent.getItems();
					if (menuItems != null) {
						for (int i = 0; i < menuItems.length; i++) {
							MenuItem item = menuItems[i];
							if ((item.getData() != null)
									&& (item.getData() instanceof DisplayType)) {
								DisplayType dobj = ((DisplayType) (item
										.getData()));
								if (dobj == DisplayType.ACTIVITIES_HOME) {
									item.dispose();
									// Also remove the separator that follows it
									if (i < (menuItems.length - 1))
										menuItems[i + 1].dispose();
									break;
								}
							}
						}
					}

					// If the version lookup fails, the error is logged at SEVERE and serverVersion
					// stays null, so no overview entry is added on this open.
					String serverVersion = null;
					try {
						serverVersion = OAServiceManager.getOAService()
								.getServerVersion();
					} catch (OpenActivitiesException of) {
						java.util.logging.Logger logger = com.ibm.openactivities.client.common.ActivityshelfPlugin
								.getLogger();
						if (logger.isLoggable(java.util.logging.Level.SEVERE)) {
							logger.log(java.util.logging.Level.SEVERE,
									"err.generic", of);
						}
					}
					// The overview needs server version 2.0 or later.
					boolean addActivityHome = (serverVersion != null && serverVersion
							.compareTo("2.0") >= 0);

					if (addActivityHome) {
						// The trailing index 0 puts the overview entry at the top, and its
						// separator at index 1 comes right after it.
						MenuItem overviewItem = homeMenuCreator
								.addMenuItem(
										ActivityshelfPlugin
												.getResourceString("str.ae.client.shelf.overview"),
										null, ql, SWT.RADIO,
										DisplayType.ACTIVITIES_HOME, 0);

						if (panel.getCurrentDisplayType() == DisplayType.ACTIVITIES_HOME)
							overviewItem.setSelection(true);

						// Add Separator after the overview item.
						homeMenuCreator.addMenuSeparator(1);
					}
				}
			}
		});
		return contextParent;
	}

	/************************************************************************************************************************************************
	 * 
	 * updates the checks in the menu for the major types
	 * 
	 ***************************************************************************
	 * ********************************************************************************
	 ***********/
	public void updateHomeMenuItem() {
	
		// Matches entries by their label text rather than their stored DisplayType, using the same
		// resource strings or display names that getHomeMenu used as labels.
		DisplayType displayType = panel.getDisplayType();
	
		// Nothing happens before the menu exists or when the current type is not one of the
		// panel's major views.
		if ((homeMenu != null) && (panel.isOneOfMajorView(displayType))) {
			MenuItem homeMenuItems[] = homeMenu.getItems();
			for (int i = 0; i < homeMenuItems.length; i++) {
				// Every item, separators included, is unchecked first, so only the entry whose
				// label matches the current type ends up checked. For example, with TRASH current,
				// only the item whose text equals TRASH.getDisplayName() is checked again.
				homeMenuItems[i].setSelection(false);
				if (displayType == DisplayType.MY_ACTIVITIES && ActivityshelfPlugin
						.getResourceString(
								"str.ae.client.shelf.myactivities.bydate")
						.compareTo(homeMenuItems[i].getText()) == 0)
					homeMenuItems[i].setSelection(true);
				else if (displayType == DisplayType.ALL && ActivityshelfPlugin
						.getResourceString(
								"str.ae.client.shelf.browse.all.entries")
						.compareTo(homeMenuItems[i].getText()) == 0)
					homeMenuItems[i].setSelection(true);
				else if (displayType == DisplayType.TRASH &&
						DisplayType.TRASH.getDisplayName()
						.compareTo(homeMenuItems[i].getText()) == 0)
					homeMenuItems[i].setSelection(true);
				else if (displayType == DisplayType.TEMPLATES &&
						DisplayType.TEMPLATES.getDisplayName()
						.compareTo(homeMenuItems[i].getText()) == 0)
					homeMenuItems[i].setSelection(true);
				else if (displayType == DisplayType.ALL_TASKS && 
						DisplayType.ALL_TASKS.getDisplayName()
						.compareTo(homeMenuItems[i].getText()) == 0)
					homeMenuItems[i].setSelection(true);
				else if (displayType == DisplayType.VIEW_CENTER && 
						DisplayType.VIEW_CENTER.getDisplayName()
						.compareTo(homeMenuItems[i].getText()) == 0)
					homeMenuItems[i].setSelection(true);
				else if (displayType == DisplayType.COMPLETED && ActivityshelfPlugin
						.getResourceString(
								"str.ae.client.shelf.completed.activities")
						.compareTo(homeMenuItems[i].getText()) == 0)
					homeMenuItems[i].setSelection(true);
				else if (displayType == DisplayType.TUNEDOUT && ActivityshelfPlugin
						.getResourceString(
								"str.ae.client.shelf.tunedout.activities")
						.compareTo(homeMenuItems[i].getText()) == 0)
					homeMenuItems[i].setSelection(true);
				else if (displayType == DisplayType.PUBLIC_ACTIVITIES && 
						DisplayType.PUBLIC_ACTIVITIES.getDisplayName()
						.compareTo(homeMenuItems[i].getText()) == 0)
					homeMenuItems[i].setSelection(true);
				else if (displayType == DisplayType.ACTIVITIES_BY_PRIORITY && ActivityshelfPlugin
						.getResourceString(
								"str.ae.client.shelf.myactivities.bypriority")
						.compareTo(homeMenuItems[i].getText()) == 0)
					homeMenuItems[i].setSelection(true);
				else if (displayType == DisplayType.ACTIVITIES_HOME && ActivityshelfPlugin
						.getResourceString(
								"str.ae.client.shelf.overview")
						.compareTo(homeMenuItems[i].getText()) == 0)
					homeMenuItems[i].setSelection(true);
	
			}
		}
	}

	@Override
	public void setBackground(Color color) {
		super.setBackground(color);
		// Keeps the inner toolbar's background the same as this composite's.
		toolBar.setBackground(color);
	}

	@SuppressWarnings("deprecation")
	private boolean showPublic() {
		// True when the server does not hide public activities, which enables the public entry in
		// the home menu.
		return  !OAServiceManager.getOAService().getServerHidePublic();
	}
}
