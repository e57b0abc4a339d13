/*
 * Covers two things: a content provider refetching after a refresh, and HistoryHandler's back and
 * forward moves. Each history item is built against the handler, and building it records it as the
 * newest move, so the order of the constructor calls is the history. The tests share a seed with
 * no bulk activities.
 */
package com.ibm.openactivities.client.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.openactivities.client.common.SignedIn;
import com.ibm.openactivities.client.common.components.ActivityPanel;
import com.ibm.openactivities.client.common.components.ActivityPanel.DisplayMode;
import com.ibm.openactivities.client.common.components.ActivityPanel.DisplayType;
import com.ibm.openactivities.client.common.history.HistoryHandler;
import com.ibm.openactivities.client.common.history.OpenActivityHistoryItem;
import com.ibm.openactivities.client.common.history.ShowViewHistoryItem;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.data.NodeSummary;

import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;

/** Refresh the sidebar; go back and forward in its history. */
public class RefreshHistoryTest {

	@ClassRule
	public static final SignedIn SERVER = Shelf.signedIn(0);

	@Test
	public void aRefreshShowsNewActivitiesAndHistoryGoesBackAndForth() throws Exception {
		ActivityShelfContentProvider provider = Shelf.provider("flat", "myactivities");
		Object[] shown = provider.getInitialPage(30).getObjects();
		NodeSummary plan = Shelf.named(shown, "Plan");
		// "Retro" is created only after the first page was read, so it can appear only if the
		// refreshed page is fetched again.
		OAServiceManager.getOAService().createActivity("Retro", null, "", new String[0]);
		// Flags the next getInitialPage as a refresh; the page then holds one row more than
		// before.
		provider.setRefreshOperation(true);
		assertEquals(shown.length + 1, Shelf.names(provider.getInitialPage(30).getObjects()).size());

		// The handler is used without a panel here.
		HistoryHandler history = new HistoryHandler((ActivityPanel) null);
		new ShowViewHistoryItem(history, DisplayType.MY_ACTIVITIES);
		new OpenActivityHistoryItem(history, plan, DisplayMode.SECTIONS);
		new ShowViewHistoryItem(history, DisplayType.TRASH);
		// After three items, one step back lands on Plan, with My Activities behind it and Trash
		// ahead.
		history.prev();
		assertEquals(DisplayType.MY_ACTIVITIES.getDisplayName(), history.getPrevDescription());
		assertEquals(DisplayType.TRASH.getDisplayName(), history.getNextDescription());
		history.prev();
		assertFalse(history.hasPrev());
		// Two steps forward return to Trash, the last item; its previous description is the
		// activity's name.
		history.next();
		history.next();
		assertFalse(history.hasNext());
		assertEquals("Plan", history.getPrevDescription());
	}

	@Test
	public void aRefreshFetchesTheRowsAboveTheTopRowOnce() throws Exception {
		ActivityShelfContentProvider provider = Shelf.provider("flat", "all");
		// With a refresh page size of 5 and a page of 3, the refreshed call returns 5 + 3 = 8
		// rows; the next call is no longer a refresh and returns 3.
		provider.setRefreshPageSize(5);
		provider.setRefreshOperation(true);
		assertEquals(8, provider.getInitialPage(3).getObjects().length);
		assertEquals(3, provider.getInitialPage(3).getObjects().length);
	}

	@Test
	public void aNewViewAfterGoingBackDropsTheForwardOnesAndTheButtonsHearEveryMove() {
		HistoryHandler history = new HistoryHandler((ActivityPanel) null);
		List<String> heard = new ArrayList<String>();
		history.addPrevNextListener(e -> heard.add(e.getProperty()));
		new ShowViewHistoryItem(history, DisplayType.MY_ACTIVITIES);
		new ShowViewHistoryItem(history, DisplayType.TRASH);
		// The second prev has nowhere to go, since My Activities is the first item.
		history.prev();
		history.prev();
		// Completed is added right after My Activities, so the forward item, Trash, is dropped.
		new ShowViewHistoryItem(history, DisplayType.COMPLETED);
		assertFalse(history.hasNext());
		assertTrue(history.hasPrev());
		assertEquals(DisplayType.MY_ACTIVITIES.getDisplayName(), history.getPrevDescription());
		// For these five calls the listener is told four times.
		assertEquals(4, heard.size());
	}
}
