/*
 * Command handler that adds a list of URLs, handed in beforehand through the static setUrls, as
 * bookmarks under an activity the user picks in a dialog. execute does the work only when that
 * list is non-empty. run opens the picker and reads the server version. It then either creates
 * each bookmark in a background job through URLDropHandler, or, for an older or unknown version,
 * drops each URL as a weblink through ObjectHandlerDelegate on the calling thread. In both paths
 * only the last URL can ask for a view refresh.
 */
package com.ibm.openactivities.client.notes.menus;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.dialog.DisplayData;
import com.ibm.openactivities.client.common.dialog.DlgConst;
import com.ibm.openactivities.client.common.dnd.URLDropHandler;
import com.ibm.openactivities.client.common.picker.ActivityPicker;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.views.ActivityShelfDelegate;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.exception.OpenActivitiesException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IHandlerListener;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;

public class AddToActivityToolsMenuHandler implements IHandler {

	private IWorkbenchPart _part;
	/**
	 * Shared by all instances and set by setUrls; setUrls must run before execute, which ignores a
	 * null or empty list.
	 */
	private static List _urls;
	private boolean _refreshView = false;
	
	public void run(){
		Logger logger = ActivityshelfPlugin.getLogger();
		logger.log(Level.FINEST, "Trace.AddToActivities"); //$NON-NLS-1$
		if (_urls.isEmpty()){
			logger.log(Level.FINEST, "Trace.EmptyListOfUrls"); //$NON-NLS-1$
			return;
		}	
		
		ActivityPicker dlg = new ActivityPicker(Display.getCurrent().getActiveShell());
		// Any result other than OK, such as a cancel, ends the command with nothing added.
		if ((Window.OK != dlg.open())){
			return;
		}

		NodeSummary activity = dlg.getSelectedObject();
		String parent = null, activityId = null;
		// With no selected node, parent and activity ID stay null and are passed on as null.
		if (activity != null){
			logger.log(Level.FINEST, "Trace.AddToNode", activity.getName()); //$NON-NLS-1$
			parent = activity.getUuid();
			activityId = activity.getActivityUuid();
		}
		final boolean viewVisible = ActivityShelfDelegate.isViewVisible();
			
		
		ISelection selection = null;
		
		logger.log(Level.FINEST, "Trace.NumberOfUrlsReceived", Integer.toString(_urls.size())); //$NON-NLS-1$
		if (_urls.size() > 0){
			logger.log(Level.FINEST, "Trace.UrlsReceived"); //$NON-NLS-1$
		}
			
			
		int counter = 1;
		String versionString = null;
		// A failed version lookup is logged and leaves the version null, which selects the older
		// weblink path.
		try{
			versionString = OAServiceManager.getOAService().getServerVersion();
		} catch (OpenActivitiesException e){
			logger.log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
		}
		final String fParent = parent;
		final String fActivityId = activityId;
		// Versions are compared as strings, so for example "2.5" takes the job path and "1.9" the
		// weblink path.
		if(versionString !=null && versionString.compareTo("2.0")>=0){   // server version 2.0 and above //$NON-NLS-1$
			Job job = new Job(""){ //$NON-NLS-1$
				protected IStatus run(IProgressMonitor monitor) {
					for(Iterator it = _urls.iterator(); it.hasNext(); ) {
						Object url = it.next();
						// Refresh only for the final URL and only if the view was visible when run
						// started; with three URLs and a visible view the flags are false, false,
						// true.
						_refreshView = (viewVisible && !it.hasNext());  // determine if we need to refresh the view
						try {
							URI uri = new URI((String)url);					
							URLDropHandler.createBookmark(fParent, fActivityId, URLDropHandler.getDisplayName(uri), uri, _refreshView);						
						} catch (URISyntaxException e) {
							logger.log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
						}						
					}
					return Status.OK_STATUS;
				} // end run method
			};  // end job
			job.schedule();
		} else { 	// older or unknown server version
			for(Iterator it = _urls.iterator(); it.hasNext(); ){
				Object url = it.next();
				_refreshView = (viewVisible && !it.hasNext());  // determine if we need to refresh the view
				DisplayData data = new DisplayData(false);	
				
				// counter numbers the URLs from 1 for this trace message only.
				logger.log(Level.FINEST, "Trace.UrlDropped", new String[] { Integer.toString(counter++), url == null ? "NULL" : url.toString() }); //$NON-NLS-1$
				data.setDefaultValue(DlgConst.LINKK, url);					
				ObjectHandlerDelegate.dropObject("activities/weblink", data, parent, activityId, _refreshView); //$NON-NLS-1$			
			}
		}
	}
	
	public void addHandlerListener(IHandlerListener handlerListener) {
		// nothing to do here
	}

	public void dispose() {
		// nothing to do here
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		if (_urls != null && _urls.size()>0){
			run();
		}
		return null;
	}

	public static void setUrls(List urls){
		AddToActivityToolsMenuHandler._urls = urls;
	}

	ISelection _s = null;
	public boolean isEnabled() {
        return true;
	}

	public boolean isHandled() {
		return true;
	}

	public void removeHandlerListener(IHandlerListener handlerListener) {
	}

}
