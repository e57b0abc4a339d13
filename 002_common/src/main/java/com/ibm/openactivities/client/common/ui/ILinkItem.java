package com.ibm.openactivities.client.common.ui;

/**
 * A clickable link that can be appended to the dynamic forms for URL's, in-line elements etc
 */
public interface ILinkItem {
	
	/**
	 * The text of the link
	 * @param text
	 */
	public void setText(String text);
	/**
	 * Gets the text of the link
	 * @return
	 */
	public String getText();
}
