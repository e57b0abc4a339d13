/*
 * Command handler that shows, in the activities side shelf, the activities related to a URL set
 * beforehand through the static setUrl. run opens the shelf view if it is not visible. It then
 * schedules a background job that fetches the related activities from the OA service into
 * _relatedObjs. That job hands them, with the URL, to a UIJob that displays them on the UI thread.
 */
package com.ibm.openactivities.client.notes.menus;

import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.client.common.views.ActivityShelfDelegate;
import com.ibm.openactivities.data.NodeSummary;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IHandlerListener;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.progress.UIJob;

public class RelatedActivitiesToolsMenuHandler implements IHandler {
	

	private static String _url = ""; //$NON-NLS-1$
	
	public static void setUrl(String url){
		_url = url;
	}
	
	
	public void run(String url) {		
		
		// Checks and uses the static _url, and the url argument is not read; a null or empty URL
		// does nothing.
		if (_url == null || "".equals(_url)){ //$NON-NLS-1$
			return;	
		}
		
		int wait = 0;
		if (!ActivityShelfDelegate.isViewVisible()) {
			/* The view was not already open, need to activate it
			 * and give it a short delay before loading the data
			 */			
			Utilities.showViewInSideShelf("com.ibm.openactivities.client.common.views.AEShelfViewPart"); //$NON-NLS-1$
			// Job.schedule takes this as a delay in milliseconds, so a freshly opened view gets a
			// 3 ms pause before loading, and a view already shown gets none.
			wait = 3;
		}
		
		final String requestedUrl = _url;
		final Job getRelatedActivities= new Job("RelatedActivitiesHandler.getRelated"){ //$NON-NLS-1$
			
			protected IStatus run(IProgressMonitor monitor){			
				
				getRelatedActivities(requestedUrl);
				showInSidebar(_relatedObjs, requestedUrl);				
				return Status.OK_STATUS;			
			}
		};
		getRelatedActivities.schedule(wait);
	}

	/**
	 * Written by getRelatedActivities and read right after it in the same job, so the fetch
	 * finishes before showInSidebar is called.
	 */
	private NodeSummary[] _relatedObjs = null;
	
	private NodeSummary[] getRelatedActivities(String url){
		
		// A null or empty URL returns null and leaves _relatedObjs as it was.
		if (url!= null && url.length()> 0){			
			_relatedObjs = OAServiceManager.getSafeOAService().getRelatedActivities(url);		
			return _relatedObjs;
			
		}else{
			return null;
		}
		
		
	}
	
	
	
	public void addHandlerListener(IHandlerListener handlerListener) {
	}

	public void dispose() {
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		if (_url != null && _url.trim().length() > 0) {
			run(_url);
		}
		return null;
	}

	ISelection _s = null;
	public boolean isEnabled() {
        return true;
	}
	


	private void showInSidebar(final NodeSummary[] relatedObjs, final String url){

		UIJob showDataJob = new UIJob("RelatedActivitiesHandler.showInSidebar") { //$NON-NLS-1$

			public IStatus runInUIThread(IProgressMonitor monitor) {
				ActivityShelfDelegate.showRelatedActivities(relatedObjs, url);
				return Status.OK_STATUS;
			}
		};
		showDataJob.schedule();
	}


	public boolean isHandled() {
		return true;
	}

	public void removeHandlerListener(IHandlerListener handlerListener) {
	}

}
