/*
 * Loads filter configurations from XML and hands out processors built from them. The constructor
 * reads acf-config.xml beside this class into a default configuration. Calls that give neither a
 * key nor a stream use that default. The four-argument call instead parses the caller's stream
 * once per key and caches the result, so later calls with the same key reuse it and ignore their
 * stream. readConfig maps filter-rule ids to lists of Target, then walks the filter elements in
 * document order to build FilterRule objects in that order, which the processor uses to nest its
 * filters. Each request returns a new DefaultActiveContentProcessor, while the configurations
 * themselves are shared.
 */
package com.ibm.trl.acf.impl;

import com.ibm.trl.acf.api.ActiveContentException;
import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.api.ActiveContentProcessorException;
import com.ibm.trl.acf.api.ActiveContentProcessorFactory;
import com.ibm.trl.acf.api.ContentTypeNotSupportedException;
import com.ibm.trl.acf.spi.ActiveContentProcessorFactorySPI;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A default implementation of {@link ActiveContentProcessorFactory} as well as
 * {@link ActiveContentProcessorFactorySPI} which implements a common 
 * initialization procedure. 
 * 
 */
public class DefaultActiveContentProcessorFactory implements
		ActiveContentProcessorFactory, ActiveContentProcessorFactorySPI {
	
	private static final String CLASS_NAME = DefaultActiveContentProcessorFactory.class.getCanonicalName();
	/**
	 * Uses the same resource bundle as DefaultActiveContentProcessor.
	 */
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.trl.acf.impl.resources.acf");
	
	/**
	 * Element and attribute names that readConfig looks up in the configuration XML.
	 */
	static final String FILTER_CHAIN = "filter-chain";
	static final String FILTER = "filter";
	static final String NAME = "name";
	static final String CLASS = "class";
	static final String FILTER_RULE = "filter-rule";
	static final String ID = "id";
	static final String TARGET = "target";
	static final String SCOPE = "scope";
	static final String RULE = "rule";
	static final String DISABLE_RULE = "disable-rule";
	static final String DISABLE_TARGET = "disable-target";
	static final String VERBOSE_OUTPUT = "verbose-output";
	static final String KEEP_AS_FRAGMENT = "keep-as-fragment";
	
	/**
	 * The name has no leading slash, so getResourceAsStream resolves it relative to this class's
	 * package.
	 */
	private static final String ACF_FILENAME = "acf-config.xml";
	/**
	 * A configuration of active content filters (main).
	 */
	private final Configuration _defaultConfiguration;

	/**
	 * A configuration of active content filters (application-specific).
	 */
	private final Map _applicationConfigurations;
	
	/**
	 * Read an active content filter configuration file. 
	 * 
	 * @param is an input stream which represents an active content filter 
	 * 		  configuration file.
	 * @return a configuration of active content filters.
	 * @throws IOException when an I/O error has occurred.
	 * @throws ParserConfigurationException when the parser has a serious 
	 * 		   configuration problem during the construction.
	 * @throws SAXException when the parser encounters a serious error fatal to
	 * 		   the parsing, such as invalid syntax.
	 */
	private Configuration readConfig(InputStream is) 
			throws IOException, ParserConfigurationException, SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "readConfig", new Object[] { is });
		}
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// external entities are not resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// The builder is created after both features are set, so it inherits them; setFeature
		// throws ParserConfigurationException if the platform parser does not support a feature.
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(is);
		
		// Maps a filter-rule id to its list of Target objects; a later filter-rule with the same
		// id replaces the earlier list.
		Map filterRules = new HashMap();
		
		NodeList filterRuleList = doc.getElementsByTagName(FILTER_RULE);
		for (int i = 0; i < filterRuleList.getLength(); i++) {
			Element filterRule = (Element) filterRuleList.item(i);
			
			// getElementsByTagName searches all descendants, so a target nested at any depth
			// inside the filter-rule counts.
			NodeList targetList = filterRule.getElementsByTagName(TARGET);
			List targets = new ArrayList();
			for (int j = 0; j < targetList.getLength(); j++) {
				Element target = (Element) targetList.item(j);
				
				NodeList ruleList = target.getElementsByTagName(RULE);
				List rules = new ArrayList();
				for (int k = 0; k < ruleList.getLength(); k++) {
					NamedNodeMap ruleAttrs = ruleList.item(k).getAttributes();
					// Each rule element becomes a map from its attribute names to their values.
					Map rule = new LinkedHashMap();
					for (int l = 0; l < ruleAttrs.getLength(); l++) {
						Node attr = ruleAttrs.item(l);
						rule.put(attr.getNodeName(), attr.getNodeValue());
					}
					rules.add(rule);
				}
				
				NodeList disableRuleList = target.getElementsByTagName(DISABLE_RULE);
				List disableTargets = new ArrayList();
				// Only the first disable-rule under a target is read. Each of its disable-target
				// elements must carry a scope attribute, because getAttributeNode returns null
				// when it is missing.
				if (disableRuleList.getLength() != 0) {
					NodeList disableTargetList = ((Element) disableRuleList.item(0)).getElementsByTagName(DISABLE_TARGET);
					for (int k = 0; k < disableTargetList.getLength(); k++) {
						Attr disableTarget = ((Element) disableTargetList.item(k)).getAttributeNode(SCOPE);
						disableTargets.add(disableTarget.getValue());
					}
				}
				// getAttribute returns an empty string when scope is absent, so such a target gets
				// an empty scope.
				targets.add(new Target(target.getAttribute(SCOPE), rules, disableTargets));
			}
			filterRules.put(filterRule.getAttribute(ID), targets);
		}
		
		List filterConfig = new ArrayList();
				
		// Only the first filter-chain element is used; if there is none, item(0) is null and the
		// next line throws NullPointerException.
		Element filterChain = (Element) doc.getElementsByTagName(FILTER_CHAIN).item(0);
		// Boolean.valueOf is true only for the text "true" in any letter case; a missing attribute
		// is an empty string and so gives false.
		boolean keepAsFragment = Boolean.valueOf(filterChain.getAttribute(KEEP_AS_FRAGMENT)).booleanValue();

		NodeList filterList = filterChain.getElementsByTagName(FILTER);
		for (int i = 0; i < filterList.getLength(); i++) {
			Element filter = (Element) filterList.item(i);
			String name = filter.getAttribute(NAME);
			boolean isVerboseOutput = Boolean.valueOf(filter.getAttribute(VERBOSE_OUTPUT)).booleanValue();
			// The filter's name is the key into filterRules, so a filter with no filter-rule of
			// that id gets a null target list.
			filterConfig.add(new FilterRule(name, filter.getAttribute(CLASS), isVerboseOutput, (List) filterRules.get(name)));
			
		}
		
		Configuration configuration = new Configuration(filterConfig, keepAsFragment);
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "readConfig", configuration);
		}
		
		return configuration;
	}
	
	/**
	 * Constructor. 
	 * 
	 * @throws IOException when an I/O error has occurred.
	 * @throws ParserConfigurationException when the parser has a serious 
	 * 		   configuration problem during the construction.
	 * @throws SAXException when the parser encounters a serious error fatal to
	 * 		   the parsing, such as invalid syntax.
	 */
	public DefaultActiveContentProcessorFactory() 
			throws IOException, ParserConfigurationException, SAXException {
		InputStream is = this.getClass().getResourceAsStream(ACF_FILENAME);
		// Read once per factory instance; any failure to read or parse propagates out of the
		// constructor.
		_defaultConfiguration = readConfig(is);
		// Hashtable synchronizes each get and put, but the containsKey check and the put below are
		// separate calls.
		_applicationConfigurations = new Hashtable();
	}
	
	public ActiveContentProcessor getActiveContentProcessor(String contentType)
			throws ContentTypeNotSupportedException, ActiveContentProcessorException {
		// Passes a null user agent, and the two-argument overload always uses the default
		// configuration.
		return getActiveContentProcessor(contentType, null);
	}

	public ActiveContentProcessor getActiveContentProcessor(String contentType, String httpUserAgent)
			throws ContentTypeNotSupportedException, ActiveContentProcessorException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "getActiveContentProcessor", new Object[] { contentType, httpUserAgent });
		}
		
		List filterConfig = _defaultConfiguration._filterConfig;
		boolean keepAsFragment = _defaultConfiguration._keepAsFragment;
		
		// A new processor on every call, which resolves the filter classes again in its
		// constructor.
		ActiveContentProcessor processor = new DefaultActiveContentProcessor(filterConfig, contentType, keepAsFragment);

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "getActiveContentProcessor", processor);
		}

		return processor;
	}
	
	public ActiveContentProcessor getActiveContentProcessor(String contentType, String httpUserAgent, String configKey, InputStream configFile) 
			throws ContentTypeNotSupportedException, ActiveContentProcessorException, IOException, ParserConfigurationException, SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "getActiveContentProcessor", new Object[] { contentType, httpUserAgent, configKey, configFile });
		}
		
		List filterConfig;
		boolean keepAsFragment;
		
		// The default is used only when both are null; giving either one leads to the application
		// branch.
		if (configKey == null && configFile == null) {
			filterConfig = _defaultConfiguration._filterConfig;
			keepAsFragment = _defaultConfiguration._keepAsFragment;
		} else {
			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CLASS_NAME, "getActiveContentProcessor", "A configuration file is specified.");
			}
			
			if (configKey == null) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, CLASS_NAME, "getActiveContentProcessor", "A configuration key is not specified. So the default one is used instead.");
				}
				
				// Calls that give a stream but no key all share this entry, so only the first such
				// stream is ever read.
				configKey = "DEFAULT_APPLICATION";
			}
			
			// A cached key takes precedence over configFile: the stream passed in is not read, so
			// a changed file under the same key has no effect.
			if (_applicationConfigurations.containsKey(configKey)) {
				Configuration configuration = (Configuration) _applicationConfigurations.get(configKey);
				filterConfig = configuration._filterConfig;
				keepAsFragment = configuration._keepAsFragment;
				
				if (logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, CLASS_NAME, "getActiveContentProcessor", "The configuration is cached. So it is used.");
				}
			} else {
				// If a key is given with a null stream and nothing is cached, readConfig receives
				// null, which DocumentBuilder.parse rejects.
				Configuration configuration = readConfig(configFile);
				filterConfig = configuration._filterConfig;
				keepAsFragment = configuration._keepAsFragment;
				
				// Cached only after a successful read, so a failing file is not stored and the
				// next call with that key reads again.
				_applicationConfigurations.put(configKey, configuration);

				if (logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, CLASS_NAME, "getActiveContentProcessor", "The configuration is not cached. So a new configuration is loaded from the file.");
				}
			}
		}
		
		ActiveContentProcessor processor = new DefaultActiveContentProcessor(filterConfig, contentType, keepAsFragment);

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "getActiveContentProcessor", processor);
		}
		
		return processor;
	}
	
	public void init(Properties properties) throws ActiveContentException {
		// No init properties required.  The configuration file and its key are
		// passed as arguments to getActiveContentProcessor().
	}

	/**
	 * A configuration of active content filters. 
	 * 
	 */
	private static class Configuration {
		/**
		 * Shared by every processor created from this configuration, since the same list reference
		 * is passed on.
		 */
		final private List _filterConfig;
		final private boolean _keepAsFragment;
		
		/**
		 * Constructor. 
		 * 
		 * @param filterConfig a collection of rules to be followed.
		 * @param keepAsFragment whether fragment nodes are kept as they are.
		 */
		private Configuration(List filterConfig, boolean keepAsFragment) {
			_filterConfig = filterConfig;
			_keepAsFragment = keepAsFragment;
		}
		
		/**
		 * Used by the FINER exit trace of readConfig; it prints the outer factory's class name and
		 * relies on the list's own toString.
		 */
		public String toString() {
			final StringBuilder msg = new StringBuilder();
			
			msg.append(CLASS_NAME).append(" {");
			msg.append("filterConfig").append(": ").append(_filterConfig).append(", ");
			msg.append("keepAsFragment").append(": ").append(_keepAsFragment);
			msg.append("}");
			
			return msg.toString();
		}
	}
}
