/*
 * Dialog for adding members, titled from the add-members resource string. Its custom area is built
 * from two areas inherited from BaseDialog: a share-with area first, then an optional owner/reader
 * area.
 */
package com.ibm.openactivities.client.common.dialog;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class AddMembersDialog extends BaseDialog
{	
	
	public AddMembersDialog(final Shell parentShell)
	{
		super(parentShell, ActivityshelfPlugin.getResourceString("str.ae.client.dialog.add.members")); //$NON-NLS-1$ 
	}
	
	/**
	 * The DisplayData goes to BaseDialog along with the same title.
	 */
	public AddMembersDialog(final Shell parentShell, final DisplayData displayData)
	{
		super(parentShell,ActivityshelfPlugin.getResourceString("str.ae.client.dialog.add.members"), displayData); //$NON-NLS-1$ 
	}
	
	@Override
	public void createCustomDialogArea(Composite client)
	{
		// The order of these two calls sets the order in which the areas appear in the client
		// composite.
		createShareWithArea(client);	
		createOptionalOwnerReader(client);		
	}
}
