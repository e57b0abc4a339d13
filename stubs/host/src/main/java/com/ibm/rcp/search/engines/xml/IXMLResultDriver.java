/*
 * Stand-in for the host platform's API (mail client platform): how an XML search engine reads its
 * answer: the tag of each result, and a result from such a tag; the tag that holds the total count
 * of results, and the count from such a tag (-1 when it tells none).
 */
package com.ibm.rcp.search.engines.xml;

import com.ibm.rcp.search.engines.results.SearchResult;

public interface IXMLResultDriver {

	String getResultTag();

	SearchResult parseResult(XMLResult result);

	String getCountTag();

	int parseCount(XMLResult result);
}
