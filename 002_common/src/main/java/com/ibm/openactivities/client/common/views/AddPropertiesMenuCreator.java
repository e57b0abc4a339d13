/*
 * Builds a menu offering three property types, date, name and text, and when one is chosen asks
 * the DialogViewHelper to create the matching field. fillMenu adds the items, each tagged with a
 * command string under the data key CMD, and widgetSelected reads that string back to choose the
 * helper call.
 */
package com.ibm.openactivities.client.common.views;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.actions.MenuCreator;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class AddPropertiesMenuCreator extends MenuCreator implements SelectionListener {

	private boolean _menuFilled = false;
	/**
	 * Receives the create calls; set by the constructor that takes a helper.
	 */
	private DialogViewHelper _dialogViewHelper;

	public AddPropertiesMenuCreator(DialogViewHelper dialogViewHelper)
	{
		_dialogViewHelper = dialogViewHelper;
	}
	
	public AddPropertiesMenuCreator(Control button)
	{
		super(button);
	}
	
	/**
	 * Each item gets this creator as its selection listener, so every choice comes back to
	 * widgetSelected.
	 */
	public synchronized void fillAddPropertiesMenu(){
		
		MenuItem item = addMenuItem(ActivityshelfPlugin.getResourceString("str.ae.client.entry.dialog.date.property"),
									ActivityshelfPlugin.getImage("image.date"),
									this,
									64);
		item.setData("CMD", "date_field");
		
		item = addMenuItem(ActivityshelfPlugin.getResourceString("str.ae.client.entry.dialog.name.property"),
									ActivityshelfPlugin.getImage("image.person.property"),
									this,
									0);
			item.setData("CMD", "name_field");
			
		item = addMenuItem(ActivityshelfPlugin.getResourceString("str.ae.client.entry.dialog.text.property"),
										ActivityshelfPlugin.getImage("image.text.field"),
										this,
										0);
		item.setData("CMD", "text_field");
		
		_menuFilled = true;
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	public void widgetSelected(SelectionEvent e) {
		Object cmd = e.getSource();
		
		if (cmd instanceof MenuItem)
		{
			MenuItem mi = (MenuItem)e.getSource();

			String type = (String)mi.getData("CMD");

			// The strings must match those set in fillAddPropertiesMenu; a string matching none of
			// the three does nothing.
			if (type.equals("date_field"))
			{
				_dialogViewHelper.createDateField();
			}
			else if (type.equals("name_field"))
			{
				_dialogViewHelper.createNameField();
			}
			else if (type.equals("text_field"))
			{
				_dialogViewHelper.createTextField();
			}
		}
	}

	@Override
	protected void fillMenu(Menu menu) 
	{
			fillAddPropertiesMenu();
	}
}
