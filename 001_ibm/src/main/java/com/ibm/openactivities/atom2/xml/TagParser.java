package com.ibm.openactivities.atom2.xml;

import com.ibm.openactivities.atom.exception.FeedException;
import com.ibm.openactivities.data.Tag;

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

/**
 * Builds one Tag per category element, using only its attributes.
 */
public class TagParser {
	List _tagList = null;

	/**
	 * * Parses the supplied XML and returns an array of tag objects
	 * * @param in InputStream
	 * @param feedUrl URL
	 * @throws IOException
	 * @throws FeedException
	 * @return tag[]
	 */
	public Tag[] parse(InputStream in, URL feedUrl) throws IOException, FeedException {
		// The handler constructor creates a new _tagList, which getTagNames reads afterwards.
		TagHandler handler = new TagHandler();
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
		return (Tag[]) _tagList.toArray(new Tag[_tagList.size()]);
	}

	/**
	 * Names come from the list filled by the last parse call, in document order, so parse has to
	 * run first.
	 */
	public String[] getTagNames() {
		String[] answer = new String[_tagList.size()];
		for (int i = 0; i < _tagList.size(); i++) {
			Tag tag = (Tag) _tagList.get(i);
			answer[i] = tag.getName();
		}
		return answer;
	}

	protected class TagHandler extends DefaultHandler {
		Tag _currentTag;

		/**
		 * Constructor
		 */
		public TagHandler() {
			_tagList = new ArrayList();
		}

		/**
		 * @see org.xml.sax.ContentHandler#startElement(String, String, String, Attributes)
		 */
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			if (localName.equals("category")) {
				// term becomes the tag name; a category without term gives a null name.
				_currentTag = new Tag(atts.getValue("term"));
				// get frequency
				String freq = atts.getValue("snx:frequency");
				// frequency is optional, but when present it must be a whole number or parseInt
				// throws and parsing stops.
				if (freq != null) {
					_currentTag.setFrequency(Integer.parseInt(freq));
				}
			}
		}

		/**
		 * @see org.xml.sax.ContentHandler#endElement(String, String, String)
		 */
		public void endElement(String uri, String localName, String qName) throws SAXException {

			if (localName.equals("category")) {
				// Tags are added at the end tag, so a category whose end is never reached is not
				// returned.
				_tagList.add(_currentTag);
				_currentTag = null;
			}
		}

		/**
		 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
		 */
		public void characters(char[] ch, int start, int length) throws SAXException {
			// all the data we need is in the attributes, ignore anything that comes up
			// here.
		}
	}
}
