package com.ibm.trl.acf.canonicalizer;

import com.ibm.trl.acf.api.AbstractFilter;
import com.ibm.trl.acf.api.Filter;
import com.ibm.trl.acf.impl.FilterRule;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This filter supports the decoding of data URLs, URL encoded values, entity
 * references and removal of whitespace.
 * 
 * 
 */
public class C14NFilter extends Filter {
	/**
	 * Our logger.
	 */
	private static Logger logger = Logger.getLogger("com.ibm.trl.acf.impl");
	/**
	 * The name of this class, used in logging.
	 */
	private static String CLS = C14NFilter.class.getName();
	private static final String DATASCHEMA = "dataschema";
	private static final String URL = "url";
	private static final String ENTITY_REFERENCE = "entityreference";

	private static final String WHITESPACE = "whitespace";
	private static final String ALL = "all";

	private String removedContent = null;
	private final String CONTENTTYPE = "UTF-8";
	private boolean dataSchema = false;
	private boolean url = false;
	private boolean entityReference = false;
	private boolean whitespace = false;

	/**
	 * @param next
	 *            - Filter to be called next.
	 * @param filterRule
	 *            - FilterRule object that contains the rule entries for this
	 *            filter.
	 * @param isProcess
	 *            - Boolean if true indicates data we sent to the filter (i.e.
	 *            something in the request or response matches at least one
	 *            rule.
	 */
	public C14NFilter(AbstractFilter next, FilterRule filterRule,
			Boolean isProcess) {
		super(next, filterRule, isProcess);
	}

