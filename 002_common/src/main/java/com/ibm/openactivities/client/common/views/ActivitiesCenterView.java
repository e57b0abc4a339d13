/*
 * Hosts an activity panel in the center-view style with a preview panel, registered with
 * ActivityShelfDelegate under VIEW_CENTER so refreshAllViews reaches it. As in the sidebar view,
 * each display type change reported by the panel rebuilds the current viewer's context menu and
 * makes that viewer the site's selection provider, and dispose unregisters the panel and frees
 * every menu manager.
 */
package com.ibm.openactivities.client.common.views;

import com.ibm.openactivities.client.common.components.ActivityPanel;
import com.ibm.openactivities.client.common.components.ActivityPanelConfig;
import com.ibm.openactivities.client.common.components.ActivityPreviewPanel;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.part.ViewPart;

public class ActivitiesCenterView extends ViewPart implements ActivityPanel.IActivityPanelListener 
{
	private ActivityPanel _activityPanel;
	/**
	 * The viewer the panel reported at the last display type change.
	 */
	private Viewer _viewer;
	// One context menu per viewer control; a control's menu is replaced only when that control is shown again.
	private final Map<Control, MenuManager> _menuMgrs = new HashMap<Control, MenuManager>();

	@Override
	public void createPartControl(Composite parent)
	{
		ActivityPanelConfig config = new ActivityPanelConfig(ActivityPanelConfig.PanelStyle.ACTIVITY_CENTER_VIEW);
		// The preview container must be on the config before the panel is built from it.
		config.setPreviewContainer(new ActivityPreviewPanel());

		_activityPanel = new ActivityPanel(parent, config);

		// Registering under VIEW_CENTER does not set the delegate's sidebar panel, so the
		// delegate's open and search calls never target this view.
		ActivityShelfDelegate.registerView(_activityPanel, ActivityShelfDelegate.VIEW_CENTER);
		
		_activityPanel.addPanelListener(this);
	}

	@Override
	public void setFocus()
	{
	}
	
	//
	// ActivityPanelListener implementation
	//

	@Override
	public void displayModeChanged(ActivityPanel.DisplayMode displayMode)
	{
	}

	@Override
	public void displayTypeChanged(ActivityPanel.DisplayType displayType)
	{
		_viewer  = _activityPanel.getViewer();
		// When the panel has no viewer, the earlier menu and selection provider stay in place.
		if (_viewer == null)
			return;
		
		// Create the menu for the tile list viewer
		MenuManager oldMenuMgr = _menuMgrs.remove(_viewer.getControl());
		// Replacing any manager for this control keeps one menu manager per control.
		if (oldMenuMgr != null)
			oldMenuMgr.dispose();
		MenuManager menuMgr = new MenuManager();
		_menuMgrs.put(_viewer.getControl(), menuMgr);
		// The menu is emptied before each show and refilled with the same group anchors by the
		// listener.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() 
		{
			public void menuAboutToShow(IMenuManager manager) 
			{
				manager.add(new GroupMarker("isvactions"));
				manager.add(new GroupMarker("aeactions"));
				manager.add(new Separator("replyadditions"));
				manager.add(new GroupMarker("shelfadditions"));
				manager.add(new Separator("additions"));
			}
		});	
				
		Menu menu = menuMgr.createContextMenu(_viewer.getControl());
		_viewer.getControl().setMenu(menu);

		// Make the selection available
		getSite().registerContextMenu(menuMgr, _viewer);
		// The viewer becomes the selection provider, so the workbench selection follows the
		// current display type.
		getSite().setSelectionProvider(_activityPanel.getViewer());
	}

	@Override
	public void dispose() 
	{
		ActivityShelfDelegate.unregisterView(ActivityShelfDelegate.VIEW_CENTER);
		_activityPanel.dispose();
		for (MenuManager menuMgr : _menuMgrs.values())
			menuMgr.dispose();
		_menuMgrs.clear();
		
		super.dispose();
	}
}
