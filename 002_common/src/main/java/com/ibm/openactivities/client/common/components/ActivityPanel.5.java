package com.ibm.openactivities.client.common.components;
import com.ibm.lconn.client.base.common.platform.PreferenceHelper;
import com.ibm.lconn.client.service.LCDelegate;
import com.ibm.lconn.client.service.helper.ActivitiesAccountsHelper;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.dialog.DisplayData;
import com.ibm.openactivities.client.common.dialog.DlgConst;
import com.ibm.openactivities.client.common.dnd.URLDropHandler;
import com.ibm.openactivities.client.common.eventmanagers.AMObjectUIEventManager;
import com.ibm.openactivities.client.common.events.IAMObjectUIListener;
import com.ibm.openactivities.client.common.history.HistoryHandler;
import com.ibm.openactivities.client.common.picker.ActivityPicker;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.openactivities.client.common.service.OAService;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.ui.AEShelfTableViewer;
import com.ibm.openactivities.client.common.ui.ActivityShelfContentProvider;
import com.ibm.openactivities.client.common.ui.WidgetFactory;
import com.ibm.openactivities.client.common.util.FontHelper;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.internal.service.client.SynchDriver;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.progress.UIJob;

/**
 * Keeps one cached display per DisplayType under _viewerRoot and switches between them as the
 * connection, selection and history change.
 */
public class ActivityPanel implements IPropertyChangeListener, ActivityShelfContentProvider.IPageContentUpdateListener {

	/*
	 * This class is used to handle series of displays.
	 * 
	 * Hashtable maps <type, record>, so type would be a unique
	 * identifier for DisplayTypeRecord. For two or more record with the same
	 * type, only the later one would be remained in hashtable.
	 */
	private class DisplayTypeRecord {
		public DisplayType type; // not null
		public Control display; // not null
		public Viewer viewer; // could be null
		/**
		 * Left null for the empty related, offline, initialize and switching records.
		 */
		public AEShelfTableViewer activityViewer;
	}

	/**
	 * Shared key for the empty related record. The resize listener finds the record through this
	 * same instance.
	 */
	static final DisplayType EmptyRelated = new DisplayType(
		ActivityshelfPlugin.getResourceString("str.ae.client.shelf.text.norelated"), //$NON-NLS-1$
		null, true);

	/* cache of display records by display type */
	private Hashtable<DisplayType, ActivityPanel.DisplayTypeRecord> _displayList = new Hashtable<DisplayType, ActivityPanel.DisplayTypeRecord>();

	/* displayed composite widget */
	private Composite _rootPanel = null;
	private Composite _viewerRoot;
	FormToolkit _form = null;
	ScrolledComposite _scrollBody = null;
	Color _white;
	Color _blue;

	/**
	 * resetService compares this with NO_SERVICE to decide whether listeners are told that the
	 * connection dropped.
	 */
	private DisplayType _currentViewType = null;
	private StatusToolBar _statusToolBar = null;
	private MainToolBar mainToolBar = null;
	private ActivitiesPreferences preferences = null;
	private ActivityPanelConfig _viewConfig = null;

	/* listeners */
	private AMObjectUIEventManager _eventManager;

	/**
	 * A null URL disables the add-activity link in the empty related view; otherwise it is the URL
	 * linked to the picked activity.
	 */
	private String _relatedUrl = null;


	private NodeSummary _currentActivity;

	public void setSelection(NodeSummary activity) {
		_currentActivity = activity;
		// The preview area is updated before listeners are notified, and only when the config
		// shows it.
		if (_viewConfig.isShowPreviewArea())
			_viewConfig.getPreviewContainer().selectionChanged(_currentActivity);
		/*
		 * Notify listeners that selection has changed
		 */
		notifySelectionChangedListeners();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Property events can arrive after the panel's widgets are disposed; they are ignored
		// then.
		if (_viewerRoot == null || _viewerRoot.isDisposed())
			return;

		if (event.getProperty().equals("prev-next")) {
			// Previous and next buttons follow the history only when the event comes from a
			// HistoryHandler and the navigation bar is shown.
			if (!(event.getSource() instanceof HistoryHandler) || !_viewConfig.isShowNavigationBar())
				return;

			HistoryHandler historyHandler = (HistoryHandler) event.getSource();
			mainToolBar.enablePreviousButton(historyHandler.hasPrev());
			mainToolBar.enableNextButton(historyHandler.hasNext());
		}
		// get connection changed
		if (event.getProperty().equals("Activity.connect_prop")) {
			String srvTag = preferences.getCurrentServerTag();
			// A null or empty server tag falls back to the generic switching title.
			if (srvTag != null && srvTag.length() > 0)
				setPanelSwitching(ActivityshelfPlugin.getResourceString("str.ae.client.title.switching.to", srvTag));
			else
				setPanelSwitching(null);
			// The switching page is scheduled before the service is reset, so the user sees
			// progress while the reset runs.
			resetService(true);
			if (_statusToolBar != null) {
				_statusToolBar.externalEvent(9);
			}
		}
	}

