/*
 * Value holder that pairs a JFace contribution item with a menu item path and a relative path and
 * position. The item and the menu item path are fixed at construction. The relative path and
 * position can be changed later through setters.
 */
package com.ibm.openactivities.client.common.ui;

import org.eclipse.jface.action.IContributionItem;

public class ContextMenuActionContributionItem implements
		IContextMenuActionContributionItem {

	private IContributionItem item;
	private String relativePath;
	private String relativePosition;
	private String menuItemPath;
	
	public ContextMenuActionContributionItem(IContributionItem item,
			String menuItemPath, String relativePath, String relativePosition) {
		super();
		this.item = item;
		this.menuItemPath = menuItemPath;
		this.relativePath = relativePath;
		this.relativePosition = relativePosition;
	}
	
	public IContributionItem getContributionItem() {
		return item;
	}

	/**
	 * @see com.ibm.openactivities.client.common.ui.IContextMenuActionContributionItem#getRelativePath()
	 */
	public String getRelativePath() {
		return relativePath;
	}

	/**
	 * @see com.ibm.openactivities.client.common.ui.IContextMenuActionContributionItem#getRelativePosition()
	 */
	public String getRelativePosition() {
		return relativePosition;
	}
	
	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}
	
	public void setRelativePosition(String relativePosition) {
		this.relativePosition = relativePosition;
	}

	/**
	 * @see com.ibm.openactivities.client.common.ui.IContextMenuActionContributionItem#getMenuItemPath()
	 */
	public String getMenuItemPath() {
		return menuItemPath;
	}
}
