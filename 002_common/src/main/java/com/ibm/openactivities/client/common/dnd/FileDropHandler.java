/*
 * Uploads dropped local files, given as an array of paths, as attachment entries under a target
 * node. handleDrop checks each file against the configured size limit and blocked extensions, then
 * hands accepted files to uploadFile. uploadFile creates an activity first when there is no
 * target, builds an entry node and maps the service's result string to error dialogs. Errors go
 * through displayError, which schedules a UIJob, so dialogs appear on the UI thread after the
 * calling code has moved on. After each size or extension rejection and after each upload attempt,
 * the cache is force-synced and all views are refreshed.
 */
package com.ibm.openactivities.client.common.dnd;

import com.ibm.lconn.client.service.LCDelegate;
import com.ibm.lconn.client.service.data.FileSizeConfig;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.events.AMObjectUIEvent;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.client.common.views.ActivityShelfDelegate;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.data.NodeSummary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.progress.UIJob;

/**
 * Dropping local files 
 *
 */
public class FileDropHandler implements IObjectDropHandler {
	
	public boolean handleDrop(Object dropObject, AMObjectUIEvent event,
			NodeSummary targetNode) {
		// Anything other than a non-null String[] is refused with false; an empty array counts as
		// handled and returns true.
		if (!isTarget(dropObject, targetNode)) return false;
		
		String[] dropFiles = (String[]) dropObject;
		
		if (dropFiles.length == 0) {
			return true;
		}
		
		String parentUuid = null;
		
		String activityUuid = null;
		// With no target both ids stay null, which makes uploadFile create a new activity. Because
		// uploadFile reassigns only its own parameters, each file in a multi-file drop with no
		// target gets its own activity, named after that file.
		if (targetNode != null) {
			parentUuid = targetNode.getUuid();
			activityUuid = targetNode.getActivityUuid();
		}
		
		LCDelegate lcDele = LCDelegate.getInstance();
         FileSizeConfig fsConfig = lcDele.getFileSizeConfig();
		// The limit and the file size are compared as longs.
		long maxFileSize = new Long(fsConfig.getFileSizeLimit()).longValue();
		
		for (int i = 0; i < dropFiles.length; i++  ) {
			// The content is opened here only to read its size; its stream is closed straight
			// away, and uploadFile reads the file again.
			Content c = Utilities.contentFromFile(dropFiles[i]);
			if (c == null) {
				// contentFromFile returns null for a missing or unreadable path, or a folder.
				String pre = ActivityshelfPlugin.getResourceString("str.error.content.rejected.title");
				String msg = ActivityshelfPlugin.getResourceString("str.error.file.upload.savefile", Utilities.getFilename(dropFiles[i]));
				displayError(pre, msg);
				continue;
			}
			long fileSize = c.getSize();
			if (c.getInputStream() != null) {
				try {
					c.getInputStream().close();
				} catch (IOException e) {
					Logger logger = ActivityshelfPlugin.getLogger();
					if (logger.isLoggable(Level.SEVERE)) {
						logger.log(Level.SEVERE,"err.generic", e);
					}
				}
			}
			String filename = Utilities.getFilename(dropFiles[i]);
			String extension = Utilities.getFileExtension(filename);
			boolean okToUpload = true;
			// A limit of -1 skips the size check. Example: with a limit of 1048576, a 2000000-byte
			// file shows the file-size error, and the loop moves to the next file without checking
			// its extension.
			if(maxFileSize != -1){
			     if (fileSize > maxFileSize){
		             String pre = ActivityshelfPlugin.getResourceString("str.error.content.rejected.title");
	                 String msg = ActivityshelfPlugin.getResourceString("str.ae.client.err.unsupportedmime.entry.filesize", filename); 
			         displayError(pre, msg);           
			         okToUpload = false;
			         OAServiceManager.forceSyncCache();
                        ActivityShelfDelegate.refreshAllViews(); 
                    continue;
                }
            }
             
            // Extensions are compared case-insensitively against the configured list. The first
            // match rejects the file and stops the scan, so a file gets at most one extension
            // error.
            if (fsConfig.getExtensions() != null && fsConfig.getExtensions().size() > 0){
                for (int extIndx = 0; extIndx < fsConfig.getExtensions().size(); extIndx ++){
                    if (extension.equalsIgnoreCase(fsConfig.getExtensions().get(extIndx))){
                                //reject
                        String pre = ActivityshelfPlugin.getResourceString("str.error.content.rejected.title");
                        String msg = ActivityshelfPlugin
                                .getResourceString("str.ae.client.err.unsupportedmime.entry", filename);
                      if(okToUpload){
                            displayError(pre, msg);
                            OAServiceManager.forceSyncCache();
                            ActivityShelfDelegate.refreshAllViews();  
                     }
                        okToUpload = false;
                        break;
                    }
                     
                } 
            }
            if(okToUpload){
                // Only the last index passes refresh as true. Example: with three files, indexes 0
                // and 1 pass false and index 2 passes true.
                uploadFile(parentUuid, activityUuid,filename, dropFiles[i], i == dropFiles.length - 1);
                OAServiceManager.forceSyncCache();
                ActivityShelfDelegate.refreshAllViews();
            }
            
	    }
		
		// Returns true even when some or all files were rejected, since rejections are reported by
		// dialog.
		return true;
	}

