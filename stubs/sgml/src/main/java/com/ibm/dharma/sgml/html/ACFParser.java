/*
 * Stand-in for com.ibm.dharma.sgml.html.ACFParser (the HTML parser of the active content filter),
 * which no registry serves: hands on to the NekoHTML SAX parser and reports the document to the
 * content and lexical handlers as SAX events, balanced, with names in the case asked for.
 */
package com.ibm.dharma.sgml.html;

import com.ibm.dharma.sgml.ErrorLogListener;
import com.ibm.dharma.sgml.ParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.XMLString;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParseException;
import org.cyberneko.html.HTMLConfiguration;
import org.cyberneko.html.parsers.SAXParser;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

public class ACFParser {

	/** NekoHTML's name cases, by the numbers the setters take: 0 as written, 1 lower, 2 upper. */
	private static final String[] CASES = { "match", "lower", "upper" };

	private int tagCase = -1;
	private int defaultTagCase = 0;
	private int attrNameCase = 0;
	private boolean preserveWhitespace = true;
	private boolean keepAsFragment = false;
	private final List<ErrorLogListener> listeners = new ArrayList<ErrorLogListener>();
	private ContentHandler contentHandler;
	private LexicalHandler lexicalHandler;

	/** Case of element names: 0 as written, 1 lower case, 2 upper case. */
	public void setTagCase(int tagCase) {
		this.tagCase = tagCase;
	}

	/** Case of element names while no tag case is set. */
	public void setDefaultTagCase(int defaultTagCase) {
		this.defaultTagCase = defaultTagCase;
	}

	/** Case of attribute names: 0 as written, 1 lower case, 2 upper case. */
	public void setAttrNameCase(int attrNameCase) {
		this.attrNameCase = attrNameCase;
	}

	/** When false, text made only of white space is reported as ignorable white space. */
	public void setPreserveWhitespace(boolean preserveWhitespace) {
		this.preserveWhitespace = preserveWhitespace;
	}

	/**
	 * When true, input without an html element stays a fragment: no html, head or body elements
	 * are added around it.
	 */
	public void setKeepAsFragment(boolean keepAsFragment) {
		this.keepAsFragment = keepAsFragment;
	}

	public void addErrorLogListener(ErrorLogListener listener) {
		listeners.add(listener);
	}

	public void setContentHandler(ContentHandler handler) {
		contentHandler = handler;
	}

	public void setLexicalHandler(LexicalHandler handler) {
		lexicalHandler = handler;
	}

	public void parse(Reader reader) throws ParseException, SAXException, IOException {
		parse(new XMLInputSource(null, null, null, reader, null));
	}

	/** The encoding is taken from the document's own marks (byte order mark, meta charset). */
	public void parse(InputStream is) throws ParseException, SAXException, IOException {
		parse(new XMLInputSource(null, null, null, is, null));
	}

	private void parse(XMLInputSource source) throws ParseException, SAXException, IOException {
		SAXParser parser = new SAXParser() {
			{
				((HTMLConfiguration) fConfiguration).setErrorHandler(listeners.isEmpty() ? null : new ErrorForwarder());
			}

			public void characters(XMLString text, Augmentations augs) throws XNIException {
				if (!preserveWhitespace && text.toString().trim().length() == 0) {
					ignorableWhitespace(text, augs);
				} else {
					super.characters(text, augs);
				}
			}
		};
		parser.setFeature("http://cyberneko.org/html/features/report-errors", !listeners.isEmpty());
		parser.setFeature("http://cyberneko.org/html/features/balance-tags/document-fragment", keepAsFragment);
		parser.setProperty("http://cyberneko.org/html/properties/names/elems", CASES[tagCase >= 0 ? tagCase : defaultTagCase]);
		parser.setProperty("http://cyberneko.org/html/properties/names/attrs", CASES[attrNameCase]);
		parser.setContentHandler(contentHandler);
		if (lexicalHandler != null) {
			parser.setProperty("http://xml.org/sax/properties/lexical-handler", lexicalHandler);
		}
		try {
			parser.parse(source);
		} catch (XNIException e) {
			// A handler's own SAXException comes back as it was thrown; anything else is the parser's.
			if (e.getException() instanceof SAXException) {
				throw (SAXException) e.getException();
			}
			throw new ParseException(e.getMessage(), e);
		}
	}

	/** Passes the parser's messages on to the error log listeners. */
	private class ErrorForwarder implements XMLErrorHandler {
		public void warning(String domain, String key, XMLParseException e) {
			log(ErrorLogListener.WARNING, e);
		}

		public void error(String domain, String key, XMLParseException e) {
			log(ErrorLogListener.ERROR, e);
		}

		public void fatalError(String domain, String key, XMLParseException e) {
			log(ErrorLogListener.FATAL_ERROR, e);
			throw e;
		}

		private void log(int type, XMLParseException e) {
			String msg = e.getLineNumber() + ":" + e.getColumnNumber() + ": " + e.getMessage();
			for (ErrorLogListener listener : listeners) {
				listener.errorLog(type, msg);
			}
		}
	}
}
