package com.ibm.dharma.sgml.util;

import com.ibm.dharma.sgml.SGMLDocument;

import javax.xml.transform.TransformerException;

import org.apache.xml.utils.PrefixResolver;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XNodeSet;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPath Finder
 * 
 * This class helps to locate the point of the XML document using XPath 
 * expression.
 * 
 */
public class XPathFinder {

  /**
   * Get the pointed nodes specified by the XPath expression.
   *
   * @param xpathStr XPath expression string
   * @param doc XML document
   * @return node list, or null if the result is not a node set
   */
  public NodeList getPointedNodes(String xpathStr, Document doc) throws TransformerException {
    Element root = doc.getDocumentElement();
    XObject xo = eval(root, xpathStr);

    // A string, number or boolean result, e.g. from "count(//p)", also gives null, so callers
    // check before calling item().
    if (xo != null && xo.getType() == XObject.CLASS_NODESET) {

      return ((XNodeSet) xo).nodelist();
    } else {
      return null;
    }
  }

  /**
   * Evaluates the XPath expression.
   *
   * @param contextNode context node of the evaluation
   * @param xpathStr XPath expression string
   * @return query result
   */
  private XObject eval(Node contextNode, String xpathStr) throws TransformerException {
    // This is a simple implementation of PrefixResolver that resolves no prefixes
    PrefixResolver prefixResolver = new PrefixResolver() {

      public String getBaseIdentifier() {
        return null;
      }

      public String getNamespaceForPrefix(String prefix) {
        return null;
      }

      public String getNamespaceForPrefix(String prefix, Node context) {
        return null;
      }

      public boolean handlesNullPrefixes() {
        return true;
      }
    };

    // XPath.SELECT compiles a selection expression; the expression is parsed again on every call.
    XPath xpath = new XPath(xpathStr, null, prefixResolver, XPath.SELECT);
    // A new context per call keeps evaluations independent of each other.
    return xpath.execute(new XPathContext(), contextNode, prefixResolver);

  }

  public static void main(String[] args) throws Exception {
    SGMLDocument doc = new SGMLDocument();
    Element element = doc.createElement("html");
    element.setAttribute("xmlns", "http://namespace.example/");
    element.setAttribute("lang", "ja");
    doc.insertBefore(element, null);

    XPathFinder finder = new XPathFinder();
    System.out.println(finder.getPointedNodes("//*[@xmlns]", doc).item(0));
    System.out.println(finder.getPointedNodes("//*[@lang]", doc).item(0));
  }
}
