/*
 * Stand-in for the host platform's API (mail client platform): where an XML search engine fetches a
 * page (numbered from 0) of results for a query.
 */
package com.ibm.rcp.search.engines.xml;

import com.ibm.rcp.search.engines.data.SearchQuery;

import java.net.URL;

public interface IXMLFetchDriver {

	URL getUrl(SearchQuery query, int page);

	int getPageSize();

	/** The kind of fetch; this host fetches every kind the same way. */
	int getType();
}
