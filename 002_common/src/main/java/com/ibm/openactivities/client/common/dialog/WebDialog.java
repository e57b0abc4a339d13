/*
 * A dialog for adding a web link, titled by the object handler for the weblink type. Its area is
 * built in one of two layouts, chosen by the composite flag.
 */
package com.ibm.openactivities.client.common.dialog;

import com.ibm.openactivities.client.common.ObjectHandlerDelegate;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class WebDialog extends BaseDialog {

	public WebDialog(Shell parent) {
		super(parent, ObjectHandlerDelegate.getAddObjectToolTitle("activities/weblink"));
	
	}

	public WebDialog(Shell parent, DisplayData data) {
		super(parent, ObjectHandlerDelegate.getAddObjectToolTitle("activities/weblink"), data);
	
	}

	public void createCustomDialogArea(Composite composite) {
			
		// The composite layout leaves out the message input and adds owner and creation data plus
		// a rich-text editor after focus goes to the link field; the other layout ends with focus
		// on the link field.
		if (_isComposite) {

			createLinkInput(composite);
			createNameInput(composite);
			createTagInputArea(composite);
			createPrivateCB(composite);
			
			setFocusField(_textLink);
			
			createOwnerCreationData(composite);
			createRTEInputNoLabel(composite);
			
		} else {
			createLinkInput(composite);
			createNameInput(composite);
			createMessageInput(composite);
			createTagInputArea(composite);
			createPrivateCB(composite);
			
			setFocusField(_textLink);
		}
	
	}

}
