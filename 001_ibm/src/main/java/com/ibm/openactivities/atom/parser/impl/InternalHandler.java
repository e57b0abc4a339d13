/*
 * Receives every SAX event and keeps the ParseContext scope stack in step with element nesting. It
 * forwards element and text events to a format handler chosen when the first element starts. Each
 * element gets one scope, pushed either by the first prefix mapping that precedes it or by
 * startElement, and popped in endElement.
 */
package com.ibm.openactivities.atom.parser.impl;

import com.ibm.openactivities.atom.parser.IErrorHandler;
import com.ibm.openactivities.atom.parser.IHandler;
import com.ibm.openactivities.atom.parser.IParseContext;
import com.ibm.openactivities.atom.parser.resources.AtomResourceHelper;
import com.ibm.openactivities.resources.ResourceBundleHelper;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

final class InternalHandler extends DefaultHandler
{
  private static ResourceBundleHelper _resources = AtomResourceHelper.getResourceHelper();

  private IParseContext parseContext = null;
  private DefaultHandler formatHandler = null;

  /**
   * True after a prefix mapping has already pushed the scope for the coming element, so that
   * element's startElement does not push a second one.
   */
  private boolean pushed = false;

  InternalHandler(IParseContext context)
  {
    parseContext = context;
  }

  public void characters(char[] ch, int start, int length) throws SAXException
  {
    if (formatHandler != null)
      formatHandler.characters(ch, start, length);
  }

  public void endElement(String uri, String localName, String qName) throws SAXException
  {
    if (formatHandler != null)
      formatHandler.endElement(uri, localName, qName);

    // Pops unconditionally, matching the single scope pushed for this element.
    parseContext.pop();
  }

  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
  {
    try
    {
      // Save this information so that base and lang can be processed properly
      push(true);
      parseContext.setElement(uri, localName, qName, atts);

      if (formatHandler == null)
      {
        // Only the first (root) element selects the handler. A null result means the document type
        // is unrecognized, and the SAXException below reports it.
        formatHandler = InternalRecognizer.recognize(parseContext);
        if (formatHandler == null)
          throw new SAXException(_resources.getString("err.unrecognized.feedtype"));
      }

      formatHandler.startElement(uri, localName, qName, atts);
    }
    catch (Exception e)
    {
      IHandler handler = parseContext.getHandler();
      if (handler instanceof IErrorHandler)
      {
        // When error returns true the exception is rethrown as a SAXException. When it returns
        // false the exception is dropped and parsing continues with later events.
        if (((IErrorHandler)handler).error(e))
        {
          if (e instanceof SAXException)
            throw (SAXException)e;

          throw new SAXException(e);
        }
      }
      else
      {
        if (e instanceof SAXException)
          throw (SAXException)e;

        throw new SAXException(e);
      }
    }
  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException
  {
    // Prefix mappings arrive before their element's startElement, so the scope is pushed here and
    // the mapping lands in the element's own scope.
    push(false);
    parseContext.mapNamespace(prefix, uri);
  }

  /**
   * With two mappings before an element, the first call pushes and sets the flag and the second
   * does nothing. startElement then skips the push and clears the flag. With no mappings,
   * startElement pushes and the flag stays false.
   */
  private final void push(boolean reset)
  {
    if (!pushed)
    {
      parseContext.push();
      pushed = true;
    }

    // reset the pushed flag only if the call to this method is from the startElement call
    if (reset)
      pushed = false;
  }
}
