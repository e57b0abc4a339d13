package com.ibm.openactivities.atom2.xml;

import com.ibm.openactivities.atom.common.Constants;
import com.ibm.openactivities.data.Acl;
import com.ibm.openactivities.data.AclEntry;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Each parse creates a new handler, so the getters reflect only the most recent stream.
 */
public class AclParser implements Constants {

    AclHandler _handler = null;

    /**
     * Errors are swallowed. The result is whatever the handler built before the failure, which is
     * null if the feed never closed.
     */
    public Acl parseAcl(InputStream _instream) {

        try {
            this.parse(_instream);

        } catch (Exception e) {
            // FIXME need logging
        }

        return this.getAcl();
    }
    
    /**
     * Errors are swallowed. The result is the last entry completed before the failure, or null.
     */
    public AclEntry parseAclEntry(InputStream _instream) {

        try {
            this.parse(_instream);

        } catch (Exception e) {
            // FIXME need logging
        }

        return this.getAclEntry();
    }
    
    // If the parser parsed a feed, this returns the acl built from it.
    //
    public Acl getAcl() {
        if (_handler != null) return _handler.getAcl();  
        return null;
    }
    
    // If the parser was busy handling a single acl entry, it will be returned here
    //
    public AclEntry getAclEntry() {
        if (_handler != null) return _handler.getAclEntry();  
        return null;
    }

    void parse(InputStream _instream) throws SAXException, IOException, ParserConfigurationException {
        _handler = new AclHandler();
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // Required because the handler matches on namespace URI and localName.
        spf.setNamespaceAware(true);
        spf.setValidating(false);
        // Reject DOCTYPE declarations to prevent external entity expansion
        spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        SAXParser parser = spf.newSAXParser();
        parser.parse(_instream, _handler);
    }

}
