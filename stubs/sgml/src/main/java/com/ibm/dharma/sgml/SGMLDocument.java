/*
 * Stand-in for com.ibm.dharma.sgml.SGMLDocument (the SGML parser's W3C DOM document), which no
 * registry serves: the Xerces DOM document that the NekoHTML parser builds on.
 */
package com.ibm.dharma.sgml;

import org.apache.xerces.dom.DocumentImpl;

public class SGMLDocument extends DocumentImpl {

	private static final long serialVersionUID = 1L;
}
