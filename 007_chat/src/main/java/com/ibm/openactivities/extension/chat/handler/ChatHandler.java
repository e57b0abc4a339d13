/*
 * Describes the chat object type to the base handler. The constructor registers the type, the
 * localized title and the icon. getTool picks an edit dialog when editing and a view-only dialog
 * otherwise.
 */
package com.ibm.openactivities.extension.chat.handler;

import com.ibm.openactivities.client.common.ObjectHandlerBase;
import com.ibm.openactivities.client.common.dialog.BaseDialog;
import com.ibm.openactivities.extension.chat.ChatPlugin;
import com.ibm.openactivities.extension.chat.Messages;

/**
 * Chat object type handler (instance). This handler 
 * manages objects of type CHAT.
 * 
 */
public class ChatHandler extends ObjectHandlerBase
{
  static final String HANDLER_ID = "com.ibm.openactivities.extension.chat";
  
	private static final String TYPE = "activities/chat";
	
	public ChatHandler()
	{
		this.setType( TYPE );
		this.setTitle(Messages.str_chat);
		// ChatPlugin.getImage picks the RTL or LTR image from the window orientation and caches it
		// in the plugin image registry under this tag.
		this.setIcon( ChatPlugin.getImage( "chaticon" ) );
	}
	
	
	// --------------------------------
	// Overriden methods
	// --------------------------------
	
	public void dispose()
	{
		super.dispose();
	}

	@Override
	public BaseDialog getTool(boolean isEdit)
	{
		BaseDialog dlg;
		// Both dialogs are created with a null shell; each takes its title from Messages.
		if (isEdit)
		{
			dlg = new EditChatDialog(null);
		}
		else
		{
			dlg = new OpenChatDialog(null);
		}

		return dlg;
	}
	

	// --------------------------------
	// Overridable methods
	// --------------------------------
	
	@Override
	protected String getDescriptionMimeType()
	{
		// Tells the base handler that chat descriptions are HTML.
		return "text/html";
	}

	/**
	 * Get the supported object label
	 * 
	 */
	@Override
	public String getTitle()
	{
		return Messages.str_chat;
	}
}
