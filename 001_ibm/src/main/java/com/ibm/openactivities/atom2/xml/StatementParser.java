/*
 * Reads statement elements from an XML stream into Statement objects, using a SAX parser and a
 * nested handler. Each statement element starts a new Statement and takes its id attribute as the
 * uuid. Subject text becomes the subject, and a property element supplies the predicate, target
 * type and target value. The statement is added to the list when its element closes. The handler
 * constructor replaces _statementList, so each parse starts empty, and the handler must exist
 * before the array is built.
 */
package com.ibm.openactivities.atom2.xml;

import com.ibm.openactivities.atom.exception.FeedException;
import com.ibm.openactivities.atom.util.DateHelper;
import com.ibm.openactivities.data.Statement;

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

public class StatementParser {
	List _statementList = null;

	/**
	 * * Parses the supplied XML and returns an array of Statement objects
	 * * @param in InputStream
	 * @param feedUrl URL
	 * @throws IOException
	 * @throws FeedException
	 * @return Statement[]
	 */
	public Statement[] parse(InputStream in, URL feedUrl) throws IOException, FeedException {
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
		// Exceptions are swallowed, so a bad integer or date ends parsing and returns only the
		// statements whose closing tag was already reached.
		return (Statement[]) _statementList.toArray(new Statement[_statementList.size()]);
	}

	protected class StatementHandler extends DefaultHandler {
		StringBuffer _buffer = null;
		boolean _bCollectBuffer = false;
		/**
		 * Set at each statement start and cleared at its end; subject and property events write
		 * into it, so they are only expected inside a statement.
		 */
		Statement _currentStatement;

		/**
		 * Constructor
		 */
		public StatementHandler() {
			_statementList = new ArrayList();
			_buffer = new StringBuffer();
		}

		/**
		 * @see org.xml.sax.ContentHandler#startElement(String, String, String, Attributes)
		 */
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			if (localName.equals("statement")) {
				_currentStatement = new Statement();
				String id = atts.getValue("id");
				if (id != null) _currentStatement.setUuid(id);
			} else if (localName.equals("subject")) {
				_bCollectBuffer = true;
			} else if (localName.equals("property")) {
				String predicate = atts.getValue("name");
				if (predicate != null) _currentStatement.setPredicate(predicate);
				// Target types: 0 string, 1 integer, 2 date, 3 member, 4 uri
				String type = atts.getValue("type");
				// A missing type means string; an unrecognized value calls no setter, which leaves
				// the target type as the Statement was created or last set.
				if (type == null) _currentStatement.setTargetType(Statement.TargetType.STRING);
				else if (type.equalsIgnoreCase("string")) _currentStatement.setTargetType(Statement.TargetType.STRING);
				else if (type.equalsIgnoreCase("integer")) _currentStatement.setTargetType(Statement.TargetType.INTEGER);
				else if (type.equalsIgnoreCase("date")) _currentStatement.setTargetType(Statement.TargetType.DATE);
				else if (type.equalsIgnoreCase("member")) _currentStatement.setTargetType(Statement.TargetType.MEMBER);
				else if (type.equalsIgnoreCase("uri")) _currentStatement.setTargetType(Statement.TargetType.URI);
				_bCollectBuffer = true;
			}
		}

		/**
		 * @see org.xml.sax.ContentHandler#endElement(String, String, String)
		 */
		public void endElement(String uri, String localName, String qName) throws SAXException {

			if (localName.equals("statement")) {
				_statementList.add(_currentStatement);
				_currentStatement = null;
			} else if (localName.equals("subject")) {
				_currentStatement.setSubject(_buffer.toString());
				resetBuffer();
			} else if (localName.equals("property")) {
				// Only integer and date are converted; string, member and uri all fall to the
				// default branch and keep the raw text.
				switch (_currentStatement.getTargetType()) {
					case Statement.TargetType.INTEGER: {
						String temp = _buffer.toString();
						// The text is trimmed first, so "\n 42 \n" becomes 42; non-numeric text
						// throws NumberFormatException, which ends the parse.
						_currentStatement.setTargetInt(new Integer(temp.trim()));
						break;
					}
					case Statement.TargetType.DATE: {
						try {
							String temp = _buffer.toString();
							_currentStatement.setTargetDate(DateHelper.parse(temp.trim()));
						} catch (FeedException e) {
							// Wrapping in SAXException lets the date failure leave the SAX
							// callback, which may only throw SAXException; parse then swallows it.
							throw new SAXException(e);
						}
						break;
					}
					default: {
						// The text is not trimmed, so whitespace around the value is kept.
						_currentStatement.setTarget(_buffer.toString());
						break;
					}
				}
				// Clears the buffer and stops collection, so the next subject or property starts
				// empty.
				resetBuffer();
			}
		}

		/**
		 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
		 */
		public void characters(char[] ch, int start, int length) throws SAXException {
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
