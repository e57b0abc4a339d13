/*
 * Builds the sidebar activity view in two stages: createPartControl schedules a background job
 * that first upgrades old account settings through checkForAccounts, then switches to the UI
 * thread to build the panel, register it with ActivityShelfDelegate and add preference items to
 * the view menu. The panel calls back displayTypeChanged each time its display type changes, and
 * each call rebuilds the context menu of the current viewer control and publishes that viewer as
 * the site's selection provider. A preference listener keeps the slide-out check box and the
 * stored Activity.enable_preview value in step both ways. dispose undoes the registration, the
 * listener, the panel and the context menus.
 */
package com.ibm.openactivities.client.common.views;

import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.lconn.client.service.Activator;
import com.ibm.lconn.client.service.LCDelegate;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.components.ActivityPanel;
import com.ibm.openactivities.client.common.components.ActivityPanelConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.part.ViewPart;

public class AEShelfView extends ViewPart implements ActivityPanel.IActivityPanelListener
{
	/**
	 * Integer codes for view kinds, numbered 0 to 8 with no gaps; nothing in this class reads
	 * them.
	 */
	public static final int VIEW_MYACTIVITIES = 0;
	public static final int VIEW_LIST = 1;
	public static final int VIEW_OUTLOOK = 2;	
	public static final int VIEW_RELATED = 3;
	public static final int VIEW_NO_SERVICE = 4;
	public static final int VIEW_TRASH = 5;
	public static final int VIEW_ALL = 6;
	public static final int VIEW_MY_TASKS = 7;
	public static final int VIEW_TEMPLATES = 8;

	/**
	 * Stays null until the background job from createPartControl has built the panel on the UI
	 * thread, which is why dispose checks it.
	 */
	private ActivityPanel _activityPanel;
	/**
	 * The viewer last handed to the site as selection provider, or null, so displayTypeChanged
	 * clears the site's provider only when this view had set one.
	 */
	private ISelectionProvider _currentSelProvider = null;
	/**
	 * Kept so dispose can remove it from the plugin's preference store; null before the panel is
	 * built and after disposal.
	 */
	private IPropertyChangeListener _propertyChangeListener;
	// One context menu per viewer control; a control's menu is replaced only when that control is shown again.
	private final Map<Control, MenuManager> _menuMgrs = new HashMap<Control, MenuManager>();
	
	//
	// constructor
	//
	public AEShelfView()
	{
	}
	
