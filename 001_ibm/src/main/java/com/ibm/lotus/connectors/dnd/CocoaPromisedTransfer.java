package com.ibm.lotus.connectors.dnd;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.internal.cocoa.NSMutableArray;
import org.eclipse.swt.internal.cocoa.NSString;
import org.eclipse.swt.internal.cocoa.NSURL;

/**
 * This class handles drag-and-drop of a file(s) where the data is provided by a user-created Java class.  
 * The Java class object as returned by the client greatly determines what will be transferred.
 * <p>This transfer agent can be used with the Drag and Drop APIs
 */
public class CocoaPromisedTransfer extends Transfer {
	private static final String CFSTR_PROMISEFILES = "NSFilesPromisePboardType";//$NON-NLS-1$
	private static final String CFSTR_PROMISEDFILES = "NSFilesPromisedPboardType";//$NON-NLS-1$
	
	public static int CF_PROMISEFILES = registerType(CFSTR_PROMISEFILES);
	public static int CF_PROMISEDFILES = registerType(CFSTR_PROMISEDFILES);
	/**
	 * Returns a list of the file type identifiers that this transfer can send
	 * or receive. 
	 * @return File type ids 
	 */
	public TransferData[] getSupportedTypes() {
		int[] types = getTypeIds();
		TransferData[] data = new TransferData[types.length];
		for (int i = 0; i < types.length; i++) {
			data[i] = new TransferData();
			data[i].type = types[i];
		}
		return data;
	}

	/**
	 * Returns true if the transfer object can convert to and from the given transfer data.
	 * 
	 * @param transferData the transfer data.
	 */
	public boolean isSupportedType(TransferData transferData) {
		if (transferData == null) return false;
		int[] types = getTypeIds();
		for (int i = 0; i < types.length; i++) {
			if (transferData.type == types[i]) {
				return true; 
			}
		}
		return false;
	}

	protected int[] getTypeIds() {
		return new int[] {CF_PROMISEFILES, CF_PROMISEDFILES};
	}

	protected String[] getTypeNames(){
		return new String [] {CFSTR_PROMISEFILES, CFSTR_PROMISEDFILES };
	}

	protected void javaToNative(Object object, TransferData transferData) {
	    if (transferData == null) DND.error(DND.ERROR_INVALID_DATA);//no type -> no data
	    if ( !validate(object) || !isSupportedType(transferData) ) {
			DND.error(DND.ERROR_INVALID_DATA);//non null data -> supported type
		}
	
	    // validate has ensured a non-empty array with non-null entries and non-empty filenames.
	    CocoaPromisedFileData[] promisedFiles = (CocoaPromisedFileData[]) object;

	    String filename = "";

	    // Build the array of NSStrings for the pasteboard.
	    NSMutableArray nativeTypesArray = NSMutableArray.arrayWithCapacity(promisedFiles.length);
	    // At drag start only the names are published; no file is created.
	    if (transferData.type == CF_PROMISEFILES) {
	    	for (int i = 0; i < promisedFiles.length; i++) {
	    		filename = promisedFiles[i].filename;
	    		nativeTypesArray.addObject(NSString.stringWith(filename));
			}
	    	transferData.data = nativeTypesArray;
	    } else if ( transferData.type == CF_PROMISEDFILES ) {
			// For this type the caller passes the drop location in data as input; it is replaced
			// below by the created names.
			NSURL dropLocation = (NSURL) transferData.data;
	    	
			if( dropLocation == null ) {
				DND.error(DND.ERROR_INVALID_DATA);
			}

			String dropPath = null;
			// File URLs give a plain path; any other URL is passed to createFile as its full
			// string.
			if( dropLocation.isFileURL() ) {
				dropPath = dropLocation.path().getString();
			} else {
				// Compose the file path.
				dropPath = dropLocation.absoluteString().getString();	    			
			}
		    
			for( int i = 0; i < promisedFiles.length; i++ ) {
	    		filename = promisedFiles[i].createFile(dropPath);
	    		// Null or empty names are skipped, so the result may be shorter than
	    		// promisedFiles, or empty.
	    		if (filename != null && filename.length() > 0) {
        			nativeTypesArray.addObject(NSString.stringWith(filename));	    			
	    		}
			}
			transferData.data = nativeTypesArray;
	    }
	}

	protected Object nativeToJava(TransferData transferData) {
		// receiving promised files is not supported.
		return null;
	}
	
	protected boolean validate(Object object) {
		// Null, non-array, and empty inputs are rejected, as is any entry that is null or has a
		// null or empty filename.
		if (object == null || !( object instanceof CocoaPromisedFileData[] ) || ((CocoaPromisedFileData[])object).length == 0) return false;
		CocoaPromisedFileData[] myData = (CocoaPromisedFileData[])object;
		for (int i = 0; i < myData.length; i++) {
			if (myData[i] == null || myData[i].filename == null || myData[i].filename.length() == 0) return false;
		}
		return true;
	}
}
