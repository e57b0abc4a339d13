/*
 * Stand-in for the host platform's API (mail client platform): the base of a delegate that lists
 * documents from outside the mail store in the host's views (to-do, calendar). The view calls
 * listDocuments; the delegate gets its raw documents and maps them to document summaries, whose
 * columns it fills through the helpers here.
 */
package com.ibm.rcp.csiviews.providers;

import com.ibm.csi.types.BaseDocumentListingProfile;
import com.ibm.csi.types.DataType;
import com.ibm.csi.types.DocumentSummary;
import com.ibm.csi.types.FolderDesign;
import com.ibm.csi.types.ServiceException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public abstract class AbstractExternalContentDelegate {

	private IExternalRuntimeDocumentStore source;

	public List<?> listDocuments(IExternalRuntimeDocumentStore store, BaseDocumentListingProfile profile, FolderDesign design)
			throws ServiceException, SecurityException {
		source = store;
		return mapToDocumentSummaries(getExternalDocuments(store, profile), design);
	}

	protected abstract List getExternalDocuments(IExternalRuntimeDocumentStore store, BaseDocumentListingProfile profile)
			throws ServiceException, SecurityException;

	protected abstract List getExternalDocuments(IExternalRuntimeDocumentStore store, BaseDocumentListingProfile profile,
			boolean unread) throws ServiceException, SecurityException;

	protected abstract List mapToDocumentSummaries(List documents, FolderDesign folderDesign);

	/** The store whose documents are being listed. */
	protected IExternalRuntimeDocumentStore getSource() {
		return source;
	}

	/** This host's documents start with no columns, so there is nothing to set up. */
	protected void initDocSummary(DocumentSummary document) {
	}

	/** Sets the column's value; this host's views take any column, so it is always found. */
	protected boolean updateColumn(DocumentSummary document, String column, String value, Object format) {
		document.setColumnValue(column, value);
		return true;
	}

	/** The views show every column as text, so the type is not kept. */
	protected void updateColumnType(DocumentSummary document, String column, DataType type) {
	}

	/** The category of a date, sortable as text: yyyy-MM-dd, empty without a date. */
	protected void updateDateCategoryColumn(DocumentSummary document, String column, Date date) {
		document.setColumnValue(column, date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The category of a person: the name, empty without one. */
	protected void updateNameCategoryColumn(DocumentSummary document, String column, String name, String currentUserName) {
		document.setColumnValue(column, name == null ? "" : name); //$NON-NLS-1$
	}

	/** 0 high, 1 normal, 2 low, as the text of the priority column. */
	protected String getPriorityImageString(int priority) {
		return String.valueOf(priority);
	}
}
