package com.ibm.openactivities.client.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.SignedIn;
import com.ibm.openactivities.client.common.preferences.PlatformOutsideOsgi;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.NodeSummary;

import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Copy link, forward link and reply by e-mail, through what the context menu's items call:
 * its getCopyUrls for the selection, Utilities.notifyUsingEmail and ObjectHandlerDelegate.replyByEmail.
 * The menu itself and the hand-over to the desktop's mail program need a display, so the menu is made
 * without its widgets and the mailto links are read where they are handed over. Open in browser
 * builds its address inside the menu's action, next to the launch, and is not reached here.
 */
public class CopyForwardReplyLinkTest {

	@ClassRule
	public static final SignedIn SERVER = SignedIn.seed("<seed><user login='alice' password='pw'/><user login='bob' password='pw'/>"
			+ "<activity owner='alice' title='Plan' members='bob'><node type='entry' title='Draft' author='bob' description='First cut'/>"
			+ "<node type='entry' title='Re: Draft'/><node type='entry' title='Q&amp;A #1'/></activity><activity owner='alice' title='Solo'/></seed>");

	private static final String SERVICE = "http://activities-alice.test/activities/service/html/";

	@BeforeClass
	public static void load() throws Exception {
		PlatformOutsideOsgi.load();
	}

	private static NodeSummary activity(String name) {
		return SignedIn.named(OAServiceManager.getOAService().getActivities(0, 50), name);
	}

	private static NodeSummary entry(String name) {
		return SignedIn.named(OAServiceManager.getOAService().getNodesInActivity(activity("Plan").getUuid()), name);
	}

	/** The forward link's mailto, as notifyUsingEmail hands it to its launch job. */
	private static String forwarded(NodeSummary node) throws Exception {
		final List<Job> scheduled = new ArrayList<Job>();
		IJobChangeListener listener = new JobChangeAdapter() {
			public void scheduled(IJobChangeEvent event) {
				scheduled.add(event.getJob());
			}
		};
		Job.getJobManager().addJobChangeListener(listener);
		try {
			Utilities.notifyUsingEmail(node);
		} finally {
			Job.getJobManager().removeJobChangeListener(listener);
		}
		// outside the workbench the launch job ends without launching; its link is the text it holds
		for (Job job : scheduled) {
			for (java.lang.reflect.Field field : job.getClass().getDeclaredFields()) {
				if ("Utilities.notifyUsingEmail.launchProgram".equals(job.getName()) && field.getType() == StringBuffer.class) {
					field.setAccessible(true);
					return field.get(job).toString();
				}
			}
		}
		throw new AssertionError("no mail launched");
	}

	/** The reply's mailto, as replyByEmail logs it; the log handler stops it before the mail program. */
	private static String replied(NodeSummary node) {
		final List<String> mailto = new ArrayList<String>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				if ("info.objecthandler.reply.by.email.mailto".equals(record.getMessage())) {
					mailto.add((String) record.getParameters()[0]);
					throw new IllegalStateException("no mail program here");
				}
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger logger = ActivityshelfPlugin.getLogger();
		Level level = logger.getLevel();
		logger.setLevel(Level.INFO);
		logger.setUseParentHandlers(false);
		logger.addHandler(handler);
		try {
			ObjectHandlerDelegate.replyByEmail(node);
		} finally {
			logger.removeHandler(handler);
			logger.setUseParentHandlers(true);
			logger.setLevel(level);
		}
		return mailto.get(0);
	}

	@Test
	public void theLinksOfAnActivityAndAnEntryAreCopiedForwardedAndRepliedTo() throws Exception {
		NodeSummary plan = activity("Plan");
		NodeSummary draft = entry("Draft");
		ContextMenu menu = (ContextMenu) sun.reflect.ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(ContextMenu.class, Object.class.getDeclaredConstructor()).newInstance();
		ISelectionProvider viewer = (ISelectionProvider) Proxy.newProxyInstance(ISelectionProvider.class.getClassLoader(),
				new Class<?>[] { ISelectionProvider.class }, (proxy, method, args) -> null);
		menu.selectionChanged(new SelectionChangedEvent(viewer, new StructuredSelection(new Object[] { plan, "not a node", draft })));
		String line = System.getProperty("line.separator");
		assertEquals(SERVICE + "activityview?activityUuid=" + plan.getUuid() + line + SERVICE + "entry?uuid=" + draft.getUuid() + line,
				menu.getCopyUrls());

		// alice forwards: every member but herself is mailed the entry's link and description
		String forward = forwarded(draft);
		assertTrue(forward, forward.startsWith("mailto:bob@example.com?subject=Activity%3A+Draft&body="));
		assertTrue(forward, forward.contains(URLEncoder.encode(SERVICE + "entry?uuid=" + draft.getUuid() + "\n", "UTF-8")));
		assertTrue(forward, forward.endsWith(URLEncoder.encode("First cut\n\n", "UTF-8")));

		// the reply goes to the author, with the node's id in the copy to the server's mail-in address
		assertEquals("mailto:bob@example.com?subject=Re: Draft&cc=\"(id=" + draft.getUuid() + "=id)\" <activities@activities-alice.test>",
				replied(draft));
	}

	@Test
	public void aLoneMemberIsMailedThoughItIsTheUserAnEmptyDescriptionIsLeftEmptyAndAReplyIsPrefixedOnce() throws Exception {
		NodeSummary solo = activity("Solo");
		String forward = forwarded(solo);
		assertTrue(forward, forward.startsWith("mailto:alice@example.com?subject=Activity%3A+Solo&body="));
		// the link, then its empty description
		assertTrue(forward, forward.endsWith(URLEncoder.encode(SERVICE + "activityview?activityUuid=" + solo.getUuid() + "\n\n\n", "UTF-8")));

		assertTrue(replied(entry("Re: Draft")).startsWith("mailto:alice@example.com?subject=Re: Draft&cc="));
		// "&" and "#" would end the subject of the link
		assertTrue(replied(entry("Q&A #1")).startsWith("mailto:alice@example.com?subject=Re: Q%26A %231&cc="));
	}
}