	/**
	 * if title is specified, there would be a try to set this title on the current page. Currently, this
	 * functionality is used when connect to a new server and we need to update ActivityPlayer title so user
	 * would know the switching progress
	 * 
	 * @param title
	 */
	private void setPanelSwitching(final String title) {
		new UIJob("ActivityPanel:setPanelSwitching") { //$NON-NLS-1$
			@Override
			public IStatus runInUIThread(final IProgressMonitor monitor) {
				// The switching display is set before the title area is fetched, so the title goes
				// on the page that is current after the switch. Runs as a UIJob so callers off the
				// UI thread may use it.
				setDisplayType(DisplayType.SWITCHING, false);
				final PanelTitleArea titleArea = getTitleArea();
				if (titleArea != null) {
					if (title != null) {
						titleArea.setTitle(title);
					}
					else {
						titleArea.setTitle(ActivityshelfPlugin.getResourceString("str.ae.client.title.switching")); //$NON-NLS-1$
					}
				}
				return Status.OK_STATUS;
			}
		}.schedule();
	}

	/*
	 * Re-initialize connection service. There are three possible cases here if
	 * server is not getting connected: 1. All services are not available, 2.
	 * service is available but there is no account or auth name/pass is
	 * incorrect, 3. service is of an unknown version. each case different UI
	 * content is displayed.
	 * 
	 * @param checkService passed on to updateConnectionChanged once the
	 * service is back.
	 */
	public boolean resetService(final boolean checkService) {
		logConnectivityInfo();
		if (!PreferenceHelper.getPreferenceHelper().loadConnections()
			&& !ActivitiesAccountsHelper.isSecondaryServiceAvailable()) {
			new UIJob("") { //$NON-NLS-1$
				public IStatus runInUIThread(IProgressMonitor monitor) {
					setDisplayType(DisplayType.SERVICE_DISABLED, true);
					return Status.OK_STATUS;
				}
			}.schedule();
			return false;
		}
		if (!LCDelegate.get_bootStrapCallSucceded()) {
			// when bootstrap fails we also shouldn't register to events service.
			UIJob switchUnsupported = new UIJob("SwitchToNoService") { //$NON-NLS-1$
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					setDisplayType(DisplayType.UNSUPPORTED_SERVICE, false);
					return Status.OK_STATUS;
				}
			};
			switchUnsupported.schedule();
			return false;
		}

		try {
			if (!OAServiceManager.isServiceInitialized()) {
				if (preferences.getOffline()) {
					OAServiceManager
						.initializeOfflineService(
							preferences.getServerName(),
							preferences.getUserName(),
							preferences.getUserPassword());
					OAServiceManager.setMode(2);
				}
				else {
					OAService activitiesService = OAServiceManager.initializeService(preferences
						.getServerWithContextRootUrl(),
						preferences.getUserName(), preferences.getUserPassword(), false);
					if (activitiesService == null) {
						OAServiceManager.setMode(1);
					}
				}
			}
		}
		catch (LoginException e) {
			UIJob modifyConfig = new UIJob("") { //$NON-NLS-1$
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					// A login failure with no server name means nothing is configured yet. Any
					// other login failure is shown as no service.
					if (preferences.getServerName() == null)
						setDisplayType(
							DisplayType.NO_SERVER_CONFIGURED,
							true);
					else
						setDisplayType(DisplayType.NO_SERVICE, true);
					return Status.OK_STATUS;
				}
			};
			modifyConfig.schedule();

