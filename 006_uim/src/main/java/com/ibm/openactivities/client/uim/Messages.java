package com.ibm.openactivities.client.uim;

import java.util.logging.Level;

import org.eclipse.osgi.util.NLS;

/**
 * Externalized strings for the plugin
 */
public class Messages extends NLS {
	
	/**
	 * NLS fills each public static String field below from the bundle key of the same name.
	 */
	private static final String BUNDLE_NAME = "com.ibm.openactivities.client.uim.messages";//$NON-NLS-1$

	/**
	 * Keys for referencing images by name. These values must match the corresponding property names in
	 * the messages.properties file.
	 */
	public static String activityicon;
	/**
	 * activityicon and activityiconRTL hold image file names chosen by getImageKey.
	 */
	public static String activityiconRTL;

	public static String str_generic_error;

	// Toolbar Chat
	public static String str_ae_client_im_createerror_title;
	public static String str_ae_client_im_createerror_message;
	public static String str_ae_client_im_cannotgetchat;
	public static String str_ae_client_im_chatnodename_two;
	public static String str_ae_client_im_chatnodename_one;
	public static String str_ae_client_im_defaultchatname;
	public static String str_ae_client_im_getactivityerror_title;

	public static String str_ae_im_no_server;

	public static String str_oa_chat_findrelated;	
	public static String str_oa_chat_addchat;
	public static String str_oa_chat_savechat;
	public static String str_oa_chat_reportplainnew;
	public static String str_oa_chat_reportrichnew;
	public static String str_oa_chat_reportplaincurrent;
	public static String str_oa_chat_reportrichcurrent;
	
	public static String str_image_added;
	public static String str_image_name;
	public static String str_image_desc;

	// Chat started message
	public static String str_chatstarted;
		
	public static String str_ae_client_im_opendialog_title;
	public static String str_ae_client_im_opendialog_message;

	public static String str_nochatcontent;
	
	public static String str_cannot_save_title;
	public static String str_cannot_save;
	
	public static String str_disconnected_activities_title;
	public static String str_disconnected_activities;
	
	public static String str_chat_broadcast_name;
		
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

    /**
     * Map an image tag to the image name for the current text direction.
     * Unknown tags are logged and returned unchanged.
     *  
     * @param isLeftToRight If true the left-to-right image is chosen, otherwise the right-to-left one.
     */
    public static String getImageKey(String keyName, boolean isLeftToRight){
    	
    	// keyName must not be null. Only "activityicon" is mapped; any other tag is logged as
    	// SEVERE and returned unchanged, so the caller uses it directly as a file name.
    	if (keyName.equals("activityicon")){
    		keyName = isLeftToRight ? Messages.activityicon : Messages.activityiconRTL;
    			}
    	else Activator.getLogger().log(Level.SEVERE, "err.unknownimagetag",
    			                       keyName);
 		
    	return keyName;
    }
}
