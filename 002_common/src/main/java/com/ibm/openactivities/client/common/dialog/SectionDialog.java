/*
 * Dialog with a caller-supplied title and a single name field, which takes focus once created.
 */
package com.ibm.openactivities.client.common.dialog;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class SectionDialog extends BaseDialog {


   public SectionDialog(Shell shell, String title, DisplayData data) {
      super(shell, title, data);
   }
   
   @Override
   public void createCustomDialogArea(Composite c){
      createNameInput(c);
      _textName.setFocus();
   }
   
}
