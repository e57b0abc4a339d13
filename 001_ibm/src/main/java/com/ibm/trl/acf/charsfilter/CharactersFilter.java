/*
 * Buffers the character data the parser reports and hands it to the next filter as a single
 * characters call. characters only appends to the shared writer. Document and element start and
 * end, prefix mappings, ignorable whitespace, processing instructions, skipped entities and the
 * locator first flush that buffer through processCharacters and then forward their own event, so
 * pending text reaches the next filter ahead of the event that followed it. Comment, CDATA, DTD
 * and entity events are forwarded straight to next with no flush.
 */
package com.ibm.trl.acf.charsfilter;

import com.ibm.trl.acf.api.AbstractFilter;
import com.ibm.trl.acf.api.Filter;
import com.ibm.trl.acf.impl.FilterRule;

import java.io.CharArrayWriter;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * A filter which collects the characters produced by the parser and passes
 * them on as a single block.
 * 
 * 
 */
public class CharactersFilter extends Filter {
	/**
	 * Holds the text received since the last flush; only processCharacters empties it.
	 */
	private CharArrayWriter writer = new CharArrayWriter();

	public CharactersFilter(AbstractFilter next, FilterRule filterRule,
			Boolean isProcess) {
		super(next, filterRule, isProcess);
	}

	/**
	 * Flushes the last pending text before the end of the document is passed on.
	 */
	public void endDocument2() throws SAXException {
		processCharacters();
		if (next != null)
			next.endDocument();
	}

	public void endElement2(String uri, String localName, String name)
			throws SAXException {
		processCharacters();
		if (next != null)
			next.endElement(uri, localName, name);
	}

	public void startDocument2() throws SAXException {
		processCharacters();
		if (next != null)
			next.startDocument();
	}

	public void startElement2(String uri, String localName, String name,
			Attributes attributeList, List applicableRules) throws SAXException {
		processCharacters();
		if (next != null)
			next.startElement(uri, localName, name, attributeList);
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Appends without forwarding, so text split over several parser calls, such as "ab" then
		// "cd", reaches the next filter as one "abcd" call at the next flush.
		writer.write(ch, start, length);
	}

	public void endPrefixMapping(String prefix) throws SAXException {
		processCharacters();
		if (next != null)
			next.endPrefixMapping(prefix);
	}

	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
		processCharacters();
		if (next != null)
			next.ignorableWhitespace(ch, start, length);
	}

	public void processingInstruction(String target, String data)
			throws SAXException {
		processCharacters();
		if (next != null)
			next.processingInstruction(target, data);
	}

	public void setDocumentLocator(Locator locator) {
		// setDocumentLocator cannot throw SAXException, so a failure while flushing is dropped
		// here.
		try {
			processCharacters();
		} catch (SAXException se) {
			// Ignore
		}
		if (next != null)
			next.setDocumentLocator(locator);
	}

	public void skippedEntity(String name) throws SAXException {
		processCharacters();
		if (next != null)
			next.skippedEntity(name);
	}

	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		processCharacters();
		if (next != null)
			next.startPrefixMapping(prefix, uri);
	}

	private void processCharacters() throws SAXException {
		if (writer.size() == 0)
			// If there is nothing to put downstream return without calling.
			return;
		// With no next filter the buffered text is discarded, since the reset below still runs.
		if (next != null) {
			char[] input = writer.toCharArray();
			next.characters(input, 0, input.length);
		}
		// Resetting keeps the same text from being sent again at the next flush.
		writer.reset();
	}

	public void comment(char[] ch, int start, int length) throws SAXException {
		this.next.comment(ch, start, length);
	}

	public void endCDATA() throws SAXException {
		this.next.endCDATA();
	}

	public void endDTD() throws SAXException {
		this.next.endDTD();
	}

	public void endEntity(String name) throws SAXException {
		this.next.endEntity(name);
	}

	public void startCDATA() throws SAXException {
		this.next.startCDATA();
	}

	public void startDTD(String name, String publicId, String systemId)
			throws SAXException {
		this.next.startDTD(name, publicId, systemId);
	}

	public void startEntity(String name) throws SAXException {
		this.next.startEntity(name);
	}
}
