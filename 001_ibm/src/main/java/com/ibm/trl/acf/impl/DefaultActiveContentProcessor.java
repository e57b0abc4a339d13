/*
 * Builds a fresh chain of filters for each call and drives markup from a parser through it. The
 * constructor loads each configured filter class once and keeps its constructor that takes
 * (AbstractFilter, FilterRule, Boolean). Each process or validate call creates those filters from
 * the last rule to the first, so the first rule's filter becomes the outermost one and is set as
 * the parser's handler. The process calls end the chain in a formatter that writes to the sink and
 * report whether anything was removed. The validate calls pass FALSE to the filters and surface a
 * detection raised during parsing. Only the final fields are shared between calls; each call gets
 * its own parser and filters.
 */
package com.ibm.trl.acf.impl;

import com.ibm.dharma.sgml.ErrorLogListener;
import com.ibm.dharma.sgml.ParseException;
import com.ibm.dharma.sgml.html.ACFParser;
import com.ibm.trl.acf.api.AbstractFilter;
import com.ibm.trl.acf.api.ActiveContentDetectedException;
import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.api.ActiveContentProcessorException;
import com.ibm.trl.acf.basefilter.BaseFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

/**
 * The active content processor which performs a filtering operation. It is
 * created by 
 * {@link com.ibm.trl.acf.api.ActiveContentProcessorFactory#getActiveContentProcessor(String)}. 
 * This class has a reference to a chain of filters. When a process method is
 * invoked, it assigns a filter to be used in SGML parsing and invokes
 * the parser.
 * 
 */
public class DefaultActiveContentProcessor implements ActiveContentProcessor {
	
	/**
	 * CLS is passed as the source class to entering and exiting, so FINER traces name this class.
	 */
	private static final String CLS = DefaultActiveContentProcessor.class.getCanonicalName();
	/**
	 * Bound to the acf resource bundle; getParser checks its FINEST level to decide whether parser
	 * errors are forwarded to it.
	 */
	private static final Logger logger = Logger.getLogger(CLS, "com.ibm.trl.acf.impl.resources.acf");

	/**
	 * Ordered FilterRule entries; index i matches constructors[i], and the order decides how the
	 * filters nest.
	 */
	private final List filterConfig;
	/**
	 * Handed to every parser that getParser creates.
	 */
	private final boolean isKeepAsFragment;
	private final String contentType;
	/**
	 * Resolved once here, so each call only instantiates; the length always equals
	 * filterConfig.size().
	 */
	private final Constructor[] constructors;
	
	/**
	 * Constructor. 
	 * 
	 * @param filterConfig 
	 * 			a list of filter rules.
	 * @param contentType 
	 * 			a content type for which this processor operates.
	 * @param isKeepAsFragment 
	 * 			whether the parser keeps fragment nodes as they are.
	 * 
	 * @throws ActiveContentProcessorException if the construction failed.
	 */
	public DefaultActiveContentProcessor(List filterConfig, String contentType, boolean isKeepAsFragment) throws ActiveContentProcessorException {
		this.filterConfig = filterConfig;
		this.contentType = contentType;
		this.isKeepAsFragment = isKeepAsFragment;
		this.constructors = new Constructor[filterConfig.size()];
		for (int i = 0; i < filterConfig.size(); i++) {
			// Entries are cast to FilterRule, so a list holding any other type fails here with an
			// unwrapped ClassCastException.
			FilterRule filterRule = (FilterRule) filterConfig.get(i);
			String clsName = filterRule.getClassName();
			final Class cls;
			try {
				cls = Class.forName(clsName);
				// getConstructor finds only public constructors, so each filter class must declare
				// a public one with exactly these three parameter types.
				constructors[i] = cls.getConstructor(new Class[] { AbstractFilter.class, FilterRule.class, Boolean.class });
			} catch (ClassNotFoundException e) {
				// Any lookup failure is wrapped and aborts construction, so one bad class name
				// makes the whole processor unavailable rather than skipping that filter.
				throw new ACPExceptionImpl(e);
			} catch (SecurityException e) {
				throw new ACPExceptionImpl(e);
			} catch (NoSuchMethodException e) {
				throw new ACPExceptionImpl(e);
			}
		}
	}

