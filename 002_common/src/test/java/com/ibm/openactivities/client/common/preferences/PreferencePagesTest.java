/*
 * Builds the connection and display preference pages on one test shell, changes them through their
 * widgets, and presses OK on each. It then checks the effects: once the connection page switches
 * user, the service lists the second user's activities, and the display page's choices are found
 * in ActivitiesPreferences. The click helper mimics a user's click on a check box or radio button
 * found by its label.
 */
package com.ibm.openactivities.client.common.preferences;

import static org.junit.Assert.assertEquals;

import com.ibm.lconn.client.base.common.preferences.ConnectionPreferencePage;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.SignedIn;
import com.ibm.openactivities.client.common.WorkbenchOutsideOsgi;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.data.NodeSummary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;

/**
 * The preference pages, as the preferences dialog shows them and presses OK on each: another
 * user on the same server makes the service list that user's activities; the display settings are
 * stored.
 */
public class PreferencePagesTest {

	@ClassRule
	public static final SignedIn SERVER = SignedIn.seed("<seed><user login='alice' password='pw'/><user login='bob' password='pw'/>"
			+ "<activity owner='alice' title='Plan'/><activity owner='bob' title='Budget'/></seed>");

	@Rule
	public final WorkbenchOutsideOsgi ui = new WorkbenchOutsideOsgi();

	/**
	 * Names of the activities the service lists for whoever is signed in when it is called.
	 */
	private static List<String> myActivities() {
		List<String> names = new ArrayList<String>();
		for (NodeSummary activity : OAServiceManager.getOAService().getActivities().getNodes()) {
			names.add(activity.getName());
		}
		return names;
	}

	/** Clicks the button of that label as a user does: a check box toggles, a radio button becomes the one chosen. */
	private static Button click(Shell shell, String key) {
		// The key is turned into the resource string the page shows as the button's text.
		String label = ActivityshelfPlugin.getResourceString(key);
		Button clicked = WorkbenchOutsideOsgi.shown(shell, Button.class).stream().filter(button -> button.getText().equals(label)).findFirst().get();
		// A radio button first clears every button sharing its parent and then is selected alone;
		// a check box just flips, so a checked one becomes unchecked. The Selection event lets the
		// page record the change as a real click would.
		boolean radio = (clicked.getStyle() & SWT.RADIO) != 0;
		for (Control sibling : clicked.getParent().getChildren()) {
			if (radio && sibling instanceof Button) {
				((Button) sibling).setSelection(false);
			}
		}
		clicked.setSelection(radio || !clicked.getSelection());
		clicked.notifyListeners(SWT.Selection, new Event());
		return clicked;
	}

	@Test
	public void okTakesTheNewUserAndStoresTheDisplaySettings() throws Exception {
		Shell shell = ui.shell();
		ConnectionPreferencePage connection = new ConnectionPreferencePage();
		// Each page is initialised with no workbench and created on the same shell before the
		// shell opens.
		connection.init(null);
		connection.createControl(shell);
		ActivitiesDisplayPreferences display = new ActivitiesDisplayPreferences();
		display.init(null);
		display.createControl(shell);
		shell.open();
		// Before any change, the signed-in user sees only their own activity.
		assertEquals(Arrays.asList("Plan"), myActivities());

		// user and password of the connection page, on the same server
		List<Text> fields = WorkbenchOutsideOsgi.shown(shell, Text.class);
		// The second and third text fields are taken as the connection page's user and password;
		// the other fields are left as they are.
		fields.get(1).setText("bob");
		fields.get(2).setText("pw");
		click(shell, "str.ae.client.preference.flatListLabel");
		// A check box's end state depends on where it started, so the returned buttons are kept to
		// compare against the stored values.
		Button preview = click(shell, "str.ae.client.preference.previewLabel");
		Button autoOpen = click(shell, "str.ae.client.preference.autoOpenSearchResult");
		// Connection OK comes first and switches the service to the new user; display OK then
		// stores the view mode and the check box values.
		connection.performOk();
		display.performOk();

		assertEquals(Arrays.asList("Budget"), myActivities());
		ActivitiesPreferences stored = ActivitiesPreferences.getDefault();
		// Choosing the flat list radio button stores VIEW_MODE_LIST.
		assertEquals(ActivitiesPreferences.VIEW_MODE_LIST, stored.getViewDisplayMode());
		assertEquals(preview.getSelection(), stored.getEnableShowPreview());
		assertEquals(autoOpen.getSelection(), stored.getAutoOpenSingleSearchItem());
	}
}
