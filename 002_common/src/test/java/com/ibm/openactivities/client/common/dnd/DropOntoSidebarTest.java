/*
 * Tests drops onto the sidebar by handing each dropped object and its target to a new
 * AMObjectUIEventManager, which chooses among the handlers contributed to the ObjectDropHandler
 * extension point. The server is seeded once for the class with alice's Plan, which holds the
 * section Budget and the entry Notes. Every test shares that server, so nodes and activities
 * created by a drop remain for later tests; that is why lookups go by title afresh each time. drop
 * joins all jobs, so the server is read only after the work the drop scheduled has finished.
 */
package com.ibm.openactivities.client.common.dnd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.lconn.client.service.LCDelegate;
import com.ibm.openactivities.client.common.ObjectDropHandler;
import com.ibm.openactivities.client.common.SignedIn;
import com.ibm.rcp.swt.dnd.URIDescriptor;
import com.ibm.openactivities.client.common.eventmanagers.AMObjectUIEventManager;
import com.ibm.openactivities.client.common.events.AMObjectUIEvent;
import com.ibm.openactivities.client.common.preferences.PlatformOutsideOsgi;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.data.Field;
import com.ibm.openactivities.data.FieldFileValue;
import com.ibm.openactivities.data.FieldUriValue;
import com.ibm.openactivities.data.NodeSummary;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Drop onto the sidebar (a file, a URL, a mail, a node; a person's address) through the drop handlers
 * that plugin.xml contributes to the ObjectDropHandler extension point, as the sidebar hands a drop
 * to its event manager.
 */
public class DropOntoSidebarTest {

	@ClassRule
	public static final SignedIn SERVER = SignedIn.seed("<seed><user login='alice' password='pw'/>"
			+ "<activity owner='alice' title='Plan'><node type='section' title='Budget'/><node type='entry' title='Notes'/></activity>"
			+ "</seed>");

	@BeforeClass
	public static void load() throws Exception {
		// The handler lookup in the third test reads plugin.xml contributions from Platform's
		// extension registry, which this load provides.
		PlatformOutsideOsgi.load();
	}

	private static NodeSummary activity(String name) {
		return SignedIn.named(OAServiceManager.getOAService().getActivities(0, 50), name);
	}

	/**
	 * Searches only Plan, nested nodes included. It returns null when no title matches, as the
	 * size-limit test expects.
	 */
	private static NodeSummary node(String name) {
		return SignedIn.named(OAServiceManager.getOAService().getNodesInActivity(activity("Plan").getUuid()), name);
	}

	private static void drop(Object data, NodeSummary target) throws Exception {
		// The event's source is a bare Object. The data and the target (null for a drop on no
		// activity) are what choose the handler.
		new AMObjectUIEventManager().objectDropped(new AMObjectUIEvent(new Object(), target, data, null));
		Job.getJobManager().join(null, null);
	}

	/**
	 * Writes a 22-byte text and then grows the file to the requested length without writing the
	 * extra bytes. A length below 22, such as 0, leaves the text as it is. Each file gets its own
	 * temp folder, so a name can be reused.
	 */
	private static String file(String name, long length) throws Exception {
		File file = new File(Files.createTempDirectory("drop").toFile(), name);
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			out.write("Minutes of the review.".getBytes(StandardCharsets.UTF_8));
			out.setLength(Math.max(length, out.length()));
		}
		return file.getPath();
	}

	@Test
	public void aFileAUrlAndANodeDroppedOnTheSidebarLandInTheActivity() throws Exception {
		NodeSummary plan = activity("Plan");
		// A String array of paths is treated as a file drop; the new entry's first field is the
		// attached file.
		drop(new String[] { file("review.txt", 0) }, plan);
		Field attached = node("review.txt").getFields().get(0);
		assertEquals("review.txt", ((FieldFileValue) attached).getFileName());

		// A plain String is taken as a URL. Its entry is found by scanning every node's URI
		// fields, since its title is not checked here.
		drop("http://www.example.com/docs", plan);
		List<String> links = new ArrayList<String>();
		for (NodeSummary entry : OAServiceManager.getOAService().getNodesInActivity(plan.getUuid()).getNodes()) {
			for (Field field : entry.getFields()) {
				if (field instanceof FieldUriValue) {
					links.add(((FieldUriValue) field).getUriValue());
				}
			}
		}
		assertTrue(links.contains("http://www.example.com/docs"));

		// a mail document of the host's inbox (its address and subject) becomes an entry holding the mail
		File mail = new File(Files.createTempDirectory("inbox").toFile(), "meeting.eml");
		Files.write(mail.toPath(), "From: bob@example.com\nSubject: Budget meeting\n\nThe notes.\n".getBytes(StandardCharsets.UTF_8));
		Constructor<URIDescriptor> link = URIDescriptor.class.getDeclaredConstructor(URI.class, String.class);
		link.setAccessible(true); // the host's link transfer makes them
		// The notes URI carries the local path of the .eml file, and the new entry is found by the
		// subject, which is also the descriptor's label.
		drop(new URIDescriptor[] { link.newInstance(new URI("notes://" + mail.toURI().getRawPath()), "Budget meeting") }, plan);
		assertEquals("activities/email", node("Budget meeting").getType());

		// A selection of nodes dropped on a section moves them under it.
		drop(new StructuredSelection(node("Notes")), node("Budget"));
		assertEquals(node("Budget").getUuid(), node("Notes").getParentUuid());

		// a file dropped on no activity makes one named after it
		drop(new String[] { file("launch-plan.txt", 0) }, null);
		assertEquals("launch-plan.txt", activity("launch-plan.txt").getName());

		// links dropped together on no activity all go to the one that the first of them makes
		drop(new URIDescriptor[] { link.newInstance(new URI("http://www.example.com/agenda"), "Agenda"),
				link.newInstance(new URI("http://www.example.com/minutes"), "Minutes") }, null);
		// Only Agenda made an activity; Minutes went into it, so that activity holds both entries.
		assertNull(activity("Minutes"));
		assertEquals(2, OAServiceManager.getOAService().getNodesInActivity(activity("Agenda").getUuid()).getNodes().length);
	}

	@Test
	public void aFileOverTheServersLimitOrAFolderIsNotSent() throws Exception {
		// Fetches the server's file size settings first, so the limit read next is the server's
		// limit.
		LCDelegate.persistFileSizeConfigFromServer();
		long limit = LCDelegate.getInstance().getFileSizeConfig().getFileSizeLimit();
		assertTrue(limit > 0);
		// A file one byte over the limit creates no entry.
		drop(new String[] { file("huge.mp4", limit + 1) }, activity("Plan"));
		assertNull(node("huge.mp4"));

		// a folder among the dropped files is skipped and the files after it are still sent
		drop(new String[] { Files.createTempDirectory("folder").toString(), file("after.txt", 0) }, activity("Plan"));
		assertEquals("after.txt", ((FieldFileValue) node("after.txt").getFields().get(0)).getFileName());
	}

	@Test
	public void theHandlerIsChosenByTheDroppedObjectAndTheTarget() throws Exception {
		List<ObjectDropHandler> handlers = new ArrayList<ObjectDropHandler>();
		for (IConfigurationElement element : Platform.getExtensionRegistry()
				.getConfigurationElementsFor("com.ibm.openactivities.client.common.ObjectDropHandler")) {
			// The handlers are kept in registry order. The test takes index 2 as the members
			// handler and index 3 as the node handler, so the contribution order matters.
			handlers.add(new ObjectDropHandler(element));
		}
		assertEquals(4, handlers.size());
		ObjectDropHandler members = handlers.get(2);
		ObjectDropHandler nodes = handlers.get(3);
		NodeSummary plan = activity("Plan");
		// A mailto link in HTML suits the members handler; a list of file paths does not.
		assertTrue(members.isTarget("<a href=\"mailto:bob@example.com\">Bob</a>", plan));
		assertFalse(members.isTarget(new String[] { "/tmp/a" }, plan));
		// The node handler accepts a selection even with no target, but it rejects plain text and
		// null data.
		assertTrue(nodes.isTarget(new StructuredSelection(plan), null));
		assertFalse(nodes.isTarget("text", plan));
		assertFalse(nodes.isTarget(null, plan));

		// a person is dropped as mailto links; other text names nobody
		MembersDropHandler people = new MembersDropHandler();
		// Both quote styles and upper-case tags are read, and the addresses come back in link
		// order.
		assertArrayEquals(new String[] { "bob@example.com", "carol@example.com" }, people.getContactList(
				"<a href=\"mailto:bob@example.com\">Bob</a>, <A HREF='mailto:carol@example.com'>Carol</A>"));
		// Text with no mailto link gives null, not an empty array.
		assertNull(people.getContactList("http://www.example.com/"));
	}
}
