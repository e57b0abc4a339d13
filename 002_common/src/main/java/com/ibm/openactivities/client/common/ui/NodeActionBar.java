/*
 * Builds a toolbar of actions for one NodeSummary: an Open push button for openable activities,
 * otherwise a Reply drop-down when the user may add content, and always a "more actions"
 * drop-down. setNode stores the node and rebuilds the items, and setPanel supplies the
 * ActivityPanel that Open uses and that decides whether the trash view is active. Menu actions are
 * routed by string id through executeAction to the panel or to ObjectHandlerDelegate.
 * MoreActionsMenuListener refreshes the delete/restore label and adds contributed items each time
 * the menu opens, and removes them when it closes. PostMenuCreator builds the reply sub-menu from
 * the activityHandlers extension point, and choosing an entry adds an object of that type under
 * the node.
 */
package com.ibm.openactivities.client.common.ui;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.actions.MenuCreator;
import com.ibm.openactivities.client.common.components.ActivityPanel;
import com.ibm.openactivities.client.common.dialog.TagDialog;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.rcp.jface.action.SToolBarManager;
import com.ibm.rcp.swt.swidgets.SToolBar;
import com.ibm.rcp.swt.swidgets.SToolItem;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

public class NodeActionBar extends Composite {
	
	// menu items
	private static String CONTEXT_MENU_OPEN = ActivityshelfPlugin.getResourceString("str.ae.client.text.open");  //$NON-NLS-1$
	/**
	 * Labels are looked up once, when the class loads, and are shared by every instance.
	 */
	private static String CONTEXT_MENU_EDIT = ActivityshelfPlugin.getResourceString("str.ae.client.context.text.edit");  //$NON-NLS-1$
	private static String CONTEXT_MENU_DELETE = ActivityshelfPlugin.getResourceString("str.ae.client.context.text.delete");  //$NON-NLS-1$
	private static String CONTEXT_MENU_UNDELETE = ActivityshelfPlugin.getResourceString("str.ae.client.context.text.restore");  //$NON-NLS-1$
	private static String CONTEXT_MENU_REPLY = ActivityshelfPlugin.getResourceString("str.ae.client.context.text.reply");  //$NON-NLS-1$
	private static String CONTEXT_MENU_TAGS = ActivityshelfPlugin.getResourceString("str.ae.client.context.edit.tag");  //$NON-NLS-1$

	/**
	 * Kept so that createControl can pass SWT.WRAP through to the toolbar.
	 */
	private int style;
	private NodeSummary node;
	
	private SToolBar toolBar; 
	private SToolBarManager toolBarManager;
	private ActivityPanel panel;
	/**
	 * Only the most recent reply drop-down menu is referenced here, so the previous one can be
	 * disposed before a new one is built.
	 */
	private PostMenuCreator replyMenuCreator;
	
	public NodeActionBar(Composite parent, int style) {
		super(parent, style);
		this.style = style;
		createControl();
	}
	
	
	private void createControl() {
		// fill layout
		FillLayout fillLayout = new FillLayout();
		fillLayout.spacing = 0;
		fillLayout.marginHeight = 0;
		fillLayout.marginWidth = 0;
		this.setLayout(fillLayout);
		
		// SWT.NONE is zero, so the toolbar is flat, and it wraps only when the composite itself
		// was created with SWT.WRAP.
		int tStyle = SWT.FLAT | SWT.NONE;
		if( (style & SWT.WRAP) != 0 )
			tStyle = tStyle | SWT.WRAP;
		// create toolbar
		toolBar = new SToolBar(this,tStyle);
		toolBarManager = new SToolBarManager(toolBar);
		
		ActivityshelfPlugin.getDefault().style(toolBar, "ActivityPreviewToolbar");
	}
	
	public void setPanel(ActivityPanel panel) {
		this.panel = panel;
	}
	
	
	/**
	 * Each call rebuilds the buttons and the more-actions menu for the new node, so any trash-view
	 * state comes from the panel set at that moment. A null node fails at node.isActivity() in
	 * createToolItems.
	 */
	public void setNode(NodeSummary node) {
		this.node = node;
		toolBarManager.removeAll();
		createToolItems();
	}
	
