/*
 * To-do dialog titled from a resource string, with task, tag, assign-to, due-date and
 * private-checkbox inputs; focus starts on the task field in both modes.
 */
package com.ibm.openactivities.client.common.dialog;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class TaskDialog extends BaseDialog
{
   
   public TaskDialog(Shell shell) {
      super(shell, ActivityshelfPlugin.getResourceString("str.ae.client.dialog.title.to.do")); //$NON-NLS-1$
   }
   
   public TaskDialog(Shell shell, DisplayData data) {
      super(shell, ActivityshelfPlugin.getResourceString("str.ae.client.dialog.title.to.do"), data); //$NON-NLS-1$
   }

   @Override
   public void createCustomDialogArea(Composite c) {
      // Composite mode leaves out the plain message field. Instead, after the assign-to area, it
      // adds owner and creation data and an unlabelled rich-text input.
      if (_isComposite){
         createTaskInputArea(c);
         createTagInputArea(c);
         createDueDateNoExample(c);
         createPrivateCB(c);
         setFocusField(_textTask);
         
        createAssignToArea(c);
        createOwnerCreationData(c);
        createRTEInputNoLabel(c);
      }
      else{
         createTaskInputArea(c);
         createMessageInput(c);
         
         createTagInputArea(c);
         createAssignToArea(c);
         createDueDateNoExample(c);
         createPrivateCB(c);
         setFocusField(_textTask);
      }
   }
}
