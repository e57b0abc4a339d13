/*
 * Stand-in for the host platform's API (mail client platform): a search engine that fetches an XML
 * answer for a query (through its fetch driver) and reads a result from each result tag (through
 * its result driver), and the total count its answer tells. The host's search box calls search.
 */
package com.ibm.rcp.search.engines.xml;

import com.ibm.rcp.search.engines.data.SearchLocation;
import com.ibm.rcp.search.engines.data.SearchQuery;
import com.ibm.rcp.search.engines.results.SearchResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class XMLSearchEngineDelegate {

	private int totalCount = -1;

	public abstract SearchLocation[] getLocations();

	/** The total count of results that the last search's answer told, -1 when it told none. */
	public int getTotalCount() {
		return totalCount;
	}

	protected abstract IXMLFetchDriver getFetchDriver();

	protected abstract IXMLResultDriver getResultDriver();

	/** The results of one page (from 0) of the query; none when the engine gives no URL or stream. */
	public List<SearchResult> search(SearchQuery query, int page) throws IOException {
		List<SearchResult> results = new ArrayList<>();
		IXMLFetchDriver fetchDriver = getFetchDriver();
		URL url = fetchDriver.getUrl(query, page);
		if (url == null)
			return results;
		InputStream in = fetchDriver instanceof IXMLAdvancedFetchDriver ? ((IXMLAdvancedFetchDriver) fetchDriver).getInputStream(url)
				: url.openStream();
		if (in == null)
			return results;
		NodeList tags;
		try (InputStream stream = in) {
			IXMLResultDriver resultDriver = getResultDriver();
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
			NodeList counts = document.getElementsByTagName(resultDriver.getCountTag());
			totalCount = counts.getLength() == 0 ? -1 : resultDriver.parseCount(new XMLResult((Element) counts.item(0)));
			tags = document.getElementsByTagName(resultDriver.getResultTag());
			for (int i = 0; i < tags.getLength(); i++) {
				SearchResult result = resultDriver.parseResult(new XMLResult((Element) tags.item(i)));
				if (result != null)
					results.add(result);
			}
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException(e);
		}
		return results;
	}
}
