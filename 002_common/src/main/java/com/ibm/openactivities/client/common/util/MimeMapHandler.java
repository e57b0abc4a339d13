/*
 * SAX handler that turns an XML list of ext and type elements into a map from file extension to
 * MIME type, read through getMimeMap after parsing. Element names match case-insensitively; each
 * ext element remembers its text, and each following type element stores its text under that
 * remembered extension, so an ext must come before its type. Text is gathered across characters
 * callbacks and cleared at every end tag.
 */
package com.ibm.openactivities.client.common.util;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MimeMapHandler extends DefaultHandler {

    /**
     * Each constant binds an element name to the action run on that element's trimmed text when it
     * closes.
     */
    private static enum ParsingElement {
        EXTENSION("ext") {
            @Override
            public void data(String data, MimeMapHandler mimeMapHandler) {
                mimeMapHandler.currentExtension = data;
            }
        },
        TYPE("type") {
            @Override
            public void data(String data, MimeMapHandler mimeMapHandler) {
                // A repeated extension is overwritten by the later type; a type before any ext is
                // stored under the null key, which HashMap accepts.
                mimeMapHandler.results.put(mimeMapHandler.currentExtension, data);
            }
        };
        private final String element;

        private ParsingElement(String element) {
            this.element = element;
        }

        public abstract void data(String data, MimeMapHandler mimeMapHandler);

        /**
         * Returns null for any other element, which endElement treats as text to discard.
         */
        public static ParsingElement getParsingElement(String element) {
            for (ParsingElement query : values()) {
                if (query.element.equalsIgnoreCase(element)) {
                    return query;
                }
            }
            return null;
        }
    }

    private Map<String, String> results = new HashMap<String, String>();
    private String currentExtension;
    private ParsingElement currentParsingElement;
    private StringBuilder characters = new StringBuilder();


    public Map<String, String> getMimeMap() {
        return results;
    }

    /**
     * Collects the character data of the current element.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        characters.append(ch, start, length);
    }

    /**
     * Selects the handler for the element by its local name.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        currentParsingElement = ParsingElement.getParsingElement(localName);
    }

    /**
     * Passes the collected, trimmed text to the current element handler and resets the buffer.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (currentParsingElement != null) {
            String data = characters.toString().trim();
            currentParsingElement.data(data, this);
        }
        currentParsingElement = null;
        characters.setLength(0);
    }
}
