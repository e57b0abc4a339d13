/*
 * Stand-in for the host platform's paged table viewer: one page of content from a paged content
 * provider: its elements, where they start in the whole content, and how many elements the whole
 * content has.
 */
package com.ibm.rcp.jface.viewers;

import java.util.Date;

public class PagedContent {

	private Object[] objects = new Object[0];
	private int totalObjectCount;
	private int startingOffset;
	private Date sourceLastModified;

	public Object[] getObjects() {
		return objects;
	}

	public void setObjects(Object[] objects) {
		this.objects = objects;
	}

	public int getTotalObjectCount() {
		return totalObjectCount;
	}

	public void setTotalObjectCount(int totalObjectCount) {
		this.totalObjectCount = totalObjectCount;
	}

	public int getStartingOffset() {
		return startingOffset;
	}

	public void setStartingOffset(int startingOffset) {
		this.startingOffset = startingOffset;
	}

	public void setSourceLastModified(Date sourceLastModified) {
		this.sourceLastModified = sourceLastModified;
	}
}
