/*
 * Declares the state shared during a parse: the handler and parser in use, push and pop calls,
 * namespace prefix mapping, the current language and base URL with resolution of relative
 * references, and the current element's URI, name and attributes. The element getters have an
 * overload that takes an int level, beside getLevel.
 */
package com.ibm.openactivities.atom.parser;

import com.ibm.openactivities.atom.common.Constants;
import com.ibm.openactivities.atom.exception.FeedException;

import java.net.MalformedURLException;
import java.net.URL;

import org.xml.sax.Attributes;

public interface IParseContext extends Constants {
	public IHandler getHandler();
	public IParser getParser();
	
	/**
	 * Takes no arguments, so what is saved or restored is entirely up to the implementation.
	 */
	public void push();
	public void pop();
	
	public void mapNamespace(String prefix, String ns);
	public String getNamespace(String prefix);
	
	public void setLanguage(String lang);
	public String getLanguage();
	
	public void setBaseURL(String url) throws MalformedURLException;
	public void setBaseURL(URL url);
	public URL getBaseURL();
	public URL resolveURL(String url)  throws MalformedURLException;
	public boolean isRelativeURI(String uri);
    
	/**
	 * Takes the SAX-style namespace URI, local name, qualified name and Attributes of an element,
	 * and may reject it with a FeedException.
	 */
	public void setElement(String uri, String name, String qname, Attributes attrs)  throws FeedException;
	
	public int getLevel();
	
	public String getElementURI();
	public String getElementURI(int level);
	
	public String getElementName();
	public String getElementName(int level);
	
	public Attributes getElementAttributes();
	public Attributes getElementAttributes(int level);
}
