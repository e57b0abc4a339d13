/*
 * Start, draft flag and end callbacks for a control element; BaseHandler does not implement this
 * interface.
 */
package com.ibm.openactivities.atom.parser.events;

import com.ibm.openactivities.atom.exception.FeedException;

import java.net.URL;

import org.xml.sax.Attributes;

public interface IControlHandler {
	public void startControl(URL base, String lang, Attributes attrs)  throws FeedException;
	public void setDraft(boolean draft) throws FeedException;
	public void endControl() throws FeedException;
}