	@Override
	public void setBackground(Color color) {
		
		// The null check covers calls made before createControl has assigned toolBar.
		if(toolBar != null)
			toolBar.setBackground(color);
		super.setBackground(color);
	}

	/**
	 * The first button is chosen as follows: an activity the user can open gets Open. Any other
	 * node that passes canAddPermission gets Reply. A node that passes neither check gets only the
	 * more-actions button.
	 */
	private void createToolItems() {
		// add the open button for an activity, otherwise the reply button
		if( node.isActivity() && Utilities.canOpen(node)) {
			SToolItem openBtn = new SToolItem(toolBar, SWT.PUSH);
			openBtn.setText(CONTEXT_MENU_OPEN);
			// The click does nothing while no panel has been set.
			openBtn.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if( panel != null )
						panel.setDisplayType(ActivityPanel.DisplayType.ACTIVITY_CONTENT, node, null, true);
				}
			});
		}
		else if( Utilities.canAddPermission(node) ) {
			SToolItem replyBtn = new SToolItem(toolBar, SWT.DROP_DOWN);
			replyBtn.setText(CONTEXT_MENU_REPLY);
			// Reply starts disabled and is enabled with a listener only outside the trash view, so
			// in trash it shows greyed out.
			replyBtn.setEnabled(false);
			
			if( !isTrashView() ) {
				replyBtn.setEnabled(true);
				replyBtn.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						// Each click disposes the previous reply menu, unhooking it from the
						// toolbar's dispose listeners, then builds and fills a fresh one for the
						// current node. At most one such menu stays alive.
						if( replyMenuCreator != null ) {
							toolBar.removeDisposeListener(replyMenuCreator);
							replyMenuCreator.dispose();
						}
						PostMenuCreator postMenuCreator = new PostMenuCreator(toolBar);
						replyMenuCreator = postMenuCreator;
						postMenuCreator.setRootNode(node);
						postMenuCreator.fillMenu();
						postMenuCreator.setMenuLocation(new Point(event.x, event.y));
						postMenuCreator.getMenu().setVisible(true);
					}
				});
			}
		}
		
		SToolItem otherBtn = new SToolItem(toolBar, SWT.DROP_DOWN);
		otherBtn.setText(ActivityshelfPlugin.getResourceString("str.ae.client.text.moreactions"));
		// The menu is built once per setNode, not per click; its changing parts are refreshed by
		// MoreActionsMenuListener each time it shows.
		final Menu moreActionsMenu = getMoreActionsMenuManager(toolBar, otherBtn).getMenu();
		otherBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				Point location = new Point(event.x,event.y);
				// The event coordinates are relative to the toolbar; Menu.setLocation needs
				// display coordinates, hence the map call.
				Point displayLocation = Display.getCurrent().map(toolBar, null, location);
				moreActionsMenu.setLocation(displayLocation);
				moreActionsMenu.setVisible(true);
			}
		});
		
	}
	
	
	private MenuManager getMoreActionsMenuManager(Control parent, SToolItem toolItem) {
		MenuManager manager = new MenuManager();
		// The SWT menu is created on the toolbar first, so getMenu is non-null for the reply
		// sub-menu and for the listener's addMenuListener call.
		manager.createContextMenu(parent);
		
		
		// group separators
		manager.add(new Separator("context.group1"));
		// appendToGroup requires the named group to exist, so all six separators are added before
		// any action. Groups that stay empty here remain targets for contributions using
		// "context.append.group".
		manager.add(new Separator("context.group2"));
		manager.add(new Separator("context.group3"));
		manager.add(new Separator("context.group4"));
		manager.add(new Separator("context.group5"));
		manager.add(new Separator("context.group6"));
		
		// group1 (reply/open,...)
		if( !node.isActivity() && Utilities.canOpen(node)) {
			// Non-activity nodes get Open only in this menu; activities get it as the toolbar
			// button instead.
			appendActionToGroup(CONTEXT_MENU_OPEN, null, "context.open", "context.group1", manager);
		}
		
		// Reply appears here only for activities with add permission outside the trash view.
		if( isTrashView() || !node.isActivity() || !Utilities.canAddPermission(node) ) {
			// no reply action
		} else {
			final Action replyAction = appendActionToGroup(CONTEXT_MENU_REPLY, null, "context.reply", "context.group1", manager);
			
			// add sub menu
			PostMenuCreator postMenuCreator = new PostMenuCreator(manager.getMenu());
			postMenuCreator.setRootNode(node);
			postMenuCreator.fillMenu();
			replyAction.setMenuCreator(postMenuCreator);
		}

		
		// group2 (edit,tag,delete,undelete)
		if( Utilities.canEdit(node) ) 
			appendActionToGroup(CONTEXT_MENU_EDIT, null, "context.edit", "context.group2", manager);
		
		if( Utilities.canTag(node) )
			appendActionToGroup(CONTEXT_MENU_TAGS, 
								ImageDescriptor.createFromImage(ActivityshelfPlugin.getImage("Icon.Tags")), 
								"context.editTags", "context.group2", manager);
		
		// The action is created with the Delete label and kept in _deleteUndelete so the menu
		// listener can switch it to Restore for deleted nodes.
		if( Utilities.canDelete(node) )
			_deleteUndelete =appendActionToGroup(CONTEXT_MENU_DELETE, 
					ImageDescriptor.createFromImage(ActivityshelfPlugin.getImage("Icon.Delete")), 
					"context.deleteUndelete", "context.group2", manager);

		// add contributions
		new MoreActionsMenuListener(manager);
		
		return manager;
	}
	
	
	/**
	 * Without a panel the bar never treats itself as being in the trash view.
	 */
	private boolean isTrashView() {
		if( panel != null ) {
			if( panel.getDisplayType() == ActivityPanel.DisplayType.TRASH )
					return true;
			return false;
		}
		return false;
	}
	
	
	/**
	 * Written by getMoreActionsMenuManager and read by MoreActionsMenuListener each time the menu
	 * is about to show.
	 */
	private Action _deleteUndelete = null;
	
	
	/**
	 * The id serves both as the command for executeAction and as the contribution id, which lets
	 * contributed items find it and be placed before or after it.
	 */
	private Action appendActionToGroup(String label, ImageDescriptor icon, final String id, String group, MenuManager manager) {
		Action action = new Action(label, icon) { 
			public void run() { 
				executeAction(id);
			} 
		};
		action.setId(id);
		manager.appendToGroup(group, action);
		return action;
	}
	
	
	/**
	 * Ids are matched against fixed strings, and an unknown id does nothing. Each branch reads the
	 * current node field when the action runs, not the node the menu was built for.
	 */
	private void executeAction(String action) {

		if( "context.open".equals(action) ) {  //$NON-NLS-1$
			// node should not be null!
			if( node == null ) {
				return;
			}
			
			if( node.isActivity() ) {
				panel.setDisplayType(ActivityPanel.DisplayType.ACTIVITY_CONTENT, node, null, true);
			} else {
				ObjectHandlerDelegate.openObject(node);
			}
		} else if( "context.deleteUndelete".equals(action) ) {  //$NON-NLS-1$
			// node should not be null!
			if( node == null ) {
				return;
			}
			
			// Deleted and not-deleted nodes get opposite operations, matching the label that
			// menuAboutToShow set.
			if( node.isDeleted() ) {
				ObjectHandlerDelegate.undeleteObjects( new NodeSummary[]{node});
			} else {
				ObjectHandlerDelegate.deleteObjects( new NodeSummary[]{node});
			}
		} else if( "context.edit".equals(action) ) {  //$NON-NLS-1$
			// node should not be null!
			if( node == null ) {
				return;
			}
			
			ObjectHandlerDelegate.editObject(node);
		} else if( "context.editTags".equals(action) ) {  //$NON-NLS-1$
			// node should not be null!
			if( node == null ) {
				return;
			}
			
			// A background Job schedules a UIJob because the dialog has to be created on the UI
			// thread. The node is read when the UI job runs, so a setNode in between hands the new
			// node to the dialog.
			Job tagOpenJob = new Job(ActivityshelfPlugin.getResourceString("str.ae.client.context.edit.tag")) { //$NON-NLS-1$
				protected IStatus run(IProgressMonitor monitor) {

					UIJob uiJob = new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.context.edit.tag")) { //$NON-NLS-1$
						public IStatus runInUIThread(IProgressMonitor monitor) {
							
							// open the tag dialog for the current node
							new TagDialog(PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow().getShell(),
									new NodeSummary[] { node });
							return Status.OK_STATUS;
						}
					};
					uiJob.schedule();
					return Status.OK_STATUS;
				}
			};
			tagOpenJob.schedule();
		}
		
	}
	
	
	/**
	 * Hooks the JFace about-to-show event to add items and the SWT hidden event to remove them, so
	 * contributions are recomputed for every opening.
	 */
	private class MoreActionsMenuListener implements IMenuListener, MenuListener {

		/**
		 * Holds this opening's contributed items so menuHidden can remove exactly those.
		 */
		private Vector contributedItems = new Vector();
		private MenuManager menuManager;
		
		public MoreActionsMenuListener(MenuManager menuManager) {
			this.menuManager = menuManager;
			menuManager.addMenuListener(this);
			menuManager.getMenu().addMenuListener(this);
		}
		
		/**
		 * The label and enabled state are refreshed even in the trash view; only contributions are
		 * skipped there. Positioned contributions fall back to appending at the end when their
		 * target is not found. For example, an item marked "context.insert.after" with path
		 * "context.edit" goes below Edit when Edit is present, and at the bottom otherwise. For
		 * "context.append.group", find succeeds on the group's Separator, whose id is the group
		 * name.
		 */
		@Override
		public void menuAboutToShow(IMenuManager manager) {

			// correct label for delete/undelete
			if( _deleteUndelete != null ) {
				if( node.isDeleted())
					_deleteUndelete.setText(CONTEXT_MENU_UNDELETE);
				else
					_deleteUndelete.setText(CONTEXT_MENU_DELETE);				
				_deleteUndelete.setEnabled(Utilities.canDelete(node));
			}
			
			// do not add contributions for trash
			if( isTrashView() )
				return;
			
			// get context menu contributions
			IContextMenuActionContributionItem[] items = ObjectHandlerDelegate
					.getContextMenuContributions(node);

			if (items != null) {

				for (int i = 0; i < items.length; i++) {

					// add the items to different locations based
					// on the info contained in the contribution item

					IContributionItem item = items[i].getContributionItem();

					// The item is recorded before placement, so menuHidden removes it whichever
					// branch placed it.
					contributedItems.add(item);

					if ("context.insert.before"
							.equals(items[i].getRelativePosition())) {

						// check to make sure the cited location is valid
						String location = items[i].getMenuItemPath();

						if (menuManager.find(location) != null) {
							menuManager.insertBefore(location, item);
						} else {
							menuManager.add(item);
						}
					} else if ("context.insert.after"
							.equals(items[i].getRelativePosition())) {

						// check to make sure the cited location is valid
						String location = items[i].getMenuItemPath();

						if (menuManager.find(location) != null) {
							menuManager
									.insertAfter(items[i].getMenuItemPath(),
											item);
						} else {
							menuManager.add(item);
						}
					} else if ("context.append.group"
							.equals(items[i].getRelativePosition())) {

						// check to make sure the cited location is valid
						String location = items[i].getMenuItemPath();

						if (menuManager.find(location) != null) {
							menuManager.appendToGroup(items[i]
									.getMenuItemPath(), item);
						} else {
							menuManager.add(item);
						}
					} else {

						// default to append
						menuManager.add(item);
					}

				}
			}
		}

		/**
		 * Removing and clearing here keeps the next menuAboutToShow from adding the same
		 * contributions a second time.
		 */
		@Override
		public void menuHidden(MenuEvent e) {
			// clean up the contributed items 
			if( contributedItems == null )
				return;
			
			for(int i=0;i<contributedItems.size();i++) {
				Object obj = contributedItems.get(i);
				if( obj instanceof IContributionItem) {
					// remove this contributed item
					menuManager.remove((IContributionItem)obj);
				}
			}
			
			contributedItems.clear();
		}

		@Override
		public void menuShown(MenuEvent e) {
		}
	
	}
	
	
	/**
	 * Fills a reply menu at most once per instance; toolbar clicks create a new instance each time
	 * instead of refilling.
	 */
	class PostMenuCreator extends MenuCreator implements SelectionListener {
		
		private NodeSummary node;
		private boolean menuFilled = false;
		
		public PostMenuCreator(Menu selectMenu) {
			super(selectMenu);
		}
		
		
		public PostMenuCreator(Control parent) {
			super(parent);
		}

		public void setRootNode(NodeSummary node) {
			this.node = node;
		}
		
		
		/**
		 * An early return for a null node or a missing extension point leaves menuFilled false, so
		 * a later call tries again.
		 */
		public void fillMenu() {
			
			if( menuFilled )
				return;
			
			if( node == null )
				return;
			
			// get the extension point
			IExtensionPoint extentionPoint = Platform.getExtensionRegistry()
					.getExtensionPoint("com.ibm.openactivities.client.common.activityHandlers");
					
			if( extentionPoint == null )
				return;
			
			IConfigurationElement[] extentions = extentionPoint
					.getConfigurationElements();
			
			IConfigurationElement reportLinkConfigurationElement = null;
	
			String partCode = null;
			String partLabel = null;
			String disablePost = null;
			String disablePostForServerVersions = null;
	
			for (int i = 0; i < extentions.length; i++) {
	
				partCode = extentions[i]
						.getAttribute("type");
				
				// label
				partLabel = extentions[i]
						.getAttribute("label");
	
				// explicitly disabled via 'disablepost'
				boolean disable = false;
				disablePost = extentions[i].getAttribute("disablepost");
				if (disablePost != null) {
					// Only "yes" or "true", in any case, disables an extension; any other value
					// leaves it enabled.
					disable = ("yes".equalsIgnoreCase(disablePost) || "true".equalsIgnoreCase(disablePost));
				}
					
				// tasks are never offered for posting
				if(partCode.equals("activities/task"))
					disable = true;
				
				if (!disable) {
					// The server-version check runs only for extensions not already disabled.
					disablePostForServerVersions = extentions[i].getAttribute("disablePostForServerVersions");
					if (disablePostForServerVersions != null) {
						// i.e. is the server version in the list?
						disable = Utilities.isPostDisabled(disablePostForServerVersions);
					}					
				}	
				
				// Filtering by node type: an entry is offered only on an activity or section node,
				// and a reply only on other nodes. A section is always skipped here and added
				// after the loop, and an activity link is held back for the end. For example, on
				// an "activities/section" node, entry is enabled and reply is disabled.
				if (!disable) {
					// check the node
					String nType = node.getType();
					// POST REPLY
					if( "activities/entry".equals(partCode) ) {
						// entries can only be posted on an activity or section node
						disable = !(("application/activity".equals(nType) || "activities/section".equals(nType)));
					} else if( "activities/section".equals(partCode) ) {
						// sections are added separately below
						disable = true;
					} else if( "activities/reply".equals(partCode) ) {
						// NOT Section or Activity
						disable = ("application/activity".equals(nType) || "activities/section".equals(nType));
					} else if ( "activities/activitylink".equals(partCode) ) {
						// activity link is added at the end of the menu
						reportLinkConfigurationElement = extentions[i];
						// do not write to menu here (disable is set to true)
						disable = true;
					}
				}
				
				Image image = null;
				if (!disable) {
					
					// The icon attribute names one child element; the first child whose name
					// matches, ignoring case, supplies the path.
					String imageName = extentions[i].getAttribute("icon");
					if (imageName != null) {
						IConfigurationElement[] icons = extentions[i].getChildren();
						if (icons.length > 0) {
							// find the icon by name
							for (int ii = 0; ii < icons.length; ii++) {
								String iconName = icons[ii].getAttribute("name");
								// must match
								if (iconName != null && imageName.compareToIgnoreCase(iconName) == 0) {
									String path = icons[ii].getAttribute("path");
									if (path != null) {
										// try to figure out what the external form would be
										String externalForm = ""; //$NON-NLS-1$
										if (extentions[i].getContributor() != null) {
											String bundleOrPlugin = extentions[i].getContributor().getName();
											if (bundleOrPlugin != null) {
												// could be a bundle or a plugin
												if (Platform.getPlugin(bundleOrPlugin) != null) {
													if (Platform.getPlugin(bundleOrPlugin).getBundle() != null) {
														if (Platform.getPlugin(bundleOrPlugin).getBundle().getEntry("/") != null) { //$NON-NLS-1$
															externalForm = Platform.getPlugin(bundleOrPlugin).getBundle().getEntry("/").toExternalForm(); //$NON-NLS-1$
														}
													}
												} else if (Platform.getBundle(bundleOrPlugin) != null && Platform.getBundle(bundleOrPlugin).getEntry("/") != null) { //$NON-NLS-1$
													externalForm = Platform.getBundle(bundleOrPlugin).getEntry("/").toExternalForm(); //$NON-NLS-1$
												}
											}
										}
										String url = externalForm + path;
										image = ActivityshelfPlugin.getImage(externalForm + "." + imageName, url); //$NON-NLS-1$
									}
									break;
								}
							}
						}
					}
					
					MenuItem menuItem = this.addMenuItem(partLabel, image, this, 64);
					// The type stored here is what widgetSelected reads back to choose which
					// object to add.
					menuItem.setData("ACTIVITY_TYPE", partCode);
				}
			}
						
			// sections can only be added to an activity
			if( "application/activity".equals(node.getType()) ) {
				String serverVersion = null;
				try {
					serverVersion = OAServiceManager.getOAService().getServerVersion();
				} catch (OpenActivitiesException e) {			
					// error
					Logger logger = ActivityshelfPlugin.getLogger();
					if (logger.isLoggable(Level.SEVERE)) {
						logger.log(Level.SEVERE, "err.generic", e);
					}						
				}
				boolean showSection = false;
				if( serverVersion != null ) {
					showSection = serverVersion.compareTo("2.0") >= 0;
				} 
				if (showSection) {
					MenuItem menuItem = addMenuItem(ActivityshelfPlugin.getResourceString("str.section"), ActivityshelfPlugin.getImage("Icon.Section"), this, 64);
					menuItem.setData("ACTIVITY_TYPE", "activities/section");
				}
			}
			
			
			// The activity link comes last, after a separator. If several extensions declare that
			// type, only the last one in the loop is kept.
			if( reportLinkConfigurationElement != null ) {
				addMenuSeparator();
				String partCodeRL = reportLinkConfigurationElement.getAttribute("type");
				String partLabelRL = reportLinkConfigurationElement.getAttribute("label");
				MenuItem menuItem = this.addMenuItem(partLabelRL, null, this, 64);
				menuItem.setData("ACTIVITY_TYPE", partCodeRL);
			}
			
			// Set only after the whole menu is built, so repeated fillMenu calls are no-ops.
			menuFilled = true;
		}


		@Override
		public void widgetDefaultSelected(SelectionEvent event) {
		}
			
		/**
		 * The new object is created under this creator's own root node, using the node's UUID and
		 * its activity's UUID.
		 */
		@Override
		public void widgetSelected(SelectionEvent event) {
			// add a new object of the selected type under the node
			Object source = event.getSource();
			if( source instanceof MenuItem ) {
				MenuItem menuItem = (MenuItem)source;
				
				String type = (String) menuItem.getData("ACTIVITY_TYPE");
				ObjectHandlerDelegate.addObject(type, node.getUuid(), node.getActivityUuid());
			}
		}
	}
}
