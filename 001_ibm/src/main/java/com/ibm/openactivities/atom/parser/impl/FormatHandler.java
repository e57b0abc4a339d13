/*
 * Abstract SAX handler base that keeps the parse context it was built with, so subclasses can read
 * and update element scope state.
 */
package com.ibm.openactivities.atom.parser.impl;

import com.ibm.openactivities.atom.common.Constants;
import com.ibm.openactivities.atom.parser.IParseContext;

import org.xml.sax.helpers.DefaultHandler;

public abstract class FormatHandler extends DefaultHandler implements Constants
{
  protected IParseContext parseContext = null;
  
  protected FormatHandler(IParseContext context)
  {
    parseContext = context;
  }
}
