package com.ibm.openactivities.client.common.offline;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.openactivities.client.common.util.FontHelper;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Sync settings panel: the sync mode combo, the inactive-activity period and the sync schedule
 * button. Schedule changes are held in fields until setPrefs stores them.
 */
public class SyncRulesComposite extends Composite implements IOfflinePreferencesChangedListener
{
  // =====================================================
  // Internal Constants
  // =====================================================

  /** This constant defines the id of the preference page */
  private final static String NOTESWC_PREFERENCES_SYNC = "com.ibm.workplace.noteswc.preferences.sync";

  // =====================================================
  // Data
  // =====================================================
  private Color _white;

  private ActivitiesPreferences _prefs;
  private Combo                 _syncSettingsCombo;

  private Combo                 _dontSyncPeriodCombo;
  // syncSettingsComboSelections is not in line with the entries of _syncSettingsCombo
  private String []             syncSettingsComboSelections = { "sync.all.my.activities",
                                                                   "sync.high.priority",
                                                                   "sync.selected.activities" };

  private String _text_Sync_current = ActivityshelfPlugin.getResourceString("str.ae.sync.all.activities.active.last");
  private String _text_High_Medium_priority = ActivityshelfPlugin.getResourceString("str.ae.sync.activities.high.medium.priority");
  private String _text_Choose_From_List = ActivityshelfPlugin.getResourceString("str.ae.sync.activities.choose.from.list");

  private String twoWeeks = ActivityshelfPlugin.getResourceString("str.ae.sync.two.weeks");
  private String thirtyDays = ActivityshelfPlugin.getResourceString("str.ae.sync.thirty.days");
  private String twoMonths = ActivityshelfPlugin.getResourceString("str.ae.sync.two.months");
  private String sixMonths = ActivityshelfPlugin.getResourceString("str.ae.sync.six.months");
  private String oneYear = ActivityshelfPlugin.getResourceString("str.ae.sync.one.year");

  /**
   * Parallel to _syncDays: entry i of this label list must name the period _syncDays[i], so both
   * arrays need the same length and order.
   */
  private String [] _inactiveDaysA = { twoWeeks,thirtyDays, twoMonths, sixMonths, oneYear };
  private int [] _syncDays = { 14, 30, 60, 180, 365};

  private boolean _firstTimeOffline = false;
  private Button _syncScheduleButton;
  private SyncSettingsSummaryDialog _syncSettingsSummaryDialog;

  Button _editButton;
  Button _dontSyncBtn;
  GridData _gdSBtn;
  GridData _gdSCombo;


  // =====================================================
  // Construction & Destruction
  // =====================================================
  public SyncRulesComposite(Composite parent, boolean firstTimeOffline,
                            SyncSettingsSummaryDialog dialog)
  {
    super(parent, SWT.NONE);

    //here we're keeping the values of offline settings until
    //we either accept or cancel the ae offline dialog.
    init();

    _firstTimeOffline = firstTimeOffline;
    _syncSettingsSummaryDialog = dialog;

    //for the first time offline dialog, we set (or reset) the default(s)...
    if(_firstTimeOffline)
    {
      // Unlike the rest of the schedule, "schedule on" is written to the preferences right away.
      // The current stored times are then copied into the pending fields and marked changed, so
      // setPrefs writes them back and the tooltip getters read the fields.
      _prefs.setSyncScheduleOn(true);
      this.setStartHours(_prefs.getSyncScheduleStartTimeHour());
      this.setStartMin(_prefs.getSyncScheduleStartTimeMin());
      this.setEndHours(_prefs.getSyncScheduleEndTimeHour());
      this.setEndMin(_prefs.getSyncScheduleEndTimeMin());
      this.setFreqMin(_prefs.getSyncScheduleFrequency());
      // Makes the tooltip getters read the fields set above rather than the stored preferences.
      this.syncSchedulePrefsChanged(true);
      this.setSyncScheduleOn(true);
    }

    // Create Layout
    GridLayout compositeLayout = new GridLayout(2, false);
    compositeLayout.marginBottom = 0;
    compositeLayout.marginRight = 0;
    compositeLayout.marginTop = 0;
    compositeLayout.marginLeft = 0;
    setLayout(compositeLayout);

    // Add the SyncRulesComposite widgets
    createSyncSummaryWidgets(this);
  }

