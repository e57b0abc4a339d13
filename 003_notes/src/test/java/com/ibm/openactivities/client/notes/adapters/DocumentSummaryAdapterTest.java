package com.ibm.openactivities.client.notes.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.csi.types.DocumentSummary;

import org.junit.Test;

public class DocumentSummaryAdapterTest {

	private static DocumentSummary document(String url) {
		DocumentSummary d = new DocumentSummary();
		// The runtime address is made distinct from the address, so the wrapper is seen to keep
		// both; with a null address it is "null?runtime".
		d.setUrl(url, url + "?runtime");
		return d;
	}

	/** Only mail documents (notes:// addresses, any case) get the popup actions. */
	@Test
	public void adaptsNotesDocumentsOnly() {
		DocumentSummaryAdapter adapter = new DocumentSummaryAdapter();
		Object adapted = adapter.getAdapter(document("NOTES://server/db.nsf/0/1"), FilteredDocumentSummary.class);
		assertEquals("NOTES://server/db.nsf/0/1", ((FilteredDocumentSummary) adapted).getUrl(true));
		assertEquals("NOTES://server/db.nsf/0/1?runtime", ((FilteredDocumentSummary) adapted).getRuntimeUrl());
		assertNull(adapter.getAdapter(document("http://example.com/"), FilteredDocumentSummary.class));
		assertNull(adapter.getAdapter(document(null), FilteredDocumentSummary.class));
		assertNull(adapter.getAdapter("notes://server/db.nsf", FilteredDocumentSummary.class));
	}
}
