/*
 * Filters SAX events from XHTML content and forwards the kept ones to a TransformerHandler, which
 * writes them to an OutputStream as UTF-8 XML with no declaration and no indentation. Elements the
 * sanitization policy rejects lose their start and end tags, but their character data is still
 * passed through. Kept elements first have disallowed attributes removed, and then their
 * URI-bearing attributes are resolved through the parse context. The constructor starts the output
 * document, and finish must be called to end it.
 */
package com.ibm.openactivities.atom2.xml;

import com.ibm.openactivities.atom.parser.IParseContext;
import com.ibm.openactivities.atom.parser.utils.ISanitizationPolicy;

import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class XhtmlHandler extends DefaultHandler {

	private IParseContext parseContext = null;
	private TransformerHandler handler = null;
	private ISanitizationPolicy cleaner = ISanitizationPolicy.INSTANCE;

	/**
	 * Rewrites an attribute for each (element, attribute) pair in URI_ELEMENTS that matches this
	 * element, ignoring case. A value that begins with javascript: after trimming and lowercasing,
	 * such as " JavaScript:x", becomes about:blank. Any other value is replaced by
	 * parseContext.resolveURL(url).toString(). An img element matches three pairs, so its
	 * longdesc, src and usemap are each handled.
	 */
	private Attributes resolveURIs(String elementName, Attributes attributes) {
		AttributesImpl attrs = new AttributesImpl(attributes);

		for (int i = 0; i < URI_ELEMENTS.length; i += 2) {
			if (URI_ELEMENTS[i].equalsIgnoreCase(elementName)) {
				for (int j = 0; j < attrs.getLength(); j++) {
					if (attrs.getLocalName(j).equalsIgnoreCase(URI_ELEMENTS[i + 1])) {

						String url = attrs.getValue(j);
						if (url.trim().toLowerCase().startsWith("javascript:")) {
							attrs.setValue(j, "about:blank");
						} else {
							try {
								attrs.setValue(j, parseContext.resolveURL(url).toString());
							} catch (Exception ex) {
								// Use what was there and continue
							}
						}
					}
				}
			}
		}

		return attrs;
	}

	// The elements and the attributes in those elements that may contain relative URI.
	// These are in element, attribute pairs.
	private static final String[] URI_ELEMENTS = { "a", "href",
		// Hyperlink
		"area", "href",
		// Client-side image map (follows a)
		"blockquote", "cite",
		// Block quotation
		"del", "cite",
		// Deleted text
		"form", "action",
		// Server form
		"img", "longdesc",
		// Image description
		"img", "src",
		// Image
		"img", "usemap",
		// Client-side image map (follows a)
		"input", "src",
		// Button image
		"input", "usemap",
		// Client-side image map (follows a)
		"ins", "cite",
		// Inserted text
		"q", "cite" // Inline quotation
	};

	public XhtmlHandler(IParseContext parseContext, OutputStream out) {
		super();
		this.parseContext = parseContext;
		initHandler(out);
	}

	private void initHandler(OutputStream out) {
		try {
			SAXTransformerFactory factory = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
			handler = factory.newTransformerHandler();

			Transformer transformer = handler.getTransformer();
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "no");

			handler.setResult(new StreamResult(out));

			// Opens the output document here, so events forwarded later land inside it; any setup
			// exception is ignored.
			handler.startDocument();
		} catch (Exception ex) {
			// Ignore
		}
	}

	public void finish() {
		try {
			// Ends the document that initHandler opened.
			handler.endDocument();
		} catch (Exception ex) {
			// Ignore
		}
	}

	/**
	 * Forwarded unconditionally, so text inside a rejected element still reaches the output.
	 */
	public void characters(char ch[], int start, int length) throws SAXException {
		handler.characters(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (cleaner.acceptableElement(localName)) {
			handler.endElement(uri, localName, qName);
		}
	}

	private Attributes stripAttributes(Attributes attributes) throws SAXException {
		AttributesImpl attrs = new AttributesImpl(attributes);

		// Walk backwards so removals do not shift the indexes still to be checked
		for (int i = attributes.getLength() - 1; i >= 0; i--) {
			if (!cleaner.acceptableAttribute(attributes.getLocalName(i))) {
				attrs.removeAttribute(i);
			}
		}

		return attrs;
	}

	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
		if (cleaner.acceptableElement(localName)) {
			// Attributes are stripped before URI resolution, so only attributes the policy accepts
			// are rewritten.
			Attributes attrs = stripAttributes(attributes);
			attrs = resolveURIs(localName, attrs);
			handler.startElement(namespaceURI, localName, qName, attrs);
		}
	}

	public void endPrefixMapping(String prefix) throws SAXException {
		handler.endPrefixMapping(prefix);
	}

	public void startPrefixMapping(String prefix, String namespaceURI) throws SAXException {
		handler.startPrefixMapping(prefix, namespaceURI);
	}

}
