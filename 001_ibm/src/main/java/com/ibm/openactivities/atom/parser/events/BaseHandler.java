/*
 * Adapter giving each callback of the ten listed interfaces an empty body, so a subclass overrides
 * only what it needs. Because these methods declare no exceptions, overrides in a subclass cannot
 * throw the checked FeedException the interfaces allow.
 */
package com.ibm.openactivities.atom.parser.events;

import com.ibm.openactivities.atom.parser.IErrorHandler;
import com.ibm.openactivities.atom.parser.IHandler;
import com.ibm.openactivities.atom.parser.IParseContext;

import java.net.URL;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public abstract class BaseHandler 
	implements IHandler, IFeedHandler, IEntryHandler, IPersonHandler, ICategoryHandler,
	               IGeneratorHandler, ILinkHandler, ITextHandler, IContentHandler, IModuleHandler,
	               IErrorHandler {
	
	public void startFeed(String lang, URL base, String type, Attributes attributes) {}
	public void endFeed() {}
	
	public void startEntry(String lang, URL base, String type, Attributes attributes) {}
	public void  endEntry() {}
	/**
	 * One setID serves both IFeedHandler and IEntryHandler, whose signatures match; setUpdated
	 * works the same way.
	 */
	public void setID(String id) {}

	public void startPerson(String role, String lang, URL base, String type, Attributes attrs){}
	public void setName(String name){}
	public void setEmail(String email){}
	public void setURI(String uri){}
	public void endPerson(){}
	
	public void startCategory(String term, String scheme, String label, URL base, String lang, Attributes attrs){}
	public void  endCategory(){}


	public void startGenerator(String uri, String version, URL base, String lang, Attributes attrs){}
	public void setGeneratorText(String text){}
	public void  endGenerator(){}

	public void setIcon(URL icon) {}
	public void setLogo(URL logo){}

	/**
	 * Implements ILinkHandler.startLink by position: the third argument is the Object and the
	 * fourth the String.
	 */
	public void startLink(String rel, String type, Object title, String hreflang, String href, Long length, URL base, String lang, Attributes attrs){}
	public void endLink(){}

	/**
	 * Implements ITextHandler.startText by position, so the second and third String arguments
	 * arrive in the interface's order.
	 */
	public void startText(String type, String lang, String mode, URL base, String src, Attributes attrs){}
	public void setTextValue(String value){}
	/**
	 * Also satisfies IContentHandler.getXHTMLHandler, whose signature is identical; null is the
	 * default.
	 */
	public DefaultHandler getXHTMLHandler(IParseContext context){return null;}
	public void endText(){}

	public void setUpdated(Date updated){}
	public void setPublished(Date published){}

	public void startContent(String type, Object value, URL base, String lang, Attributes attrs){}
	public void setContentValue(String value){}
	public DefaultHandler getXMLHandler(IParseContext context){return null;}
	public void endContent(){}

	public DefaultHandler getModuleHandler(IParseContext context){return null;}
	
	/**
	 * Answers true for every exception unless overridden.
	 */
	public boolean error(Exception  e){return true;}
}
