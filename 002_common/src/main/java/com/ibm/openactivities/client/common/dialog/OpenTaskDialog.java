/*
 * Fixed 600 by 400 dialog whose only content is a rich-text display of a message; when built from
 * DisplayData, its title is that data's NAMEK result.
 */
package com.ibm.openactivities.client.common.dialog;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class OpenTaskDialog extends BaseDialog
{
   @Override
   protected void dialogConfigureShell(Shell shell)
   {
      shell.setSize(600, 400);
   }
   
   public OpenTaskDialog(Shell shell) 
   {
      super(shell,"str.ae.client.dialog.post.message");
      removeMarginSettings(true);
   }
   
   
   public OpenTaskDialog(Shell shell,DisplayData data) 
   {
      super(shell,(String)data.getResult(DlgConst.NAMEK),data);
   }


   @Override
   public void createCustomDialogArea(Composite c){
      createRTEMessageDisplayArea(c);
   }
}
