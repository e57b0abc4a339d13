/*
 * A modal, resizable dialog that lets the user pick activities to sync and saves the picks as a
 * comma-joined UUID list in preferences. openDialogWithActivityPicker fetches the user's
 * activities in a background job, leaving out system, public and completed ones, and stores them
 * in _nodes. Only when the fetch succeeds does it open the dialog on the UI thread; on failure it
 * shows an error instead. OK, Cancel and closing the window all re-enable the picker button and
 * options combo on the SyncRulesComposite, so setSyncRulesComposite must be called first. The
 * window's bounds are kept in the plugin's dialog settings between openings.
 */
package com.ibm.openactivities.client.common.offline;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.openactivities.client.common.service.OAService;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

public class OfflineActivityPickerDialog extends Dialog
{

	private OfflineActivityPickerComposite _activityPickerComposite;
	private Vector<IOfflinePreferencesChangedListener> _preferenceListeners;
	private Button _selectAllBtn;

	// keep track of size/location
	private String X = "x";
	private String Y = "y";
	private String WIDTH = "width";
	private String HEIGHT = "height";
	/**
	 * The shell's move and resize listener updates this field, and close writes it out. It stays
	 * null if the window is never moved or resized, and then the stored settings are left
	 * unchanged.
	 */
	private Rectangle savedBounds;

	public OfflineActivityPickerDialog(Shell parentShell)
	{
		super(parentShell);
		init();
	}

