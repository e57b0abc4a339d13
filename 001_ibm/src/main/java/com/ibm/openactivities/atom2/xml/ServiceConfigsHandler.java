package com.ibm.openactivities.atom2.xml;

import com.ibm.openactivities.atom.common.Constants;
import com.ibm.openactivities.client.OpenActivitiesServer;
import com.ibm.openactivities.internal.service.client.OpenActivitiesServerImpl;
import com.ibm.openactivities.util.LogUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the service configuration feed. Each entry describes one service: its title is the
 * service name, and each snx:property element in it is a property of that service, named by its
 * name attribute (ServerVersion, ServerUUID, ServerDisplayEmail, IsCloudBasedService, ...).
 */
public class ServiceConfigsHandler extends DefaultHandler implements Constants {

	private final long _skew;

	private final Map<String, Properties> _configs = new HashMap<String, Properties>();

	private Properties _entry;

	private String _title;

	private String _property;

	private final StringBuilder _text = new StringBuilder();

	/**
	 * @param skew
	 *            the server time minus the local time, in ms, given to every config
	 */
	public ServiceConfigsHandler(long skew) {
		_skew = skew;
	}

	/**
	 * Reads the feed. A feed that cannot be read leaves the configs read so far.
	 */
	public void parse(InputStream in) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			spf.newSAXParser().parse(in, this);
		} catch (Exception e) {
			LogUtil.getLogger().logp(Level.WARNING, "ServiceConfigsHandler", "parse", e.toString());
		}
	}

	/**
	 * @return the config of the named service, or null if the feed has none
	 */
	public OpenActivitiesServer getConfig(String service) {
		Properties props = _configs.get(service);
		if (props == null)
			return null;
		OpenActivitiesServerImpl server = new OpenActivitiesServerImpl(props.getProperty("ServerName"),
				props.getProperty("ServerVersion"), _skew);
		for (String key : props.stringPropertyNames())
			server.setServerProperty(key, props.getProperty(key));
		return server;
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) {
		if (FEED_TYPE_ATOM10.equals(uri) && ATOM_ENTRY.equals(localName)) {
			_entry = new Properties();
			_title = null;
		} else if (OAX_NS.equals(uri) && "property".equals(localName)) {
			_property = atts.getValue("name");
		}
		_text.setLength(0);
	}

	public void characters(char[] ch, int start, int length) {
		_text.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName) {
		if (_entry == null)
			return;
		String value = _text.toString().trim();
		if (FEED_TYPE_ATOM10.equals(uri) && ATOM_ENTRY.equals(localName)) {
			if (_title != null)
				_configs.put(_title, _entry);
			_entry = null;
		} else if (FEED_TYPE_ATOM10.equals(uri) && "title".equals(localName)) {
			_title = value;
		} else if (OAX_NS.equals(uri) && "property".equals(localName) && _property != null) {
			_entry.setProperty(_property, value);
		}
		_text.setLength(0);
	}
}