	/**
	 * Runs on the UI thread from the job in createPartControl. Registering under SIDEBAR_VIEW_ID
	 * also makes this panel the target of ActivityShelfDelegate's static open, related and search
	 * calls.
	 */
	private void createAEShelfView(Composite parent)
	{     
		ActivityPanelConfig config = new ActivityPanelConfig(ActivityPanelConfig.PanelStyle.MAIN_SHELF);
	    _activityPanel = new ActivityPanel(parent, config);
	    _activityPanel.addPanelListener(this);
	    
	    ActivityShelfDelegate.registerView(_activityPanel, ActivityShelfDelegate.SIDEBAR_VIEW_ID);

		//
		// hook up menu on view (only the aeview)
		//
		IMenuManager mgr = getViewSite().getActionBars().getMenuManager();
		
		// open options 
		final Action open_options = new Action(ActivityshelfPlugin.getResourceString("str.ae.client.related.menu.openpreferences"))
		{
			public void run()
			{
				PreferencesUtil.createPreferenceDialogOn(Display.getDefault().getActiveShell(), "ActivitiesPreferencePage", null, null).open();
			}
		};		

		final IPreferenceStore prefs = ActivityshelfPlugin.getDefault().getPreferenceStore();
		
		// slide-out preview setting
		final Action slide_out = new Action(ActivityshelfPlugin.getResourceString("str.ae.client.related.menu.slideout"), Action.AS_CHECK_BOX)
		{
			public void run()
			{
				// Writing the preference fires the store's change event, which the listener below
				// turns back into setChecked with the same value.
				prefs.setValue("Activity.enable_preview", isChecked());
			}
		};
	
		// Mirrors changes of Activity.enable_preview made elsewhere, such as on the preference
		// page, into the check box; the new value is cast to Boolean, so the store must report a
		// Boolean for this key.
		_propertyChangeListener = new IPropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent event)
			{
				if (event.getProperty().equals("Activity.enable_preview"))
				{
					slide_out.setChecked(((Boolean)event.getNewValue()).booleanValue());
				}
			}
		};
		prefs.addPropertyChangeListener(_propertyChangeListener);
		
		// Sets the starting state, because the listener only reports later changes.
		slide_out.setChecked(prefs.getBoolean("Activity.enable_preview"));
		
		
		//
		// hook up menus on view
		//
		
		boolean special = false;
		// If the view menu already has an item with id FLOAT_ACTION, the new items go before it;
		// otherwise they go before RESTORE_MINIMIZE_ACTION.
		for (int i = 0; i < mgr.getItems().length; i++)
		{
			if (mgr.getItems()[i].getId() != null && mgr.getItems()[i].getId().equals("FLOAT_ACTION"))
			{
				special = true;
				break;
			}
		}
		// insertBefore throws IllegalArgumentException when the anchor id is not in the menu; the
		// catch then appends the items at the end instead.
		try {
			if (special == true)
			{
				mgr.insertBefore("FLOAT_ACTION", open_options);
				mgr.insertBefore("FLOAT_ACTION", slide_out);
				mgr.insertBefore("FLOAT_ACTION", new Separator());
			}
			else
			{
				mgr.insertBefore("RESTORE_MINIMIZE_ACTION", open_options);
				mgr.insertBefore("RESTORE_MINIMIZE_ACTION", slide_out);
				mgr.insertBefore("RESTORE_MINIMIZE_ACTION", new Separator());
			}
		}
		catch (IllegalArgumentException e)
		{
			// The fallback adds a fresh preferences action that behaves like open_options, then
			// the check box, with no separator.
			mgr.add(new Action(ActivityshelfPlugin.getResourceString("str.ae.client.related.menu.openpreferences"))
			{
				public void run()
				{
					PreferencesUtil.createPreferenceDialogOn(Display.getDefault().getActiveShell(), "ActivitiesPreferencePage", null, null).open();
				}
			});	
			
			mgr.add(slide_out);
		}
		// The items come after the view's menu was made (see createPartControl): it is shown again with them.
		getViewSite().getActionBars().updateActionBars();
	}	

	/**
	 * Returns without building any widgets; the view content appears only after the job below
	 * ends, so the account upgrade always runs before the panel is created.
	 */
	public void createPartControl(final Composite parent) 
	{
		final Display display = parent.getDisplay();
		Job upgradeAccountsJob = new Job("UpgradeAccounts")
		{
			protected IStatus run(IProgressMonitor monitor)
			{
				try
				{
					// Any exception is logged as a warning, so the panel is still built when the
					// upgrade fails.
					checkForAccounts();
				}
				catch (Exception e) // this is a background job, so don't let exceptions fail silently
				{
					Activator.getLogger().logp(Level.WARNING, "UpgradeAccounts", "UpgradeAccounts", e.toString());
				}
				
				// syncExec holds the job thread until the panel is built on the UI thread; the
				// disposed check covers the view being closed while the job was running.
				display.syncExec(new Runnable()
				{
					public void run()
					{
						if (parent.isDisposed())
						{
							return;
						}
						createAEShelfView(parent);
					}
				});				
				return Status.OK_STATUS;
			}
		};
		upgradeAccountsJob.schedule();
	}

	public void setFocus() 
	{
	}
	
	//
	// ActivityPanelListener implementation
	//

	@Override
	public void displayModeChanged(ActivityPanel.DisplayMode displayMode)
	{
		// don't care
	}

	@Override
	public void displayTypeChanged(ActivityPanel.DisplayType displayType)
	{
		// With no viewer, the site's selection provider is cleared, and the context menu of the
		// earlier control is left as it is.
		Viewer canvasViewer = _activityPanel.getViewer();
		if (canvasViewer == null)
		{
			if (_currentSelProvider != null)
			{
				getSite().setSelectionProvider(null);
				_currentSelProvider = null;
			}
			
			return;
		}
			
		// Create the menu for the tile list viewer
		MenuManager oldMenuMgr = _menuMgrs.remove(canvasViewer.getControl());
		// Disposing the old manager for the same control before making a new one keeps at most one
		// manager per control in _menuMgrs.
		if (oldMenuMgr != null)
		{
			oldMenuMgr.dispose();
		}
		MenuManager menuMgr = new MenuManager();
		_menuMgrs.put(canvasViewer.getControl(), menuMgr);
		// The menu is emptied before each show, so the listener adds the fixed groups again every
		// time and items contributed into them are added afresh.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() 
		{
			public void menuAboutToShow(IMenuManager manager) 
			{
				// These ids are the anchors that contributed menu items name; changing one changes
				// where those items appear.
				manager.add(new GroupMarker("isvactions"));
				manager.add(new GroupMarker("aeactions"));
				manager.add(new Separator("replyadditions"));
				manager.add(new GroupMarker("shelfadditions"));
				manager.add(new Separator("additions"));
			}
		});	
				
		Menu menu = menuMgr.createContextMenu(canvasViewer.getControl());
		canvasViewer.getControl().setMenu(menu);

		// Make the selection available
		getSite().registerContextMenu(menuMgr, canvasViewer);
		// The same viewer is the selection provider, so the workbench selection follows whichever
		// viewer the current display type uses.
		_currentSelProvider = _activityPanel.getViewer();
		getSite().setSelectionProvider(_currentSelProvider);
	}
	
	@Override
	public void dispose()
	{
		// Teardown runs in order: unregister from the delegate, remove the preference listener,
		// dispose the panel, dispose every menu manager, then the part itself.
		ActivityShelfDelegate.unregisterView(ActivityShelfDelegate.SIDEBAR_VIEW_ID);
		
		if (_propertyChangeListener != null)
		{
			ActivityshelfPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(_propertyChangeListener);
			_propertyChangeListener = null;
		}
		
		if (_activityPanel != null)
		{
			_activityPanel.dispose();
		}
		
		for (MenuManager menuMgr : _menuMgrs.values())
		{
			menuMgr.dispose();
		}
		_menuMgrs.clear();
		
		super.dispose();
	}

    /**
	 * Upgrades the accounts if there is an old "Activities" account,
	 * using the user-specific account when one exists.
	 */
	public void checkForAccounts()
	{
		// Runs in the background job before the panel exists; service URLs are reloaded only after
		// an upgrade, so later requests use the upgraded account settings.
		if ( AccountsHelper.getDefault().isParent("Activities" ))
		{
			String loc = AccountsHelper.getDefault().getUserSpecificAccount();
			if( loc.equals( "" )) //no user-specific account yet
			{
				AccountsHelper.getDefault().upgradeAccounts("Activities");  // upgrade from the generic account
			}
			else
			{
				AccountsHelper.getDefault().upgradeAccounts(loc);  //now use the specific username
			}
			
			LCDelegate.getInstance().reloadServiceUrls();
		}
	}
}
