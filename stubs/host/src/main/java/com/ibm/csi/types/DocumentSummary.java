/*
 * Stand-in for the host platform's API (mail client platform): a listed document (a mail, a to-do, a
 * calendar entry): its address, the date it shows at and its columns. Its key, position, end date,
 * source and read state are not used by this host's views, so they are not kept.
 */
package com.ibm.csi.types;

import com.ibm.csi.keys.IDocumentKey;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DocumentSummary {

	private String url;

	private String runtimeUrl;

	private Date displayStartDate;

	private final Map<String, String> columns = new HashMap<>();

	public String getUrl() {
		return url;
	}

	/** This host keeps complete addresses only, so the address is the same either way. */
	public String getUrl(boolean forceCompleteURL) {
		return url;
	}

	public String getRuntimeUrl() {
		return runtimeUrl;
	}

	public void setUrl(String url, String runtimeUrl) {
		this.url = url;
		this.runtimeUrl = runtimeUrl;
	}

	/** This host lists documents only, no category rows. */
	public boolean isCategory() {
		return false;
	}

	public void setDisplayStartDate(Date date) {
		displayStartDate = date;
	}

	public Date getDisplayStartDate() {
		return displayStartDate;
	}

	public String getColumnValue(String column) {
		return columns.get(column);
	}

	public void setColumnValue(String column, String value) {
		columns.put(column, value);
	}

	public void setDBUrl(String dbUrl) {
	}

	public void setDocumentKey(IDocumentKey documentKey) {
	}

	public void setPosition(CollectionPosition position) {
	}

	public void setDisplayEndDate(Date date) {
	}

	public void setUnread(boolean unread) {
	}

	public void setResponse(boolean response) {
	}
}
