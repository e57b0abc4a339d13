package com.ibm.openactivities.client.common.ui;

/**
 * A label that can be appended to any composite
 */
public interface ILabelItem {
	
	/**
	 * Sets the text of the label
	 * @param text
	 */
	public void setText(String text);
	
	/**
	 * gets the text of the label
	 * @return
	 */
	public String getText();
}
