/*
 * Stand-in for the host platform's API (mail client platform): how the search box shows a result:
 * its image, and the values of its display properties in order.
 */
package com.ibm.rcp.search.ui;

import com.ibm.siapi.search.Result;

import org.eclipse.swt.graphics.Image;

public interface ISearchResultLabelProvider {

	Image getDisplayImage(Result result);

	int[] getDisplayProperties();

	String getDisplayValue(Result result, int property);
}