	public boolean isTarget(Object dropObject, NodeSummary targetNode) {
		if (dropObject != null && dropObject instanceof String[] ) return true;
		return false;
	}
	
	/**
	 * name receives the display file name from getFilename and filename the full dropped path.
	 * name titles the entry and any created activity, and the path is read for the attachment.
	 */
	private void uploadFile(String parentUuid, String activityUuid, String name, 
			String filename, boolean refresh) {
		
		if (activityUuid == null) {
			//we need to create an Activity on the target
			try {
				// A new activity becomes both the activity and the parent of the entry. If
				// creation throws, the exception is logged and the null id below triggers the save
				// error.
				activityUuid = OAServiceManager.getOAService().createActivity(name, null, null, null, false);
				parentUuid = activityUuid;
			} catch (Exception e) {
				Logger logger = ActivityshelfPlugin.getLogger();
	        	if (logger.isLoggable(Level.SEVERE)) {
	           		 logger.log(Level.SEVERE,"err.generic", e);
	        	}
			}
		}
		
		if ( activityUuid == null ){
			//error occured.
			String pre = ActivityshelfPlugin.getResourceString("str.error.content.rejected.title");
			String msg = ActivityshelfPlugin
					.getResourceString("str.error.file.upload.savefile", name);
			displayError(pre, msg);
		} else {
			// The status line shows an adding message during the service call and is cleared after
			// the call returns; if the call throws, the message is not cleared here.
			Utilities.updateStatusLine(
					"setMessage",
					ActivityshelfPlugin
							.getResourceString("str.ae.client.add.file.activity", ""), //$NON-NLS-1$
					0);
			// The entry node gets type entry, the given parent and activity ids, the file name as
			// its name and an empty HTML description.
			ActivityNode nododeCreated = new ActivityNode();
			nododeCreated.setType("entry");
			nododeCreated.setParentUuid(parentUuid);
			nododeCreated.setActivityUuid(activityUuid);
			nododeCreated.setName(name);

			nododeCreated.setDescription("");
			nododeCreated.setDescriptionMimeType("text/html");
			Content c = null;
			try {
				c = Utilities.contentFromFile(filename);
				List attachments = new ArrayList();
				attachments.add(c);
				// The returned string is either a node id or one of three rejection codes. Null or
				// blank counts as a save failure, and any other value is success with no dialog.
				String id = OAServiceManager.getOAService().createActivityNode(activityUuid, nododeCreated, attachments, refresh);
				
				Utilities.updateStatusLine(
						"setMessage",
						"",
						0);
				if (id != null && 
                        id.equals("FILE_TOO_LARGE")){
                    String pre = ActivityshelfPlugin.getResourceString("str.error.content.rejected.title");
                    String msg = ActivityshelfPlugin.getResourceString("str.ae.client.err.unsupportedmime.entry.filesize", name);
                    displayError(pre, msg);                     
			    } else if (id != null && 
						id.equals("UNSUPPORTED_MIME_TYPE")){
					String pre = ActivityshelfPlugin.getResourceString("str.error.content.rejected.title");
					String msg = ActivityshelfPlugin.getResourceString("str.ae.client.err.unsupportedmime.entry", name);
					displayError(pre, msg);						
				} else if (id != null && id.equals("UNSUPPORTED_LOCAL_FILE")){
				    System.out.println("\n unsupported type, and id is " + id);
                     String pre = ActivityshelfPlugin.getResourceString("str.error.content.rejected.title");
                    String msg = ActivityshelfPlugin.getResourceString("str.error.file.upload.some.content.reject", name);
                     displayError(pre, msg);    
                }else if (id == null || id.trim().equals("")) {
					String pre = ActivityshelfPlugin.getResourceString("str.error.content.rejected.title");
					String msg = ActivityshelfPlugin.getResourceString("str.error.file.upload.savefile", name);
					displayError(pre, msg);
				}
			} catch (Exception e) {
				Logger logger = ActivityshelfPlugin.getLogger();
				if (logger.isLoggable(Level.SEVERE)) {
					logger.log(Level.SEVERE,"err.generic", e);
				}

				String pre = ActivityshelfPlugin
						.getResourceString("str.error.content.rejected.title");
				String msg = ActivityshelfPlugin
						.getResourceString("str.error.file.upload.savefile", name);
				displayError(pre, msg);
			} finally {
				// The stream opened for the attachment is closed whether the upload succeeded,
				// returned an error code or threw.
				if (c != null && c.getInputStream() != null) {
					try {
						c.getInputStream().close();
					} catch (IOException e) {
						Logger logger = ActivityshelfPlugin.getLogger();
						if (logger.isLoggable(Level.SEVERE)) {
							logger.log(Level.SEVERE,"err.generic", e);
						}					}
				}
			}
		}
	}
	
	private void displayError(final String pre, final String msg) {
		// The title doubles as the job name. Running inside a UIJob makes Display.getCurrent() the
		// UI display, so the dialog can be requested from any thread.
		UIJob job = new UIJob(pre) {
					@Override
					public IStatus runInUIThread(IProgressMonitor monitor) {
						MessageDialog.openError(Display.getCurrent().getActiveShell(), pre, msg);
						return Status.OK_STATUS;
				}
			};
					
		job.schedule();
	}
}
