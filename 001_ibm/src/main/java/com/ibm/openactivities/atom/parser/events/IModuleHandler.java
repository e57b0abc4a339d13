package com.ibm.openactivities.atom.parser.events;

import com.ibm.openactivities.atom.exception.FeedException;
import com.ibm.openactivities.atom.parser.IParseContext;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Supplies a SAX DefaultHandler for extension markup; BaseHandler's default returns null.
 */
public interface IModuleHandler {
	public DefaultHandler getModuleHandler(IParseContext context) throws FeedException;
}
