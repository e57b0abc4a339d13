/*
 * A modal, resizable dialog that hosts a SyncRulesComposite for the offline sync settings, with a
 * different title on the first-time offline path. On OK it has the composite save the preferences,
 * notifies the sync scheduler if one exists and, on the first-time path, asks the caller to
 * download server data and shows a confirmation dialog after closing. Cancelling, or closing the
 * window, on the first-time path turns scheduled sync off in the preferences.
 */
package com.ibm.openactivities.client.common.offline;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.components.StatusToolBar;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class SyncSettingsSummaryDialog extends Dialog {

    private Composite _syncRulesComposite;
	/**
	 * Set only by the three-argument constructors; the one-argument constructor leaves the dialog
	 * in its plain settings mode.
	 */
	private boolean _firstTimeOffline = false ;
	OfflineUIComponents _offlineUIComponents;
	/**
	 * Only OfflineUIComponents and StatusToolBar instances are acted on; with any other object, or
	 * null, no download starts on OK.
	 */
	private Object _caller; //OfflineUIComponents or StatusToolBar
	/**
	 * Set in performOK and read in close, so the confirmation opens only after this dialog's shell
	 * is gone.
	 */
	private boolean _showFirstTimeDialog = false;


    public SyncSettingsSummaryDialog(Shell shell) {
        super(shell);
    }

    public SyncSettingsSummaryDialog(Shell shell, boolean firsttime, OfflineUIComponents offlineUIComponents) {
        super(shell);
        _firstTimeOffline = firsttime;
        _caller = offlineUIComponents;
    }

    public SyncSettingsSummaryDialog(Shell shell, boolean firsttime, Object caller) {
        super(shell);
        _firstTimeOffline = firsttime;
        _caller = caller; //OfflineUIComponents or StatusToolBar
    }

    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);

        if (_firstTimeOffline)
        	newShell.setText(ActivityshelfPlugin.getResourceString("str.ae.client.make.activities.available.offline")); //$NON-NLS-1$

        else
        	newShell.setText(ActivityshelfPlugin.getResourceString("str.ae.client.title.sync.settings")); //$NON-NLS-1$

        newShell.setImage(ActivityshelfPlugin.getImage("image.activity")); //$NON-NLS-1$
    }


	public int open() {
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
        setBlockOnOpen(true);
		return super.open();
	}



 	/**
 	 * Order matters: preferences are saved before the scheduler is notified, and both happen
 	 * before the first-time download starts. The cast holds because createDialogArea always
 	 * creates a SyncRulesComposite.
 	 */
 	private boolean performOK()
    {

		traceMessage("Sync Setting Dialog OK pressed"); //$NON-NLS-1$


		((SyncRulesComposite)_syncRulesComposite).setPrefs();


		if (null != OfflineSyncScheduler.getInstance())
		{
			OfflineSyncScheduler.getInstance().notifySynchronizer();
		}

		if (_firstTimeOffline )
		{
				_showFirstTimeDialog = true;

				if (_caller instanceof OfflineUIComponents)
				{
					((OfflineUIComponents)_caller).synchDownServerToLocal();
				}
				if (_caller instanceof StatusToolBar)
				{
					((StatusToolBar)_caller).synchDownServerToLocal();
				}
		}
		else
		{
			_showFirstTimeDialog = false;

		}

		return true;
    }



	private void initFromStore() {


	}



	/**
	 * Two-column grid with 16-pixel vertical spacing; the rules composite spans both columns and
	 * receives this dialog as its owner.
	 */
	protected Control createDialogArea( Composite parent )
	{
		Composite parentContainerParent = (Composite)super.createDialogArea( parent );

		GridLayout gridLayout = new GridLayout( 2, false );
		gridLayout.verticalSpacing = 16;
		parentContainerParent.setLayout( gridLayout );

		_syncRulesComposite = new SyncRulesComposite(parentContainerParent, _firstTimeOffline, this);

		GridData contentData = new GridData(SWT.FILL, SWT.FILL, false, false,2,1);
		_syncRulesComposite.setLayoutData(contentData);

		return _syncRulesComposite;
	}



	protected void okPressed () {
		if (performOK()){
			super.okPressed ();
		}
	}

	/**
	 * super.close runs first, so the confirmation dialog is parented to whatever shell is active
	 * once this one is gone; after a cancel the flag is still false, so nothing opens.
	 */
	public boolean close() {
		boolean returnvalue = true;

		returnvalue = super.close();


		if (_showFirstTimeDialog) {
			Shell shell = Display.getDefault().getActiveShell();

			new FirstTimeOfflineConfirmationDialog(shell).open();
		}

		return returnvalue;
	}


	/**
	 * On the first-time path, cancelling leaves scheduled sync switched off instead of keeping
	 * whatever the composite may have stored.
	 */
	protected void cancelPressed () {
		if (_firstTimeOffline)
		{
			ActivitiesPreferences.getDefault().setSyncScheduleOn(false);
		}

		super.cancelPressed ();
	}

	protected void handleShellCloseEvent() {
		// Escape and the window's close button bypass cancelPressed, so the schedule is turned
		// off here as well.
		if (_firstTimeOffline)
		{
			ActivitiesPreferences.getDefault().setSyncScheduleOn(false);
		}

		super.handleShellCloseEvent();
	}



	/**
	 * Messages are logged only when the plugin logger accepts FINER.
	 */
	private void traceMessage(String message)
    {
        Logger logger = ActivityshelfPlugin.getLogger();
        if (logger.isLoggable(Level.FINER))
        {
            logger.log(Level.FINER, message);
        }
    }




}
