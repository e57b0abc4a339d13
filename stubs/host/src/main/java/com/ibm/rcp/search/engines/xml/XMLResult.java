/*
 * Stand-in for the host platform's API (mail client platform): an element of a search engine's XML
 * answer. Tags are found among the element's descendants by their name as written (with prefix);
 * a missing tag's or attribute's value is "".
 */
package com.ibm.rcp.search.engines.xml;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLResult {

	private final Element element;

	XMLResult(Element element) {
		this.element = element;
	}

	public String getTagValue(String tag) {
		XMLResult node = getTagNode(tag);
		return node == null ? "" : node.element.getTextContent(); //$NON-NLS-1$
	}

	/** The first such tag, null when there is none. */
	public XMLResult getTagNode(String tag) {
		NodeList nodes = element.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : new XMLResult((Element) nodes.item(0));
	}

	public XMLResult[] getTagNodes(String tag) {
		NodeList nodes = element.getElementsByTagName(tag);
		XMLResult[] results = new XMLResult[nodes.getLength()];
		for (int i = 0; i < results.length; i++)
			results[i] = new XMLResult((Element) nodes.item(i));
		return results;
	}

	public String getAttributeValue(String name) {
		return element.getAttribute(name);
	}
}
