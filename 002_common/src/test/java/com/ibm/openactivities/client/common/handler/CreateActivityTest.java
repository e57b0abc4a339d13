/*
 * Drives ActivityHandler.createActivityNode with the fields the new activity dialog would return,
 * then reads the server back through the shared OAService to check what was stored. The helpers
 * build a DisplayData from key and value pairs, map an activity's access list to display name and
 * role, and find an activity by name. The class rule seeds two users and one template activity
 * holding a section and a to-do. The service is fetched once before any test and all tests use it.
 */
package com.ibm.openactivities.client.common.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.openactivities.client.common.SignedIn;
import com.ibm.openactivities.client.common.dialog.DisplayData;
import com.ibm.openactivities.client.common.dialog.DlgConst;
import com.ibm.openactivities.client.common.dialog.ResultObject;
import com.ibm.openactivities.client.common.service.OAService;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.NodeSummary;

import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/** Create an activity with members, priority and tags; one from a template. */
public class CreateActivityTest {

	@ClassRule
	public static final SignedIn SERVER = SignedIn.seed("<seed><user login='alice' password='pw' name='Alice'/><user login='bob' password='pw' name='Bob'/>"
			+ "<activity owner='alice' title='Kick-off' template='true' tags='kickoff' members='bob'>"
			+ "<node type='section' title='Goals'/><node type='todo' title='Name the team'/></activity></seed>");

	private static OAService oa;

	@BeforeClass
	public static void service() {
		oa = OAServiceManager.getOAService();
	}

	/** What the new activity dialog hands back: its fields by key. */
	private static DisplayData results(String... keysAndValues) {
		DisplayData data = new DisplayData(true);
		// Arguments are read in pairs, key then value, so ("A", "x", "B", "y") adds two results;
		// an odd count throws on the missing value.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			data.addToResultMap(keysAndValues[i], new ResultObject(keysAndValues[i], keysAndValues[i + 1]));
		}
		return data;
	}

	private static Map<String, String> members(String activity) {
		// A TreeMap sorts by display name, so toString gives a fixed order to compare against; two
		// members sharing a display name would keep only the later role.
		Map<String, String> roles = new TreeMap<String, String>();
		for (AclEntry entry : oa.getACLEntries(activity)) {
			roles.put(entry.getMemberProfile().getDisplayName(), entry.getRole());
		}
		return roles;
	}

	private static NodeSummary activityNamed(String name) {
		// Returns the first activity in the signed-in user's list whose name matches exactly, or
		// null when none does.
		for (NodeSummary node : oa.getActivities().getNodes()) {
			if (node.getName().equals(name)) {
				return node;
			}
		}
		return null;
	}

	@Test
	public void anActivityIsCreatedWithItsMembersPriorityAndTags() throws Exception {
		ActivityHandler handler = new ActivityHandler();
		// The share field is a display name followed by an address in angle brackets and a
		// trailing comma; the high setting is expected to store priority 3000.
		String uuid = handler.createActivityNode(results(DlgConst.ACTIVITYK, "Launch plan",
				DlgConst.SHAREWITHK, "Bob <bob@example.com>,", DlgConst.TAGSK, "launch, marketing",
				DlgConst.PRIORITY_SETTING, DlgConst.PRIORITY_HIGH_SETTING), null, null);

		NodeSummary created = oa.getActivityNode(uuid);
		assertEquals("Launch plan", created.getName());
		assertEquals(3000, created.getPriority());
		assertArrayEquals(new String[] { "launch", "marketing" }, created.getTagNames());
		// The handler keeps the node it created, so getNode must carry the same uuid the call
		// returned.
		assertEquals(uuid, handler.getNode().getUuid());
		assertEquals("{Alice=owner, Bob=member}", members(uuid).toString());
	}

	@Test
	public void anActivityWithoutANameIsNotCreated() throws Exception {
		int before = oa.getActivities().getNodes().length;
		// With tags but no title the handler returns null, and the count taken before must be
		// unchanged, so nothing reached the server.
		assertNull(new ActivityHandler().createActivityNode(results(DlgConst.TAGSK, "nameless"), null, null));
		assertEquals(before, oa.getActivities().getNodes().length);
	}

	@Test
	public void anActivityFromATemplateTakesItsEntriesAndTheChosenTagsButNoDueDate() throws Exception {
		// The seed holds exactly one template, so index 0 is it.
		String template = oa.getTemplateActivities().getNodes()[0].getUuid();
		DisplayData chosen = results(DlgConst.ACTIVITYK, "Apollo", DlgConst.TAGSK, "moon",
				DlgConst.DUEDATEK, "", DlgConst.PRIORITY_SETTING, DlgConst.PRIORITY_MEDIUM_SETTING);
		// The template choice and its two flags are set as default values rather than results: the
		// template's tags are to be copied, its members are not.
		chosen.setDefaultValue(DlgConst.TEMPLATE_SELECTION_UUID, template);
		chosen.setDefaultValue(DlgConst.USE_TMPLT_TAGS, Boolean.TRUE);
		chosen.setDefaultValue(DlgConst.USE_TMPLT_MEMBERS, Boolean.FALSE);
		// Created from a template, the call returns null rather than a uuid, so the copy is looked
		// up by name afterwards.
		assertNull(new ActivityHandler().createActivityNode(chosen, null, null));

		NodeSummary copy = activityNamed("Apollo");
		// The chosen tag comes first and the template's follows; medium is stored as 2000; an
		// empty due date leaves none; only the owner remains since template members were declined.
		assertArrayEquals(new String[] { "moon", "kickoff" }, copy.getTagNames());
		assertEquals(2000, copy.getPriority());
		assertNull(copy.getDueDate());
		assertEquals("{Alice=owner}", members(copy.getUuid()).toString());
		Map<String, String> entries = new TreeMap<String, String>();
		for (NodeSummary node : oa.getNodesInActivity(copy.getUuid()).getNodes()) {
			entries.put(node.getName(), node.getType());
		}
		// The template's to-do arrives as type activities/task; the TreeMap keys by name, so the
		// two entries print in name order.
		assertEquals("{Goals=activities/section, Name the team=activities/task}", entries.toString());
	}
}
