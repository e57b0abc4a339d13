/*
 * Lets SWT drag and drop receive links offered under the native type name UNIFORMRESOURCELOCATOR.
 * The single instance reports that name and its registered id, and nativeToJava turns the first
 * line of the dropped bytes into a java.net.URL. Dragging out is not supported, since javaToNative
 * does nothing.
 */
package com.ibm.openactivities.client.common.dnd;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * URL Transfer handler.
 */
public class URLTransfer extends ByteArrayTransfer {
    /** The type name of this instance */
    private static final String TYPENAME = "UNIFORMRESOURCELOCATOR";//$NON-NLS-1$
    
    /** The id of this instance */
    private static final int TYPEID = registerType(TYPENAME);
    
    /**
     * Static fields initialize in order, so TYPEID is registered before this single instance is
     * created.
     */
    private static URLTransfer _instance = new URLTransfer();
  
    /**
     * Get an instance of this class.
     * @return The singleton
     */
    public static URLTransfer getInstance() {
        return _instance;
    }
    
    /** {@inheritDoc} */
    protected int[] getTypeIds() {
    	return new int[] {TYPEID};
    }
    

    /** {@inheritDoc} */
    protected String[] getTypeNames() {
    	return new String[] {TYPENAME};    
    }

    /** {@inheritDoc} */
    protected void javaToNative(Object object, TransferData transferData) {
        // Do nothing as we don't drag this type
    }

    /** {@inheritDoc} */
    protected Object nativeToJava(TransferData transferData) {
        URL url = null;
        if (isSupportedType(transferData)) {
            // The base class returns the raw bytes of the drop, or null when there are none.
            byte[] buffer = (byte[]) super.nativeToJava(transferData);
            if (buffer == null) {
                return null;
            }
        
            DataInputStream in = null;
            
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                in = new DataInputStream(bais);
                
                BufferedReader r = new BufferedReader(new InputStreamReader(bais));
                String theURL = r.readLine();
                if (theURL == null) {
                    return null;
                }
                // MalformedURLException is an IOException, so a first line that is not a URL is
                // logged and null comes back.
                url = new URL(theURL.trim());
            }
            catch (IOException e) {
                Logger logger = ActivityshelfPlugin.getLogger();
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "err.generic", e);
                }
            }
            finally {
                // Closing the wrapper also closes the byte array stream under it; a close failure
                // is only logged.
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (IOException e) {
                        Logger logger = ActivityshelfPlugin.getLogger();
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, "err.generic", e);
                        }
                    }
                }
            }
        }
        // null for unsupported types, empty data or an unparsable link.
        return url;
    }
}
