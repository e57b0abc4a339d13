package com.ibm.openactivities.atom2.serializer;

import java.io.OutputStream;

import org.xml.sax.SAXException;

/** Common interface for serializers writing to a stream */
public interface CommonSerializerBase {

    /**
     * Writes one complete XML document to the given stream.
     */
    public abstract void writeTo(OutputStream stream) throws SAXException;

}
