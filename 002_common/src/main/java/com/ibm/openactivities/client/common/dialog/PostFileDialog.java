/*
 * Dialog for posting a file, titled from a resource string, with file, name, tag and
 * private-checkbox inputs; focus starts on the file field in both modes.
 */
package com.ibm.openactivities.client.common.dialog;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class PostFileDialog extends BaseDialog
{
   public PostFileDialog(Shell shell) {
      super(shell, ActivityshelfPlugin.getResourceString("str.ae.client.shelf.file")); //$NON-NLS-1$
   }
   
   public PostFileDialog(Shell shell, DisplayData data) {
      super(shell, ActivityshelfPlugin.getResourceString("str.ae.client.shelf.file"), data); //$NON-NLS-1$
   }

   @Override
   public void createCustomDialogArea(Composite c) {
      // Composite mode leaves out the plain message field. Instead it adds owner and creation data
      // and an unlabelled rich-text input after the checkbox.
      if(_isComposite){
         createFileInput(c);
         createNameInput(c);
         createTagInputArea(c);
         createPrivateCB(c);
         setFocusField(_textFile);
         
        createOwnerCreationData(c);
        createRTEInputNoLabel(c);
      }
      else{
         createFileInput(c);
         createNameInput(c);
         createMessageInput(c);
         createTagInputArea(c);
         createPrivateCB(c);
         setFocusField(_textFile);
      }
   }
}
