package com.ibm.openactivities.client.common.components;

import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.lconn.client.base.logger.EventsLogger;
import com.ibm.lconn.client.service.LCDelegate;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.eventmanagers.AMObjectUIEventManager;
import com.ibm.openactivities.client.common.eventmanagers.EventManagerActivitySearch;
import com.ibm.openactivities.client.common.events.AMObjectUIEvent;
import com.ibm.openactivities.client.common.history.HistoryHandler;
import com.ibm.openactivities.client.common.history.QuickFindHistoryItem;
import com.ibm.openactivities.client.common.offline.OfflineSyncScheduler;
import com.ibm.openactivities.client.common.offline.OfflineUIComponents;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.openactivities.client.common.search.SearchRetrievalOptions;
import com.ibm.openactivities.client.common.search.TypeAheadSearchControl;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.ui.AEShelfTableViewer;
import com.ibm.openactivities.client.common.ui.ActivityShelfContentProvider;
import com.ibm.openactivities.client.common.util.FontHelper;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.util.SidebarPreferences;
import com.ibm.rcp.jface.viewers.IItemUpdatedListener;
import com.ibm.rcp.jface.viewers.ItemUpdatedEvent;
import com.ibm.rcp.jface.viewers.TableViewer;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressIndicator;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.progress.UIJob;

/**
 * Panel that hosts the activity list, its optional toolbars, search bar and footer. Widgets are
 * only touched on the UI thread: background Jobs hand every display change to a UIJob.
 */
public class ActivityPanel implements IPropertyChangeListener, ActivityShelfContentProvider.IPageContentUpdateListener {
	private AMObjectUIEventManager _eventManager;

	private Composite _rootPanel = null; //root composite
	FormToolkit _form = null;            //form toolkit
	private Composite _topStackComposite;
	private Composite _titleAndViewerComposite; //house both title and data viewer
	private StackLayout _topStack;  //to manage the stack

	private Composite _footerArea = null;
	private OfflineUIComponents _offlineUI;
	
	Color _white;
	Color _blue;
	Color _darkBlue;
	Color _actionBarColor;

	private AEShelfTableViewer _listViewer;
	private NodeSummary _soForThreadView;
	private HistoryHandler _historyHandler = null;
	private StatusToolBar _statusToolBar = null;
	private MainToolBar mainToolBar = null;
	private ActivitiesPreferences preferences = null;
	private ActivityPanelConfig _viewConfig = null;
	
