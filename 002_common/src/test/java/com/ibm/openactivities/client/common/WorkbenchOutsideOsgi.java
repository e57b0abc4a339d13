package com.ibm.openactivities.client.common;

import static org.junit.Assert.assertTrue;

import com.ibm.openactivities.client.common.preferences.PlatformOutsideOsgi;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.internal.config.OpenActivitiesConfig;
import com.ibm.rcp.swt.swidgets.table.STable;
import com.ibm.rcp.swt.swidgets.table.STableItem;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.themes.WorkbenchThemeManager;
import org.eclipse.ui.themes.ITheme;
import org.junit.Assume;
import org.junit.rules.ExternalResource;

/**
 * The sidebar's screens outside the platform, for tests under an X display (Xvfb): the platform of
 * PlatformOutsideOsgi with the plug-in's activity handlers registered as its start does, and a
 * workbench without windows (made without its constructor, which needs the running platform): its
 * display runs the UI jobs, its theme's fonts and colours are the defaults, and it has no active
 * window. The offline store, a job of its own, stays off. As a Rule: the workbench and a shell for
 * each test; after it the jobs end (other tests wait for all jobs) and both go.
 */
public final class WorkbenchOutsideOsgi extends ExternalResource {

	private static Display display;

	private static Object workbench;

	private Shell shell;

	public Shell shell() {
		return shell;
	}

	@Override
	protected void before() throws Exception {
		Assume.assumeTrue("the screens' tests need an X display", System.getenv("DISPLAY") != null);
		if (display == null) {
			PlatformOutsideOsgi.load();
			ProcessRegisteredHandlers.process();
			OpenActivitiesConfig.INSTANCE.setProperty("activities.enable.offline", "false");
			display = Display.getDefault();
			workbench = OutsideOsgi.set(Workbench.class, made(Workbench.class), "display", display);
			OutsideOsgi.set(Workbench.class, workbench, "runEventLoop", true);
			FontRegistry fonts = new FontRegistry(display);
			ColorRegistry colors = new ColorRegistry(display);
			Object theme = Proxy.newProxyInstance(ITheme.class.getClassLoader(), new Class<?>[] { ITheme.class },
					(proxy, method, args) -> method.getName().equals("getFontRegistry") ? fonts
							: method.getName().equals("getColorRegistry") ? colors : null);
			WorkbenchThemeManager themes = made(WorkbenchThemeManager.class);
			OutsideOsgi.set(WorkbenchThemeManager.class, themes, "currentTheme", theme);
			OutsideOsgi.set(WorkbenchThemeManager.class, themes, "initialized", true);
			OutsideOsgi.set(WorkbenchThemeManager.class, null, "instance", themes);
		}
		OutsideOsgi.set(Workbench.class, null, "instance", workbench);
		shell = new Shell(display);
		shell.setSize(800, 600);
	}

	@Override
	protected void after() {
		waitFor("the jobs to end", () -> Job.getJobManager().isIdle());
		shell.dispose();
		waitFor("the jobs to end", () -> Job.getJobManager().isIdle());
		try {
			OutsideOsgi.set(Workbench.class, null, "instance", null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Made without its constructor. */
	private static <T> T made(Class<T> type) throws Exception {
		return type.cast(sun.reflect.ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(type, Object.class.getDeclaredConstructor()).newInstance());
	}

	/** Runs the UI until the condition holds (fails after 20 seconds). */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.timerExec(50, () -> {
				});
				display.sleep();
			}
		}
		assertTrue(what, condition.getAsBoolean());
	}

	/** The names of the rows of the shown lists within the control. */
	public static List<String> rows(Control control) {
		List<String> names = new ArrayList<String>();
		for (STable list : shown(control, STable.class)) {
			for (STableItem row : list.getItems()) {
				names.add(((NodeSummary) row.getData()).getName());
			}
		}
		return names;
	}

	/** Clicks the row of that name in the shown lists within the control. */
	public static void pick(Control control, String name) {
		for (STable list : shown(control, STable.class)) {
			for (STableItem row : list.getItems()) {
				if (((NodeSummary) row.getData()).getName().equals(name)) {
					list.select(row);
					Event click = new Event();
					click.item = list.getBody().getSelection()[0];
					list.getBody().notifyListeners(SWT.Selection, click);
				}
			}
		}
	}

	/** The shown controls of the type within the control, in the order they stand. */
	public static <T extends Control> List<T> shown(Control control, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (control.isVisible() && type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control.isVisible() && control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				found.addAll(shown(child, type));
			}
		}
		return found;
	}
}
