/*
 * Dialog titled from a resource string whose only content is the public access options composite
 * built by the base class.
 */
package com.ibm.openactivities.client.common.dialog;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class PublicAccessDialog extends BaseDialog
{

   public PublicAccessDialog(Shell shell) {
      super(shell, ActivityshelfPlugin.getResourceString("str.ae.tab.Public.Access.Options")); 
   }
   
   @Override
   public void createCustomDialogArea(Composite c) {
     createPublicAccessComposite(c);
   }
}
