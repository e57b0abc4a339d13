package com.ibm.openactivities.atom.parser.events;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Start and end callbacks for a named field with an id; unlike the other handlers, these throw
 * SAXException.
 */
public interface IFieldHandler {
	public void startField(String name, String id, Attributes attributes) throws SAXException;
	public void endField(String name, String id) throws SAXException;
}
