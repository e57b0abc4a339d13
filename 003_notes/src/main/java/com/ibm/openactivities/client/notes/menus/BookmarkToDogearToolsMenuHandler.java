/*
 * Command handler that saves a URL as a bookmark through the Dogear service of LCDelegate; the URL
 * is set beforehand through the static setUrl, and a title optionally through setTitle. execute
 * copies the URL and title. A background job then looks up the document's title with the content
 * introspector, and a UIJob calls run on the UI thread. run shows a NewBookmarkDialog prefilled
 * with a title. Unless the dialog is cancelled, run schedules another background job that adds the
 * bookmark, passing the member list only when the bookmark is not private and convertToArray found
 * members.
 */
package com.ibm.openactivities.client.notes.menus;

import com.ibm.content.operations.registry.api.COR;
import com.ibm.content.operations.registry.api.ContentIntrospector;
import com.ibm.lconn.client.service.LCDelegate;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.dialog.DisplayData;
import com.ibm.openactivities.client.common.dialog.DlgConst;
import com.ibm.openactivities.client.common.dialog.NewBookmarkDialog;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.client.notes.Activator;

import java.net.URI;
import java.net.URISyntaxException;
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
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.progress.UIJob;

public class BookmarkToDogearToolsMenuHandler implements IHandler{
	
	/**
	 * Reset to true by run before the member list is parsed; convertToArray sets it false when the
	 * list is empty, which makes a public bookmark use the addBookmark variant without members.
	 */
	boolean notificationService = true;
	/**
	 * Static, so shared by all instances; execute snapshots them into finals before any job runs.
	 */
	private static String _title = null, _url = null;
	private class DocTitleRetriever {