	/**
	 * Builds the panel UI
	 * 
	 * @param parent
	 *            the parent composite
	 */
	private void buildPanelUI(Composite parent) {
		// All colours must be set before any child below is created, because several children copy
		// them.
		_white = FontHelper.getColor(FontHelper.FONT_COLOR_WHITE);
		_blue = FontHelper.getColor(FontHelper.FONT_COLOR_BLUE);
		_darkBlue = FontHelper.getColor(FontHelper.FONT_COLOR_DARKBLUE);
		_actionBarColor = FontHelper.getCustomColor(233,236,241,22);

		_rootPanel = parent;

		_rootPanel.setBackground(_white);

		// create the Eclipse rapid development factory
		_form = new FormToolkit(_rootPanel.getDisplay());
		GridLayout glayout = new GridLayout(1, false);
		glayout.marginHeight = 0;
		glayout.marginWidth=0;
		glayout.verticalSpacing = 0;
		
		_rootPanel.setLayout(glayout);
		// The panel is disposed together with its parent composite.
		parent.addDisposeListener(new DisposeListener(){
			public void widgetDisposed(DisposeEvent e) {
				ActivityPanel.this.dispose();
			}
		});
		// _viewConfig must be set before this method runs. The root GridLayout stacks children in
		// creation order: status bar, main toolbar, search bar, content stack, footer.
		if(_viewConfig.isShowStatusToolBar()) {
			createSeparator(_rootPanel, SWT.HORIZONTAL);
			_statusToolBar = new StatusToolBar(_rootPanel, this, _actionBarColor);
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			_statusToolBar.setLayoutData(gd);
			createSeparator(_rootPanel, SWT.HORIZONTAL);
		}

		if(_viewConfig.isShowMainToolBar()) {
			mainToolBar = new MainToolBar(_rootPanel, this);
			mainToolBar.setBackground(_actionBarColor);
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			mainToolBar.setLayoutData(gd);
		}
		
		if(_viewConfig.isShowSearchBar()) {
			createSearchBar();
		}
		_topStackComposite = new Composite(_rootPanel, SWT.NONE);
		// The content stack takes all space left over by the bars.
		_topStackComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		_topStackComposite.setBackground(_rootPanel.getBackground());
		_topStack = new StackLayout();
		_topStackComposite.setLayout(_topStack);
		
		_titleAndViewerComposite = new Composite(_topStackComposite, SWT.NONE);
		_titleAndViewerComposite.setBackground(_topStackComposite.getBackground());
		GridLayout grid = new GridLayout(1, false);
		grid.verticalSpacing=0;
		grid.marginWidth=0;
		grid.marginHeight=0;
		_titleAndViewerComposite.setLayout(grid);
		
		_topStack.topControl = _titleAndViewerComposite;
		_topStackComposite.layout();
		
		if(_viewConfig.isShowTitleArea()) {
			// The title area is optional, so later code checks _titleArea for null.
			_titleArea = new PanelTitleArea(this, _titleAndViewerComposite);
		}
		
		// create viewer
		createViewer();
		
		if(_viewConfig.isShowFooterArea()) {
			createFooterArea();
		} else {
			// _offlineUI is never null after this method: createFooterArea also creates one on
			// every path.
			_offlineUI = new OfflineUIComponents(false);
		}
		
		_rootPanel.layout();
		// Jobs scheduled after connecting use _historyHandler, so it has to exist once the panel
		// is built.
		_historyHandler = new HistoryHandler(this);
		_historyHandler.addPrevNextListener(this);
    }
	
 
	/**
	 * Decides which state the panel shows and, when a server and an account are set, connects in a
	 * background Job. Every path that calls networkActivityChange(true) below later schedules
	 * networkActivityChange(false). The early returns happen before it, so they have nothing to
	 * clear.
	 */
	private void initializeConnection() {
		
		// With no server name, waits 3000 ms and then checks again below. An interrupt only cuts
		// the wait short.
		if (noServerDefined(this.preferences.getServerName())) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				//do nothing
			}
			
		}
		
		// A disabled account takes precedence over a missing server, so SERVICE_DISABLED is shown
		// even when no server is configured.
		if (!AccountsHelper.getDefault().isAccountEnabled()) {
			new UIJob("ActivityPanel.initializeConnection.noConfig") {
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					ActivityPanel.this.setDisplayType(DisplayType.SERVICE_DISABLED, false);
					return Status.CANCEL_STATUS;
				}
			}.schedule();
			return; 
		}
		
		if (noServerDefined(this.preferences.getServerName())) {
			new UIJob("ActivityPanel.initializeConnection.noConfig") {
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					ActivityPanel.this.setDisplayType(DisplayType.NO_SERVER_CONFIGURED, false);
					return Status.CANCEL_STATUS;
				}
			}.schedule();
			return;
		}
		

		if (Utilities.isOfflineEnabled())
			getActivitiesServiceHelperAdapter();
		else
			this.preferences.setOffline(false);


		// Keep this before the Job. Each branch of the Job, including the failure paths, resets it
		// to false from a UIJob.
		networkActivityChange(true);

		Job job = new Job("Initialize Connection") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {

				logConnectivityInfo();
				
				EventsLogger.startEvent("InitializeConnection", "startup");
				
				try {
					boolean offlineMode;
					offlineMode = ActivityPanel.this.preferences.getOffline();
					// An offline preference without an offline database is turned off and saved,
					// so the service starts online.
					if(offlineMode && !Utilities.isOfflineDBCreated())
					{
						offlineMode = false;
						ActivityPanel.this.preferences.setOffline(offlineMode);
					}
					if (offlineMode)
					{
						OAServiceManager.initializeOfflineService(ActivityPanel.this.preferences.getServerName(), ActivityPanel.this.preferences.getUserName(), ActivityPanel.this.preferences.getUserPassword());
						// offline mode
						OAServiceManager.setMode(2);
					}
					else
					{
						// A failed relogin or service start shows NO_SERVICE and ends the Job with
						// OK. Listener registration and the hasService check below are then
						// skipped.
						try
						{
							EventsLogger.startEvent("InitializeConnection", "askXpdToLogin");
							LCDelegate.getInstance().reloginActivities();
							
							EventsLogger.startEvent("InitializeConnection", "initializeerService");
							OAServiceManager.initializeService(
									ActivityPanel.this.preferences
											.getServerWithContextRootUrl(),
									ActivityPanel.this.preferences
											.getUserName(),
									ActivityPanel.this.preferences
											.getUserPassword());
							// online mode
							OAServiceManager.setMode(1);
						}
						catch(Exception exc1)
						{
							UIJob uiUpdate = new UIJob("AEShelfView.updateConnection.uiUpdate") {
								@Override
								public IStatus runInUIThread(IProgressMonitor monitor) {
									ActivityPanel.this.setDisplayType(DisplayType.NO_SERVICE, false);
									ActivityPanel.this.networkActivityChange(false);
									return Status.CANCEL_STATUS;
								}
							};
							
							uiUpdate.schedule();
							return Status.OK_STATUS;
						}
					}
					
					// The internal sync scheduler is started only when the Notes replication
					// schedule is not used.
					if (Utilities.isOfflineEnabled()) {
						if (ActivityPanel.this.preferences.getSyncViaNotesSchedule()) {
							traceMessage("Using Notes replication scheduler");
						}
						else {
							OfflineSyncScheduler.getInstance(ActivityPanel.this).startSynchronizer();
							traceMessage("Sync Scheduler initialized");
						}
					}
					
				} catch (Exception ex) {
					UIJob uiUpdate = new UIJob("AEShelfView.updateConnection.uiUpdate") {
						@Override
						public IStatus runInUIThread(IProgressMonitor monitor) {
							ActivityPanel.this.setDisplayType(DisplayType.NO_SERVICE, false);
							ActivityPanel.this.networkActivityChange(false);
							return Status.CANCEL_STATUS;
						}
					};
					
					uiUpdate.schedule();
					return Status.OK_STATUS;
				}

				//register as listener
				if(_eventManager!=null) OAServiceManager.getOAService().addUIListener(_eventManager);
				
				// A result of 1 loads the view, -1 reports an unsupported server, and any other
				// value shows NO_SERVICE.
				int result = OAServiceManager.getOAService().hasService();

				if(result == 1)
				{
					EventsLogger.startEvent("InitializeConnection", "getFirst30ForView");
					
					// Fetches the first page, offset 0 and 30 items.
					OAServiceManager.getOAService().getActivities(0, 30);
					
					UIJob uiUpdate = new UIJob("AEShelfView.updateConnection.uiUpdate") {
						@Override
						public IStatus runInUIThread(IProgressMonitor monitor) {
							_historyHandler.clear();
							// A GENERAL_LIST already on screen, such as search results shown in
							// the meantime, is kept. Only other states switch to the configured
							// default.
							if (!ActivityPanel.this.getDisplayType().equals(DisplayType.GENERAL_LIST))
								ActivityPanel.this.setDisplayType(_viewConfig.getDefaultDisplayType(), true);
							_historyHandler.firePrevNextStatusChange();
							ActivityshelfPlugin.getDefault().savePluginPreferences();
							networkActivityChange(false);

							return Status.OK_STATUS;
						}
					};
					
					uiUpdate.schedule();
					
					//fetch file size config
					Job fetchFileSizeConfig = new Job("Fetch File Size Config") {
						@Override
						protected IStatus run(IProgressMonitor monitor) {
							// The offline flag is read when this Job runs, not when it is
							// scheduled.
							if(!ActivityPanel.this.preferences.getOffline()) {
								LCDelegate.persistFileSizeConfigFromServer();
							}
							return Status.OK_STATUS;
						}};
					fetchFileSizeConfig.schedule();

					
					//preload templates
					if(SidebarPreferences.getBooleanCustomizationSetting("preload.templates", true))
						OAServiceManager.getOAService().getTemplateActivities();

					EventsLogger.stopEvent("InitializeConnection");
					
				} else if(result == -1)
				{
					UIJob uiUpdate = new UIJob("AEShelfView.updateConnection.uiUpdate") {
						@Override
						public IStatus runInUIThread(IProgressMonitor monitor) {
							// Opening a dialog needs the UI thread, hence the UIJob.
							MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
									ActivityshelfPlugin.getResourceString("str.ae.client.shelf.title"),
									ActivityshelfPlugin.getResourceString("str.ae.client.unsupported.connectFailed", 
											ActivityPanel.this.preferences.getCurrentServerTag()));
							ActivityPanel.this.setDisplayType(DisplayType.UNSUPPORTED_SERVICE, false);
							networkActivityChange(false);
							return Status.OK_STATUS;
						}
					};
					
					uiUpdate.schedule();

					
				}
				else
				{
			UIJob uiUpdate = new UIJob("AEShelfView.updateConnection.uiUpdate") {
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					ActivityPanel.this.setDisplayType(DisplayType.NO_SERVICE, false);
					networkActivityChange(false);
					return Status.OK_STATUS;
				}
			};
			uiUpdate.schedule();
				}
				
				return Status.OK_STATUS;
			}
		};
		job.schedule();

	}
	
	private void registerNotesIdListener(){
	}

	private PanelTitleArea _titleArea = null;
	
	private SearchRetrievalOptions _searchOptions = null;
    private TypeAheadSearchControl _searchController;

	   /**
     * Creates a search bar area
     */
    private void createSearchBar() {
		createSeparator(_rootPanel, SWT.HORIZONTAL);
		_searchOptions = new SearchRetrievalOptions();
		_searchController = new TypeAheadSearchControl(_rootPanel, _searchOptions);
		_searchController.setBackground(_white);
		
		
		// Search results are handled in a background Job because missing permissions may be
		// fetched from the service. Display changes go through UIJobs.
		EventManagerActivitySearch searchListener = new EventManagerActivitySearch(){
			@Override
			public void onActivitySearch(AMObjectUIEvent e, final String resultsTitle) {
			
				Job job = new Job(""){

					@Override
					protected IStatus run(IProgressMonitor monitor) {

						final Object[] data = (Object[]) e.getData();
						// A null or empty result, or one whose first element is not a NodeSummary,
						// changes nothing.
						if(data==null || data.length==0) return Status.OK_STATUS;
						
						if((data[0] instanceof NodeSummary))
						{
							NodeSummary node = (NodeSummary)data[0];
							// A single activity result opens directly only outside the picker and
							// when the auto-open preference is set. Every other case shows the
							// list.
							if(_viewConfig.getStyle() == ActivityPanelConfig.PanelStyle.ACTIVITY_PICKER
								|| data.length != 1 || !preferences.getAutoOpenSingleSearchItem() || !node.isActivity()) 
							{
								// Every element is cast to NodeSummary, although only the first
								// was checked.
								final NodeSummary[] activities = new NodeSummary[data.length];
								for(int i=0; i<data.length; i++)
								{
									activities[i] = (NodeSummary) data[i];
									// Permissions of 0 are refetched by uuid. If no summary comes
									// back, the value stays 0.
									if(activities[i].getPermissions() == 0)
									{
										NodeSummary summary = OAServiceManager.getOAService().getNodeSummaryByUuid(
												activities[i].getUuid());
										if(summary != null)
											activities[i].setPermissions(summary.getPermissions());
									}											
								}
								UIJob showResult = new UIJob(""){
									@Override
									public IStatus runInUIThread(IProgressMonitor progressMonitor) {
										setDisplayType(DisplayType.GENERAL_LIST, activities, resultsTitle, false);
										//create a search history and add it to history handler
										new QuickFindHistoryItem(_historyHandler, activities, resultsTitle);
										if(_titleArea != null)
											_titleArea.setTitle(resultsTitle);
										return Status.OK_STATUS;
									}
								};
								
								showResult.schedule();
								try {
									// Blocks this Job until the list is on screen, so the picker
									// listener below is added after the new input is set.
									showResult.join();
								} catch (InterruptedException e1) {
									ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic", e1);
								}
							} else { //bypass the list view and open the item
								
								// The node opened directly is remembered in _soForThreadView.
								_soForThreadView = node;

								if(node.getPermissions() == 0)
								{
									NodeSummary summary = OAServiceManager.getOAService().getNodeSummaryByUuid(
											node.getUuid());
									if(summary != null)
										node.setPermissions(summary.getPermissions());
								}

								
								UIJob showResult = new UIJob(""){
									@Override
									public IStatus runInUIThread(IProgressMonitor progressMonitor) {
										setDisplayType(DisplayType.ACTIVITY_CONTENT, node, null, true);
										return Status.OK_STATUS;
									}
								};
								
								showResult.schedule();
								try {
									showResult.join();
								} catch (InterruptedException e1) {
									ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic", e1);
								}
								
							} //end else bypass the list
							
							if(_viewConfig.getStyle() == ActivityPanelConfig.PanelStyle.ACTIVITY_PICKER) //hack: select the item in picker dialog
							{
								// In the picker, the first row is selected after the next item
								// update, unless something is already selected. The listener
								// removes itself after one event.
								_listViewer.getViewer().addItemUpdateListener(new IItemUpdatedListener(){
									public void itemUpdated(ItemUpdatedEvent event) {
										Job job = new UIJob(""){
											@Override
											public IStatus runInUIThread(IProgressMonitor progressMonitor) {
												final TableViewer viewer = _listViewer.getViewer();
												if(viewer.getElementAt(0) != null && viewer.getSelection().isEmpty()) {//select the 1st row
													viewer.setSelection(new StructuredSelection(viewer.getElementAt(0)));	
												}
												return Status.OK_STATUS;
											}
										};
										job.schedule();
										
										_listViewer.getViewer().removeItemUpdateListener(this);
									}
								});
							}
						}						
						
						return Status.OK_STATUS;
					}
					
				};
				
				job.schedule();
				
			}

			
		};
		
		_searchController.addSearchListener(searchListener);
		
	    createSeparator(_rootPanel, SWT.HORIZONTAL);
	}
    
	private void createFooterArea() {
		createSeparator(_rootPanel, SWT.HORIZONTAL);
		_footerArea = new Composite(_rootPanel, SWT.NONE);
		_footerArea.setBackground(_white);

		GridData gd;
		GridLayout layout;
		// With offline support the footer holds the conflict bar, progress indicator, link wrapper
		// and offline toggle in two columns. Without it, the footer has a single centred link.
		if (Utilities.isOfflineEnabled()) {
			gd = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
			_footerArea.setLayoutData(gd);
			layout = new GridLayout(2, false);
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			layout.verticalSpacing = 0;
			layout.horizontalSpacing = 0;
			_footerArea.setLayout(layout);

			//Add the conflict indicator 
			createSyncConflictBar(_footerArea);
			// Add progress indicator area
			createSyncProgressIndicatorUI(_footerArea);

			final Composite compWrapper = new Composite(_footerArea, SWT.NONE);
			compWrapper.setBackground(_white);
			gd = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
			compWrapper.setLayoutData(gd);
			layout = new GridLayout(1, false);
			layout.verticalSpacing = 0;
			layout.marginHeight = 0;
			
			compWrapper.setLayout(layout);

			_webLink = _form.createImageHyperlink(compWrapper, SWT.NONE);
			setForegroundForLink(_webLink, _blue);
			_webLink.setText(ActivityshelfPlugin.getResourceString("str.ae.client.open.dashboard"));
			_webLink.setUnderlined(true);
			gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
			_webLink.setLayoutData(gd);
		} else 
		{
			gd = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
			_footerArea.setLayoutData(gd);
			layout = new GridLayout(1, false);
			layout.marginHeight = 0;
			layout.verticalSpacing = 0;
			_footerArea.setLayout(layout);
			
			_webLink = _form.createImageHyperlink(_footerArea, SWT.NONE);
			setForegroundForLink(_webLink, _blue);
			_webLink.setText(ActivityshelfPlugin.getResourceString("str.ae.client.open.dashboard"));
			_webLink.setUnderlined(true);
			gd = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
			_webLink.setLayoutData(gd);			
		}
		
		// The dashboard link is emptied, disabled and hidden. An invisible SWT control still takes
		// its grid cell unless GridData.exclude is set.
		_webLink.setText("");
		_webLink.setEnabled(false);
		_webLink.setVisible(false);		
		
		if (Utilities.isOfflineEnabled()) {
			// The offline toggle link is created only when offline support is enabled.
			_offlineUI = new OfflineUIComponents();
			//toggle offline link
			_offlineUI.createToggleOfflineLinkAction(_footerArea, _form, this);
		}else {
			_offlineUI = new OfflineUIComponents(false);
		}
	}
	
	boolean _syncProgressBarVisible = false;
	 private Composite _syncProgressBarComposite;
	 private ImageHyperlink _cancelProgressIndicatorLink;
	 ProgressIndicator _syncProgressIndicator;
	 private Label _progIndicatorLabel;
	 ImageHyperlink _syncProblemLink;
	 Composite _barComposite;
	
	private Hyperlink _webLink;
}
