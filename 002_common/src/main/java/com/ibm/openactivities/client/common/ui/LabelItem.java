package com.ibm.openactivities.client.common.ui;

/**
 * A plain text row, such as the date label that heads each group of recent updates.
 */
public class LabelItem implements ILabelItem
{
	private String text;

	public LabelItem(String text)
	{
		this.text = text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return text;
	}
}
