/*
 * Streams Atom XML through a SAX TransformerHandler into an OutputStream, as UTF-8 with no XML
 * declaration and no indentation. startFeed or startEntry opens the SAX document and a root
 * element carrying the shared namespace declarations. The element methods write children in the
 * order they are called, and endFeed or endEntry closes both. Nothing here checks nesting, so each
 * start must be paired with its end. The xmlns attribute set is static and shared by all writers,
 * and each writer reads once, in its constructor, whether HTML content goes into CDATA.
 */
package com.ibm.openactivities.atom2.serializer;

import com.ibm.openactivities.atom.common.Constants;
import com.ibm.openactivities.atom.util.DateHelper;
import com.ibm.openactivities.client.common.service.Activator;
import com.ibm.openactivities.exception.OpenActivitiesRuntimeException;
import com.ibm.openactivities.resources.ResourceBundleHelper;

import java.io.OutputStream;
import java.util.Date;
import java.util.ResourceBundle;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class AtomWriter implements Constants {

    /** Resource bundle resource holder */
    private static ResourceBundleHelper _resources;

    static {
        _resources = new ResourceBundleHelper("com.ibm.openactivities.atom2.serializer.resources.asresources");
    }

    /** Common xmlns attributes to go to root element */
    static protected Attributes _xmlns;

    /** The real writer */
    protected TransformerHandler _handler;

    /**
     * When true, HTML content is written as a CDATA section with CRLF pairs removed; when false,
     * it is escaped as ordinary text.
     */
    private boolean _useCData;
    
    /**
     * Integer codes for content types; TYPE gives names only for TEXT, HTML and XHTML, so OTHER
     * has no name.
     */
    protected static class /*enum*/TextType {
        public final static int TEXT = 0;
        public final static int HTML = 1;
        public final static int XHTML = 2;
        public final static int OTHER = 3;                
        
        public final static String[] TYPE = { "text", "html", "xhtml" };

        /**
         * Returns null for OTHER or any code outside 0 to 2; for example, toString(3) is null.
         */
        public static String toString(int type) {
            if (type<0 || type>=TYPE.length) {
                return null;
            }
            
            return TYPE[type];
        }
        
        /**
         * Exact, case-sensitive match: "html" gives 1, while "HTML" or null gives OTHER.
         */
        public static int valueOf(String type) {
            for (int i = 0; i < TYPE.length; i++) {
                if ( TYPE[i].equals(type) ) {
                    return i;
                }
            }

            return OTHER;
        }        

        /**
         * Null maps to TEXT; other values are compared as whole strings, so "text/html;
         * charset=UTF-8" maps to OTHER rather than HTML.
         */
        public static int valueOfMimeType(String mimeType) {

            int type = TEXT;

            if (mimeType != null) {
                if (mimeType.equals("text/plain")) {
                    type = TEXT;
                } else if (mimeType.equals("text/html")) {
                    type = HTML;
                } else if (mimeType.equals("text/xhtml") || mimeType.equals("application/xhtml+xml")) {
                    type = XHTML;
                } else {
                    type = OTHER;
                }
            }

            return type;
        }
        
    }

    /**
     * Transformer setup errors, whether configuration exceptions or factory errors, are rethrown
     * as OpenActivitiesRuntimeException carrying only their string form.
     */
    public AtomWriter(OutputStream out) {
        try {
            SAXTransformerFactory transformerFactory = (SAXTransformerFactory) SAXTransformerFactory
                    .newInstance();
            _handler = transformerFactory.newTransformerHandler();
            Transformer transformer = _handler.getTransformer();
            transformer.setOutputProperty(OutputKeys.METHOD, "xml"); //$NON-NLS-1$
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
                    "yes"); //$NON-NLS-1$
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
            transformer.setOutputProperty(OutputKeys.INDENT, "no"); //$NON-NLS-1$
            _handler.setResult(new StreamResult(out));
        } catch (TransformerConfigurationException e) {
            throw new OpenActivitiesRuntimeException(e.toString());
        } catch (TransformerFactoryConfigurationError e) {
            throw new OpenActivitiesRuntimeException(e.toString());
        }

        // Defaults to "true" and is overwritten only if the platform bundle yields the
        // atom.use.cdata key. Any exception on the way, including a missing activator, bundle or
        // key, keeps the default.
        String str = "true";
        try {
            Bundle bundle = Activator.getDefault().getBundle();
            ResourceBundle resources = Platform.getResourceBundle(bundle);
            str = resources.getString("atom.use.cdata");
        }
        catch(Exception e) {
            // setting not available, use CDATA by default
        }
        // Boolean.valueOf is true only for "true" ignoring case, so any other configured value
        // turns CDATA off.
        _useCData = Boolean.valueOf(str);
    }

    protected void startAtomElement(String name, Attributes attrs)
            throws SAXException {
        // A null attribute list becomes an empty one, so the handler always receives an Attributes
        // object on this path.
        if (attrs == null) {
            attrs = new AttributesImpl();
        }
            
        // The qualified name equals the local name with no prefix, so Atom elements rely on the
        // default namespace declared on the root by namespaces().
        _handler.startElement("http://www.w3.org/2005/Atom", name, name, attrs);
    }

    protected void startAtomElement(String name) throws SAXException {
        startAtomElement(name, null);
    }

    protected void endAtomElement(String name) throws SAXException {
        _handler.endElement("http://www.w3.org/2005/Atom", name, name);
    }

    protected void startElement(String ns, String name, Attributes attrs)
            throws SAXException {
        if (attrs == null) {
            attrs = new AttributesImpl();
        }
        _handler.startElement(ns, name, name, attrs);
    }

    protected void endElement(String ns, String name) throws SAXException {
        _handler.endElement(ns, name, name);
    }

    protected void emptyElement(String ns, String name, Attributes attrs)
            throws SAXException {
        startElement(ns, name, attrs);
        endElement(ns, name);
    }

    /**
     * Null text writes nothing, which leaves the surrounding element empty.
     */
    protected void characterData(String text) throws SAXException {
        if (text != null) {
            _handler.characters(text.toCharArray(), 0, text.length());
        }
    }

    /**
     * Built once and kept in the static field, so every writer in the process reuses the same
     * declarations. They are the default Atom namespace plus the xhtml and thr prefixes, added as
     * plain attributes.
     */
    protected Attributes namespaces() {
        if (_xmlns == null) {
            AttributesImpl attrs = new AttributesImpl();
            attrs.addAttribute("", "xmlns", "xmlns", "CDATA", "http://www.w3.org/2005/Atom");
            attrs.addAttribute("", "xmlns:xhtml", "xmlns:xhtml", "CDATA",
                    "http://www.w3.org/2007/app");
            attrs.addAttribute("", "xmlns:thr", "xmlns:thr", "CDATA",
                    "http://purl.org/syndication/thread/1.0");
            _xmlns = attrs;
        }

        return _xmlns;
    }

    /**
     * Replaces the shared static set, so it changes the root declarations of every writer that
     * starts a document afterwards.
     */
    protected void setNamespaces(Attributes attrs) {
        _xmlns = attrs;
    }

    /**
     * For example, uuid "abc" becomes "urn:lsid:ibm.com:oa:abc".
     */
    protected String toLsid(String uuid) {
        return "urn:lsid:ibm.com:oa:" + uuid;
    }

    /**
     * startDocument must come before the root element; use startEntryInsideFeed, not startEntry,
     * for entries within this feed.
     */
    public void startFeed() throws SAXException {
        _handler.startDocument();
        startAtomElement("feed", namespaces());
    }

    public void endFeed() throws SAXException {
        endAtomElement("feed");
        _handler.endDocument();
    }

    /**
     * Opens a separate SAX document with an entry root, for serializing a single entry on its own.
     */
    public void startEntry() throws SAXException {
        _handler.startDocument();
        startAtomElement("entry", namespaces());
    }

    public void endEntry() throws SAXException {
        endAtomElement("entry");
        _handler.endDocument();
    }

    public void title(final String title) throws SAXException {
        startAtomElement("title");
        characterData(title);
        endAtomElement("title");
    }

    public void id(final String id) throws SAXException {
        startAtomElement("id");
        characterData(id);
        endAtomElement("id");
    }

    public void published(final Date published) throws SAXException {
        startAtomElement("published");
        characterData(DateHelper.format(published));
        endAtomElement("published");
    }

    public void updated(final Date updated) throws SAXException {
        startAtomElement("updated");
        characterData(DateHelper.format(updated));
        endAtomElement("updated");
    }

    /**
     * Written in the sn namespace without attributes, directly on the handler rather than through
     * startElement.
     */
    public void lastaccessed(final Date lastaccessed) throws SAXException {
        _handler.startElement("http://www.ibm.com/xmlns/prod/sn", "lastaccessed", "lastaccessed", null);
        characterData(DateHelper.format(lastaccessed));
        _handler.endElement("http://www.ibm.com/xmlns/prod/sn", "lastaccessed", "lastaccessed");
    }

    public void author(final String name, final String email, final String uuid)
            throws SAXException {
        startAtomElement("author");
        person(name, email, uuid);
        endAtomElement("author");
    }

    public void contributor(final String name, final String email,
            final String uuid) throws SAXException {
        startAtomElement("contributor");
        person(name, email, uuid);
        endAtomElement("contributor");
    }

    protected void person(final String name, final String email, String uuid)
            throws SAXException {
        startAtomElement("name");
        characterData(name);
        endAtomElement("name");

        if (email != null) {
            startAtomElement("email");
            characterData(email);
            endAtomElement("email");
        }

        if (uuid != null) {
            startAtomElement("uri");
            uuid = "ldap:///" + uuid;
            characterData(uuid);
            endAtomElement("uri");
        }
    }

    /**
     * term is always set; scheme and label are added only when non-null, and all three attributes
     * carry the Atom namespace URI.
     */
    public void category(String scheme, String term, String label)
            throws SAXException {
        AttributesImpl attrs = new AttributesImpl();
        attrs.addAttribute("http://www.w3.org/2005/Atom", "term", "term",
                "CDATA", term);
        if (scheme != null) {
            attrs.addAttribute("http://www.w3.org/2005/Atom", "scheme",
                    "scheme", "CDATA", scheme);
        }
        if (label != null) {
            attrs.addAttribute("http://www.w3.org/2005/Atom", "label", "label", "CDATA",
                    label);
        }
        startAtomElement("category", attrs);
        endAtomElement("category");
    }

    /**
     * href is always written; the other attributes appear only when non-null, in the order rel,
     * type, href, title, size.
     */
    public void link(String rel, String href, String link_title,
            String link_type, String link_size) throws SAXException {
        AttributesImpl attrs = new AttributesImpl();
        if (rel != null) {
            attrs.addAttribute("http://www.w3.org/2005/Atom", "rel", "rel", "CDATA",
                    rel);
        }
        if (link_type != null) {
            attrs.addAttribute("http://www.w3.org/2005/Atom", "type", "type",
                    "CDATA", link_type);
        }
        attrs.addAttribute("http://www.w3.org/2005/Atom", "href", "href", "CDATA",
                href);
        if (link_title != null) {
            attrs.addAttribute("http://www.w3.org/2005/Atom", "title", "title",
                    "CDATA", link_title);
        }
        if (link_size != null) {
            attrs.addAttribute("http://www.w3.org/2005/Atom", "size", "size",
                    "CDATA", link_size);
        }
        emptyElement("http://www.w3.org/2005/Atom", "link", attrs);
    }

    /**
     * mediaType selects how the body is written: TEXT as escaped characters, and HTML according to
     * _useCData. Any other code, XHTML included, raises an exception with a bundle message.
     */
    public void contentInline(final String content, final int mediaType)
            throws SAXException {
        AttributesImpl attrs = new AttributesImpl();
        attrs.addAttribute("http://www.w3.org/2005/Atom", "type", "type", "CDATA",
                TextType.toString(mediaType));
        startAtomElement("content", attrs);
        switch (mediaType) {
        case TextType.TEXT:
            characterData(content);
            break;
        case TextType.HTML:
            if (_useCData) {
                _handler.startCDATA();
                // Null content yields an empty CDATA section. Only CRLF pairs are removed, so
                // "a\r\nb" becomes "ab" while a lone \n stays.
                if (content != null) {
                    characterData(content.replace("\r\n", ""));
                }
                _handler.endCDATA();
            }
            else {
                // Without CDATA the transformer escapes the markup, e.g. < becomes &lt;.
                characterData(content);
            }
            break;
        default:
            throw new OpenActivitiesRuntimeException(_resources.getString("err.atomcontent.unsupportedtype"));
        }

        endAtomElement("content");
    }

    /**
     * The ref attribute holds the LSID form of uuid and uses the thread namespace.
     */
    public void inReplyTo(String uuid) throws SAXException {
        AttributesImpl attrs = new AttributesImpl();
        attrs.addAttribute("http://purl.org/syndication/thread/1.0", "ref", "ref", "CDATA",
                toLsid(uuid));
        emptyElement("http://purl.org/syndication/thread/1.0", "in-reply-to", attrs);
    }

    public void alias(String alias) throws SAXException {
        _handler.startElement("http://www.ibm.com/xmlns/prod/sn", "nodealias", "nodealias", null);
        characterData(alias);
        _handler.endElement("http://www.ibm.com/xmlns/prod/sn", "nodealias", "nodealias");
    }

    public void activityUuid(String uuid) throws SAXException {
        _handler.startElement("http://www.ibm.com/xmlns/prod/sn", "activity", "activity", null);
        characterData(uuid);
        _handler.endElement("http://www.ibm.com/xmlns/prod/sn", "activity", "activity");
    }

    public void parentActivityUuid(String uuid) throws SAXException {
        _handler.startElement("http://www.ibm.com/xmlns/prod/sn", "parentactivity", "parentactivity", null);
        characterData(uuid);
        _handler.endElement("http://www.ibm.com/xmlns/prod/sn", "parentactivity", "parentactivity");
    }

    /**
     * Opens an app-namespace control element; the caller writes its children and must then call
     * endControl.
     */
    public void startControl() throws SAXException {
        _handler.startElement("http://www.w3.org/2007/app", "control", "control", null);
    }

    public void endControl() throws SAXException {
        _handler.endElement("http://www.w3.org/2007/app", "control", "control");
    }

    /**
     * type is copied as given into the type attribute, and the summary text is escaped as ordinary
     * characters.
     */
    public void summary(String summary, String type) throws SAXException {
        AttributesImpl attrs = new AttributesImpl();
        attrs.addAttribute("http://www.w3.org/2005/Atom", "type", "type", "CDATA",
                type);
        startAtomElement("summary", attrs);
        characterData(summary);
        endAtomElement("summary");
    }

    /**
     * Starts an entry without a new SAX document or namespace attributes, relying on the enclosing
     * feed root; call it only between startFeed and endFeed.
     */
    public void startEntryInsideFeed() throws SAXException {
        startAtomElement("entry", null);
    }

    public void endEntryInsideFeed() throws SAXException {
        endAtomElement("entry");
    }

    /**
     * Writes the role in the sn namespace with a component attribute naming the activities
     * namespace.
     */
    public void role(String role) throws SAXException {
        AttributesImpl attrs = new AttributesImpl();
        attrs.addAttribute("http://www.w3.org/2005/Atom", "component", "component", "CDATA",
                "http://www.ibm.com/xmlns/prod/sn/activities");
        _handler.startElement("http://www.ibm.com/xmlns/prod/sn", "role", "role", attrs);
        characterData(role);
        _handler.endElement("http://www.ibm.com/xmlns/prod/sn", "role", "role");
    }
}
