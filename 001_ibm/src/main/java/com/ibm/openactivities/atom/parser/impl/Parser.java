/*
 * Parses an Atom feed or entry from a location string, URI, URL or open stream, passing each form
 * down to the stream overload. That overload builds a ParseContext rooted at the given URL and
 * wraps it in an InternalHandler. It then runs a namespace-aware, non-validating SAX parser over
 * the stream. The handler maintains context scopes and forwards events to the format handler
 * chosen from the root element.
 */
package com.ibm.openactivities.atom.parser.impl;

import com.ibm.openactivities.atom.exception.FeedException;
import com.ibm.openactivities.atom.exception.ParsingException;
import com.ibm.openactivities.atom.exception.ParsingInternalException;
import com.ibm.openactivities.atom.parser.IHandler;
import com.ibm.openactivities.atom.parser.IHttpClient;
import com.ibm.openactivities.atom.parser.IParser;
import com.ibm.openactivities.atom.parser.resources.AtomResourceHelper;
import com.ibm.openactivities.resources.ResourceBundleHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class Parser implements IParser
{
  private static ResourceBundleHelper _resource = AtomResourceHelper.getResourceHelper();

  /**
   * @see com.ibm.openactivities.atom.parser.IParser#parse(String, com.ibm.openactivities.atom.parser.IHandler)
   */
  public void parse(String location, IHandler handler) throws FeedException, IOException
  {
    // URI.create throws IllegalArgumentException rather than a checked exception for malformed
    // text.
    parse(URI.create(location), handler);
  }

  /**
   * @see com.ibm.openactivities.atom.parser.IParser#parse(URI, com.ibm.openactivities.atom.parser.IHandler)
   */
  public void parse(URI uri, IHandler handler) throws FeedException, IOException
  {
    // toURL fails for a relative URI, so the location must be absolute.
    parse(uri.toURL(), handler);
  }

  /**
   * @see com.ibm.openactivities.atom.parser.IParser#parse(URL, com.ibm.openactivities.atom.parser.IHandler)
   */
  public void parse(URL url, IHandler handler) throws FeedException, IOException
  {
    // The stream is closed in the finally block even when parsing throws.
    InputStream is = IHttpClient.INSTANCE.getInputStream(url);
    try
    {
      parse(is, handler, url);
    }
    finally
    {
      if (is != null)
        is.close();
    }
  }

  /**
   * @see com.ibm.openactivities.atom.parser.IParser#parse(InputStream, com.ibm.openactivities.atom.parser.IHandler, URL)
   */
  public void parse(InputStream is, IHandler handler, URL url) throws FeedException
  {
    if (is == null)
      throw new ParsingInternalException(_resource.getString("err.badinputstream"));

    // The URL becomes the root base URL, the fallback for resolving relative xml:base values when
    // no scope has set one.
    ParseContext parseContext = new ParseContext(url, handler, this);

    DefaultHandler defaultHandler = new InternalHandler(parseContext);
    try
    {
      SAXParserFactory saxFactory = SAXParserFactory.newInstance();

      saxFactory.setValidating(false);
      // Namespace awareness is required because recognition compares element namespace URI and
      // local name, and prefix mapping events depend on it.
      saxFactory.setNamespaceAware(true);

      // do not resolve external entities or DTDs from feed content
      saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // A factory that rejects one of these features raises an exception, which is mapped by the
      // catch blocks below.
      saxFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

      SAXParser saxParser = saxFactory.newSAXParser();

      saxParser.parse(is, defaultHandler);
    }
    catch (SAXException e)
    {
      // SAX errors, including those raised by InternalHandler, become ParsingException.
      // Configuration and I/O failures become ParsingInternalException.
      throw new ParsingException(e);
    }
    catch (ParserConfigurationException e)
    {
      throw new ParsingInternalException(e);
    }
    catch (IOException e)
    {
      throw new ParsingInternalException(e);
    }
  }
}
