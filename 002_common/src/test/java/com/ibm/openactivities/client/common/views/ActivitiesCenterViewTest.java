/*
 * Builds the activities centre view in a shell outside the OSGi platform. It waits until the list
 * shows alice's two activities and not bob's Budget, then picks Plan and waits until Plan's entry
 * appears in the preview. Each wait goes through WorkbenchOutsideOsgi.waitFor with a description
 * and a condition.
 */
package com.ibm.openactivities.client.common.views;

import static org.junit.Assert.assertFalse;

import com.ibm.openactivities.client.common.SignedIn;
import com.ibm.openactivities.client.common.WorkbenchOutsideOsgi;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;

import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewSite;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;

/** The activities centre view lists the signed-in user's activities and previews the one selected. */
public class ActivitiesCenterViewTest {

	@ClassRule
	public static final SignedIn SERVER = SignedIn.seed("<seed><user login='alice' password='pw'/><user login='bob' password='pw'/>"
			+ "<activity owner='alice' title='Plan'><node type='entry' title='Kick-off'/></activity>"
			+ "<activity owner='alice' title='Web'/><activity owner='bob' title='Budget'/></seed>");

	/**
	 * Gives each test its own shell to draw the view in.
	 */
	@Rule
	public final WorkbenchOutsideOsgi ui = new WorkbenchOutsideOsgi();

	/**
	 * True when any Label in the shell has exactly this text.
	 */
	private static boolean shows(Shell shell, String text) {
		return WorkbenchOutsideOsgi.shown(shell, Label.class).stream().anyMatch(label -> label.getText().equals(text));
	}

	@Test
	public void theViewListsMyActivitiesAndPreviewsTheEntriesOfTheOneSelected() throws Exception {
		ActivitiesCenterView view = new ActivitiesCenterView();
		// the part's site as the workbench gives it: the view registers its menu and selection there
		view.init((IViewSite) Proxy.newProxyInstance(IViewSite.class.getClassLoader(), new Class<?>[] { IViewSite.class },
				(proxy, method, args) -> null));
		Shell shell = ui.shell();
		view.createPartControl(shell);
		// The shell is opened before the waits, so the view's list and preview are showing while
		// they are checked.
		shell.open();
		WorkbenchOutsideOsgi.waitFor("the list of my activities",
				() -> new HashSet<String>(WorkbenchOutsideOsgi.rows(shell)).equals(new HashSet<String>(Arrays.asList("Plan", "Web"))));
		// Before a pick, the preview does not show Plan's entry.
		assertFalse(shows(shell, "Kick-off"));
		WorkbenchOutsideOsgi.pick(shell, "Plan");
		WorkbenchOutsideOsgi.waitFor("the preview of Plan", () -> shows(shell, "Kick-off"));
		// Disposing of the view at the end releases it before the rule's shell goes.
		view.dispose();
	}
}