	/**
	 * Handles start elements. If there are no attributes on the element or no
	 * applicable rules, the element is passed on unchanged. Otherwise the
	 * attribute values are decoded according to the applicable rules.
	 * 
	 * @param uri -
	 *            the name space URI
	 * @param localName -
	 *            the unqualified element name
	 * @param qName -
	 *            the qualified element name
	 * @param attributeList -
	 *            the attribute list for this element
	 */
	@Override
	public void startElement2(String uri, String localName, String qName,
			Attributes attributeList, List applicableRules) throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "startElement", new Object[] { uri, localName,
					qName, attributeList });
		}
		// Elements with no attributes or no matching rules are forwarded unchanged, without any
		// decoding.
		if (attributeList.getLength() == 0 || applicableRules.size() == 0) {
			outputStartElement(uri, localName, qName, attributeList);
		} else {
			// The flags are fields, so each element's rules reset them before its attributes are
			// decoded.
			setRules(applicableRules); // Set the configuration
			AttributesImpl newAttributeList = new AttributesImpl();
			for (int i = 0; i < attributeList.getLength(); i++) {
				String value = attributeList.getValue(i);
				Decoder decoder = null;
				// This checks for the "data:text/html;" prefix in any case and requires at least
				// one comma after it.
				if (dataSchema
						&& value.toLowerCase().startsWith("data:text/html;")
						&& value.split(",").length > 1) {
					String[] dataSchema = value.split(",");
					// The prefix is 15 characters long, so "data:text/html;base64,PGI+" yields
					// type "base64". Only the text between the first and second comma is decoded.
					String type = dataSchema[0].substring(15);
					// An empty type means URL decoding in UTF-8, and "base64" in any case means
					// Base64. Any other type is used as a charset name. If Java does not accept
					// that name, the decoder returns null and the value is kept.
					if (type.trim().equals(""))
						decoder = new URLEncodingDecoder(dataSchema[1],
								CONTENTTYPE);
					else if (type.compareToIgnoreCase("base64") == 0)
						decoder = new Base64Decoder(dataSchema[1], CONTENTTYPE);
					else
						decoder = new URLEncodingDecoder(dataSchema[1], type);
					String decoded = decoder.decode();
					if (decoded != null)
						value = decoded;
				}
				// Entity references are decoded before percent escapes, so each step sees the
				// previous step's output. For example, "&#37;41" becomes "%41" and then "A".
				if (entityReference && value.contains("&#")) {
					decoder = new EntityReferenceDecoder(value, CONTENTTYPE);
					String decoded = decoder.decode();
					if (decoded != null)
						value = decoded;
				}
				if (url && value.contains("%")) {
					decoder = new URLEncodingDecoder(value, CONTENTTYPE);
					String decoded = decoder.decode();
					if (decoded != null)
						value = decoded;
				}
				// Only tab, CR and LF are removed; spaces stay.
				if (whitespace)
					value = value.replaceAll("[\\t\\r\\n]", "");
				// The rebuilt attribute keeps its URI, local name, qName and type, with the
				// decoded value.
				newAttributeList.addAttribute(attributeList.getURI(i), attributeList
						.getLocalName(i), attributeList.getQName(i), attributeList.getType(i), value);
			}

			// With no next filter, the element is dropped.
			if (this.next != null)
				this.next.startElement(uri, localName, qName, newAttributeList);
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLS, "startElement");
			}
		}
	}

	/**
	 * Sets the rules that will be used in the filter.
	 * 
	 * @param rules
	 *            - The list of rules
	 */
	private void setRules(List rules) {
		// Every rule overwrites all four flags, so the last rule in the list decides. A missing
		// key reads as false.
		for (int i = 0; i < rules.size(); i++) {
			Map ruleAttributes = (Map) rules.get(i);
			dataSchema = Boolean.valueOf((String) ruleAttributes
					.get(DATASCHEMA));
			url = Boolean.valueOf((String) ruleAttributes.get(URL));
			entityReference = Boolean.valueOf((String) ruleAttributes
					.get(ENTITY_REFERENCE));
			whitespace = Boolean.valueOf((String) ruleAttributes.get(WHITESPACE));
			String all = (String) ruleAttributes.get(ALL);
			// A "true" or "false" value for "all" overrides the individual flags of the same rule.
			if(all!=null && Boolean.valueOf(all)){
				dataSchema = true;
				url = true;
				entityReference = true;
				whitespace = true;
			}else if (all!=null && Boolean.valueOf(all) == false){
				dataSchema = false;
				url = false;
				entityReference = false;
				whitespace = false;
			}
		}
	}

	/**
	 * Handle characters from the parser. The characters are passed on
	 * unchanged to the next filter.
	 * 
	 * @param ch
	 *            - input character buffer
	 * @param start
	 *            - position of start of characters
	 * @param length
	 *            - number of characters
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "characters", new Object[] { ch,
					new Integer(start), new Integer(length) });
		}
		if (this.next != null)
			this.next.characters(ch, start, length);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "characters");
		}
	}

	@Override
	public void endElement2(String uri, String localName, String qName)
			throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "endElement", localName);
		}
		if (this.next != null)
			this.next.endElement(uri, localName, qName);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "endElement");
		}
	}

	@Override
	public void endDocument() throws SAXException {
		if (this.next != null)
			this.next.endDocument();
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
		if (this.next != null)
			this.next.ignorableWhitespace(ch, start, length);
	}

	@Override
	public void processingInstruction(String target, String data)
			throws SAXException {
		if (this.next != null)
			this.next.processingInstruction(target, data);
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		if (this.next != null)
			this.next.setDocumentLocator(locator);
	}

	public void startDocument2() throws SAXException {
		if (this.next != null)
			this.next.startDocument();
	}

	public void endDocument2() throws SAXException {
		if (this.next != null)
			this.next.endDocument();
	}

	private void outputStartElement(String uri, String localName,
			String qName, Attributes newAttributeList) throws SAXException {
		if (this.next != null)
			this.next.startElement(uri, localName, qName, newAttributeList);
	}

	public String getRemovedContent() {
		return removedContent;
	}

	/* These methods are pass throughs */
	public void endPrefixMapping(String prefix) throws SAXException {
		this.next.endPrefixMapping(prefix);
	}

	public void skippedEntity(String name) throws SAXException {
		this.next.skippedEntity(name);
	}

	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		this.next.startPrefixMapping(prefix, uri);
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
