/*
 * Creates nodes through ObjectHandlerDelegate on a server signed in by the SignedIn class rule,
 * after the handlers declared in this module's plugin.xml have been registered. results builds the
 * DisplayData a create dialog would return, and named and nodes read the activity back so a test
 * can compare its whole tree by name. Each test creates its own activity named Plan, so nodes made
 * by other tests stay out of its comparisons.
 */
package com.ibm.openactivities.client.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.openactivities.client.common.dialog.DisplayData;
import com.ibm.openactivities.client.common.dialog.DlgConst;
import com.ibm.openactivities.client.common.dialog.ResultObject;
import com.ibm.openactivities.client.common.handler.EntryCommentHandler;
import com.ibm.openactivities.client.common.handler.EntryHandler;
import com.ibm.openactivities.client.common.handler.RelatedActivityHandler;
import com.ibm.openactivities.client.common.handler.SectionHandler;
import com.ibm.openactivities.client.common.handler.ToDoHandlerTwoPointO;
import com.ibm.openactivities.client.common.service.OAService;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.DateHelper;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.FieldTextValue;
import com.ibm.openactivities.data.FieldUriValue;
import com.ibm.openactivities.data.NodeSummary;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.TreeMap;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Post an entry, a to-do, a comment, a section and an activity link, each through the handler
 * that this plug-in's activityHandlers contributions register; an entry from an entry template.
 */
public class CreateEntriesTest {

	@ClassRule
	public static final SignedIn SERVER = SignedIn.users("alice:pw", "bob:pw");

	private static OAService oa;

