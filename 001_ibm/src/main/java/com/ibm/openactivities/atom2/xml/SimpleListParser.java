/*
 * Collects the text of every li element from an XML stream into a String array, using a SAX parser
 * with a nested handler. The handler's constructor replaces the outer _stringList, so each parse
 * call starts from an empty list, and the handler must be built before the array is read back.
 * startElement switches text collection on at li, characters appends text while collection is on,
 * and endElement stores the buffered text and resets. For <ul><li>a</li><li>b</li></ul> the result
 * is {"a", "b"}.
 */
package com.ibm.openactivities.atom2.xml;

import com.ibm.openactivities.atom.exception.FeedException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SimpleListParser {
	/**
	 * Shared between parse and the handler; it stays null until a handler is constructed.
	 */
	List _stringList = null;

	/**
	 * * Parses the supplied XML and returns the text of each list item
	 * * @param in InputStream
	 * @param feedUrl URL
	 * @throws IOException
	 * @throws FeedException
	 * @return String[]
	 */
	public String[] parse(InputStream in, URL feedUrl) throws IOException, FeedException {
		StatementHandler handler = new StatementHandler();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(false);
			factory.setNamespaceAware(true);
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (Exception ex) {
				// Parser does not support these features
			}
			SAXParser parser = factory.newSAXParser();
			parser.parse(in, handler);
		} catch (Exception ex) {
			// Ignore
		}
		// Any parse failure is swallowed above, so this returns the items completed before the
		// failure, or an empty array.
		return (String[]) _stringList.toArray(new String[_stringList.size()]);
	}

	protected class StatementHandler extends DefaultHandler {
		StringBuffer _buffer = null;
		boolean _bCollectBuffer = false;

		/**
		 * Constructor
		 */
		public StatementHandler() {
			_stringList = new ArrayList();
			_buffer = new StringBuffer();
		}

		/**
		 * @see org.xml.sax.ContentHandler#startElement(String, String, String, Attributes)
		 */
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {

			if (localName.equals("li")) {
				_bCollectBuffer = true;
			}
		}

		/**
		 * @see org.xml.sax.ContentHandler#endElement(String, String, String)
		 */
		public void endElement(String uri, String localName, String qName) throws SAXException {

			if (localName.equals("li")) {
				_stringList.add(_buffer.toString());
				resetBuffer();
			}
		}

		/**
		 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
		 */
		public void characters(char[] ch, int start, int length) throws SAXException {
			// Text outside li is dropped, while text of child elements inside an li is kept,
			// because only the end of an li turns collection off.
			if (_bCollectBuffer) {
				_buffer.append(ch, start, length);
			}
		}

		private void resetBuffer() {
			_buffer.delete(0, _buffer.length());
			_bCollectBuffer = false;
		}
	}
}
