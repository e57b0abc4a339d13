package com.ibm.openactivities.client.common.ui;

import org.eclipse.jface.action.IContributionItem;

/**
 * Contains the context menu action contribution items 
 *
 */
public interface IContextMenuActionContributionItem {
		
	/**
	 * Returns the IContributionItem to be added to the context menu
	 * @return
	 */
	public IContributionItem getContributionItem();
		
	/**
	 * The relative path to the group the item will be added to . Used to specify the parent menu that the menu item belongs to e.g Open With
	 * @return
	 */
	public String getRelativePath();
	
	/**
	 * The name/id of the menu item to add the contribution relative to.
	 * @return
	 */
	public String getMenuItemPath();	
	
	/**
	 * The relative position of this menu item to the Menu Item Path
	 * @return
	 */
	public String getRelativePosition();

}
