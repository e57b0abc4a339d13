package com.ibm.openactivities.atom2.xml;

import com.ibm.openactivities.data.EventLogEntry;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/**
 * Parses an Atom feed of history events with the EventLogHandler.
 */
public class EventLogParser {

	/**
	 * @throws IOException
	 *             also when the feed is not well-formed XML
	 */
	public List<EventLogEntry> parse(InputStream in, URL feedUrl) throws IOException {
		EventLogHandler handler = new EventLogHandler();
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			spf.newSAXParser().parse(in, handler);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
		return handler.getEventLogs();
	}
}
