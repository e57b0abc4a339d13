/*
 * Writes an Acl as an Atom feed. The header holds the object's URN id, the current time and a self
 * link. Then one entry follows per AclEntry, carrying a member-specific id, a person category and
 * the member's role.
 */
package com.ibm.openactivities.atom2.serializer;

import com.ibm.openactivities.data.Acl;
import com.ibm.openactivities.data.AclEntry;

import java.io.OutputStream;
import java.util.Date;

import org.xml.sax.SAXException;

public class AclSerializer implements CommonSerializerBase {
    /** Мои ACL */
    private final Acl _acl;

    /** Мой URI */
    private final String _uri;

    /** Конструктор 
     * @param acl ACL
     * @param selfUri URI 
     * */
    public AclSerializer(Acl acl, String selfUri) {
        this._acl = acl;
        this._uri = selfUri;
    }

    @Override
    public void writeTo(OutputStream out) throws SAXException {
        OaxWriter writer = new OaxWriter(out);

        writer.startFeed();

        writer.id("urn:lsid:ibm.com:oa:" + _acl.getObjectUuid());
        // The updated time is the moment of serialization, not a value stored with the ACL.
        writer.updated(new Date());

        writer.link("self", _uri, null, "application/atom+xml", null);

        // Each entry's id appends "&memberid=" to the self URI, so that URI needs an existing
        // query part for the result to read as one query string.
        for (AclEntry entry : _acl.getEntries()) {
            writer.startEntryInsideFeed();

            // <id>${uri}&memberid=${memberid}</id>
            writer.id(_uri + "&memberid=" + entry.getMemberId());
            // <category scheme="http://www.ibm.com/xmlns/prod/sn/activities"
            // term="person"/>
            writer.category("http://www.ibm.com/xmlns/prod/sn/activities", "person", null);

            writer.role(entry.getRole());

            writer.endEntryInsideFeed();
        }

        writer.endFeed();
    }
}