			return false;
		}

		if (noServerDefined(preferences.getServerName())) {
			OAServiceManager.clearService();
			// Listeners are told of a drop only when the view was not already showing NO_SERVICE,
			// so they are not notified twice.
			if (_currentViewType != DisplayType.NO_SERVICE) {
				// notify listeners that the connection is gone
				for (final Iterator<?> iter = OAServiceManager.getOAService().getUIListeners().iterator(); iter
					.hasNext();) {
					((IAMObjectUIListener) iter.next()).connectionDropped(null);
				}
			}
			UIJob noServerJob = new UIJob("ActivityPanel.resetService.noConfig") { //$NON-NLS-1$
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					setDisplayType(DisplayType.NO_SERVER_CONFIGURED, false);
					return Status.CANCEL_STATUS;
				}
			};
			noServerJob.schedule();
			return false;
		}

		// logic to break out of if service is not available
		try {
			// This block runs on every call, even right after the first-time initialization above.
			// It logs in again and builds a new service, so an already connected service is
			// replaced each time.
			LCDelegate.getInstance().reloginActivities();
			if (preferences.getOffline()) {
				OAServiceManager
					.initializeOfflineService(
						preferences.getServerName(),
						preferences.getUserName(),
						preferences.getUserPassword());
				OAServiceManager.setMode(2);				
			}
			else {
				OAService activitiesService = OAServiceManager.initializeService(preferences
					.getServerWithContextRootUrl(),
					preferences.getUserName(), preferences.getUserPassword(), false);
				if (activitiesService != null) {
					OAServiceManager.setMode(1);
				}
			}
		}
		catch (Exception e) {
			UIJob modifyConfig = new UIJob("") { //$NON-NLS-1$
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {					
					setDisplayType(_viewConfig.getDefaultDisplayType(), true);
					return Status.OK_STATUS;
				}
			};
			modifyConfig.schedule();

			if (_currentViewType != DisplayType.NO_SERVICE) {
				// We had a service and still do but we couldn't
				// reinitialize one. -- Notify listeners
				for (final Iterator<?> iter = OAServiceManager.getOAService().getUIListeners().iterator(); iter
					.hasNext();) {
					((IAMObjectUIListener) iter.next()).connectionDropped(null);
				}
			}
			return false; // should now be in noConnection case
		}

		// A NO_SERVICE view stays as it is, and no listener is re-added here.
		if (_currentViewType == DisplayType.NO_SERVICE) {
			// We have no service and a dropped connection doesn't help
			return false;
		}
		if (_eventManager != null) {
			/*
			 * service maybe changed and those listeners has been removed in
			 * connectionDropped(). It is necessary to re-add listeners for
			 * reconnection when connection is back.
			 */
			OAServiceManager.getOAService().addUIListener(_eventManager);
		}
		// This is reached only after the service was rebuilt without an exception.
		updateConnectionChanged(checkService);
		return true;
	}

	/*
	 * Create Related View of Activity Player
	 */
	public void createEmptyRelatedView() {
		final Composite content = new Composite(_viewerRoot, SWT.NONE);
		content.setBackground(_white);

		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 0;
		content.setLayout(layout);

		final Label infoLabel = WidgetFactory.createLabel(content, SWT.NONE, FontHelper.NO_STYLE, true);
		infoLabel.setImage(ActivityshelfPlugin.getImage("image.information")); //$NON-NLS-1$
		infoLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

		Label infoText = WidgetFactory.createLabel(content, SWT.WRAP, FontHelper.FONT_COLOR_GRAY, true);

		infoText.setText(ActivityshelfPlugin.getResourceString("str.ae.client.info.related")); //$NON-NLS-1$
		GridData noitemData = new GridData();
		// The width leaves room for two vertical scrollbar widths. For example, a client width of
		// 400 with a 16-pixel bar gives 400 - 32 = 368.
		noitemData.widthHint = _rootPanel.getClientArea().width - _scrollBody.getVerticalBar().getSize().x * 2;
		infoText.setLayoutData(noitemData);

		// separator
		Label separator = _form.createLabel(content, "");
		GridData seperatorData = new GridData();
		seperatorData.horizontalSpan = 2;
		separator.setLayoutData(seperatorData);

		final ImageHyperlink addHyperlink = _form.createImageHyperlink(content, SWT.WRAP);
		addHyperlink.setForeground(_blue);
		addHyperlink.setText(ActivityshelfPlugin.getResourceString("str.ae.client.related.addactivity")); //$NON-NLS-1$

		addHyperlink.setImage(ActivityshelfPlugin.getImage("image.add")); //$NON-NLS-1$
		addHyperlink.setUnderlined(true);

		final GridData hyperData = new GridData();
		hyperData.widthHint = _rootPanel.getClientArea().width - _scrollBody.getVerticalBar().getSize().x * 2;
		hyperData.horizontalSpan = 2;
		addHyperlink.setLayoutData(hyperData);

		// Without a related URL the add link is disabled and drawn gray, because there is nothing
		// to bookmark.
		if (this._relatedUrl == null) {
			addHyperlink.setEnabled(false);
			addHyperlink.setForeground(FontHelper.getColor(FontHelper.FONT_COLOR_GRAY));
		}

		/*
		 * HyperlinkListener to handle drop action, if SC is above 2.0 then
		 * directly creates the bookmark. If SC is below 2.0 then uses ObjectHandlerDelegate.dropObject.
		 * 
		 * After drop completes, displays the activity player associated with
		 * that activity.
		 */
		addHyperlink.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				// user picks an activity to associate with
				ActivityPicker contentPickerDialog = new ActivityPicker(Display.getCurrent().getActiveShell());
				// If the picker is cancelled or nothing is selected, the panel is left unchanged.
				if (contentPickerDialog.open() != Window.OK)
					return;

				NodeSummary pickedNode = contentPickerDialog.getSelectedObject();
				if (pickedNode == null) {
					return;
				}

				NodeSummary activity = null;
				final String activityId = pickedNode.getUuid();
				final String parentUuid = pickedNode.getActivityUuid();
				String serverVersion = null;
				String wlinkType = "activities/weblink";
				final Logger logger = ActivityshelfPlugin.getLogger();
				try {
					serverVersion = OAServiceManager.getOAService().getServerVersion();
				}
				catch (OpenActivitiesException e1) {
					logger.log(Level.SEVERE, "err.generic", e1);
				}
				// The version is compared as a string, character by character, so "1.5" counts as
				// below "2.0" and "2.0.1" does not. A null version, meaning the lookup failed and
				// was logged, takes the pre-2.0 path.
				if (serverVersion == null || (serverVersion.compareTo("2.0") < 0)) {
					DisplayData displayData = new DisplayData(false);
					displayData.setDefaultValue(DlgConst.LINKK, _relatedUrl);
					ObjectHandlerDelegate.dropObject(wlinkType, displayData, activityId, parentUuid);
				}
				else {
					// The bookmark is created on a background job, not the UI thread. A malformed
					// _relatedUrl is only logged and the user gets no message.
					Job displayJob = new Job(""){
						@Override
						protected IStatus run(IProgressMonitor monitor)
						{
							boolean isLink = true;
							URI linkUri;
							try {
								linkUri = new URI(_relatedUrl);
								URLDropHandler.createBookmark(activityId, parentUuid, URLDropHandler.getDisplayName(linkUri),
									linkUri, isLink);
							}
							catch (URISyntaxException e) {
								logger.log(Level.SEVERE, "err.generic", e);
							}
							return Status.OK_STATUS;
						}				
					};
					displayJob.schedule();
				}
				// The panel switches to the picked activity at once. It does not wait for the drop
				// or the background bookmark job to finish.
				setDisplayType(DisplayType.ACTIVITY_CONTENT, pickedNode, null, true);
			}
		});

		DisplayTypeRecord displayTypeRecord = new DisplayTypeRecord();
		displayTypeRecord.type = EmptyRelated;
		displayTypeRecord.display = content;
		displayTypeRecord.activityViewer = null;
		// put replaces any earlier EmptyRelated record, since the record type is the key. Each
		// call also adds another resize listener, and those listeners look the record up by key,
		// so they pack whichever composite is stored now.
		_displayList.put(displayTypeRecord.type, displayTypeRecord);

		// make sure activity item uses up all the space.
		_rootPanel.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				noitemData.widthHint = _rootPanel.getClientArea().width
					- _scrollBody.getVerticalBar().getSize().x * 2;
				hyperData.widthHint = noitemData.widthHint;
				DisplayTypeRecord record = _displayList.get(EmptyRelated);
				if (record != null && !record.display.isDisposed()) {
					record.display.pack();
				}
			}
		});
	}

	/**
	 * create a composite widget to shown in offline.
	 * 
	 */
	private void createOfflineView() {
		// Same layout and resize handling as the initialize and switching views, differing only in
		// message and key.
		final Composite content = new Composite(_viewerRoot, SWT.NONE);
		content.setBackground(_white);

		GridLayout layout = new GridLayout(2, false);
		content.setLayout(layout);

		final Label infoLabel = WidgetFactory.createLabel(content, SWT.NONE, FontHelper.NO_STYLE, true);
		infoLabel.setImage(ActivityshelfPlugin.getImage("image.information")); //$NON-NLS-1$
		infoLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

		Label infoText = WidgetFactory.createLabel(content, SWT.WRAP, FontHelper.FONT_COLOR_GRAY, true);

		infoText.setText(ActivityshelfPlugin.getResourceString("str.ae.client.info.offline")); //$NON-NLS-1$
		final GridData gd = new GridData();
		gd.widthHint = _rootPanel.getClientArea().width - _scrollBody.getVerticalBar().getSize().x * 2;
		infoText.setLayoutData(gd);
		// Packing after the width hint is set sizes the composite to the wrapped text from the
		// start. The empty-related view instead packs only on resize.
		content.pack();

		DisplayTypeRecord record = new DisplayTypeRecord();
		record.type = DisplayType.OFF_LINE;
		record.display = content;
		_displayList.put(record.type, record);

		// make sure activity item uses up all the space.
		_rootPanel.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				gd.widthHint = _rootPanel.getClientArea().width
					- _scrollBody.getVerticalBar().getSize().x * 2;
				DisplayTypeRecord record = _displayList.get(DisplayType.OFF_LINE);
				if (record != null && !record.display.isDisposed()) {
					record.display.pack();
				}
			}
		});
	}

	/**
	 * create a composite widget to shown while initializing.
	 * 
	 */
	private void createInitializeView() {
		final Composite content = new Composite(_viewerRoot, SWT.NONE);
		content.setBackground(_white);

		GridLayout layout = new GridLayout(2, false);
		content.setLayout(layout);

		final Label infoLabel = WidgetFactory.createLabel(content, SWT.NONE, FontHelper.NO_STYLE, true);
		infoLabel.setImage(ActivityshelfPlugin.getImage("image.information")); //$NON-NLS-1$
		infoLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

		Label infoText = WidgetFactory.createLabel(content, SWT.WRAP, FontHelper.FONT_COLOR_GRAY, true);

		infoText.setText(ActivityshelfPlugin.getResourceString("str.ae.client.info.initialize")); //$NON-NLS-1$
		final GridData gd = new GridData();
		gd.widthHint = _rootPanel.getClientArea().width - _scrollBody.getVerticalBar().getSize().x * 2;
		infoText.setLayoutData(gd);
		content.pack();

		DisplayTypeRecord record = new DisplayTypeRecord();
		record.type = DisplayType.INITIALIZE;
		record.display = content;
		_displayList.put(record.type, record);

		// make sure activity item uses up all the space.
		_rootPanel.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				gd.widthHint = _rootPanel.getClientArea().width
					- _scrollBody.getVerticalBar().getSize().x * 2;
				DisplayTypeRecord record = _displayList.get(DisplayType.INITIALIZE);
				if (record != null && !record.display.isDisposed()) {
					record.display.pack();
				}
			}
		});
	}

	/**
	 * The page that setPanelSwitching shows while connecting to another server.
	 */
	private void createSwitchingView() {
		final Composite content = new Composite(_viewerRoot, SWT.NONE);
		content.setBackground(_white);

		GridLayout layout = new GridLayout(2, false);
		content.setLayout(layout);

		final Label infoLabel = WidgetFactory.createLabel(content, SWT.NONE, FontHelper.NO_STYLE, true);
		infoLabel.setImage(ActivityshelfPlugin.getImage("image.information")); //$NON-NLS-1$
		infoLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

		Label infoText = WidgetFactory.createLabel(content, SWT.WRAP, FontHelper.FONT_COLOR_GRAY, true);

		infoText.setText(ActivityshelfPlugin.getResourceString("str.ae.client.info.switching")); //$NON-NLS-1$
		final GridData gd = new GridData();
		gd.widthHint = _rootPanel.getClientArea().width - _scrollBody.getVerticalBar().getSize().x * 2;
		infoText.setLayoutData(gd);
		content.pack();

		DisplayTypeRecord record = new DisplayTypeRecord();
		record.type = DisplayType.SWITCHING;
		record.display = content;
		_displayList.put(record.type, record);

		// make sure activity item uses up all the space.
		_rootPanel.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				gd.widthHint = _rootPanel.getClientArea().width
					- _scrollBody.getVerticalBar().getSize().x * 2;
				DisplayTypeRecord record = _displayList.get(DisplayType.SWITCHING);
				if (record != null && !record.display.isDisposed()) {
					record.display.pack();
				}
			}
		});
	}

	/**
	 * flag to be set when no service view is created. this flag is to make sure
	 * the no service view is created only once otherwise _form variable gets
	 * disposed and UI is not properly displayed
	 */
	boolean _creatingNoServiceView = false;
	private OAService _oaService;
	private SynchDriver _syncDriver;

}
