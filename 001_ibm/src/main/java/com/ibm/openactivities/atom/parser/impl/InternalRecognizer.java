/*
 * Picks a format handler from the current element. An Atom-namespace feed or entry gets an
 * AtomHandler, and anything else returns null.
 */
package com.ibm.openactivities.atom.parser.impl;

import com.ibm.openactivities.atom.parser.IParseContext;
import com.ibm.openactivities.atom.parser.impl.internal.AtomHandler;

import org.xml.sax.helpers.DefaultHandler;

final class InternalRecognizer
{
  static DefaultHandler recognize(IParseContext context)
  {
    AtomHandler recognized = null;

    String uri = context.getElementURI();
    String name = context.getElementName();

    // we only check for atom feeds or entries
    if (uri.equals("http://www.w3.org/2005/Atom"))
    {
      if (name.equals("feed") || name.equals("entry"))
        recognized = new AtomHandler(context);
    }

    return recognized;
  }
}
