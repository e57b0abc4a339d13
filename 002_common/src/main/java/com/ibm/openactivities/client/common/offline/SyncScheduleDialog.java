/*
 * A modal JFace dialog that edits the scheduled-sync settings: a checkbox that turns the schedule
 * on, a daily from/to time window, and a repeat interval in minutes. createDialogArea builds the
 * widgets in a four-column grid, and setDefaults then fills them either from the
 * SyncRulesComposite passed in (after setHasChanged(true)) or from the stored
 * ActivitiesPreferences. On OK, performOK copies the widget values into the rules composite rather
 * than into the preferences, refreshes its tooltip and notifies the registered listeners.
 */
package com.ibm.openactivities.client.common.offline;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

public class SyncScheduleDialog extends Dialog  {

     /**
      * Preferences singleton fetched in init; supplies the defaults and the stored on/off value
      * that performOK compares against for tracing.
      */
     private ActivitiesPreferences _prefs;

     private boolean _offline;


    private OfflineActivityPickerComposite _activityPickerComposite;

    /**
     * Listeners are notified in insertion order on OK; addElement does not check for duplicates,
     * so a listener added twice is called twice.
     */
    private Vector _preferenceListeners;

	private Button _selectAllBtn;

	private SyncRulesComposite _syncRuleComposite;




	/**
	 * The composite must be non-null, because performOK always calls it and setDefaults calls it
	 * whenever _hasChanged is set.
	 */
	public SyncScheduleDialog(Shell parentShell, SyncRulesComposite composite) {

		super(parentShell);
		_syncRuleComposite = composite;
		init();
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setImage(ActivityshelfPlugin.getImage("image.activity")); //$NON-NLS-1$
		newShell.setText(ActivityshelfPlugin.getResourceString(
				"str.ae.activities.sync.modify.schedule")); //$NON-NLS-1$
	}


	/**
	 * Application-modal and blocking, so open returns only after the dialog has closed, with the
	 * OK or CANCEL code.
	 */
	public int open() {
		setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        setBlockOnOpen(true);
		return super.open();
	}

	private void init() {

		_prefs = ActivitiesPreferences.getDefault();

		_offline = _prefs.getOffline();
		_preferenceListeners = new Vector();

	}


	/**
	 * Every row built by createOfflineFields fills the four columns, either as one spanning widget
	 * or as column splits of 1+1+2 or 1+3.
	 */
	protected Control createDialogArea( Composite parent )
	{
		Composite composite = (Composite)super.createDialogArea( parent );

		GridLayout gridlayout = new GridLayout(4, false); //4 colls

		composite.setLayout(gridlayout);

		createOfflineFields(composite);

		return composite;
	}

	/**
	 * performOK as written always returns true, so OK always closes the dialog after the composite
	 * is updated.
	 */
	protected void okPressed () {
		if (performOK())
			super.okPressed ();
	}






