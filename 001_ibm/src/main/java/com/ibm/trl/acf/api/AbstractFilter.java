package com.ibm.trl.acf.api;

import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * The AbstractFilter interface.
 *
 */
public interface AbstractFilter extends ContentHandler, LexicalHandler {

}
