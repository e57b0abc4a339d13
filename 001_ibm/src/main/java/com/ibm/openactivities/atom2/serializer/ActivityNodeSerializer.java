/*
 * Serializes a single ActivityNode as a standalone Atom entry by supplying the start, end,
 * metadata and data hooks of NodeSerializerBase, whose writeTo it calls unchanged. The metadata
 * hook writes identity and timestamps. The data hook writes the node's relations, text, an
 * optional content link and scheduling, then priority for activities, then its non-deleted fields.
 */
package com.ibm.openactivities.atom2.serializer;

import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.Field;
import com.ibm.openactivities.data.NodeRetrievalOptions;

import java.io.OutputStream;

import org.xml.sax.SAXException;

public class ActivityNodeSerializer extends NodeSerializerBase {

    /** My node */
    protected ActivityNode _n;

    public ActivityNodeSerializer(ActivityNode n) {
        _n = n;
    }

    @Override
    public void writeTo(OutputStream out) throws SAXException {
        super.writeTo(out);
    }

    @Override
    protected void onStartDocument() throws SAXException {
        atom().startEntry();
    }

    @Override
    protected void onEndDocument() throws SAXException {
        atom().endEntry();
    }

    @Override
    protected void onMetadata() throws SAXException {
        uuid(_n);
        created(_n);
        modified(_n);
        lastaccessed(_n);
        nodeType(_n.getType());
    }

    @Override
    protected void onData() throws SAXException {

        activityUuid(_n);
        parentActivityUuid(_n);
        parentUuid(_n);
        visibility(_n);
        name(_n);
        nodeAlias(_n);
        tags(_n);
        description(_n);

        // if there is a contentUri in the node add it as a link
        String uri = _n.getContentUri();
        if (uri != null) {
            // Example: "/service/html/mainpage#activitypage%2Cabc" is written with no rel
            // attribute, while any other URI gets rel="alternate".
            String rel = null;
            // links into the activities main page get no rel
            if (!uri.startsWith("/service/html/mainpage#activitypage%2C")) {
                rel = "alternate";
            }
            atom().link(rel, _n.getContentUri(), null, null, null);
        }
        
        completionState(_n);
        due(_n);
        assignedTo(_n);

        // Only activity nodes write priority and the tuned-out flag, which is true for any
        // priority other than NORMAL.
        if (_n.isActivity()) {
            priority(_n);
            oax().tunedOut(_n.getPriority() != NodeRetrievalOptions.Priority.NORMAL);
        }
        
        // A null field list writes no fields at all.
        if (_n.getFields() != null) {

            // deleted fields (update state 2) are skipped
            for (Field f : _n.getFields()) {
                if (f.getUpdateState() != Field.DELETED) {
                    oax().field(f);
                }
            }
        }
         
    }

}