	public boolean process(Reader source, Writer sink)
			throws ActiveContentProcessorException, IOException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "process", new Object[] { source, sink });
		}
		
		ACFParser inst = getParser();
	
		// The tail of every process chain formats events and serializes them to sink.
		AbstractFilter streaming = new StreamingFormatter(new StreamingSerializer(sink));
		try {
			// Walking from the last index down makes each new filter wrap the previous one: with
			// rules [A, B] the result is A(B(formatter)), so A sees events first. With an empty
			// list the formatter itself becomes the handler.
			for (int i = filterConfig.size() - 1; i >= 0 ; i--) {
				FilterRule filterRule = (FilterRule) filterConfig.get(i);
				// Both process variants pass TRUE as the third argument, while both validate
				// variants pass FALSE.
				streaming = (AbstractFilter) constructors[i].newInstance(new Object[] { streaming, filterRule, Boolean.TRUE });
			}
		} catch (SecurityException e) {
			throw new ACPExceptionImpl(e);
		} catch (IllegalArgumentException e) {
			throw new ACPExceptionImpl(e);
		} catch (InstantiationException e) {
			throw new ACPExceptionImpl(e);
		} catch (IllegalAccessException e) {
			throw new ACPExceptionImpl(e);
		} catch (InvocationTargetException e) {
			// An exception thrown inside a filter constructor arrives as InvocationTargetException
			// and is wrapped as a whole.
			throw new ACPExceptionImpl(e);
		}
		
		inst.setContentHandler(streaming);
		
		// The chain also receives lexical events here; the validate methods register only the
		// content handler.
		inst.setLexicalHandler(streaming);
		
		try {
			inst.parse(source);
		} catch (ParseException e) {
			throw new ACPExceptionImpl(e);
		} catch (SAXException e) {
			throw new ACPExceptionImpl(e);
		}
		
		boolean ret = false;
		// Only the outermost filter is asked. A non-null getRemovedContent gives true; a chain
		// whose outer filter is not a BaseFilter, including an empty one, always gives false.
		if (streaming instanceof BaseFilter) {
			ret = ((BaseFilter) streaming).getRemovedContent() != null;
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "process", Boolean.valueOf(ret));
		}
		
		return ret;
	}
	
	/**
	 * The same charset both decodes the input and encodes the output; an unknown name raises
	 * UnsupportedEncodingException before any parsing starts.
	 */
	public boolean process(InputStream source, OutputStream sink, String charsetName)
			throws ActiveContentProcessorException, IOException {
		return process(new InputStreamReader(source, charsetName),
				new OutputStreamWriter(sink, charsetName));
	}
	
	/**
	 * Same steps as process(Reader, Writer), except that the raw byte stream goes to parse, so the
	 * parser decodes the characters.
	 */
	public boolean process(InputStream source, Writer sink) throws ActiveContentProcessorException, IOException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "process", new Object[] { source, sink });
		}
		
		ACFParser inst = getParser();
	
		AbstractFilter streaming = new StreamingFormatter(new StreamingSerializer(sink));
		try {
			for (int i = filterConfig.size() - 1; i >= 0 ; i--) {
				FilterRule filterRule = (FilterRule) filterConfig.get(i);
				streaming = (AbstractFilter) constructors[i].newInstance(new Object[] { streaming, filterRule, Boolean.TRUE });
			}
		} catch (SecurityException e) {
			throw new ACPExceptionImpl(e);
		} catch (IllegalArgumentException e) {
			throw new ACPExceptionImpl(e);
		} catch (InstantiationException e) {
			throw new ACPExceptionImpl(e);
		} catch (IllegalAccessException e) {
			throw new ACPExceptionImpl(e);
		} catch (InvocationTargetException e) {
			throw new ACPExceptionImpl(e);
		}
		
		inst.setContentHandler(streaming);
		
		inst.setLexicalHandler(streaming);
		
		try {
			inst.parse(source);
		} catch (ParseException e) {
			throw new ACPExceptionImpl(e);
		} catch (SAXException e) {
			throw new ACPExceptionImpl(e);
		}
		
		boolean ret = false;
		if (streaming instanceof BaseFilter) {
			ret = ((BaseFilter) streaming).getRemovedContent() != null;
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "process", Boolean.valueOf(ret));
		}
		
		return ret;
	}

	public void validate(Reader source, Writer sink) throws ActiveContentProcessorException, ActiveContentDetectedException, IOException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "validate", new Object[] { source, sink });
		}
		
		ACFParser inst = getParser();
		
		// Content that passes validation is still serialized to sink, but the filters are built
		// with FALSE.
		AbstractFilter streaming = new StreamingFormatter(new StreamingSerializer(sink));
		try {
			for (int i = filterConfig.size() - 1; i >= 0 ; i--) {
				FilterRule filterRule = (FilterRule) filterConfig.get(i);
				streaming = (AbstractFilter) constructors[i].newInstance(new Object[] { streaming, filterRule, Boolean.FALSE });
			}
		} catch (SecurityException e) {
			throw new ACPExceptionImpl(e);
		} catch (IllegalArgumentException e) {
			throw new ACPExceptionImpl(e);
		} catch (InstantiationException e) {
			throw new ACPExceptionImpl(e);
		} catch (IllegalAccessException e) {
			throw new ACPExceptionImpl(e);
		} catch (InvocationTargetException e) {
			throw new ACPExceptionImpl(e);
		}
		
		inst.setContentHandler(streaming);
		
		try {
			inst.parse(source);
		} catch (ParseException e) {
			throw new ACPExceptionImpl(e);
		} catch (SAXException e) {
			// A filter reports detection by throwing ActiveContentDetectedException inside a
			// SAXException; it is unwrapped and rethrown as is, while any other SAX failure is
			// wrapped.
			final Exception ex = e.getException();
			if (ex instanceof ActiveContentDetectedException) {
				throw (ActiveContentDetectedException) ex;
			} else {
				throw new ACPExceptionImpl(e);
			}
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "validate");
		}
	}
	
	public String validate(Reader source) throws ActiveContentProcessorException, IOException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "validate", source);
		}
		
		ACFParser inst = getParser();
		
		AbstractFilter streaming = null; // has to be null as it will be the last element of the filter chain.
		try {
			for (int i = filterConfig.size() - 1; i >= 0 ; i--) {
				FilterRule filterRule = (FilterRule) filterConfig.get(i);
				// The first rule's filter wraps the rest, and the innermost filter receives null
				// as its downstream.
				streaming = (AbstractFilter) constructors[i].newInstance(new Object[] { streaming, filterRule, Boolean.FALSE });
			}
		} catch (SecurityException e) {
			throw new ACPExceptionImpl(e);
		} catch (IllegalArgumentException e) {
			throw new ACPExceptionImpl(e);
		} catch (InstantiationException e) {
			throw new ACPExceptionImpl(e);
		} catch (IllegalAccessException e) {
			throw new ACPExceptionImpl(e);
		} catch (InvocationTargetException e) {
			throw new ACPExceptionImpl(e);
		}
		
		inst.setContentHandler(streaming);
		
		try {
			inst.parse(source);
		} catch (ParseException e) {
			throw new ACPExceptionImpl(e);
		} catch (SAXException e) {
			final Exception ex = e.getException();
			if (ex instanceof ActiveContentDetectedException) {
				// Detection is returned instead of thrown. Parsing stops at the first detection,
				// and its fragment becomes the result.
				String ret = ((ActiveContentDetectedException) ex).getDetectedActiveContentFragment();
				if (logger.isLoggable(Level.FINER)) {
					logger.exiting(CLS, "validate", ret);
				}
				return ret;
			} else {
				throw new ACPExceptionImpl(e);
			}
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "validate", null);
		}
		
		// null means parsing finished without any filter throwing a detection.
		return null;
	}
	
	public void validate(InputStream source, OutputStream sink, String charsetName)
			throws ActiveContentProcessorException,
			ActiveContentDetectedException, IOException {
		validate(new InputStreamReader(source, charsetName),
				new OutputStreamWriter(sink, charsetName));
	}
	
	public String validate(InputStream source, String charsetName)
			throws ActiveContentProcessorException, IOException {
		// Decodes the input with charsetName and then follows validate(Reader).
		return validate(new InputStreamReader(source, charsetName));	
	}
	
	/**
	 * Every call builds a new parser with the same settings: one shared case setting for attribute
	 * names, tags and default tags, whitespace always preserved, and fragment handling taken from
	 * the configured flag.
	 */
	private ACFParser getParser() {
		ACFParser inst = new ACFParser();
		inst.setAttrNameCase(1);
		inst.setTagCase(1);
		inst.setDefaultTagCase(1);
		inst.setPreserveWhitespace(true);
		inst.setKeepAsFragment(isKeepAsFragment);
		
		// The listener is attached only if FINEST is enabled when the parser is created; a level
		// raised later does not affect parsers that already exist.
		if (logger.isLoggable(Level.FINEST)) {
			ErrorLogListener ell = new ACPErrorLogListener(logger);
			inst.addErrorLogListener(ell);
		}

		return inst;
	}
}
