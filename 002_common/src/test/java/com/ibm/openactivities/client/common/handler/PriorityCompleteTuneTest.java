package com.ibm.openactivities.client.common.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.openactivities.client.common.SignedIn;
import com.ibm.openactivities.client.common.service.OAService;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeSummary;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Priority; mark complete and incomplete; tune out and in. The activity's context menu items
 * (ActivityHandler's Mark Complete/Incomplete, ChangePriorityMenuCreator's High ... Tune Out) hand
 * these calls on to the service; their icons need a display, so the calls are made as they make them.
 */
public class PriorityCompleteTuneTest {

	@ClassRule
	public static final SignedIn SERVER = SignedIn.seed("<seed><user login='alice' password='pw'/><user login='bob' password='pw'/>"
			+ "<activity owner='alice' title='Plan' members='bob'/><activity owner='bob' title='Bobs' members='alice'/>"
			+ "</seed>");

	@Test
	public void completeIncompleteTuneOutAndBackToHigh() throws Exception {
		OAService oa = OAServiceManager.getOAService();
		NodeSummary plan = SignedIn.named(oa.getActivities(0, 50), "Plan");
		oa.markActivityComplete(plan.getUuid());
		assertEquals(1, SignedIn.named(oa.getCompletedActivities(0, 50), "Plan").getCompletedState());
		oa.markActivityIncomplete(plan.getUuid());
		assertEquals(0, oa.getCompletedActivities(0, 50).getNodes().length);

		oa.changeActivityPriority(plan, 0);
		assertEquals("Plan", oa.getTunedoutActivities(0, 50).getNodes()[0].getName());
		oa.changeActivityPriority(plan, 3000);
		assertEquals(0, oa.getTunedoutActivities(0, 50).getNodes().length);
		assertEquals(3000, SignedIn.named(oa.getActivities(0, 50), "Plan").getPriority());
	}

	@Test
	public void onlyTheOwnerIsOfferedMarkComplete() throws Exception {
		NodeCollection mine = OAServiceManager.getOAService().getActivities(0, 50);
		assertTrue(Utilities.isOwner(SignedIn.named(mine, "Plan")));
		assertFalse(Utilities.isOwner(SignedIn.named(mine, "Bobs")));
	}
}
