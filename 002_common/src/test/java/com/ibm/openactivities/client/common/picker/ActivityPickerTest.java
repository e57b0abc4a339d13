/*
 * Opens the activity picker over a test shell without blocking, then drives its widgets by firing
 * SWT events as a user would. It waits for the list of the signed-in user's activities, types into
 * the search box, clicks the first name in the drop-down, picks a row and presses OK. The seed
 * gives the signed-in user three activities and another user one, which the list must leave out.
 */
package com.ibm.openactivities.client.common.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.openactivities.client.common.SignedIn;
import com.ibm.openactivities.client.common.WorkbenchOutsideOsgi;

import java.util.Arrays;
import java.util.HashSet;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;

/**
 * The activity picker lists my activities, its search box (text typed, then a name clicked in
 * its drop-down) narrows the list, and OK, off until an activity is picked, gives the one picked.
 */
public class ActivityPickerTest {

	@ClassRule
	public static final SignedIn SERVER = SignedIn.seed("<seed><user login='alice' password='pw'/><user login='bob' password='pw'/>"
			+ "<activity owner='alice' title='Plan'/><activity owner='alice' title='Planning poker'/>"
			+ "<activity owner='alice' title='Website'/><activity owner='bob' title='Budget'/></seed>");

	@Rule
	public final WorkbenchOutsideOsgi ui = new WorkbenchOutsideOsgi();

	@Test
	public void theSearchBoxNarrowsTheListAndOkGivesTheActivityPicked() {
		ActivityPicker picker = new ActivityPicker(ui.shell());
		// Without blocking, open returns at once, so the test can drive the dialog itself.
		picker.setBlockOnOpen(false);
		picker.open();
		Shell dialog = picker.getShell();
		// Compared as sets, so the order of rows does not matter; the other user's activity must
		// be absent.
		WorkbenchOutsideOsgi.waitFor("the list of my activities", () -> new HashSet<String>(WorkbenchOutsideOsgi.rows(dialog))
				.equals(new HashSet<String>(Arrays.asList("Plan", "Planning poker", "Website"))));
		Button ok = WorkbenchOutsideOsgi.shown(dialog, Button.class).stream()
				.filter(button -> button.getText().equals(IDialogConstants.OK_LABEL)).findFirst().get();
		// OK stays disabled while nothing is picked.
		assertFalse(ok.isEnabled());

		Text search = WorkbenchOutsideOsgi.shown(dialog, Text.class).get(0);
		search.setFocus();
		// Each character gets key down, the insert itself, then key up, so listeners on either key
		// event see the text as a user's typing leaves it.
		for (char typed : "plan".toCharArray()) {
			Event key = new Event();
			key.character = typed;
			search.notifyListeners(SWT.KeyDown, key);
			search.insert(String.valueOf(typed));
			search.notifyListeners(SWT.KeyUp, key);
		}
		// The drop-down is a child shell of the dialog; the wait ends once its first child shell
		// is visible.
		WorkbenchOutsideOsgi.waitFor("the drop-down of names", () -> dialog.getShells().length > 0 && dialog.getShells()[0].isVisible());
		// the pointer onto the drop-down's first name, "Plan", and a click
		Event click = new Event();
		click.button = 1;
		dialog.getShells()[0].notifyListeners(SWT.MouseMove, click);
		dialog.getShells()[0].notifyListeners(SWT.MouseUp, click);
		// Plan must stay and Website must go; the other plan match is not checked either way.
		WorkbenchOutsideOsgi.waitFor("the list narrowed to what matches",
				() -> WorkbenchOutsideOsgi.rows(dialog).contains("Plan") && !WorkbenchOutsideOsgi.rows(dialog).contains("Website"));

		WorkbenchOutsideOsgi.pick(dialog, "Plan");
		assertTrue(ok.isEnabled());
		ok.notifyListeners(SWT.Selection, new Event());
		// Pressing OK closes with Window.OK and hands back the activity picked.
		assertEquals(Window.OK, picker.getReturnCode());
		assertEquals("Plan", picker.getSelectedObject().getName());
	}
}
