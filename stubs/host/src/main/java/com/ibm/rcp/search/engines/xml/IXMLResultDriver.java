/*
 * Stand-in for the host platform's API (mail client platform): how an XML search engine reads its
 * answer: the tag of each result, and a result from such a tag.
 */
package com.ibm.rcp.search.engines.xml;

import com.ibm.rcp.search.engines.results.SearchResult;

public interface IXMLResultDriver {

	String getResultTag();

	SearchResult parseResult(XMLResult result);
}
