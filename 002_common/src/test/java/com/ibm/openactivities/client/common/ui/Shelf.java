package com.ibm.openactivities.client.common.ui;

import com.ibm.openactivities.client.common.SignedIn;
import com.ibm.openactivities.data.NodeSummary;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * What the sidebar list tests share: a server with one activity of each kind that the lists tell
 * apart, alice signed in, and the content provider asked for a page as the sidebar's viewer asks.
 */
final class Shelf {

	private Shelf() {
	}

	/** The seeded server (bulk more plain activities of alice's), alice signed in. */
	static SignedIn signedIn(int bulk) {
		OffsetDateTime now = OffsetDateTime.now();
		StringBuilder seed = new StringBuilder("<seed><user login='alice' password='pw'/><user login='bob' password='pw'/>"
				+ "<activity owner='alice' title='Plan' priority='3000' members='bob'>"
				+ "<node type='section' title='Budget'><node type='entry' title='Numbers'/></node>"
				+ "<node type='entry' title='Kick-off'/>"
				+ "<node type='todo' title='Draft' assignedto='alice' due='" + now + "'/>"
				+ "<node type='todo' title='Minutes' assignedto='alice' due='" + now.minusDays(2) + "'/>"
				+ "<node type='todo' title='Later' assignedto='alice' due='" + now.plusDays(8) + "'/>"
				+ "<node type='todo' title='Booked' assignedto='alice' completed='true' due='" + now.minusDays(3) + "'/></activity>"
				+ "<activity owner='alice' title='Web' priority='2000'/>"
				+ "<activity owner='alice' title='Lunch'/>"
				+ "<activity owner='alice' title='Launch' completed='true'/>"
				+ "<activity owner='alice' title='Noise' priority='0'/>"
				+ "<activity owner='alice' title='Meeting' template='true'/>"
				+ "<activity owner='alice' title='Old' deleted='true'/>"
				+ "<activity owner='bob' title='Open house' public='reader'/>");
		for (int i = 1; i <= bulk; i++) {
			seed.append("<activity owner='alice' title='Bulk ").append(i).append("' completed='true'/>");
		}
		return SignedIn.seed(seed.append("</seed>").toString());
	}

	/** The provider with the input the sidebar's viewer sets for a view ("flat", "sectionview", ...). */
	static ActivityShelfContentProvider provider(String view, Object input) {
		ActivityShelfContentProvider provider = new ActivityShelfContentProvider();
		ActivityShelfCollectionModel model = new ActivityShelfCollectionModel();
		model.setInput(new TableViewerInput(view, input));
		provider.inputChanged(null, null, model);
		return provider;
	}

	/** The first page of a list. */
	static Object[] page(String view, Object input) throws Exception {
		return provider(view, input).getInitialPage(30).getObjects();
	}

	static List<String> names(Object[] rows) {
		List<String> names = new ArrayList<String>();
		for (Object row : rows) {
			names.add(row instanceof NodeSummary ? ((NodeSummary) row).getName() : ((ICategory) row).getName());
		}
		return names;
	}

	static NodeSummary named(Object[] rows, String name) {
		for (Object row : rows) {
			if (row instanceof NodeSummary && name.equals(((NodeSummary) row).getName())) {
				return (NodeSummary) row;
			}
		}
		throw new AssertionError(name + " not in " + names(rows));
	}
}
