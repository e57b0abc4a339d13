/*
 * Stand-in for the host platform's paged table viewer: the content provider a paged tree viewer
 * asks for pages. The element whose content is wanted (the viewer's input for the top level, a
 * row's element for its children) is handed in through inputChanged before each page request.
 */
package com.ibm.rcp.jface.viewers;

import org.eclipse.jface.viewers.IContentProvider;

public interface ITreePagedContentProvider extends IContentProvider {

	boolean hasChildren(Object element);

	PagedContent getInitialPage(int pageSize) throws CpException;

	PagedContent getNextPage(int startIndex, int pageSize) throws CpException;
}