  /**
   * Runs before any widget is built, so createSyncSettingsCombo and createSnapshotDaysWidgets read
   * the stored mode after it has been downgraded. The downgrade is written to the preferences at
   * once, not held until setPrefs.
   */
  public void init()
  {
    _white = FontHelper.getColor(FontHelper.FONT_COLOR_WHITE);
    _prefs = ActivitiesPreferences.getDefault();
    // See if previous selection is Sync All and doesn't support Sync All
    String tmpSycMode = ActivitiesPreferences.getDefault().getSyncMode();
    if (!ActivityshelfPlugin.getDefault().isSyncAllActivitiesEnabled() &&
        "sync.all.my.activities".equals(tmpSycMode)) {
      ActivitiesPreferences.getDefault().setSyncMode("sync.high.priority");
    }
  }

  public void createSyncSummaryWidgets(SyncRulesComposite parent) {

    // Create an edit area to hold the icon, title, and message widgets
    Composite editArea = new Composite(parent, SWT.NONE);
    // Spans both columns of this composite's two-column grid.
    GridData compositeData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
    editArea.setLayoutData(compositeData);
    editArea.setBackground(_white);

    // Set the editArea layout to two columns
    GridLayout editAreaLayout = new GridLayout(2, false);
    editArea.setLayout(editAreaLayout);

    // Add the icon
    Image image = ActivityshelfPlugin.getImage("image.sync.activities");
    Label icon = new Label(editArea, SWT.NONE);
    icon.setImage(image);
    GridData iconData = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
    icon.setLayoutData(iconData);
    icon.setBackground(_white);

    // Create a composite to hold the title and message
    Composite descriptionArea = new Composite(editArea, SWT.NONE);
    GridData daData = new GridData(SWT.LEFT, SWT.CENTER, false,false, 1, 1);
    descriptionArea.setLayoutData(daData);

    // Set the descriptionArea layout to one column
    GridLayout daLayout = new GridLayout(1, false);
    descriptionArea.setLayout(daLayout);
    descriptionArea.setBackground(_white);

    // Add the title
    Label title = new Label(descriptionArea, SWT.BEGINNING);
    title.setFont(FontHelper.getFont(FontHelper.FONT_SIZE_LARGER | FontHelper.FONT_STYLE_BOLD));
    title.setText(ActivityshelfPlugin.getResourceString("str.ae.sync.sync.activities"));
    GridData titleData = new GridData(SWT.LEFT, SWT.CENTER, false,false, 1, 1);
    title.setLayoutData(titleData);
    title.setBackground(_white);

    // Add the message
    Label message = new Label(descriptionArea, SWT.WRAP);
    String messageText = "";
    // The message is empty unless this is the first time offline.
    if(_firstTimeOffline){
      messageText = ActivityshelfPlugin.getResourceString("str.ae.sync.make.available.offline");
    }
    message.setText(messageText);
    GridData messageData = new GridData(SWT.LEFT, SWT.CENTER, true,false, 2, 1);
    message.setLayoutData(messageData);
    message.setBackground(_white);

    // A blank row spanning both columns, used as vertical spacing.
    Label blankLabel = new Label(parent, SWT.WRAP);
    blankLabel.setText("");
    GridData blankLabelData = new GridData(SWT.LEFT, SWT.CENTER, true,false, 2, 1);
    blankLabel.setLayoutData(blankLabelData);


    Label syncSettingsLabel = new Label(parent, SWT.NONE);
    syncSettingsLabel.setText(ActivityshelfPlugin.getResourceString("str.ae.sync.sync.settings"));
    GridData labelData = new GridData(SWT.LEFT, SWT.CENTER, true,false, 2, 1);
    syncSettingsLabel.setLayoutData(labelData);

    //create the sync settings combo widget...
    createSyncSettingsCombo(parent);

    setInitialSyncSettingsTooltip();

    Label blankLabel2 = new Label(parent, SWT.WRAP);
    blankLabel2.setText("");
    GridData blankLabel2Data = new GridData(SWT.LEFT, SWT.CENTER, true,false, 2, 1);
    blankLabel2.setLayoutData(blankLabel2Data);

    // Create the "dont sync period" widgets
    createSnapshotDaysWidgets(parent);

    // With the Notes schedule there is no schedule button and _syncScheduleButton stays null. That
    // is why both tooltip methods return early on null.
    if(_prefs.getSyncViaNotesSchedule()){
      Label scheduledByPLs = new Label(parent, SWT.WRAP);
      scheduledByPLs.setText(ActivityshelfPlugin.getResourceString("str.ae.sync.via.notes.schedule"));
      GridData sentenceGD = new GridData(SWT.LEFT, SWT.CENTER, false,false, 2, 1);
      // A WRAP label wraps only when it is given a width, so this fixes the line length at 400
      // pixels.
      sentenceGD.widthHint = 400;
      scheduledByPLs.setLayoutData(sentenceGD);

      Label blankLabel3 = new Label(parent, SWT.WRAP);
      blankLabel3.setText("");
      GridData blankLabel3Data = new GridData(SWT.LEFT, SWT.CENTER, true,false, 2, 1);
      blankLabel3.setLayoutData(blankLabel3Data);
    }
    //otherwise the user sets the sync schedule here...
    else{
      Label blankLabel3 = new Label(parent, SWT.WRAP);
      blankLabel3.setText("");
      GridData blankLabel3Data = new GridData(SWT.LEFT, SWT.CENTER, true,false, 2, 1);
      blankLabel3.setLayoutData(blankLabel3Data);

      Label scheduleLabel = new Label(parent, SWT.WRAP);
      scheduleLabel.setText(ActivityshelfPlugin.getResourceString("str.ae.sync.priority.info.label"));
      GridData sentenceGD2 = new GridData(SWT.LEFT, SWT.CENTER, false,false, 2, 1);
      sentenceGD2.widthHint = 400;
      scheduleLabel.setLayoutData(sentenceGD2);

      // Create Sync Schedule button
      _syncScheduleButton = new Button(parent, SWT.PUSH);
      _syncScheduleButton.setText(ActivityshelfPlugin.getResourceString("str.ae.activities.sync.schedule.button"));
      GridData createCollection = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
      _syncScheduleButton.setLayoutData(createCollection);
      setSyncScheduleBtnTooltip(_syncScheduleButton);

      _syncScheduleButton.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e)
        {
          openSyncScheduleDialog();
        }
      });

      Label blankLabel4 = new Label(parent, SWT.WRAP);
      blankLabel4.setText("");
      GridData blankLabel4Data = new GridData(SWT.LEFT, SWT.CENTER, true,false, 2, 1);
      blankLabel4.setLayoutData(blankLabel4Data);

      Label separator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
      GridData separatorData = new GridData(SWT.FILL, SWT.CENTER, true,false, 2, 1);
      separator.setLayoutData(separatorData);
    }
  }

  public void setSyncScheduleBtnTooltip(Button syncSchedBtn){
    if(syncSchedBtn == null)
      return;

    // When the Notes schedule drives sync, the button carries no tooltip.
    if(_prefs.getSyncViaNotesSchedule()){
      syncSchedBtn.setToolTipText(null);
      return;
    }

    if(_prefs.getSyncScheduleOn()){
      String startTimeS = getSyncStartTime();
      String endTimeS = getSyncEndTime();
      String freqS = getFreqString();

      // The arguments are the frequency, the start time and the end time, in that order.
      syncSchedBtn.setToolTipText(
          ActivityshelfPlugin.getResourceString("str.ae.sync.sync.every.ten.minutes",
                                 freqS,
                                 startTimeS,
                                 endTimeS));
    }
    else
      syncSchedBtn.setToolTipText(
         ActivityshelfPlugin.getResourceString("str.ae.sync.is.off"));
  }

  /**
   * Outside offline mode the picker dialog opens with its activity list. In offline mode it opens
   * plainly. This composite receives its change notifications.
   */
  public void openActivityPickerdialog(){

    Shell shell = Display.getDefault().getActiveShell();

    OfflineActivityPickerDialog prefDialog = new OfflineActivityPickerDialog(shell);

    boolean inOffline = ActivitiesPreferences.getDefault().getOffline();

    prefDialog.addPreferenceListener(this);
    prefDialog.setSyncRulesComposite(this);
    if(!inOffline)
      prefDialog.openDialogWithActivityPicker();
    else
      prefDialog.open();
  }

  public void updateChangedSettings(){
  }

  public void preferencesChanged(){
    updateChangedSettings();
  }

  public void createSyncSettingsCombo(Composite parent)
  {
    // Create the composite to hold the combo and config button
    Composite co = new Composite(parent, SWT.NONE);
    GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
    co.setLayoutData(data);

    // Set the layout for the composite
    GridLayout coLayout = new GridLayout(2, false);
    coLayout.marginBottom = 0;
    coLayout.marginRight = 0;
    coLayout.marginTop = 0;
    coLayout.marginLeft = 0;
    coLayout.marginWidth = 0;
    co.setLayout(coLayout);

    // Create the combo widget
    _syncSettingsCombo = new Combo(co, SWT.DROP_DOWN | SWT.BORDER | SWT.FLAT);
    GridData comboData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
    _syncSettingsCombo.setLayoutData(comboData);

    // Populate the combo widget...

    // only display Sync All menu item when it's enabled.
    if (ActivityshelfPlugin.getDefault().isSyncAllActivitiesEnabled()) {
      _syncSettingsCombo.add(ActivityshelfPlugin.getResourceString("str.ae.sync.all.recent.activities"));
    }
    _syncSettingsCombo.add(ActivityshelfPlugin.getResourceString("str.ae.sync.my.prioritized.activities"));
    _syncSettingsCombo.add(ActivityshelfPlugin.getResourceString("str.ae.manual.choose.activities.sync"));

    // Add the combo sensor
    _syncSettingsCombo.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent event)
      {
        handleComboSelection();
      }
    });

    // Typing does not fire a selection event, so leaving the combo with Tab or Escape re-runs the
    // same handling on whatever text is there.
    _syncSettingsCombo.addTraverseListener(new TraverseListener()
    {
      public void keyTraversed(TraverseEvent e)
      {
        if(e != null)
        {
          if(e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_ESCAPE)
          {
            handleComboSelection();
          }
        }
      }
    });

    // Create the "Choose Activities" button
    _editButton = new Button(co, SWT.PUSH);
    GridData editButtonData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
    _editButton.setLayoutData(editButtonData);
    _editButton.setText(ActivityshelfPlugin.getResourceString("str.ae.sync.choose.activities"));

    //if we haven't got a sync setting yet...
    String modelStr = _prefs.getSyncMode();
    // A missing or empty mode shows the manual label but leaves the Choose button disabled. An
    // unknown mode sets no text and leaves the button in its default state.
    if((modelStr == null || modelStr.equals("")))
    {
      _editButton.setEnabled(false);
      _syncSettingsCombo.setText(ActivityshelfPlugin.getResourceString("str.ae.manual.choose.activities.sync"));
    }
    else if(modelStr.equals("sync.all.my.activities"))
    {
      _editButton.setEnabled(false);
      _syncSettingsCombo.setText(ActivityshelfPlugin.getResourceString("str.ae.sync.all.recent.activities"));
    }
    else if (modelStr.equals("sync.high.priority"))
    {
      _editButton.setEnabled(false);
      _syncSettingsCombo.setText(ActivityshelfPlugin.getResourceString("str.ae.sync.my.prioritized.activities"));
    }
    else if (modelStr.equals("sync.selected.activities"))
    {
      _editButton.setEnabled(true);
      _syncSettingsCombo.setText(ActivityshelfPlugin.getResourceString("str.ae.manual.choose.activities.sync"));
    }

    _editButton.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent event)
      {
        // Both controls stay disabled while the picker is open. enableActivityPickerButton and
        // enableSyncOptionsCombo turn them back on.
        _editButton.setEnabled(false);
        _syncSettingsCombo.setEnabled(false);
        openActivityPickerdialog();
      }
    });
  }

