package com.ibm.openactivities.atom.parser.impl;

import com.ibm.openactivities.atom.exception.FeedException;
import com.ibm.openactivities.atom.exception.UnacceptableContentException;
import com.ibm.openactivities.atom.parser.IHandler;
import com.ibm.openactivities.atom.parser.IParseContext;
import com.ibm.openactivities.atom.parser.IParser;
import com.ibm.openactivities.atom.parser.resources.AtomResourceHelper;
import com.ibm.openactivities.resources.ResourceBundleHelper;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Holds one Scope per open element. Language, base and namespace lookups walk from the innermost
 * scope outward.
 */
final class ParseContext implements IParseContext
{
  private static ResourceBundleHelper _resources = AtomResourceHelper.getResourceHelper();

  // Key under which the default (empty) prefix is stored in the namespace map
  public  static final String DEFAULT_PREFIX = "{DEFAULT}";

  private ArrayList stack = new ArrayList();
  private URL rootURL = null;

  private IHandler handler = null;
  private IParser parser = null;

  ParseContext(URL rootURL, IHandler handler, IParser parser)
  {
    this.rootURL = rootURL;
    this.handler = handler;
    this.parser = parser;
  }

  public IParser getParser()
  {
    return parser;
  }

  public IHandler getHandler()
  {
    return handler;
  }

  public void push()
  {
    // add a new scope to the stack
    stack.add(new Scope());
  }

  public void pop()
  {
    // remove the last scope from the top of the stack
    if (stack.size() > 0)
      stack.remove(stack.size() - 1);
  }

  public void setLanguage(String lang)
  {
    Scope scope = current();

    // With no scope pushed, the value is silently dropped.
    if (scope != null)
      scope.setLanguage(lang);
  }

  public String getLanguage()
  {
    String lang = null;

    if (stack.size() > 0)
    {
      // we're going to search from the end of the stack for the first lang
      // value found (not null) on the theory that we want to
      // return the nearest local language value
      for (int i = stack.size() - 1; i > -1; i--)
      {
        String s = ((Scope)stack.get(i)).getLanguage();

        if (s != null)
        {
          lang = s;
          break;
        }
      }
    }

    // we want to nullify zero length strings
    if ("".equals(lang))
      lang = null;

    return lang;
  }

  public void setBaseURL(String url) throws MalformedURLException
  {
    URL resolvedURL = resolveURL(url);

    if (resolvedURL != null)
      setBaseURL(resolvedURL);
  }

  public void setBaseURL(URL baseURL)
  {
    Scope scope = current();

    if (scope != null)
      scope.setBaseURL(baseURL);
  }

  public URL getBaseURL()
  {
    // Falls back to the root URL, which is null when the caller gave none.
    URL baseURL = rootURL;

    if (stack.size() > 0)
    {
      // we're going to search from the end of the stack for the first base url
      // (not null) on the theory that we want to return the nearest local base URL
      for (int i = stack.size() - 1; i > -1; i--)
      {
        URL url = ((Scope)stack.get(i)).getBaseURL();

        if (url != null)
          return url;
      }
    }

    return baseURL;
  }

  public URL resolveURL(String url) throws MalformedURLException
  {
    URL resolvedURL = null;

    if (isRelativeURI(url))
    {
      URL baseURL = getBaseURL();

      if (baseURL != null)
        resolvedURL = new URL(baseURL, url);
      else
        resolvedURL = new URL(url);
    }
    else
      resolvedURL = new URL(url);

    return resolvedURL;
  }

  public boolean isRelativeURI(String uri)
  {
    boolean relative = false;

    // An unparsable URI counts as absolute, so new URL alone accepts or rejects it.
    try
    {
      relative = !new URI(uri).isAbsolute();
    }
    catch (URISyntaxException e)
    {
    }

    return relative;
  }

  public int getLevel()
  {
    return stack.size();
  }

  public void mapNamespace(String prefix, String uri)
  {
    Scope scope = current();

    if (scope != null)
      scope.mapNamespace(prefix, uri);
  }

  public String getNamespace(String prefix)
  {
    String uri = null;

    if (stack.size() > 0)
    {
      // we're going to search from the end of the stack for the first uri (not null)
      // on the theory that we want to return the nearest local uri
      for (int i = stack.size() - 1; i > -1; i--)
      {
        // Stays null when no enclosing scope maps the prefix.
        uri = ((Scope)stack.get(i)).getNamespace(prefix);

        if (uri != null)
          return uri;
      }
    }

    return uri;
  }

  public void setElement(String uri, String localName, String qName, Attributes atts) throws FeedException
  {
    Scope scope = current();

    // The new scope has no base yet, so a relative xml:base resolves against the enclosing
    // element's base before it is stored here.
    if (scope != null)
      scope.setElement(uri, localName, qName, atts);

    // get the xml:base value and set the base url if any
    try
    {
      String baseURL = atts.getValue("http://www.w3.org/XML/1998/namespace", "base");
      if (baseURL != null)
        setBaseURL(baseURL);
    }
    catch (MalformedURLException e)
    {
      // A bad xml:base fails the element as unacceptable content.
      throw new UnacceptableContentException(_resources.getString("err.malformed.xmlbase"), e);
    }

    // get the xml:lang value and set the lang if any
    String lang = atts.getValue("http://www.w3.org/XML/1998/namespace", "lang");
    if (lang != null)
      setLanguage(lang);
  }

  public String getElementURI()
  {
    return getElementURI(stack.size());
  }

  /**
   * Levels are 1-based: 1 is the root and getLevel() is the current element. Level 0, or a level
   * above the depth, throws IndexOutOfBoundsException.
   */
  public String getElementURI(int level)
  {
    return ((Scope)stack.get(level - 1)).getElementURI();
  }

  public String getElementName()
  {
    return getElementName(stack.size());
  }

  public String getElementName(int level)
  {
    return ((Scope)stack.get(level - 1)).getElementName();
  }

  public Attributes getElementAttributes()
  {
    return getElementAttributes(stack.size());
  }

  public Attributes getElementAttributes(int level)
  {
    return ((Scope)stack.get(level - 1)).getElementAttributes();
  }

  private Scope current()
  {
    Scope scope = null;

    if (stack.size() > 0)
      scope = (Scope)stack.get(stack.size() - 1);

    return scope;
  }

  class Scope
  {
    Map namespaces = new HashMap();
    String uri, localName, qName;
    Attributes attributes;
    URL baseURL;
    String lang;

    void setLanguage(String lang)
    {
      this.lang = lang;
    }

    String getLanguage()
    {
      return lang;
    }

    void setBaseURL(URL url)
    {
      baseURL = url;
    }

    URL getBaseURL()
    {
      return baseURL;
    }

    void mapNamespace(String prefix, String uri)
    {
      // the empty (default) prefix is stored under DEFAULT_PREFIX
      if (prefix.equals(""))
        prefix = DEFAULT_PREFIX;

      namespaces.put(prefix, uri);
    }

    String getNamespace(String prefix)
    {
      // the empty (default) prefix is stored under DEFAULT_PREFIX
      if (prefix.equals(""))
        prefix = DEFAULT_PREFIX;

      return (String)namespaces.get(prefix);
    }

    String getElementURI()
    {
      return uri;
    }

    String getElementName()
    {
      return localName;
    }

    Attributes getElementAttributes()
    {
      return attributes;
    }

    void setElement(String uri, String localName, String qName, Attributes atts)
    {
      this.uri = uri;
      this.localName = localName;
      this.qName = qName;
      this.attributes = atts;
    }
  }
}
