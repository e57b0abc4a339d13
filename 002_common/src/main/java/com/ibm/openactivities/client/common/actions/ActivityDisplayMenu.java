/*
 * Builds a menu of check items that show or hide optional sections of an activity dialog and keeps
 * each choice in the activities preferences. The base class calls fillMenu, which hands off to
 * fillDisplayMenu, once the underlying menu exists. Each item is tagged with an "id" data value
 * and routed back to widgetSelected, which toggles the matching section on the shared BaseDialog
 * and stores the new state. The template item appears only for a new dialog whose server version
 * string sorts at or above "1.0.2", and it is disabled while offline.
 */
package com.ibm.openactivities.client.common.actions;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.dialog.BaseDialog;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.exception.OpenActivitiesException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Display options menu provider for the activity dialog
 * 
 */
public class ActivityDisplayMenu extends MenuCreator implements
    SelectionListener
{

    /**
     * Kept so the items can be reached after creation; the template item stays null when the
     * template condition fails.
     */
    private MenuItem _menuItemMemberOptions;
    private MenuItem _menuItemPriority;
    private MenuItem _menuItemTemplateOptions;

    /**
     * Stored under each item's "id" data key and compared in widgetSelected to pick the branch, so
     * each value must stay distinct.
     */
    private String ID_MENUITEM_MEMBERSHIPOPTIONS = "idMembershipOptions"; //$NON-NLS-1$
    private String ID_PRIORITY = "idPriority"; //$NON-NLS-1$
    private String ID_TEMPLATES = "idTemplates"; //$NON-NLS-1$
    
    /**
     * Dialog whose sections the menu toggles; its _isNew flag is also read while filling.
     */
    private BaseDialog _baseDialog;
    
    public ActivityDisplayMenu (
        BaseDialog baseDialog)
    {
        super();
        _baseDialog = baseDialog; 
    }

    /*
     * (non-Javadoc)
     * @see
     * com.ibm.openactivities.client.common.actions.MenuCreator#fillMenu
     * (org.eclipse.swt.widgets.Menu)
     */
    protected void fillMenu (Menu menu)
    {
        // The menu argument is not needed because addMenuItem writes into the base class menu,
        // which getMenu passes in here as the same object.
        fillDisplayMenu();

    }

    /**
     * This method fills the display options menu
     * 
     */
    public void fillDisplayMenu ()
    {
        
        // Requires the base menu to exist already, which getMenu(Control) or getMenu(Menu) ensures
        // before calling fillMenu. The listener argument is null and the listener is attached on
        // the next line instead.
        _menuItemMemberOptions =
            addMenuItem (
                ActivityshelfPlugin.getResourceString ("str.ae.tab.membership.options"), //$NON-NLS-1$
                null,
                null,
                SWT.CHECK);
        _menuItemMemberOptions.addSelectionListener (this);
        _menuItemMemberOptions.setData ("id", ID_MENUITEM_MEMBERSHIPOPTIONS); //$NON-NLS-1$
        // The initial checked state comes from the stored preference, so the menu reopens as the
        // user last left it.
        _menuItemMemberOptions.setSelection(ActivitiesPreferences.getDefault().isMembershipOptionEnabled());
        
        _menuItemPriority =
            addMenuItem (
                ActivityshelfPlugin.getResourceString ("str.ae.display.priority.options"), //$NON-NLS-1$
                null,
                null,
                SWT.CHECK);
        _menuItemPriority.addSelectionListener (this);
        _menuItemPriority.setData ("id", ID_PRIORITY); //$NON-NLS-1$
        _menuItemPriority.setSelection(ActivitiesPreferences.getDefault().isPriorityOptionEnabled());
        
        
        // Check the server level. The template are enabled only for the 1.0.2 server or higher
        String forumVersion = null;
        // If the version lookup fails, the error is logged and forumVersion stays null, which
        // leaves the template item out below.
        try {
            forumVersion = OAServiceManager.getOAService().getServerVersion();
        }
        catch (OpenActivitiesException ex) {
            Logger logger = ActivityshelfPlugin.getLogger ();
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "err.generic", ex); //$NON-NLS-1$
            }
        }

        // This is a plain lexicographic String comparison: "1.0.3" gives a positive result and
        // passes, "1.0.2" gives zero and passes, and "1.0.1" gives a negative result and fails.
        boolean createTemplate = forumVersion != null && forumVersion.compareTo("1.0.2") >= 0; //$NON-NLS-1$
            
        if (_baseDialog._isNew && createTemplate)
        {   
            _menuItemTemplateOptions = 
                addMenuItem (
                    ActivityshelfPlugin.getResourceString ("str.ae.display.template.options"), //$NON-NLS-1$
                    null,
                    null,
                    SWT.CHECK);
            _menuItemTemplateOptions.addSelectionListener (this);
            _menuItemTemplateOptions.setData ("id", ID_TEMPLATES); //$NON-NLS-1$
            _menuItemTemplateOptions.setSelection(ActivitiesPreferences.getDefault().isTemplateOptionEnabled());
            
        	// When offline, the item is still added and shows its stored state, but it cannot be
        	// toggled.
        	if (Utilities.isOffline())
        	{
                _menuItemTemplateOptions.setEnabled (false);
        	}
        	
            // Disable the menu if offline
            if (Utilities.isOffline())
            {
                _menuItemTemplateOptions.setEnabled (false);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.
     * eclipse.swt.events.SelectionEvent)
     */
    public void widgetDefaultSelected (SelectionEvent event)
    {
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt
     * .events.SelectionEvent)
     */
    public void widgetSelected (SelectionEvent event)
    {
        // Only menu items carry the id data, so events from any other widget are ignored.
        if (!(event.widget instanceof MenuItem))
        {
            return;
        }
        
        MenuItem item = (MenuItem) event.widget;
        
        String id = (String) item.getData ("id"); //$NON-NLS-1$
        
        if (ID_MENUITEM_MEMBERSHIPOPTIONS.equals(id))
        {
            // For an SWT.CHECK item, the selection already holds the new state when this event
            // fires, so it decides between show and hide.
            if (item.getSelection())
            {
                _baseDialog.showOwnerAndReader();
                // Storing the choice means the next fill starts with the checked state matching
                // the dialog.
                ActivitiesPreferences.getDefault().setMembershipOption(true);
            }
            else
            {
                _baseDialog.hideOwnerAndReader();
                ActivitiesPreferences.getDefault().setMembershipOption(false);
            }
            return;
        }
        
        if (ID_PRIORITY.equals(id))
        {
            if (item.getSelection())
            {
                _baseDialog.showPriorities();
                ActivitiesPreferences.getDefault().setPriorityOption(true);
            }
            else
            {
                _baseDialog.hidePriorities();
                ActivitiesPreferences.getDefault().setPriorityOption(false);
            }
            return;
        }
        
        if (ID_TEMPLATES.equals(id))
        {
            if (item.getSelection())
            {
                _baseDialog.showTemplateOptions();
                ActivitiesPreferences.getDefault().setTemplateOption(true);
            }
            else
            {
                _baseDialog.hideTemplateOptions();
                ActivitiesPreferences.getDefault().setTemplateOption(false);
            }
            return;
        }
    }

}
