package com.ibm.openactivities.client.common.components;
import com.ibm.lconn.client.service.LCDelegate;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.eventmanagers.AMObjectUIEventManager;
import com.ibm.openactivities.client.common.events.AMObjectUIEvent;
import com.ibm.openactivities.client.common.events.IAMObjectUIListener;
import com.ibm.openactivities.client.common.history.HistoryHandler;
import com.ibm.openactivities.client.common.history.QuickFindHistoryItem;
import com.ibm.openactivities.client.common.offline.OfflineUIComponents;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.openactivities.client.common.search.TypeAheadSearchControl;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.ui.AEShelfTableViewer;
import com.ibm.openactivities.client.common.ui.ActivityShelfContentProvider;
import com.ibm.openactivities.client.common.ui.ITableItemWrapper;
import com.ibm.openactivities.client.common.util.FontHelper;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.EventLogEntry;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.exception.OpenActivitiesSecurityException;
import com.ibm.rcp.security.auth.SecurePlatform;
import com.ibm.rcp.security.auth.service.ILoginContextService;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.progress.UIJob;

/**
 * A panel that displays a title area and an Activity list or outline viewer with tool bars.
 */
@SuppressWarnings("deprecation")
public class ActivityPanel implements IPropertyChangeListener, ActivityShelfContentProvider.IPageContentUpdateListener {

	/**
	 * This static field holds the last connection exception seen when a warning was prompted,
	 * shared by all panels.
	 */
	private static Exception _ExceptionInit = null;
	
	/**
	 * This is a closed set of constants with a private constructor. There are exactly these five
	 * instances, which are compared by identity, and toString returns the label.
	 */
	public final static class DisplayMode {
		public static final DisplayMode LIST = new DisplayMode("List Mode");
		public static final DisplayMode OUTLINE = new DisplayMode("Outline Mode");
		public static final DisplayMode TODO_VIEW = new DisplayMode("ToDo View");
		public static final DisplayMode MEMBERSHIP_VIEW = new DisplayMode("Membership View");
		public static final DisplayMode SECTIONS = new DisplayMode("Sections");
		
		private String _id;
		public String toString() {
			return _id;
		}		
		private DisplayMode(String id) {
			_id = id;
		}
	}
	
	private class DisplayTypeRecord {
		public DisplayType type;
		public AEShelfTableViewer activityViewer;
		public Viewer viewer;
		public Control display;
	}
		
	/**
	 * A single shared instance is used for the empty related-activities view.
	 */
	static final DisplayType EmptyRelated = new DisplayType(
			ActivityshelfPlugin.getResourceString("str.ae.client.shelf.text.norelated"), null, true); //$NON-NLS-1$
	/**
	 * This static flag is shared by all panels and is reset only when a main-shelf panel is
	 * disposed.
	 */
	private static boolean _accountsInitialised = false;
	FormToolkit _form = null;
	private DisplayType _currentViewType = null;
	
	DisplayMode _contentDisplayMode = DisplayMode.LIST;
	private PanelTitleArea _titleArea = null;
	private Set amObjectUIListeners = new HashSet();
	Color _blue;
	
	// content view
	private AEShelfTableViewer _listViewer;
	private AEShelfTableViewer _outlineViewer;
	
	private TypeAheadSearchControl _searchController;

	private NodeSummary _soForThreadView;
	private NodeSummary _currentActivity;
	private HistoryHandler _historyHandler = null;
	private StatusToolBar _statusToolBar = null;
	private MainToolBar mainToolBar = null;
	private ActivitiesPreferences preferences = null;
	
	private ActivityPanelConfig _viewConfig = null;
	
	/**
	 * The table holds one record per DisplayType, giving the viewer and control currently used for
	 * that type.
	 */
	private Hashtable<DisplayType, DisplayTypeRecord> _displayList = new Hashtable<DisplayType, DisplayTypeRecord>();
	private AMObjectUIEventManager _eventManager;
	private ArrayList _panelListeners = new ArrayList();
	private ArrayList _panelSelectListener = new ArrayList();
	private Clipboard _clipboard = new Clipboard(Display.getDefault());
	
	private String _relatedUrl = null;
	
	// the major view to return to when the activity content view is closed
	private DisplayType _currentMajorView;
	private NotesIdSwitchListener loginListener;
	
