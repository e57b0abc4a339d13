/*
 * Loads localized strings from a resource bundle into the public static fields when the class is
 * first used. It also maps each of the two image tags used by the plugin to its left-to-right or
 * right-to-left image path. Unknown tags are logged and returned unchanged.
 */
package com.ibm.openactivities.extension.chat;

import java.util.logging.Level;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{
	private static final String BUNDLE_NAME = "com.ibm.openactivities.extension.chat.messages"; //$NON-NLS-1$

	public static String str_client_common_feature_notimplemented;

	public static String chaticon;
	public static String chaticonRTL;
	public static String image_progress;
	public static String image_progressRTL;
	public static String str_generic_error;
	public static String str_chat;
	public static String str_oa_chat_viewchat;
	public static String str_oa_chat_editchat;

	public static String str_ae_client_related_menu_load;
	public static String str_ae_client_related_menu_norelated;
	public static String str_ae_client_related_menu_error;
	public static String str_ae_client_related_menu_shelfpick;
	public static String str_ae_client_related_menu_moreshelf;
	public static String str_ae_client_related_menu_openfullview;
	public static String str_ae_client_related_view_title;

	
	static
	{
		// NLS assigns each public static String field whose name matches a bundle key; the static
		// block guarantees this runs before any field is read.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
	
	/**
	 * Example: ("chaticon", false) returns the value of chaticonRTL, while ("other", true) logs
	 * and returns "other".
	 */
	public  static  String  getImageKey( final String  key,
	                                     final boolean ltr )
	{
	  String  retKey = key;
	  
	  if ( key.equals( "chaticon" ) )
	  { 
	    retKey = ( ltr ? chaticon : chaticonRTL );
	  }
	  else if ( key.equals( "image_progress" ) )
	  { 
	    retKey = ( ltr ? image_progress : image_progressRTL );
	  }
	  else
	  {
	    // The message is a key in the logger's resource bundle, and the unknown tag is its
	    // parameter.
	    ChatPlugin.getLogger().log( Level.SEVERE, "err.unknownimagetag", key );
	  }
    
	  return retKey;
	}
}
