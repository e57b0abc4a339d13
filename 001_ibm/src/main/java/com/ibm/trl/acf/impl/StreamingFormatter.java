/*
 * Passes every SAX and lexical event of a filter chain unchanged to the next stage, except the end
 * of an HTML void element, which it drops so that the serializer writes no closing tag such as
 * </br>. Start tags still go through, so an img element arrives downstream as a start event alone.
 * The formatter keeps no state beyond the fixed element set and the next stage.
 */
package com.ibm.trl.acf.impl;

import com.ibm.trl.acf.api.AbstractFilter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Stands between a filter chain and its serializer and shapes the events into HTML: the parser
 * reports an end for every element, but the empty elements of HTML, such as br and img, are
 * written without an end tag.
 */
public class StreamingFormatter implements AbstractFilter {

	/**
	 * Names are stored in lower case; endElement lowercases the local name before the lookup, so
	 * BR and br match alike.
	 */
	private static final Set EMPTY_ELEMENTS = new HashSet(Arrays.asList(new String[] { "area", "base",
			"basefont", "br", "col", "embed", "frame", "hr", "img", "input", "isindex", "link", "meta",
			"param", "source", "track", "wbr" }));

	/**
	 * Receives every forwarded event; set once by the constructor.
	 */
	private final AbstractFilter next;

	/**
	 * @param next the serializer.
	 */
	public StreamingFormatter(AbstractFilter next) {
		this.next = next;
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Only localName is checked, never qName: for an IMG element the start event reaches next
		// and its end is dropped, while for p both events reach next.
		if (!EMPTY_ELEMENTS.contains(localName.toLowerCase())) {
			next.endElement(uri, localName, qName);
		}
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		next.startElement(uri, localName, qName, atts);
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		next.characters(ch, start, length);
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		next.ignorableWhitespace(ch, start, length);
	}

	public void processingInstruction(String target, String data) throws SAXException {
		next.processingInstruction(target, data);
	}

	public void startDocument() throws SAXException {
		next.startDocument();
	}

	public void endDocument() throws SAXException {
		next.endDocument();
	}

	public void setDocumentLocator(Locator locator) {
		next.setDocumentLocator(locator);
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		next.startPrefixMapping(prefix, uri);
	}

	public void endPrefixMapping(String prefix) throws SAXException {
		next.endPrefixMapping(prefix);
	}

	public void skippedEntity(String name) throws SAXException {
		next.skippedEntity(name);
	}

	public void comment(char[] ch, int start, int length) throws SAXException {
		next.comment(ch, start, length);
	}

	public void startDTD(String name, String publicId, String systemId) throws SAXException {
		next.startDTD(name, publicId, systemId);
	}

	public void endDTD() throws SAXException {
		next.endDTD();
	}

	public void startEntity(String name) throws SAXException {
		next.startEntity(name);
	}

	public void endEntity(String name) throws SAXException {
		next.endEntity(name);
	}

	public void startCDATA() throws SAXException {
		next.startCDATA();
	}

	public void endCDATA() throws SAXException {
		next.endCDATA();
	}
}