	boolean _creatingNoServiceView = false;
	
	private Hyperlink _offlineHyperlink;

	public interface IActivityPanelListener
	{
		void displayTypeChanged(DisplayType type);

		void displayModeChanged(DisplayMode mode);
	}

    @Override
    public void contentCountChanged(final int totalCount) {
    	// The count arrives as a parameter and all widget work is posted as a UIJob, so the title
    	// and viewer are touched only on the UI thread.
    	UIJob updateSelection = new UIJob("ActivityPanel.contentCountChanged") //$NON-NLS-1$
		{
			public IStatus runInUIThread(IProgressMonitor monitor)
			{
				showTitleAndViewerComposite();
				boolean helpShown = _viewConfig != null && _viewConfig.isShowHelpView();
				
				// A zero count with help enabled shows a welcome page instead of a count. For
				// ACTIVITY_CONTENT this applies only outside the members view.
				if ((_currentViewType == DisplayType.MY_ACTIVITIES || _currentViewType == DisplayType.VIEW_CENTER) && totalCount == 0 && helpShown)
				{
					showWelcomeToMyActivitiesView();
				}
				else if (_currentViewType == DisplayType.ACTIVITY_CONTENT && totalCount == 0 
						&& helpShown && !isMembersView())
				{
			        showWelcomeToNewActivityView();
				}
				else
				{
					if (_currentViewType == DisplayType.MY_ACTIVITIES)
					{
						if (getTitleArea() != null)
						{
							_titleArea.setTitle(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.myactivities", "(" + totalCount + ")")); //$NON-NLS-1$ //$NON-NLS-2$
						}				
					}
					else if (_currentViewType == DisplayType.ACTIVITIES_BY_PRIORITY)
					{					
						if (getTitleArea() != null)
						{
							_titleArea.setTitle(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.activities.by.priority", "(" + totalCount + ")")); //$NON-NLS-1$ //$NON-NLS-2$
						}									
					}
					else if (isOneOfMajorView(_currentViewType) || (_currentViewType == DisplayType.ACTIVITY_CONTENT && !isMembersView()))
					{
						if (getTitleArea() != null)
						{
							_titleArea.setTitleCount(totalCount);
						}
					}
					else if (getTitleArea() != null)
					{	
						_titleArea.clearTitleCount();
					}
				}
				return Status.OK_STATUS;
			}
		};
		updateSelection.schedule();
    }

	/**
	 * Opens the connections preference page.
	 */
	private void promptConnection() {
		// The id must match the id under which the connections preference page is registered.
		PreferenceDialog pd = PreferencesUtil.createPreferenceDialogOn(
				Display.getDefault().getActiveShell(), "ConnectionsPreferencePage", null, null); //$NON-NLS-1$
		pd.open();
	}
	
	public void addAMObjectUIListener(IAMObjectUIListener listener){
		amObjectUIListeners.add(listener);
	}
	
	/**
	 * Listeners are kept in a HashSet, so a listener added twice is notified once, in no fixed
	 * order.
	 */
	public void fireAMObjectUIListenerObjectExecuteEvent(AMObjectUIEvent event){
		Iterator i = amObjectUIListeners.iterator();
		while (i.hasNext()){
			IAMObjectUIListener listener = (IAMObjectUIListener)i.next();
			listener.objectExecute(event);
		}
	}
	
	/**
	 * Shows the related activities display.
	 * 
	 * @param summaries Array of summaries to show in panel
	 */
	public void showRelatedActivities(NodeSummary[] summaries, String relatedTo) {
		_relatedUrl = relatedTo;
		// A null array is treated like an empty one. With an empty result and no related URL,
		// nothing changes.
		int count = 0;
		if(summaries != null)
			count = summaries.length;
		
		if(count == 0) {
			if(_relatedUrl != null)
				setDisplayType(EmptyRelated, true);
		} else if(count >= 1) {
			if(_relatedUrl != null) {
				String relatedTitle = ""; //$NON-NLS-1$
				int clen = summaries.length;
				// Inside this branch clen is at least 1, so in practice only the singular (1) or
				// plural (2 and more) title is chosen.
				if(clen == 0)
					relatedTitle = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.text.norelated"); //$NON-NLS-1$
				else if(clen == 1)
					relatedTitle = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.text.relatedactivity", String.valueOf(clen)); //$NON-NLS-1$
				else if(clen > 0)
					relatedTitle = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.text.relatedactivities", String.valueOf(clen)); //$NON-NLS-1$
								
				// One hit with the auto-open preference set goes straight to the content view.
				// preferences must be non-null here.
				if (summaries.length == 1 && preferences.getAutoOpenSingleSearchItem()){
					_soForThreadView = summaries[0];
					setDisplayType(DisplayType.ACTIVITY_CONTENT, _soForThreadView, relatedTitle, true);
				} else {
					setDisplayType(DisplayType.GENERAL_LIST, summaries, relatedTitle, false);
					// The summaries are copied into a fresh array, so the history item does not
					// share the caller's array. The item is built on _historyHandler and not kept
					// by this panel.
					NodeSummary[] s2 = new NodeSummary[summaries.length];
					for(int i=0; i<summaries.length; i++)
						s2[i] = (NodeSummary)summaries[i];
					new QuickFindHistoryItem(_historyHandler, s2);
					if(_titleArea != null)
						_titleArea.setTitle(relatedTitle);
				}
			}
		}
	}

	/**
	 * Checks the connection to the server and updates the display accordingly.
	 * 
	 * @param prompt if true, a warning is shown when no connection could be made.
	 */
	private void updateConnectionChanged(final boolean prompt) {
		
		new Job( "AEShelfView.updateConnection" ) { //$NON-NLS-1$
			protected IStatus run( IProgressMonitor monitor ) {

				// The service check runs in a background Job. Each outcome posts its own UIJob
				// because every display change must happen on the UI thread. Status 1 resets to
				// the default view, -1 shows the unsupported-service view, and any other value
				// shows NO_SERVICE.
				final int status = OAServiceManager.getOAService().hasService();
				if (status == 1)
				{
					UIJob updateSelection = new UIJob("AEShelfView.updateConnection.uiUpdate") //$NON-NLS-1$
					{

						public IStatus runInUIThread(IProgressMonitor monitor)
						{
							// History is cleared before the default view is set, so the prev/next
							// status fired afterwards reflects an empty history.
							_historyHandler.clear();
							setDisplayType(_viewConfig.getDefaultDisplayType(), true);
							_historyHandler.firePrevNextStatusChange();
					
							ActivityshelfPlugin.getDefault().savePluginPreferences();
							
							// When the offline is enabled, show offline components
							if (Utilities.isOfflineEnabled()) {
								OfflineUIComponents offlineComp = getOfflineUiComponents();
								if (offlineComp != null) {
									offlineComp.showOfflineMenu();
								}
							}
							return Status.OK_STATUS;

						}
					};
					updateSelection.schedule();
				}
				else if (status == -1)
				{
					
					UIJob updateSelection = new UIJob("AEShelfView.updateConnection.uiUpdate") //$NON-NLS-1$
					{
						
						public IStatus runInUIThread(IProgressMonitor monitor)
						{
							MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
									ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title"), //$NON-NLS-1$
									ActivityshelfPlugin.getResourceString("str.ae.client.unsupported.connectFailed", preferences.getCurrentServerTag())); //$NON-NLS-1$
							// setDisplayType requires the UI thread
							setDisplayType(DisplayType.UNSUPPORTED_SERVICE, false);
							return Status.OK_STATUS;    
							
						}
					};
					updateSelection.schedule();

				}
				else
				{
					
					UIJob updateSelection = new UIJob("AEShelfView.updateConnection.uiUpdate") //$NON-NLS-1$
					{

						public IStatus runInUIThread(IProgressMonitor monitor)
						{
							setDisplayType(DisplayType.NO_SERVICE, false);
							if (prompt == true)
							{
								// This field is static, so the last connection exception is shared
								// by every panel. It is overwritten only when a prompt is
								// requested.
								_ExceptionInit = LCDelegate.get_lastConnectionException();
								// A security failure gets the authentication message. A
								// ConnectException and every other failure get the same
								// connectivity warning.
								if (_ExceptionInit instanceof OpenActivitiesSecurityException)
									MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
											ActivityshelfPlugin.getResourceString("str.ae.client.auth.failure.title"), //$NON-NLS-1$
											preferences.getAuthFailureMessage());
								else if (_ExceptionInit instanceof ConnectException)
								{
									MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
											ActivityshelfPlugin.getResourceString("str.ae.client.no.server.connectivity.title"), //$NON-NLS-1$
											ActivityshelfPlugin.getResourceString("str.ae.client.no.server.connectivity.msg")); //$NON-NLS-1$
								}
								else
								{
									MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
											ActivityshelfPlugin.getResourceString("str.ae.client.no.server.connectivity.title"), //$NON-NLS-1$
											ActivityshelfPlugin.getResourceString("str.ae.client.no.server.connectivity.msg")); //$NON-NLS-1$
								}
							}
						
							return Status.OK_STATUS;    
						}
					};
					updateSelection.schedule();
					
				}
				return Status.OK_STATUS;
			}
		}.schedule();
	}
	/**
	 * ACTIVITY_CONTENT is not a major view. closeActivityContentView returns to the major view
	 * recorded in _currentMajorView.
	 */
	public boolean isOneOfMajorView(DisplayType type)
	{
		if (type == DisplayType.ALL || type == DisplayType.ALL_TASKS || type == DisplayType.MY_ACTIVITIES || 
				type == DisplayType.TEMPLATES || type == DisplayType.TRASH || type == DisplayType.COMPLETED 
				|| type == DisplayType.TUNEDOUT 
				|| type == DisplayType.PUBLIC_ACTIVITIES || type == DisplayType.ACTIVITIES_BY_PRIORITY
				|| type == DisplayType.ACTIVITIES_HOME)
		{
			return true;
		}
		return false;
	}
	
	private void notifySelectionChangedListeners()
	{
		// No event is sent while there is no viewer or no selection.
		if (getViewer() == null || getSelection() == null)
		{
			return;
		}
		
		SelectionChangedEvent se = new SelectionChangedEvent(getViewer(), getSelection());
		for (int i = 0; i < _panelSelectListener.size(); i++)
		{
			ISelectionChangedListener listener = (ISelectionChangedListener) _panelSelectListener.get(i);
			listener.selectionChanged(se);
		}
	}
	// type 0: display type changed, type 1: display mode changed
	private void firePanelChangeEvent(int type)
	{
		for (int i = 0; i < _panelListeners.size(); i++)
		{
			IActivityPanelListener apl = (IActivityPanelListener) _panelListeners.get(i);
			if (type == 0)
			{
				apl.displayTypeChanged(_currentViewType);
			}
			else if (type == 1)
			{
				apl.displayModeChanged(_contentDisplayMode);
			}
		}
	}
	
	
	private void setPanelActive(boolean active)
	{
		
		if (_titleArea != null)
		{
			_titleArea.setActive(active);
		}
		if (_statusToolBar != null)
		{
			if (active)
			{
				_statusToolBar.setEnabled(true);
			}
			else
			{
				// An inactive panel leaves the status tool bar alone, except while the no-service
				// view is being built, when only switching stays enabled.
				if (_creatingNoServiceView)
					_statusToolBar.setSwitchingEnabled();
			}
			
		}
		
		if (mainToolBar != null)
		{
			mainToolBar.setEnabled(active);
		}
		
		if (_searchController != null)
		{
			_searchController.setEnabled(active);
		}
		// _creatingNoServiceView is a one-shot flag. It affects only the setPanelActive call that
		// follows setting it.
		if (_creatingNoServiceView)
		{
			_creatingNoServiceView = false;
		}
		
		// With offline enabled, the link follows the active state and is blue. Otherwise it is
		// always disabled and grey, but its visibility still follows the active state.
		if ( _offlineHyperlink != null && Utilities.isOfflineEnabled()){			
			_offlineHyperlink.setEnabled(active);
			_offlineHyperlink.setVisible(active);
			setForegroundForLink(_offlineHyperlink, _blue);
		}
		else if ( _offlineHyperlink != null && !Utilities.isOfflineEnabled()){
			_offlineHyperlink.setEnabled(false);
			_offlineHyperlink.setVisible(active);
			setForegroundForLink(_offlineHyperlink, FontHelper.getColor(FontHelper.FONT_COLOR_GRAY));
		}
		
	}
	
	public void dispose()
	{
		preferences.dispose();
		ActivityshelfPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(this);
		// The UI listener is removed only while the service is initialized, and this happens
		// before a main shelf disposes the manager.
		if (OAServiceManager.isServiceInitialized())
		{
			OAServiceManager.getOAService().removeUIListener(_eventManager);
		}
		// Only the main shelf tears down the shared service manager. It also resets the static
		// account flag so that the next main shelf initializes accounts again.
		if (_viewConfig.getStyle() == ActivityPanelConfig.PanelStyle.MAIN_SHELF)
		{
			OAServiceManager.dispose();
			_accountsInitialised = false;
		}
		if (_form != null)
		{
			_form.dispose();
			_form = null;
		}
		
		
		ILoginContextService logService = SecurePlatform.getLoginContext();
		if (logService != null)
		{
			logService.removeListener(loginListener);
			loginListener = null;
		}
		// Fields are nulled after disposal so a repeated dispose skips the form and the clipboard.
		if (_clipboard != null)
		{
			_clipboard.dispose();
			_clipboard = null;
		}

	}
	
	public void openCurrentSelection() {
		// Nothing opens unless the config allows the activity content view.
		if(!_viewConfig.isShowActivityContentView()) {
			return;
		}
		
		ISelection selection = this.getSelection();
		if(selection instanceof IStructuredSelection) {
			Object element = null;
			IStructuredSelection structureSelection = (IStructuredSelection)selection;
			if(structureSelection != null && structureSelection.size() > 0) {
				// The first element that is a NodeSummary, or wraps a NodeSummary or
				// EventLogEntry, wins. Other wrapped data is skipped.
				for(Object se : structureSelection) {
					if (se instanceof NodeSummary) {
						element = se;
		        		break;
					} else if(se instanceof ITableItemWrapper) {
						Object wd = ((ITableItemWrapper) se).getData();
						if (wd instanceof NodeSummary) {
							element = wd;
		        			break;
		        		} else if (wd instanceof EventLogEntry) {
		        			element = wd;
		        			break;
		        		}
					}
				}
			}
			if(element != null) {
				if (element instanceof NodeSummary) {
					NodeSummary summary = (NodeSummary)element;
					// Activities open in the content view. Other nodes open through
					// ObjectHandlerDelegate only when the context menu is enabled.
					if("application/activity".equals(summary.getType())) {
						openActivity(summary);
					} else {
						if(_viewConfig.isShowContextMenu()) {
							_currentActivity = (NodeSummary)element;
							ObjectHandlerDelegate.openObject(_currentActivity);
						}
					}
				} else if (element instanceof EventLogEntry) {
					final String uuid = ((EventLogEntry)element).getObjectUuid();
					// An event entry with no object UUID is ignored. Otherwise the node is fetched
					// in a background Job and opened on the UI thread.
					if(uuid != null) {
						Job d = new Job(ActivityshelfPlugin.getResourceString("str.job.msg.retrieve.data")) { //$NON-NLS-1$
							@Override
							protected IStatus run(IProgressMonitor monitor) {
								try { // Try to grab a node summary
									final NodeSummary node = OAServiceManager.getOAService().getNodeSummaryByUuid(uuid);
									if(node != null) {
										UIJob openJob = new UIJob("") { //$NON-NLS-1$
											@Override
											public IStatus runInUIThread(IProgressMonitor monitor) {
												if("application/activity".equals(node.getType())) {
													openActivity(node);
												} else {
													_currentActivity = node;
													ObjectHandlerDelegate.openObject(_currentActivity);
												}
												return Status.OK_STATUS;
											}
										};
										openJob.schedule();
									} else {
										UIJob err = new UIJob(ActivityshelfPlugin.getResourceString("str.error.activities.fetchdata.msg")) { //$NON-NLS-1$
											@Override
											public IStatus runInUIThread(IProgressMonitor monitor) {
												MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
														ActivityshelfPlugin.getResourceString("str.error.activities.fetchdata.title"), //$NON-NLS-1$
														ActivityshelfPlugin.getResourceString("str.error.activities.fetchdata.msg")); //$NON-NLS-1$
												return Status.OK_STATUS;
											}
										};
										err.schedule();
									}
								} catch (Throwable t){
									ActivityshelfPlugin.getLogger().log(Level.SEVERE, "error.activities.fetchdata", t); //$NON-NLS-1$
									UIJob err = new UIJob(ActivityshelfPlugin.getResourceString("str.error.activities.fetchdata.msg")) { //$NON-NLS-1$
										@Override
										public IStatus runInUIThread(IProgressMonitor monitor) {
											MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
													ActivityshelfPlugin.getResourceString("str.error.activities.fetchdata.title"), //$NON-NLS-1$
													ActivityshelfPlugin.getResourceString("str.error.activities.fetchdata.msg")); //$NON-NLS-1$
											return Status.OK_STATUS;
										}
									};
									err.schedule();
								}
								
								return Status.OK_STATUS;
							}
						};
						d.schedule();
					}
				}
			}
		}
	}
	
	private void openActivity(NodeSummary ns) {
		openActivity(ns, true);
	}
	
	/**
	 * Opens the content view of the given activity.
	 * 
	 * @param so The selected activity.
	 * @param isUOWCheckRequired passed on to setDisplayType.
	 * @param keepDisplayMode if false, the display mode is first updated from the preferences.
	 */
	public void openActivity(NodeSummary so, boolean isUOWCheckRequired, boolean keepDisplayMode)
	{
		// update the display mode according to preference
		if (!keepDisplayMode)
		{
			updateContentDisplayType();
		}
		
		setDisplayType(DisplayType.ACTIVITY_CONTENT, so, null, isUOWCheckRequired, _contentDisplayMode);
	}
	
	/**
	 * This overload always re-derives the display mode.
	 */
	public void openActivity(NodeSummary so, boolean isUOWCheckRequired)
	{
		openActivity(so, isUOWCheckRequired, false);
	}
	
	/**
	 * The given mode is passed on directly and the preferences are not consulted.
	 */
	public void openActivity(NodeSummary so, boolean isUOWCheckRequired, DisplayMode contentDisplayMode)
	{
		setDisplayType(DisplayType.ACTIVITY_CONTENT, so, null, isUOWCheckRequired, contentDisplayMode);
	}
	/**
     * Close the activity view and go back to the activity list page before the ActivityContents is opened
     */
	public void closeActivityContentView() {
	    // Nothing happens when no major view has been recorded.
	    if (_currentMajorView != null){
            setDisplayType(_currentMajorView, true); 
        }
	}
	
	private void updateContentDisplayType()
	{
		// This method has no null check, so an ACTIVITY_CONTENT record must already be in
		// _displayList before it is called.
		DisplayTypeRecord record = (DisplayTypeRecord) _displayList.get(DisplayType.ACTIVITY_CONTENT);
		
		// Only preference value 2 makes the mode depend on the server. Any other value forces LIST
		// mode.
		if (ActivitiesPreferences.getDefault().getViewDisplayMode() != 2)
		{
			_contentDisplayMode = DisplayMode.LIST;
			
			// Set the current viewer
			if (record.display != _listViewer.getViewer().getTable())
			{
				record.activityViewer = _listViewer;
				record.display = _listViewer.getViewer().getTable();
				record.viewer = _listViewer.getViewer();
			}
		}
		else
		{
			// Check the server version to determine the display mode
			String serverVersion = null;
			
			try
			{
				serverVersion = OAServiceManager.getOAService().getServerVersion();
			}
			catch (OpenActivitiesException e)
			{
				Logger logger = ActivityshelfPlugin.getLogger();
				if (logger.isLoggable(Level.SEVERE))
				{
					logger.log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
				}			
			}
			
			// compareTo compares the strings character by character, not as version numbers, so
			// "1.5" sorts before "2.0". If the version lookup failed, serverVersion stays null and
			// the mode falls through to SECTIONS.
			if (serverVersion != null && serverVersion.compareTo("2.0") < 0) //$NON-NLS-1$
			{
				// Servers before 2.0 use the outline viewer
				_contentDisplayMode = DisplayMode.OUTLINE;
				// The outline viewer is swapped in the same way, only when the record points at a
				// different table. SECTIONS mode leaves the record untouched.
				if (record.display != _outlineViewer.getViewer().getTable())
				{
					record.activityViewer = _outlineViewer;
					record.display = _outlineViewer.getViewer().getTable();
					record.viewer = _outlineViewer.getViewer();
				}
			}
			else
			{
				_contentDisplayMode = DisplayMode.SECTIONS;
			}
		}
	}	
}
