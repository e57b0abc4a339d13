package com.ibm.openactivities.client.notes85.calendar;

import static org.junit.Assert.assertEquals;

import com.ibm.csi.types.DocumentSummary;
import com.ibm.csi.types.FindByKeyProfile;
import com.ibm.openactivities.client.common.OutsideOsgi;
import com.ibm.rcp.csiviews.providers.IExternalRuntimeDocumentStore;

import java.util.GregorianCalendar;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;

public class ActivitiesCalendarExternalContentDelegateTest {

	@ClassRule
	public static final OutsideOsgi SIGNED_IN = new OutsideOsgi();

	/** The calendar shows the user's open to-dos on their due dates, those of the asked range only. */
	@Test
	public void showsTheOpenToDosDueInTheRange() throws Exception {
		// A minimal store: the delegate gets only an id and the user's display name.
		IExternalRuntimeDocumentStore store = new IExternalRuntimeDocumentStore() {
			public String getUniqueId() {
				return "activities";
			}

			public String getCurrentUserName() {
				return "Alice Allen";
			}
		};
		// GregorianCalendar months count from zero, so the range runs from 1 May to 1 June 2030.
		FindByKeyProfile may = new FindByKeyProfile(new GregorianCalendar(2030, 4, 1).getTime(), new GregorianCalendar(2030, 5, 1).getTime());
		List<?> entries = new ActivitiesCalendarExternalContentDelegate().listDocuments(store, may, null);
		assertEquals(1, entries.size());
		DocumentSummary hall = (DocumentSummary) entries.get(0);
		assertEquals("Book the hall", hall.getColumnValue("AGGREGATEDSUBJECT$"));
		assertEquals(hall.getDisplayStartDate(), OutsideOsgi.service().getActivityNode(hall.getUrl().substring("activities://".length())).getDueDate());
	}
}
