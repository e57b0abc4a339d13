/*
 * Stand-in for the host platform's API (mail client platform): the document that the rich text
 * editor holds. Its body element carries the attributes of the editor's BODY tag; changing them
 * changes the HTML that the editor gives out.
 */
package com.ibm.rcp.rte;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HtmlDocument {

	final Document document;

	Element body;

	HtmlDocument(Document document) {
		this.document = document;
	}

	public Element getBody() {
		return body;
	}
}
