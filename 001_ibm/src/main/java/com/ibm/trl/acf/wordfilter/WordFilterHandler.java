/*
 * Passes every SAX event unchanged to the next handler, except character data. Character data is
 * run through a WordFilter and forwarded as the rewritten text. Each characters call is filtered
 * on its own, because filter clears its buffered tokens and matches at the end of each call, so a
 * phrase is matched only within the text of a single callback.
 */
package com.ibm.trl.acf.wordfilter;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class WordFilterHandler implements ContentHandler {

	private ContentHandler next;
	private WordFilter filter;
	
	public WordFilterHandler(ContentHandler next, WordFilterAutomata automata) {
		
		// A null automata is rejected by the WordFilter constructor.
		if (next == null) throw new NullPointerException();
			
		this.next = next;
		filter = new WordFilter(automata);
	}
	
	public void characters(char[] ch, int start, int length)
			throws SAXException 
	{
		CharArrayReader reader = new CharArrayReader(ch, start, length);
		CharArrayWriter writer = new CharArrayWriter();
		try {
			filter.filter(reader, writer);
		} catch (IOException e) {
			// The IOException is wrapped so it can leave a ContentHandler method.
			throw new SAXException(e);
		}
		
		// The rewritten text can differ in length from the input, so it is forwarded from offset 0
		// with its own length.
		ch = writer.toCharArray();
		next.characters(ch, 0, ch.length);
	}

	public void endDocument() throws SAXException {
		next.endDocument();
	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		next.endElement(namespaceURI, localName, qName);
	}

	public void endPrefixMapping(String prefix) throws SAXException {
		next.endPrefixMapping(prefix);
	}

	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
		// Ignorable whitespace is forwarded unfiltered.
		next.ignorableWhitespace(ch, start, length);
	}

	public void processingInstruction(String target, String data)
			throws SAXException {
		next.processingInstruction(target, data);
	}

	public void setDocumentLocator(Locator locator) {
		// Downstream locations refer to the source document, not to the rewritten text.
		next.setDocumentLocator(locator);
	}

	public void skippedEntity(String name) throws SAXException {
		next.skippedEntity(name);
	}

	public void startDocument() throws SAXException {
		next.startDocument();
	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		next.startElement(namespaceURI, localName, qName, atts);
	}

	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		next.startPrefixMapping(prefix, uri);
	}
}
