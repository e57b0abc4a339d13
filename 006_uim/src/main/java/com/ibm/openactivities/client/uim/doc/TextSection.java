/*
 * Keeps a copy of one slice of the chat HTML and returns it unchanged, logging it at FINE.
 */
package com.ibm.openactivities.client.uim.doc;

import com.ibm.openactivities.client.uim.Activator;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TextSection {

	private StringBuffer _text;

	/**
	 * Equal start and end give an empty section, as after a trailing image tag.
	 */
	protected TextSection(String data, int start, int end) {
		_text = new StringBuffer(end - start);
		data = data.substring(start, end);
		_text.append(data);
	}

	@Override
	public String toString() {
		Logger logger = Activator.getLogger();
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Text:" + _text.toString());
		}
		return _text.toString();
	}
	
}
