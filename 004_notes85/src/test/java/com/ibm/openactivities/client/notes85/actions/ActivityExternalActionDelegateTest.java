package com.ibm.openactivities.client.notes85.actions;

import static org.junit.Assert.assertEquals;

import com.ibm.csi.runtime.types.IRuntimeFolder;
import com.ibm.csi.types.UserAction;
import com.ibm.openactivities.client.common.OutsideOsgi;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.rcp.csiviews.viewpart.CSIViewPart;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;

import org.eclipse.swt.widgets.Composite;
import org.junit.ClassRule;
import org.junit.Test;

public class ActivityExternalActionDelegateTest {

	@ClassRule
	public static final OutsideOsgi SIGNED_IN = new OutsideOsgi();

	private static void act(String name, String url, String parameter, Object value) throws Exception {
		UserAction action = new UserAction();
		action.setName(name);
		action.setParameter("url", url);
		action.setParameter(parameter, value);
		CSIViewPart view = new CSIViewPart() {
			public void refresh(IRuntimeFolder folder) {
			}

			public void createPartControl(Composite parent) {
			}

			public void setFocus() {
			}
		};
		new ActivityExternalActionDelegate().executeAction(view, new IRuntimeFolder() {
		}, action);
	}

	/** The change runs in a background job; waits up to ten seconds for the server to hold it. */
	private static void awaitEquals(Object expected, Callable<Object> onServer) throws Exception {
		for (int i = 0; i < 100 && !expected.equals(onServer.call()); i++) {
			Thread.sleep(100);
		}
		assertEquals(expected, onServer.call());
	}

	/** Marking complete, a new due date and a new priority from the to-do view reach the server. */
	@Test
	public void actionsFromTheViewsReachTheServer() throws Exception {
		NodeRetrievalOptions todos = new NodeRetrievalOptions();
		todos.setAssignedTo(new String[] { "alice@example.com" });
		NodeSummary todo = OutsideOsgi.service().getTodos(todos).getNodes()[0];
		String id = todo.getUuid();
		String url = "activities://" + id;

		act("$Internal Mark URL Complete", url, "unused", null);
		awaitEquals(1 - todo.getCompletedState(), () -> OutsideOsgi.service().getActivityNode(id).getCompletedState());

		Date due = new GregorianCalendar(2031, 0, 2, 12, 0).getTime();
		act("$Internal Change Date", url, "duedate", due);
		awaitEquals(due, () -> OutsideOsgi.service().getActivityNode(id).getDueDate());

		// the view's high (3) is the activities' high
		act("$Internal Set Note Attribute Value", url, "priority", "3");
		awaitEquals(3000, () -> OutsideOsgi.service().getActivity(todo.getActivityUuid()).getPriority());
		// the to-do shows the priority it was given (its activity's)
		awaitEquals(3000, () -> OutsideOsgi.service().getTodos(todos).getNodes()[0].getPriority());
	}
}