	/** The handlers registered as the plug-in does at start, from this module's plugin.xml. */
	@BeforeClass
	public static void registerHandlers() throws Exception {
		// The service is taken from the manager and shared by all tests.
		oa = OAServiceManager.getOAService();
		// The registry is only built when none exists yet, so an existing one is reused.
		if (RegistryFactory.getRegistry() == null) {
			// The same token creates the registry and authorizes the contribution added to it.
			Object token = new Object();
			IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), token, null);
			// Relative paths: the tests must run with the module's directory as the working
			// directory.
			try (InputStream xml = new FileInputStream("plugin.xml"); InputStream labels = new FileInputStream("plugin.properties")) {
				registry.addContribution(xml, ContributorFactorySimple.createContributor(ActivityshelfPlugin.PLUGIN_ID),
						false, "plugin.xml", new PropertyResourceBundle(labels), token);
			}
			// From here on the default registry is this one, for the handler processing that
			// follows.
			RegistryFactory.setDefaultRegistryProvider(() -> registry);
		}
		// Needs the registry set up above, or there would be no contributions to read handlers
		// from.
		ProcessRegisteredHandlers.process();
	}

	/** What a create dialog hands back: its fields by key. */
	private static DisplayData results(String... keysAndValues) {
		DisplayData data = new DisplayData(true);
		// Reads the arguments in key, value pairs; results("a", "1", "b", "2") adds two entries,
		// and an odd count fails on the missing value.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			data.addToResultMap(keysAndValues[i], new ResultObject(keysAndValues[i], keysAndValues[i + 1]));
		}
		return data;
	}

	/** The node of the activity with that name. */
	private static NodeSummary named(String activity, String name) {
		return SignedIn.named(oa.getNodesInActivity(activity), name);
	}

	/** Name, type and parent of each node of the activity. */
	private static Map<String, String> nodes(String activity) throws Exception {
		Map<String, String> nodes = new TreeMap<String, String>();
		for (NodeSummary node : oa.getNodesInActivity(activity).getNodes()) {
			// A node directly under the activity maps to its type alone; a nested one adds its
			// parent's name, e.g. "activities/entry in Budget". The TreeMap makes the comparison
			// independent of listing order, and a repeated name keeps only its last node.
			nodes.put(node.getName(), node.getType() + (activity.equals(node.getParentUuid()) ? "" : " in " + oa.getActivityNode(node.getParentUuid()).getName()));
		}
		return nodes;
	}

	@Test
	public void eachKindIsPostedThroughTheHandlerItsTypeRegisters() throws Exception {
		// No tags and an empty description.
		String activity = oa.createActivity("Plan", Collections.emptyList(), "", new String[0]);
		// Bob is made a member so the to-do below can be assigned to him.
		oa.addToACL(activity, new String[] { "bob@example.com" }, new String[0], new String[0]);
		assertEquals(Arrays.asList(EntryHandler.class, ToDoHandlerTwoPointO.class, EntryCommentHandler.class,
				SectionHandler.class, RelatedActivityHandler.class), Arrays.asList(
				ObjectHandlerDelegate.getObjectHandler("activities/entry").getClass(),
				ObjectHandlerDelegate.getObjectHandler("activities/task2.0").getClass(),
				ObjectHandlerDelegate.getObjectHandler("activities/reply").getClass(),
				ObjectHandlerDelegate.getObjectHandler("activities/section").getClass(),
				ObjectHandlerDelegate.getObjectHandler("activities/activitylink").getClass()));
		// the section handler posts its node under the type it was registered for
		assertEquals("activities/section", ObjectHandlerDelegate.getObjectHandler("activities/section").getType());

		ActivityNode section = new ActivityNode();
		section.setType("activities/section");
		section.setName("Budget");
		String sectionUuid = oa.createActivityNode(activity, section);
		// The section field places the entry inside the section created just above.
		ObjectHandlerDelegate.createActivitySynchronously(results(DlgConst.TITLE, "Numbers", DlgConst.TAGSK, "money, q3",
				DlgConst.MESSAGEK, "We spend 10k.", DlgConst.SECTIONFIELDCONSTANT, sectionUuid), "activities/entry", activity, activity);
		// The due date is given in the short date format that is read back at the end of the test.
		DisplayData todo = results(DlgConst.TASKK, "Book the venue", DlgConst.DUEDATEK, "12/24/26");
		for (AclEntry member : oa.getACLEntries(activity)) {
			if (member.getMemberProfile().getEmail().startsWith("bob")) {
				todo.setDefaultValue(DlgConst.ASSIGNEDTO, member.getMemberProfile());
			}
		}
		// Posted as activities/task2.0, but the expected map below reads it back as
		// activities/task.
		ObjectHandlerDelegate.createActivitySynchronously(todo, "activities/task2.0", activity, activity);
		String entry = named(activity, "Numbers").getUuid();
		// The reply's parent is the entry; the expected map shows it titled from the entry's name.
		ObjectHandlerDelegate.createActivitySynchronously(results(DlgConst.MESSAGEK, "Fine by me."), "activities/reply", entry, activity);

		Map<String, String> expected = new TreeMap<String, String>();
		expected.put("Budget", "activities/section");
		expected.put("Numbers", "activities/entry in Budget");
		expected.put("Book the venue", "activities/task");
		expected.put("Re: Numbers", "activities/reply in Numbers");
		assertEquals(expected, nodes(activity));
		NodeSummary saved = oa.getActivityNode(entry);
		// The tags text "money, q3" comes back as two tags.
		assertEquals(Arrays.asList("money", "q3"), Arrays.asList(saved.getTagNames()));
		assertEquals("We spend 10k.", saved.getDescription());
		NodeSummary booked = named(activity, "Book the venue");
		assertEquals("Bob", booked.getAssignedTo().getDisplayName());
		assertEquals("12/24/26", DateHelper.dateFormatShort.format(booked.getDueDate()));
	}

	@Test
	public void anActivityLinkIsReadBackAsALinkToItsActivity() throws Exception {
		String activity = oa.createActivity("Plan", Collections.emptyList(), "", new String[0]);
		String target = oa.createActivity("Website", Collections.emptyList(), "", new String[0]);
		ActivityNode link = new ActivityNode();
		link.setType("activities/activitylink");
		link.setName("Website");
		// The link's URI ends with the target activity's uuid, which the check below relies on.
		link.addField(new FieldUriValue("Bookmark", "Website", "/service/html/mainpage#activitypage%2C" + target));
		String uuid = oa.createActivityNode(activity, link, true);

		NodeSummary read = oa.getActivityNode(uuid);
		assertEquals("activities/activitylink", read.getType());
		assertTrue(((FieldUriValue) read.getFields().get(0)).getUriValue().endsWith(target));
		// No node listed in the activity may report itself as an activity, the link included.
		for (NodeSummary listed : oa.getNodesInActivity(activity).getNodes()) {
			assertTrue(listed.getName(), !listed.isActivity());
		}
	}

	@Test
	public void anEntryFromATemplateStartsWithTheTemplatesFields() throws Exception {
		String activity = oa.createActivity("Plan", Collections.emptyList(), "", new String[0]);
		// The template is created as a node of the activity and then read back as the summary a
		// user would choose.
		ActivityNode template = new ActivityNode();
		template.setType("application/activitynode+template");
		template.setName("Status report");
		template.addField(new FieldTextValue("Progress", "What was done", "text/plain"));
		String templateUuid = oa.createActivityNode(activity, template);
		NodeSummary chosen = oa.getActivityNode(templateUuid);

		EntryHandler handler = (EntryHandler) ObjectHandlerDelegate.getObjectHandler("activities/entry");
		// Fills the dialog's default values from the chosen template's fields.
		DisplayData shown = ObjectHandlerDelegate.setInitialTemplateValues(chosen, new DisplayData(), handler);
		DisplayData saved = results(DlgConst.TITLE, "Week 51");
		// Copies each default into the results unchanged, as if the user confirmed the dialog
		// without editing it.
		for (Object key : shown.getDefaultValues().keySet()) {
			saved.addToResultMap((String) key, new ResultObject((String) key, shown.getDefaultValue((String) key)));
		}
		ObjectHandlerDelegate.createActivitySynchronously(saved, "activities/entry", activity, activity);

		// The new entry must carry the template's Progress field with its text.
		FieldTextValue progress = (FieldTextValue) named(activity, "Week 51").getFields("Progress").get(0);
		assertEquals("What was done", progress.getShortText());
	}
}