	@Override
	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		newShell.setImage(ActivityshelfPlugin.getImage("image.activity"));
		newShell.setText(ActivityshelfPlugin.getResourceString("str.ae.sync.picker.select.activities"));
	}

	public int open()
	{
		// The style is set here, before super.open creates the shell. With blocking on, open
		// returns only after the dialog closes.
		setShellStyle(SWT.CLOSE | SWT.APPLICATION_MODAL | SWT.BORDER | SWT.TITLE | SWT.RESIZE);
		setBlockOnOpen(true);
		return super.open();
	}

	private void init()
	{
		_preferenceListeners = new Vector();
	}

	protected Control createDialogArea(Composite parent)
	{
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		dialogArea.setLayout(new GridLayout(2, false));
		createOfflineFields(dialogArea);
		return dialogArea;
	}

	protected void okPressed()
	{
		if (performOK())
			super.okPressed();
	}

	public void createOfflineFields(Composite parent)
	{
		// _nodes is filled by the fetch job in openDialogWithActivityPicker; that method is what
		// supplies the rows shown here.
		if (_nodes != null)
		{
			_activityPickerComposite = new OfflineActivityPickerComposite(parent, SWT.NONE, _nodes);
			GridData activityPickerGrollable = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
			_activityPickerComposite.setLayoutData(activityPickerGrollable);
		}
		_selectAllBtn = new Button(parent, SWT.CHECK);
		GridData selectAllBtnData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		_selectAllBtn.setText(ActivityshelfPlugin.getResourceString("str.ae.sync.picker.select.all"));
		_selectAllBtn.setLayoutData(selectAllBtnData);
		// Ticking the box checks every row, and unticking it clears every row.
		_selectAllBtn.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				if (_selectAllBtn.getSelection())
					_activityPickerComposite.selectAll();
				else
					_activityPickerComposite.deselectAll();
			}
		});
		// This must come after the picker composite and the button both exist, because setDefaults
		// uses both.
		setDefaults();
	}

	// fetches the activities in the background, then opens the dialog
	public void openDialogWithActivityPicker()
	{
		// The job runs off the UI thread as a system job with short priority, so the fetch does
		// not block the workbench.
		Job getActivitiesJob = new Job("OfflineSyncSettings: getNodes")
		{
			protected IStatus run(IProgressMonitor progressMonitor)
			{
				OAService service = OAServiceManager.getOAService();
				// The value returned here is passed back in the finally block, which restores the
				// service's error logging flag whether the fetch succeeds, returns early or
				// throws.
				boolean logError = service.doLogError(false);
				try
				{
					NodeRetrievalOptions options = new NodeRetrievalOptions();
					options.setIncludeSystemNodes(NodeRetrievalOptions.IncludeFlag.NO);
					options.setIncludePublicActivities(NodeRetrievalOptions.IncludeFlag.NO);
					options.setIncludeCompletedActivities(NodeRetrievalOptions.IncludeFlag.NO);
					NodeCollection nodes = service.getActivities(options);
					// A null collection or an exception yields CANCEL_STATUS, which sends the
					// listener down the error path.
					if (nodes == null)
						return Status.CANCEL_STATUS;
					_nodes = nodes.getNodes();
				} catch (Exception e)
				{
					final Logger logger = ActivityshelfPlugin.getLogger();
					if (logger.isLoggable(Level.SEVERE))
						logger.log(Level.SEVERE, "err.generic", e);
					return Status.CANCEL_STATUS;
				} finally
				{
					service.doLogError(logError);
				}
				return Status.OK_STATUS;
			}
		};
		getActivitiesJob.addJobChangeListener(new JobChangeAdapter()
		{
			public void done(IJobChangeEvent event)
			{
				// Opening the dialog and showing the error both touch widgets, so each is wrapped
				// in a UIJob to run on the UI thread.
				if (event.getResult().isOK())
				{
					UIJob openDialog = new UIJob("")
					{
						public IStatus runInUIThread(IProgressMonitor monitor)
						{
							// Because blocking is on, this UI job stays inside open until the
							// dialog closes.
							open();
							return Status.OK_STATUS;
						}
					};
					openDialog.schedule();
				} else
				{
					UIJob job = new UIJob("openDialogWithActivityPicker:error message")
					{
						public IStatus runInUIThread(IProgressMonitor monitor)
						{
							MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
									ActivityshelfPlugin.getResourceString("str.ae.client.title.noservice"), ActivitiesPreferences.getDefault().getConnectFailureMessage());
							_syncRulesComposite.enableActivityPickerButton(true);
							_syncRulesComposite.enableSyncOptionsCombo(true);
							return Status.OK_STATUS;
						}
					};
					job.schedule();
				}
			}
		});
		getActivitiesJob.setPriority(Job.SHORT);
		getActivitiesJob.setSystem(true);
		getActivitiesJob.schedule();
	}

	/**
	 * The background job writes this array, and the UI thread reads it inside open. The UIJob is
	 * scheduled only after the job is done, which keeps the two in order.
	 */
	NodeSummary[] _nodes;

	/**
	 * Clears the graying, enables the select-all box and sets its tick from allNodesSelected. It
	 * then adds a listener that recomputes the tick whenever the viewer's selection changes.
	 */
	public void setDefaults()
	{
		_activityPickerComposite.setGrayedOut(false);
		_selectAllBtn.setEnabled(true);
		if (_activityPickerComposite.allNodesSelected())
			_selectAllBtn.setSelection(true);
		else
			_selectAllBtn.setSelection(false);
		_activityPickerComposite.getViewer().addSelectionChangedListener(new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event)
			{
				if (_activityPickerComposite.allNodesSelected())
					_selectAllBtn.setSelection(true);
				else
					_selectAllBtn.setSelection(false);
			}
		});
	}

	private boolean performOK()
	{
		// A null result means nothing is checked and is stored as "". Two checked nodes store
		// something like "a,b,".
		String selectedUUIDS = _activityPickerComposite.getCheckedNodesUUIDString();
		if (selectedUUIDS == null)
			selectedUUIDS = "";
		ActivitiesPreferences.getDefault().setSyncUUIDList(selectedUUIDS);
		notifyPreferenceListeners();
		_syncRulesComposite.enableActivityPickerButton(true);
		_syncRulesComposite.enableSyncOptionsCombo(true);
		// This always returns true, so OK always closes the dialog.
		return true;
	}

	protected IDialogSettings getDialogSettings()
	{
		return ActivityshelfPlugin.getDefault().getDialogSettings();
	}

	/**
	 * IDialogSettings.getInt throws NumberFormatException when a key was never stored, and then
	 * the fallback places the window at 350,133 with a size of 350x270. Because this method never
	 * returns null, the null checks in getInitialSize and getInitialLocation always take the
	 * stored-bounds branch.
	 */
	private Rectangle getBounds()
	{
		IDialogSettings dialogSettings = getDialogSettings();
		try
		{
			return new Rectangle(dialogSettings.getInt(X), dialogSettings.getInt(Y), dialogSettings.getInt(WIDTH), dialogSettings.getInt(HEIGHT));
		} catch (NumberFormatException e)
		{
			return new Rectangle(350, 133, 350, 270);
		}
	}

	private void setBounds(Rectangle bounds)
	{
		IDialogSettings dialogSettings = getDialogSettings();
		dialogSettings.put(X, bounds.x);
		dialogSettings.put(Y, bounds.y);
		dialogSettings.put(WIDTH, bounds.width);
		dialogSettings.put(HEIGHT, bounds.height);
	}

	@Override
	public boolean close()
	{
		// Bounds are saved only when super.close actually closed the window.
		boolean test = super.close();
		if (test && savedBounds != null)
			setBounds(savedBounds);
		return test;
	}

	protected Point getInitialSize()
	{
		// Window calls getInitialSize while creating the shell, so tracking starts before the
		// dialog is first shown.
		getShell().addControlListener(new ControlListener()
		{
			@Override
			public void controlMoved(ControlEvent e)
			{
				savedBounds = getShell().getBounds();
			}

			@Override
			public void controlResized(ControlEvent e)
			{
				savedBounds = getShell().getBounds();
			}
		});
		Rectangle bounds = getBounds();
		if (bounds != null)
			return new Point(bounds.width, bounds.height);
		return super.getInitialSize();
	}

	@Override
	protected Point getInitialLocation(Point initialSize)
	{
		Rectangle bounds = getBounds();
		if (bounds != null)
		{
			int x = bounds.x;
			int y = bounds.y;
			return new Point(x, y);
		}
		return super.getInitialLocation(initialSize);
	}

	public void addPreferenceListener(IOfflinePreferencesChangedListener pl)
	{
		_preferenceListeners.addElement(pl);
	}

	/**
	 * Listeners are called in the order they were added. performOK calls this after the new UUID
	 * list has been written.
	 */
	public void notifyPreferenceListeners()
	{
		for (int i = 0; i < _preferenceListeners.size(); i++)
		{
			_preferenceListeners.elementAt(i).preferencesChanged();
		}
	}

	private SyncRulesComposite _syncRulesComposite;

	public void setSyncRulesComposite(SyncRulesComposite _syncRulesComposite)
	{
		this._syncRulesComposite = _syncRulesComposite;
	}

	@Override
	protected void cancelPressed()
	{
		// Cancel re-enables the sync rules controls, just as OK and the error path do.
		_syncRulesComposite.enableActivityPickerButton(true);
		_syncRulesComposite.enableSyncOptionsCombo(true);
		super.cancelPressed();
	}

	@Override
	protected void handleShellCloseEvent()
	{
		// Escape and the window's close button bypass cancelPressed, so the controls are
		// re-enabled here as well.
		_syncRulesComposite.enableActivityPickerButton(true);
		_syncRulesComposite.enableSyncOptionsCombo(true);
		super.handleShellCloseEvent();
	}
}
