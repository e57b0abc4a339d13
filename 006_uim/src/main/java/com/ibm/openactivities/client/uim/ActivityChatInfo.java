package com.ibm.openactivities.client.uim;

import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Centralizes all use of reflection to access ChatWindowHandler
 * features while maintaining compatibility with ChatWindowHandler
 * implementations that do not provide getStringMetaProperty().
 *
 * @See com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler
 */
public class ActivityChatInfo {
	
	/**
	 * Stays null when the handler class or its getStringMetaProperty(String) cannot be found;
	 * getInfo then always returns null.
	 */
	static private Method infoMethod = null;
	
	static {
		// Fine if it fails; we just won't set stuff
		
		try{
			// Looked up by name so that this class still loads when ImChatWindowHandler or the
			// method is absent.
			infoMethod =
			Class.forName("com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler")
				.getMethod("getStringMetaProperty", Class.forName("java.lang.String"));
		} catch (Throwable t){
			Logger logger = Activator.getLogger();
			if (logger.isLoggable(Level.INFO)){
				logger.log(Level.INFO, "info.no.chat.info");
			}
		}
	}
	
	/**
	 * Return a chat info string property given a key
	 * Returns null if no key exists, doesn't exist on the handler, or the
	 * handler does not provide the method.
	 * 
	 * @See com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler
	 */
	static public String getInfo(ChatWindowHandler handler, String key) {
		
		// A handler of another class has no such property; it is not asked.
		if (handler != null && infoMethod != null && infoMethod.getDeclaringClass().isInstance(handler)){
			
			try{
				Object result = infoMethod.invoke(handler, key);
				// A null or non-String result counts as a missing key.
				if (!(result instanceof String)) return null;
				
				Logger logger = Activator.getLogger();
				if (logger.isLoggable(Level.FINE)){
					logger.fine("Metadata Get, Key: " + key + ", Value: " + (String)result);
				}
				return (String)result;
				
			} catch (Throwable t){
				Logger logger = Activator.getLogger();
				if (logger.isLoggable(Level.INFO)){
					logger.log(Level.INFO, "info.no.chat.info");
				}
				// One failed call drops the method for all later calls.
				infoMethod = null;
			}	
		}
		
		return null;
	}
	
}