//updates the button, tooltip and snapshot widgets for the chosen sync setting...
  private void handleComboSelection()
  {
    String navSelection = _syncSettingsCombo.getText();
    if(navSelection.equals(ActivityshelfPlugin.getResourceString("str.ae.sync.all.recent.activities")))
    {
      _editButton.setEnabled(false);
      _syncSettingsCombo.setToolTipText(_text_Sync_current);
      enableSnapshotDaysWidgets(true);
    }
    else if(navSelection.equals(ActivityshelfPlugin.getResourceString("str.ae.sync.my.prioritized.activities")))
    {
      _editButton.setEnabled(false);
      enableSnapshotDaysWidgets(false);
      _syncSettingsCombo.setToolTipText(_text_High_Medium_priority);
    }
    else if(navSelection.equals(ActivityshelfPlugin.getResourceString("str.ae.manual.choose.activities.sync")))
    {
      _editButton.setEnabled(true);
      enableSnapshotDaysWidgets(false);
      _syncSettingsCombo.setToolTipText(_text_Choose_From_List);
    }
  }

  /**
   * Always returns true. The schedule is written only if the schedule dialog or the first-time
   * defaults marked it changed. The snapshot settings are always written, even while their widgets
   * are hidden.
   */
  public boolean setPrefs()
  {
    String nav = _syncSettingsCombo.getText();
    if(nav.equals(ActivityshelfPlugin.getResourceString("str.ae.sync.all.recent.activities")))
    {
      _prefs.setSyncMode("sync.all.my.activities");
    }
    else if(nav.equals(ActivityshelfPlugin.getResourceString("str.ae.sync.my.prioritized.activities")))
    {
      _prefs.setSyncMode("sync.high.priority");
    }
    else if(nav.equals(ActivityshelfPlugin.getResourceString("str.ae.manual.choose.activities.sync")))
    {
      _prefs.setSyncMode("sync.selected.activities");
    }
    setSnapshotPrefs();
    if(_schedPrefsHaveChanged){
      _prefs.setSyncScheduleOn(_scheduleOn);
      _prefs.setSyncScheduleStartTimeHour(_startHours);
      _prefs.setSyncScheduleStartTimeMin(_startMin);
      _prefs.setSyncScheduleEndTimeHour(_endHours);
      _prefs.setSyncScheduleEndTimeMin(_endMin);
      _prefs.setSyncScheduleFrequency(_frequencyMin);
    }
    return true;
  }


  public boolean setSnapshotPrefs()
  {
    //set snapshot days...
    int pos = _dontSyncPeriodCombo.getSelectionIndex();
    // Requires a selection in the period combo: getSelectionIndex returns -1 when none is
    // selected, and that index would throw here. Because the combo is read-only and filled from
    // _inactiveDaysA, position i maps straight to _syncDays[i], e.g. index 1 saves 30.
    int days = _syncDays[pos];
    _prefs.setSnapshotDays(days);

    //set sync inactive cb
    boolean b = _dontSyncBtn.getSelection();
    _prefs.setSyncInactiveCB(b);

    return true;
  }

  public void setInitialSyncSettingsTooltip(){
    String navSelection = _syncSettingsCombo.getText();
    if(navSelection.equals(ActivityshelfPlugin.getResourceString("str.ae.sync.all.recent.activities")))
      _syncSettingsCombo.setToolTipText(_text_Sync_current);
    else if(navSelection.equals(ActivityshelfPlugin.getResourceString("str.ae.sync.my.prioritized.activities")))
      _syncSettingsCombo.setToolTipText(_text_High_Medium_priority);
    else if(navSelection.equals(ActivityshelfPlugin.getResourceString("str.ae.manual.choose.activities.sync")))
      _syncSettingsCombo.setToolTipText(_text_Choose_From_List);
  }

  public void createSnapshotDaysWidgets(Composite parent){
    //checkbox and period combo for not syncing inactive activities
    _dontSyncBtn = new Button(parent, SWT.CHECK);
    _dontSyncBtn.setText(ActivityshelfPlugin.getResourceString("str.ae.dont.sync.inactive.for.more"));
    _gdSBtn = new GridData(SWT.LEFT, SWT.CENTER, false,false, 1, 1);
    _dontSyncBtn.setLayoutData(_gdSBtn);

    boolean syncInactive = _prefs.getSyncInactiveCB();
    _dontSyncBtn.setSelection(syncInactive);

    // READ_ONLY keeps the text limited to the listed periods, so the selection index is always
    // meaningful.
    _dontSyncPeriodCombo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER | SWT.FLAT);
    _gdSCombo = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
    _dontSyncPeriodCombo.setLayoutData(_gdSCombo);
    for(int i = 0; i < _inactiveDaysA.length; i++)
    {
      _dontSyncPeriodCombo.add(_inactiveDaysA[i]);
    }

    //from prefences... is it a valid day>?
    int iValue = _prefs.getSnapshotDays();

    // A stored value of 0 means nothing is set yet. A nonzero value not in _syncDays (14, 30, 60,
    // 180, 365) selects nothing, and setSnapshotPrefs then needs a selection before it runs.
    if(iValue!=0){
      for(int x = 0; x < _syncDays.length; x++)
      {
        if(iValue == _syncDays[x])
          _dontSyncPeriodCombo.select(x);
      }
    }
    //no value in the prefs, so set a default...
    else
    {
      // Index 1 is the 30-day entry.
      _dontSyncPeriodCombo.select(1);
    }

    // Add the selection listeners after inital settings
    // to avoid unintended disabling and reenabling

    _dontSyncBtn.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        if(_dontSyncBtn.getSelection())
          _dontSyncPeriodCombo.setEnabled(true);
        else
          _dontSyncPeriodCombo.setEnabled(false);
      }
    });

    //only if all activities are synced do we show this option...
    String syncModeString = _prefs.getSyncMode();
    // The option applies only to Sync All. A null mode hides it as well.
    if(syncModeString != null && syncModeString.equals("sync.all.my.activities"))
    {
      _dontSyncBtn.setEnabled(true);
      // The period combo is usable only while the checkbox is ticked.
      if(syncInactive)
        _dontSyncPeriodCombo.setEnabled(true);
      else
        _dontSyncPeriodCombo.setEnabled(false);
    }
    else
    {

      //we actually want to remove the UI element from the page entirely...
      _dontSyncBtn.setVisible(false);
      _dontSyncPeriodCombo.setVisible(false);

      // setVisible alone still lets GridLayout reserve space for the controls. exclude removes
      // them from the layout, and layout(true) then recomputes it.
      _gdSBtn.exclude=true;
      _gdSCombo.exclude=true;

      layout(true);

    }
  }

  /**
   * Only changes visibility and layout. Whether the period combo is enabled still follows the
   * checkbox.
   */
  public void enableSnapshotDaysWidgets(boolean enabled)
  {
    if(enabled)
    {
      _dontSyncBtn.setVisible(true);
      _dontSyncPeriodCombo.setVisible(true);

      _gdSBtn.exclude=false;
      _gdSCombo.exclude=false;

      redrawComposite();

    }
    else
    {
      _dontSyncBtn.setVisible(false);
      _dontSyncPeriodCombo.setVisible(false);

      _gdSBtn.exclude=true;
      _gdSCombo.exclude=true;

      redrawComposite();
    }
  }

  /**
   * Lays out the parent again, then resizes the shell to its preferred size so the dialog grows or
   * shrinks as the snapshot row is shown or hidden. Passing true to computeSize discards cached
   * sizes.
   */
  public void redrawComposite()
  {
    Composite parent = getParent();
    parent.layout(true);
    Shell shell = getShell();
    Point pt = shell.computeSize(SWT.DEFAULT,SWT.DEFAULT,true);
    shell.setSize(pt);
    shell.layout();
    shell.redraw();
    shell.update();
  }

  public void openSyncScheduleDialog()
  {
    Shell shell = Display.getDefault().getActiveShell();
    SyncScheduleDialog prefDialog = new SyncScheduleDialog(shell, this);
    prefDialog.addPreferenceListener(this);
    // Tells the dialog that pending, unsaved schedule values exist.
    if(_schedPrefsHaveChanged)
      prefDialog.setHasChanged(true);
    prefDialog.open();
  }

  /**
   * Pending schedule values, kept until setPrefs writes them. While _schedPrefsHaveChanged is
   * false, the start, end and frequency getters read the stored preferences instead, but
   * getSyncScheduleOn always returns this field.
   */
  private boolean _schedPrefsHaveChanged = false;
  private boolean _scheduleOn;
  private int _startHours, _startMin, _endHours,_endMin,_frequencyMin;


  public void syncSchedulePrefsChanged(boolean prefsHaveChanged){
    _schedPrefsHaveChanged = prefsHaveChanged;
  }

  public void setSyncScheduleOn(boolean schedOn){
    _scheduleOn = schedOn;
  }

  public void setStartHours(int startHours){
    _startHours = startHours;
  }

  public void setStartMin(int startMin){
    _startMin = startMin;
  }

  public void setEndHours(int endHours){
    _endHours = endHours;
  }

  public void setEndMin(int endMin){
    _endMin = endMin;
  }

  public void setFreqMin(int frequencyMin){
    _frequencyMin = frequencyMin;
  }

  public boolean getSyncScheduleOn(){
    return _scheduleOn;
  }

  public int getStartHours() {
    return _startHours;
  }

  public int getStartMin() {
    return _startMin;
  }

  public int getEndHours() {
    return _endHours;
  }

  public int getEndMin() {
    return _endMin;
  }

  public int getFreqMin() {
    return _frequencyMin;
  }

  /**
   * Formats the start time in the short time style of the default locale. Example: hour 8 and
   * minute 0 become "8 0", which is parsed as 08:00 and printed as "8:00 AM" in a US locale. If
   * parsing fails, date stays null, formatting throws, the error is logged and "" is returned.
   */
  public String getSyncStartTime(){
    int startHours, startMin ;

    if(_schedPrefsHaveChanged){
      startHours = getStartHours();
      startMin = getStartMin();
    } else{
      startHours = _prefs.getSyncScheduleStartTimeHour();
      startMin = _prefs.getSyncScheduleStartTimeMin();
    }
    String hours = new Integer(startHours).toString();
    String min = new Integer(startMin).toString();
    String sStartTime_HM = hours + " " + min;

    // A MessageFormat built without a locale takes the default formatting locale.
    Locale locale=new MessageFormat("").getLocale();
    Date date = null;
    DateFormat df = new SimpleDateFormat("HH mm");
    try{
      date = df.parse(sStartTime_HM);
    }
    catch (ParseException e1) {
      System.out.println("Exception :" + e1);
    }
    DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
    String startTime_HM = "";
    try{
      startTime_HM = timeFormat.format(date);
    }catch (Exception ex) {
      String msg = "err.generic";
      ActivityshelfPlugin.getLogger().log(Level.SEVERE, msg, ex);
    }
    return startTime_HM;
  }

  public String getSyncEndTime(){
    int iEndHours, iEndMin ;

    if(_schedPrefsHaveChanged){
      iEndHours = getEndHours();
      iEndMin = getEndMin();
    } else{
      iEndHours = _prefs.getSyncScheduleEndTimeHour();
      iEndMin = _prefs.getSyncScheduleEndTimeMin();
    }

    String hours = new Integer(iEndHours).toString();
    String min = new Integer(iEndMin).toString();
    String sEndTime_HM = hours + " " + min;

    Locale locale=new MessageFormat("").getLocale();
    Date date = null;
    DateFormat df = new SimpleDateFormat("HH mm");
    try{
      date = df.parse(sEndTime_HM);
    }catch (ParseException e2){
      System.out.println("Exception :" + e2);
    }
    DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT,
                                                       locale);
    String endTime_HM = "";
    try{
      endTime_HM = timeFormat.format(date);
    }catch (Exception ex) {
      String msg = "err.generic";
      ActivityshelfPlugin.getLogger().log(Level.SEVERE, msg, ex);
    }

    return endTime_HM;
  }

  /**
   * The frequency comes from the pending value if the schedule was changed, otherwise from the
   * preferences.
   */
  public String getFreqString(){
    int iFreqMin;
    if(_schedPrefsHaveChanged)
      iFreqMin = getFreqMin();
    else
      iFreqMin = _prefs.getSyncScheduleFrequency();
    return new Integer(iFreqMin).toString();
  }

  /**
   * Unlike setSyncScheduleBtnTooltip, the on/off state here comes from the pending field, not from
   * the stored preferences.
   */
  public void updateSyncScheduleTooltipString(){

    if(_syncScheduleButton == null)
      return;

    boolean schedOn = getSyncScheduleOn();

    if(!schedOn)
      _syncScheduleButton.setToolTipText(
             ActivityshelfPlugin.getResourceString("str.ae.sync.is.off"));

    else {
      String freqS = getFreqString();
      String startTimeS = getSyncStartTime();
      String endTimeS = getSyncEndTime();

      _syncScheduleButton.setToolTipText(
                 ActivityshelfPlugin.getResourceString("str.ae.sync.sync.every.ten.minutes",
                                        freqS,
                                        startTimeS,
                                        endTimeS));
    }
  }

  /**
   * A Yes answer only closes the summary dialog. This needs an active workbench window and a
   * summary dialog given to the constructor.
   */
  public void createDeleteLocalCopyBtn(Composite parent){

    Button deleteLocalCopyBtn = new Button(parent, SWT.PUSH);
    deleteLocalCopyBtn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
    deleteLocalCopyBtn.setText(ActivityshelfPlugin.getResourceString("str.ae.client.delete.local.copy"));

    deleteLocalCopyBtn.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        // get the resources we need from the workbench.
        IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        Shell parentShell = workbenchWindow.getShell();

        int style = SWT.YES | SWT.NO;

        // Set all dialog attributes.
        MessageBox dlg = new MessageBox(parentShell, style);
        dlg.setMessage(ActivityshelfPlugin.getResourceString("str.ae.client.are.you.sure.delete"));

        dlg.setText(ActivityshelfPlugin.getResourceString("str.ae.client.delete.local.copy.title"));

        // Open the dialog and retrieve the selection
        int returnCode = dlg.open();
        if(returnCode == SWT.YES){
          //user says yes. close the summary dialog...
          _syncSettingsSummaryDialog.close();
        }
      }
    });
  }

  public void enableActivityPickerButton(boolean enabled){
    // May be called after the widgets are disposed, so disposed and null controls are skipped.
    if(_editButton != null && !_editButton.isDisposed())
      _editButton.setEnabled(enabled);
  }

  public void enableSyncOptionsCombo(boolean enabled){
    if(_syncSettingsCombo == null || _syncSettingsCombo.isDisposed())
      return;
    _syncSettingsCombo.setEnabled(enabled);
  }
}
