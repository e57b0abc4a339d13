/*
 * Dialog for posting a message entry whose body widget depends on the node type the caller passes:
 * for "activities/email" the body is a rich-text display, otherwise an editable input. In
 * composite mode it adds its own title field, built by createTitleInput and registered in the
 * dialog's result map under NAMEK with a blank check. Otherwise it uses the base name input.
 * getEntryTitle reads that title field directly and falls back to an empty string when the field
 * was never created.
 */
package com.ibm.openactivities.client.common.dialog;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PostMessageDialog extends BaseDialog
{
   /**
    * A null value, or anything other than "activities/email", selects the editable body input.
    */
   private String nodeType = null;
   
   public PostMessageDialog(Shell shell, String type) 
   {
      
      super(shell, ActivityshelfPlugin.getResourceString("str.ae.client.dialog.post.message"));
      nodeType = type;
   }
   
   
   public PostMessageDialog(Shell shell,DisplayData data, String type) 
   {
      
      super(shell,ActivityshelfPlugin.getResourceString("str.ae.client.dialog.post.message"), data);
      nodeType = type;
   }


   @Override
   public void createCustomDialogArea(Composite c) {
      
      if (_isComposite){
         createTitleInput(c);
         createTagInputArea(c);
         createPrivateCB(c);
         setFocusField(_textName);
         createOwnerCreationData(c);
         if(nodeType != null && nodeType.equals("activities/email"))//$NON-NLS-1$
         {
            //If nodeType is of type activities/email render a rich text editor display instead of a text input area
            createRTEMessageDisplayArea(c);
         }
         else
         {
            createRTEInputNoLabel(c);
         }
      }
      else{         
         createNameInput(c);
         if(nodeType != null && nodeType.equals("activities/email"))//$NON-NLS-1$
         {
            //If nodeType is of type activities/email render a rich text editor display instead of a text input area
            createRTEMessageDisplayArea(c);
         }
         else
         {
            createMessageInput(c);
         }
         createTagInputArea(c);
         createPrivateCB(c);
         setFocusField(_textName);
      }
   }
   
   /**
    * Created only by createTitleInput, so it stays null in non-composite mode and getEntryTitle
    * then returns "".
    */
   private Text _entryTitleTextField;
   
   public String getEntryTitle(){
      if(_entryTitleTextField != null){
         return _entryTitleTextField.getText();
      }
      else{
         return ""; //$NON-NLS-1$
      }
   }
   public void createTitleInput(Composite c){
      Label l_title = new Label(c, SWT.NONE);
      l_title.setText(ActivityshelfPlugin.getResourceString("str.ae.client.dialog.header.title"));
      l_title.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
      final int flags = getSingleTextStyle();
      _entryTitleTextField = new Text(c, flags);
      addCopyPasteListener(_entryTitleTextField);
      // The field spans two grid columns after its label, with a preferred width of 400 pixels.
      GridData g = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1 );
      g.widthHint = 400;
      g.heightHint = _entryTitleTextField.getLineHeight()+3;
      _entryTitleTextField.setLayoutData(g);
      _borderHelper.drawBorderFor(_entryTitleTextField);
      setFocusField(_entryTitleTextField);
      
      // Validation trims the text and rejects a blank or whitespace-only title with an error
      // dialog, so "  " fails. getObjectResult returns the untrimmed text, so " Hi " keeps its
      // spaces. A field that was never created passes validation, and setDefaultValue ignores a
      // null default.
      _dialogData.addToResultMap(DlgConst.NAMEK, new ResultObject(DlgConst.NAMEK){
         @Override
         public boolean validateResult()
         {
            String txt= null;
            if(_entryTitleTextField == null)
               return true;
            else
               txt = _entryTitleTextField.getText().trim();
            if (txt == null || txt.equals("")) { //$NON-NLS-1$
               MessageDialog.openError(_shell, 
                     ActivityshelfPlugin.getResourceString("str.ae.client.validation.title.error"), 
                     ActivityshelfPlugin.getResourceString("str.ae.client.validation.title.error.msg"));
               return false;
            }
            return true;
         }
         @Override
         public Object getObjectResult()
         {
            return _entryTitleTextField.getText();
         }
         @Override
         public void setDefaultValue(Object obj){
            if(obj!=null){
               _entryTitleTextField.setText((String)obj);
            }
         }
      });
   }
}
