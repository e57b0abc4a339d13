package com.ibm.trl.acf.impl;

import com.ibm.trl.acf.api.AbstractFilter;

import java.io.IOException;
import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * The last stage of a filter chain: writes the document events it receives back out as HTML.
 * Text and attribute values are escaped; the text of script and style elements, which HTML reads
 * literally, is written as it came.
 */
public class StreamingSerializer implements AbstractFilter {

	private final Writer writer;

	/** Depth inside script and style elements. */
	private int rawTextDepth = 0;

	/**
	 * @param writer where the document is written.
	 */
	public StreamingSerializer(Writer writer) {
		this.writer = writer;
	}

	/**
	 * Formats a start tag, for example &lt;a href="x"&gt;. An attribute is named by its qualified
	 * name, or by its local name where it has none.
	 */
	public static String formatStartTag(String name, Attributes attributeList) {
		StringBuffer buf = new StringBuffer("<").append(name);
		if (attributeList != null) {
			for (int i = 0; i < attributeList.getLength(); i++) {
				String value = attributeList.getValue(i);
				buf.append(' ').append(nameOf(attributeList.getQName(i), attributeList.getLocalName(i)));
				buf.append("=\"").append(escape(value.toCharArray(), 0, value.length())).append('"');
			}
		}
		return buf.append('>').toString();
	}

	/**
	 * Escapes the characters that would otherwise be read as markup: &amp;, &lt;, &gt; and the
	 * double quote.
	 */
	public static String escape(char[] ch, int start, int length) {
		StringBuffer buf = new StringBuffer(length);
		for (int i = start; i < start + length; i++) {
			char c = ch[i];
			switch (c) {
			case '&':
				buf.append("&amp;");
				break;
			case '<':
				buf.append("&lt;");
				break;
			case '>':
				buf.append("&gt;");
				break;
			case '"':
				buf.append("&quot;");
				break;
			default:
				buf.append(c);
			}
		}
		return buf.toString();
	}

	private static String nameOf(String qName, String localName) {
		return (qName == null || qName.length() == 0) ? localName : qName;
	}

	private static boolean isRawText(String name) {
		return name.equalsIgnoreCase("script") || name.equalsIgnoreCase("style");
	}

	private void write(String s) throws SAXException {
		try {
			writer.write(s);
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		String name = nameOf(qName, localName);
		write(formatStartTag(name, atts));
		if (isRawText(name)) {
			rawTextDepth++;
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		String name = nameOf(qName, localName);
		write("</" + name + ">");
		if (isRawText(name) && rawTextDepth > 0) {
			rawTextDepth--;
		}
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		write(rawTextDepth > 0 ? new String(ch, start, length) : escape(ch, start, length));
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		write(new String(ch, start, length));
	}

	public void processingInstruction(String target, String data) throws SAXException {
		write("<?" + target + (data == null || data.length() == 0 ? "" : " " + data) + ">");
	}

	public void comment(char[] ch, int start, int length) throws SAXException {
		write("<!--" + new String(ch, start, length) + "-->");
	}

	public void startDTD(String name, String publicId, String systemId) throws SAXException {
		StringBuffer buf = new StringBuffer("<!DOCTYPE ").append(name);
		if (publicId != null) {
			buf.append(" PUBLIC \"").append(publicId).append('"');
		} else if (systemId != null) {
			buf.append(" SYSTEM");
		}
		if (systemId != null) {
			buf.append(" \"").append(systemId).append('"');
		}
		write(buf.append('>').toString());
	}

	public void endDocument() throws SAXException {
		try {
			writer.flush();
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	public void startDocument() {
	}

	public void setDocumentLocator(Locator locator) {
	}

	public void startPrefixMapping(String prefix, String uri) {
	}

	public void endPrefixMapping(String prefix) {
	}

	public void skippedEntity(String name) {
	}

	public void endDTD() {
	}

	public void startEntity(String name) {
	}

	public void endEntity(String name) {
	}

	public void startCDATA() {
	}

	public void endCDATA() {
	}
}