		private URI _uri;	
		private String _title;
		
		
		/**
		 * A URL that cannot be parsed is logged at FINE and leaves _uri null.
		 */
		public DocTitleRetriever (String url){
			try {
				this._uri = new URI(url);
			} catch (URISyntaxException e) {
				Logger logger = ActivityshelfPlugin.getLogger();
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, "error.invalid.url", e); //$NON-NLS-1$
				}
			} catch (Exception e) {
				Logger logger = ActivityshelfPlugin.getLogger();
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, "error.content.from.url", e); //$NON-NLS-1$
				}
			}
				
		}  // end constructor	
		
		
		/**
		 * Returns the title property of the URI's metadata, or null when no introspector is
		 * registered or the lookup throws; that null makes run fall back to the handler title.
		 */
		private String getIt() {
	
			try {
				ContentIntrospector introspector = COR.getContentIntrospector();
				if ( introspector == null ) {
					return null;
				}

				this._title = introspector.getMetaData(_uri, null).getProperty("title"); //$NON-NLS-1$
				return _title;
			} catch (Exception e) {
				Logger logger = ActivityshelfPlugin.getLogger();
				if (logger.isLoggable(Level.SEVERE)) {
					logger.log(Level.SEVERE, "error.content.from.url", e); //$NON-NLS-1$
				}
				return null;
			}
	
		}	
	}  // end private class
	public static void setUrl(String url){
		_url = url;
	}

	public static void setTitle(String title){
		_title = title;
	}

	public void run(String localUrl, String documentTitle, String handlerTitle) {
			Shell shell = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
			_dlg = new NewBookmarkDialog(shell);
			_dlg.suppressActivitiesServiceCheck();
			
			
			DisplayData data = new DisplayData();

			if (documentTitle != null) {  // prefer the title read from the document itself
				data.setDefaultValue(DlgConst.TITLE,documentTitle);
			} else if (handlerTitle != null) {  // otherwise fall back on the title that was set on the handler
				data.setDefaultValue(DlgConst.TITLE,handlerTitle);
			}

			_dlg.setData(data);
			_dlg.start();	
			DisplayData dd = _dlg.getDisplayData();
			// Must come before the member list is parsed below, which may clear it; otherwise a
			// false value left from an earlier run would carry over.
			notificationService = true;
			if (dd.getReturnCode() != IDialogConstants.CANCEL_ID) { 
				
				final String title = (String) dd.getResult(DlgConst.TITLE);
				final String tags = (String) dd.getResult(DlgConst.TAGSK);
				final String description = (String) dd.getResult(DlgConst.DESCRIPTIONK);
				final Boolean isprivate = (Boolean) dd.getResult(DlgConst.PRIVATEK);
				String[] memberList = convertToArray((String) dd.getResult(DlgConst.MEMBERLIST));
				String isWrongtitle="";
				
				try {
					String url=localUrl;
					// Cuts the URL at "?server", keeping only the text before it, but only when
					// the marker is not at index 0.
					if (url.indexOf("?server") > 0) {
						url=url.substring(0,url.indexOf("?server"));//$NON-NLS-1$
					}
					final String pUrl = url;
					
					Job extJob = new Job("BookmarkToDogearHandler") {//$NON-NLS-1$
						protected IStatus run(IProgressMonitor jobMonitor){
							// A private bookmark is added without the member list, whatever
							// notificationService says.
							if (isprivate) {
									LCDelegate.getInstance().getDogearService().addBookmark(title, tags, pUrl, description, isprivate);													
							} else {
								if (notificationService) {
									LCDelegate.getInstance().getDogearService().addBookmark(title, tags, pUrl, description, memberList, isprivate);
								} else {
									LCDelegate.getInstance().getDogearService().addBookmark(title, tags, pUrl, description, isprivate);
								}
							}
							return Status.OK_STATUS;
						}
					};
					
					extJob.schedule();
				} catch (ArrayIndexOutOfBoundsException e) {
				}
			}
		}
		
	private NewBookmarkDialog _dlg;


	protected String[] convertToArray(String memberList) {
		
		 // Empty or blank input yields null and turns off member notification.
		 if (memberList == null || memberList.trim().equals("")) { //$NON-NLS-1$ 
			 notificationService = false;
			 return null;
		 }
		String[] sMemberList;
		 //trim when the list ends with a tab
		if (memberList.endsWith("\t")) { //$NON-NLS-1$
			memberList = memberList.trim();
		}
		// Removes the last comma and anything after it; for example "a, b, " becomes "a, b".
		if (memberList.endsWith(", ") || memberList.endsWith(",")) { //$NON-NLS-1$ //$NON-NLS-2$
			memberList = memberList.substring(0 , memberList.lastIndexOf(","));//$NON-NLS-1$
		}
		 sMemberList = Utilities.parseString(memberList);
		 //cleanse to just the email
		 for (int i=0;i<sMemberList.length;i++) {
			sMemberList[i] = readEmail(sMemberList[i]);
		 }
		return sMemberList;

	}


	/**
	 * Returns the text between the first "<" and the first ">" when ">" comes after "<", as in a
	 * Name <address> entry; otherwise returns the input unchanged.
	 */
	public String readEmail(String s) {
		if (s.indexOf("<")>-1 && s.indexOf(">")>s.indexOf("<")) {//$NON-NLS-1$ //$NON-NLS-2$
			return s.substring(s.indexOf("<")+1,s.indexOf(">"));//$NON-NLS-1$ //$NON-NLS-2$
		} 
		return s;
	}
	public void addHandlerListener(IHandlerListener handlerListener) {
		//nothing to do
	}

	public void dispose() {
		//nothing to do
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		// A null or blank URL makes the command do nothing.
		if (_url != null && _url.trim().length() > 0) {			
			final String requestedUrl = _url;
			final String requestedTitle = _title;

			Job docTitleJob = new Job( "Get Doc Title"){	//$NON-NLS-1$
				protected IStatus run(IProgressMonitor monitor) {
					// The title lookup runs in this background job, and the dialog, which needs
					// the UI thread, is shown through a UIJob scheduled from it.
					final String domDocTitle = new DocTitleRetriever(requestedUrl).getIt();

					UIJob uiDialog = new UIJob("Show Add to Bookmarks Dialog") { //$NON-NLS-1$
						public IStatus runInUIThread(IProgressMonitor monitor) {
							// The URL is the one taken when execute was called, the same one
							// whose title was looked up.
							BookmarkToDogearToolsMenuHandler.this.run(requestedUrl,domDocTitle,requestedTitle);
							return Status.OK_STATUS;
						}
					};
					uiDialog.schedule();
					return Status.OK_STATUS;
				}  // end protected status job
			};  // end new job

			docTitleJob.schedule();			
		}
		return null;
	}
	public boolean isEnabled() {
       return true;
	}

	ISelection _s = null;
	public boolean isHandled() {
		return true;
	}

	public void removeHandlerListener(IHandlerListener handlerListener) {
	}

}
