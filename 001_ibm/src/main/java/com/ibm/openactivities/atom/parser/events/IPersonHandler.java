package com.ibm.openactivities.atom.parser.events;

import com.ibm.openactivities.atom.exception.FeedException;

import java.net.URL;

import org.xml.sax.Attributes;

/**
 * Person callbacks: a start with a role string, then name, email and URI, then an end.
 */
public interface IPersonHandler {
	public void startPerson(String role, String lang, URL base, String type, Attributes attrs) throws FeedException;
	public void setName(String name)throws FeedException;
	public void setEmail(String email)throws FeedException;
	public void setURI(String uri)throws FeedException;
	public void endPerson()throws FeedException;
}