	/**
	 * Builds the widgets and ends with setDefaults, which depends on _syncOn, _timeFrom, _timeTo
	 * and _spinner already existing.
	 */
	public void createOfflineFields(Composite parent) {
		Label label = new Label(parent, SWT.WRAP);
		label.setText(ActivityshelfPlugin.getResourceString(
				"str.ae.activities.sync.set.a.schedule")); //$NON-NLS-1$
        label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false,4,1));

        // Empty labels spanning all four columns act as vertical spacers between rows.
        label = new Label(parent, SWT.WRAP);
		label.setText(""); //$NON-NLS-1$
        label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false,4,1));

		_syncOn = new Button(parent, SWT.CHECK);
		GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false,4,1);
		_syncOn.setLayoutData(data);
		_syncOn.setText(ActivityshelfPlugin.getResourceString(
				"str.ae.activities.sync.at.this.interval")); //$NON-NLS-1$



		// Keeps the three schedule controls enabled only while the box is checked; setDefaults
		// applies the same rule once at startup, because a programmatic setSelection does not fire
		// this listener.
		_syncOn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				if(_syncOn.getSelection()){
					// enable schedule controls
								_timeFrom.setEnabled(true);
								_timeTo.setEnabled(true);
								_spinner.setEnabled(true);

				}
				else {
					// disable schedule controls
					_timeFrom.setEnabled(false);
					_timeTo.setEnabled(false);
					_spinner.setEnabled(false);
				}
			}
		});
				

		Label label2 = new Label(parent, SWT.WRAP);
		label2.setText(""); //$NON-NLS-1$
        label2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false,4,1));

		Label label3 = new Label(parent, SWT.NONE);
		label3.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false,1,1));
		label3.setText(ActivityshelfPlugin.getResourceString("str.ae.activities.sync.daily.from")); //$NON-NLS-1$

		_timeFrom = new DateTime(parent, SWT.TIME|SWT.SHORT);
		GridData data1 = new GridData(SWT.LEFT, SWT.CENTER, false, false,1,1);
        _timeFrom.setLayoutData(data1);
		// These 8:00 and 22:00 values are overwritten by setDefaults at the end of this method.
		_timeFrom.setHours(8);
		_timeFrom.setMinutes( 0);
		

		// The nested two-column composite has zero margins so that the "to" label and its time
		// fill the row's last two columns without extra padding.
		Composite labelComposite = new Composite(parent, SWT.NONE);
		labelComposite.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false,2,1));

		GridLayout gLayout = new GridLayout(2, false);
		gLayout.marginHeight = 0;
		gLayout.marginWidth = 0;
		gLayout.marginLeft = 0;
		gLayout.marginRight = 0;
		labelComposite.setLayout(gLayout);

		Label labelfor = new Label(labelComposite, SWT.NONE);
		labelfor.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false,1,1));

		labelfor.setText(ActivityshelfPlugin.getResourceString("str.ae.activities.sync.daily.to")); //$NON-NLS-1$

		_timeTo = new DateTime(labelComposite, SWT.TIME|SWT.SHORT);
		GridData data2 = new GridData(SWT.LEFT, SWT.CENTER, false, false,1,1);
		_timeTo.setLayoutData(data2);
		_timeTo.setHours(22);
		_timeTo.setMinutes( 0);



		Label label4 = new Label(parent, SWT.WRAP);
        label4.setText(""); //$NON-NLS-1$
		label4.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false,4,1));



		Label labelRepeat = new Label(parent, SWT.NONE);
		labelRepeat.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false,1,1));
		labelRepeat.setText(ActivityshelfPlugin
	                .getResourceString("str.ae.activities.sync.repeat.every")); //$NON-NLS-1$

		// The spinner and its unit label share the three columns to the right of the "repeat"
		// label.
		Composite labelRepeatComp = new Composite(parent, SWT.NONE);
		labelRepeatComp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false,3,1));

		gLayout = new GridLayout(2, false);
		gLayout.marginHeight = 0;
		gLayout.marginWidth = 0;
		gLayout.marginLeft = 0;
		gLayout.marginRight = 0;

		labelRepeatComp.setLayout(gLayout);



		// Range 1..999 minutes; SWT clamps out-of-range selections, so a stored frequency of 0 is
		// shown as 1 and is written back as 1 on OK.
		_spinner = new Spinner (labelRepeatComp, SWT.BORDER);
		_spinner.setMinimum(1);
		_spinner.setMaximum(999);
		_spinner.setIncrement(1);
	     _spinner.setSelection(60);


	     Label time = new Label(labelRepeatComp, SWT.NONE);
	     time.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false,1,1));
	     time.setText(ActivityshelfPlugin
	                .getResourceString("str.ae.activities.sync.minutes")); //$NON-NLS-1$

		Label labelb = new Label(parent, SWT.WRAP);
		labelb.setText(""); //$NON-NLS-1$
		labelb.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false,4,1));

		setDefaults();

	}




	 /**
	  * Read only by setDefaults, which runs while the dialog area is being built, so it must be
	  * set before open to have any effect.
	  */
	 boolean _hasChanged = false;
	 // when set, defaults come from the rules composite instead of the stored preferences
	 public void setHasChanged(boolean b) {
		 _hasChanged = b;

	 }

	Button _syncOn;
	DateTime _timeFrom;
	/**
	 * Snapshot of the values chosen in setDefaults; performOK reads the widgets, not these fields.
	 */
	boolean _isOn;
	int _startHrs;
	int _startMin;
	int _endHrs;
	DateTime _timeTo;
	int _endMin;
    int _frequencyMin;
	Spinner _spinner;

	/**
	 * Only disables the controls when the schedule is off; newly created controls start enabled,
	 * so the "on" case needs no step.
	 */
	public void setDefaults() {

		if(_hasChanged) {
			_isOn =  _syncRuleComposite.getSyncScheduleOn();
			_startHrs = _syncRuleComposite.getStartHours();
			_startMin = _syncRuleComposite.getStartMin();
			_endHrs = _syncRuleComposite.getEndHours();
			_endMin = _syncRuleComposite.getEndMin();
			_frequencyMin = _syncRuleComposite.getFreqMin();
		}
		else {
			_isOn =  _prefs.getSyncScheduleOn();
			_startHrs = _prefs.getSyncScheduleStartTimeHour();
			_startMin = _prefs.getSyncScheduleStartTimeMin();
			_endHrs = _prefs.getSyncScheduleEndTimeHour();
			_endMin = _prefs.getSyncScheduleEndTimeMin();
			_frequencyMin = _prefs.getSyncScheduleFrequency();
		}


		_syncOn.setSelection(_isOn);

		_timeFrom.setHours(_startHrs);
		_timeFrom.setMinutes(_startMin);
		_timeTo.setHours(_endHrs);
		_timeTo.setMinutes(_endMin);

		_spinner.setSelection(_frequencyMin);


		if(_isOn == false) {
			_timeFrom.setEnabled(false);
			_timeTo.setEnabled(false);
			_spinner.setEnabled(false);

		}
	}


	/**
	 * The composite is flagged as changed before its values are overwritten; all values are copied
	 * even when the box is unchecked, so a disabled time window is kept.
	 */
	private boolean performOK()
    {
		_syncRuleComposite.syncSchedulePrefsChanged(true);

		boolean oldvalue = _prefs.getSyncScheduleOn();
		boolean newvalue = _syncOn.getSelection();

		// The unbraced if governs the whole inner if/else, so a trace is written only when the
		// checkbox differs from the stored preference; for example, stored off and now checked
		// logs "checked on" at FINER.
		if(oldvalue != newvalue)
			// trace message
			if(_syncOn.getSelection())
				traceMessage("Scheduled Sync checked on");
			else
				traceMessage("Scheduled Sync checked off");

		_syncRuleComposite.setSyncScheduleOn(_syncOn.getSelection());

		_syncRuleComposite.setStartHours(_timeFrom.getHours());
		_syncRuleComposite.setStartMin(_timeFrom.getMinutes());
		_syncRuleComposite.setEndHours(_timeTo.getHours());
		_syncRuleComposite.setEndMin(_timeTo.getMinutes());
		_syncRuleComposite.setFreqMin(_spinner.getSelection());

		// Refreshed after all setters so the tooltip reflects the new values; listeners are
		// notified last.
		_syncRuleComposite.updateSyncScheduleTooltipString();
		notifyPreferenceListeners();
		return true;
    }


	public void addPreferenceListener(IOfflinePreferencesChangedListener listener) {
	    _preferenceListeners.addElement(listener);
	}

	/**
	 * size() is re-read on each pass, so a listener added during notification is also called in
	 * the same round.
	 */
	public void notifyPreferenceListeners() {

		for (int i = 0; i < _preferenceListeners.size(); i++) {
			IOfflinePreferencesChangedListener listener = (IOfflinePreferencesChangedListener) _preferenceListeners.elementAt(i);
			listener.preferencesChanged();
		}

	}

	private void traceMessage(String message)
    {
        Logger logger = ActivityshelfPlugin.getLogger();
        if (logger.isLoggable(Level.FINER))
        {
            logger.log(Level.FINER, message);
        }
    }




}
