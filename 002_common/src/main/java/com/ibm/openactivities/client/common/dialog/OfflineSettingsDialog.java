/*
 * Modal dialog that edits the offline server, user name, password and snapshot day count kept in
 * ActivitiesPreferences. createDialogArea sets up a two-column grid, and createOfflineFields fills
 * it with one label and text row per setting, preloaded from the preferences. When OK is pressed,
 * performOK checks the four fields. Only if they pass does it schedule a background job that
 * writes back each value that differs from the stored one, and the dialog then closes through
 * super.okPressed. A failed check leaves the dialog open, either with an error message or with
 * focus on the server field.
 */
package com.ibm.openactivities.client.common.dialog;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class OfflineSettingsDialog extends Dialog
{
   /**
    * Created by createOfflineFields when the dialog area is built, so performOK can read them only
    * after open has built the area.
    */
   private Text _serverOffline;
   private Text _userOffline;
   private Text _passwordOffline;
   /**
    * Holds the snapshot day count as text; performOK accepts it only if it parses as an int of
    * zero or more.
    */
   private Text _snapshotDays;
   
   public OfflineSettingsDialog(Shell parent)
   {
      super(parent);
   }
   
   @Override
   protected void configureShell(Shell shell)
   {          
     super.configureShell(shell);
     shell.setText(ActivityshelfPlugin.getResourceString("Offline Settings"));
   }
   
   @Override
   public int open()
   {
     // Application-modal, with a title bar, close box and resizable border. Blocking on open means
     // open returns only after the dialog closes, with OK or Cancel as its return code.
     setShellStyle(SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.APPLICATION_MODAL | SWT.RESIZE);
     setBlockOnOpen(true);
 
      return super.open();
   }

   @Override
   protected Control createDialogArea(Composite parent)
   {
      Composite c1 = (Composite) super.createDialogArea(parent);
      // Each row is a label in the first column and its text field in the second, matching the
      // pairs added by createOfflineFields.
      c1.setLayout(new GridLayout(2, false));
             
      createOfflineFields(c1);
      
      return c1;
   }
   
   @Override
   protected void okPressed()
   {
      // super.okPressed closes the dialog, so it runs only when validation succeeds; otherwise the
      // dialog stays open for correction.
      if (performOK()){
         super.okPressed();
      }
   }

   private boolean performOK()
   {
     // An empty server, or one that does not parse as a URI, gets focus (with the text selected on
     // a parse error); a parse error refuses OK, otherwise the checks below decide.
     if (_serverOffline.getText().length() == 0) {
        _serverOffline.setFocus();
     }
     else {
             try {
                new URI(_serverOffline.getText());

             }
             catch (URISyntaxException e) {
                _serverOffline.setFocus();
                _serverOffline.selectAll();
                return false;
             }
        }
     
     // The texts are copied into final locals because the job below runs after OK has closed the
     // dialog and disposed its widgets.
     final String currentServerOffline = _serverOffline.getText();
     final String currentUserOffline = _userOffline.getText();
     final String currentPasswordOffline = _passwordOffline.getText();
     String snapshotString = _snapshotDays.getText();
     // This is the check that rejects an empty server, which the code above only focused, along
     // with any other empty field.
     if((currentServerOffline == null)||(currentUserOffline == null)||(currentPasswordOffline == null)||(snapshotString == null)||
           (currentServerOffline.equals(""))||(currentUserOffline.equals("")) ||(currentPasswordOffline.equals("")) || (snapshotString.equals("")))
     {
        MessageDialog.openError(Display.getDefault().getActiveShell(), ActivityshelfPlugin.getResourceString("validation.error"), ActivityshelfPlugin.getResourceString("Invalid entry"));
        return false;
     }
     
     int snapshotValue=-1;
     try
     {
        // Non-numeric input such as "abc" or "7.5" throws here, and the exception is only logged.
        // snapshotValue stays -1, so the check below rejects it with the same message as a
        // negative number. For example, "14" passes as 14, "0" passes, and "-2" is rejected.
        snapshotValue = Integer.parseInt(snapshotString);
     }
     catch(NumberFormatException nfe)
     {
        final Logger logger = ActivityshelfPlugin.getLogger();
        if (logger.isLoggable(Level.SEVERE)){
           logger.log(Level.SEVERE, "err.generic", nfe); //$NON-NLS-1$
        }
     }
     if(snapshotValue < 0){
         MessageDialog.openError(Display.getDefault().getActiveShell(), ActivityshelfPlugin.getResourceString("validation.error"), ActivityshelfPlugin.getResourceString("Please set a snapshot number of days"));
         return false;
     }
     final int snapshotDaysToSave = snapshotValue;
     // The job compares each value with what the preferences hold now and calls a setter only for
     // values that changed, so pressing OK without edits writes nothing. It returns OK_STATUS
     // after the comparisons.
     Job setOfflineParametersJob = new Job("SetOfflineParameters")//$NON-NLS-1$
      {
         @Override
         protected IStatus run(IProgressMonitor monitor)
         {
           
            ActivitiesPreferences prefs = ActivitiesPreferences.getDefault();
            String savedServerOffline = prefs.getServerNameOffline();
            String savedUserOffline = prefs.getUserNameOffline();
            String savedPasswordOffline = prefs.getUserPasswordOffline();
            int currentSnapshotDays = prefs.getSnapshotDays();
            
            if(snapshotDaysToSave != currentSnapshotDays)
               prefs.setSnapshotDays(snapshotDaysToSave);
            
            if(!currentServerOffline.equals(savedServerOffline))
               prefs.setServerNameOffline(currentServerOffline);
            
            if(!currentUserOffline.equals(savedUserOffline))
               prefs.setUserNameOffline(currentUserOffline);
            
            if(!currentPasswordOffline.equals(savedPasswordOffline))
               prefs.setUserPasswordOffline(currentPasswordOffline);
            
            return org.eclipse.core.runtime.Status.OK_STATUS;
         }
      };
      // A system job is kept out of the progress UI, so saving happens silently after the dialog
      // closes; performOK returns true without waiting for it.
      setOfflineParametersJob.setSystem(true);
      setOfflineParametersJob.schedule();
      
      return true;
   }

   
   private void initFromStore() {
   }
   /**
    * Builds four label and text rows in the two-column parent, then loads the current preferences
    * into them; performOK reads all four fields, so this must run first. The server, user and
    * password labels come from resource strings with an "Offline " prefix, while the snapshot
    * label is a literal.
    */
   public void createOfflineFields(Composite parent) {
      ActivityshelfPlugin.getResourceString("ConnectPrefPage.name");
      String serverLabel = ActivityshelfPlugin.getResourceString("str.ae.client.preference.serverLabel");
      String userLabel = ActivityshelfPlugin.getResourceString("str.ae.client.preference.userLabel");
      String passwordLabel = ActivityshelfPlugin.getResourceString("str.ae.client.preference.passwordLabel");

    String serverLabelOffline = "Offline "+serverLabel; //$NON-NLS-1$
    String userLabelOffline = "Offline "+userLabel; //$NON-NLS-1$
    String passwordLabelOffline = "Offline "+passwordLabel; //$NON-NLS-1$
    String snapshotDaysString = "Days to Include in Snapshot:";
    
      // server offline
    final Label lblServerOffline = new Label(parent, SWT.NONE);
    GridData ld_serverOffline = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
    lblServerOffline.setLayoutData(ld_serverOffline);
    lblServerOffline.setText(serverLabelOffline);

    // define the server text field
    _serverOffline = new Text(parent,  SWT.BORDER);
    GridData ld_serverOfflineText = new GridData(SWT.FILL, SWT.CENTER, true, false, 1,
                1);
    // Only the server field has a width hint, so it sets the preferred width of the second column;
    // the other fields fill horizontally to match.
    ld_serverOfflineText.widthHint = 400;
    // The height is one text line plus 3 pixels for the border; the other three fields use the
    // same hint.
    ld_serverOfflineText.heightHint=_serverOffline.getLineHeight()+3;
    _serverOffline.setLayoutData(ld_serverOfflineText);
    // Selecting all text on focus lets typing replace the stored value instead of appending to it;
    // the user and password fields get the same listener.
    _serverOffline.addFocusListener(new FocusAdapter() {
         @Override
         public void focusGained(FocusEvent e) {
            if (e.widget instanceof Text) {
               ((Text) (e.widget)).selectAll();

            }
         }
      });

    // username offline
    final Label lblUserOffline = new Label(parent, SWT.NONE);
    GridData ld_userOffline = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
    lblUserOffline.setLayoutData(ld_userOffline);
    lblUserOffline.setText(userLabelOffline);

    // define the username text field
    _userOffline = new Text(parent,  SWT.BORDER);
    GridData ld_userOfflineText = new GridData(SWT.FILL, SWT.CENTER, true, false, 1,
                1);
    ld_userOfflineText.heightHint=_userOffline.getLineHeight()+3;
    _userOffline.setLayoutData(ld_userOfflineText);
    _userOffline.addFocusListener(new FocusAdapter() {
         @Override
         public void focusGained(FocusEvent e) {
            if (e.widget instanceof Text) {
               ((Text) (e.widget)).selectAll();

            }
         }
      });


    // password offline
    final Label lblPasswordOffline = new Label(parent, SWT.NONE);
    GridData ld_passwordOffline = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
    lblPasswordOffline.setLayoutData(ld_passwordOffline);
    lblPasswordOffline.setText(passwordLabelOffline);

    _passwordOffline = new Text(parent,  SWT.BORDER);
    GridData ld_passwordOfflineText = new GridData(SWT.FILL, SWT.CENTER, true, false, 1,
                1);
    ld_passwordOfflineText.heightHint=_passwordOffline.getLineHeight()+3;
    _passwordOffline.setLayoutData(ld_passwordOfflineText);
    // Masks the typed password with asterisks; getText still returns the plain text, and that is
    // what gets saved.
    _passwordOffline.setEchoChar('*');
    _passwordOffline.addFocusListener(new FocusAdapter() {
         @Override
         public void focusGained(FocusEvent e) {
            if (e.widget instanceof Text) {
               ((Text) (e.widget)).selectAll();

            }
         }
      });
    
    //Snapshot Days
    final Label lblSnapshotDays = new Label(parent, SWT.NONE);
    GridData ld_snapshotOffline = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
    lblSnapshotDays.setLayoutData(ld_snapshotOffline);
    lblSnapshotDays.setText(snapshotDaysString);
    _snapshotDays = new Text(parent, SWT.BORDER);
    GridData ld_snapshotDays = new GridData(SWT.FILL, SWT.CENTER, true, false, 1,
                1);
    ld_snapshotDays.heightHint=_snapshotDays.getLineHeight()+3;
    _snapshotDays.setLayoutData(ld_snapshotDays);

    // Preferences are read only after every widget exists. The snapshot count is shown as decimal
    // text, so a stored 30 appears as "30".
    ActivitiesPreferences prefs = ActivitiesPreferences.getDefault();
    String serverOffline = prefs.getServerNameOffline();
    String userOffline = prefs.getUserNameOffline();
    String passwordOffline = prefs.getUserPasswordOffline();
    
    int snapDays = prefs.getSnapshotDays();
    _serverOffline.setText(serverOffline);
    _userOffline.setText(userOffline);
    _passwordOffline.setText(passwordOffline);
    _snapshotDays.setText(new Integer(snapDays).toString());
   }
}
