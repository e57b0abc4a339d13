/*
 * Serializes an Activity as a standalone Atom entry through the NodeSerializerBase hooks. Metadata
 * is only the node type; data covers completion, due date, name, tags, parent, description, alias
 * and priority.
 */
package com.ibm.openactivities.atom2.serializer;

import com.ibm.openactivities.data.Activity;

import java.io.OutputStream;

import org.xml.sax.SAXException;

public class ActivitySerializer extends NodeSerializerBase {

    /** My activity */
    protected Activity _a;

    public ActivitySerializer(Activity a) {
        _a = a;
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
        nodeType(type());
    }

    @Override
    protected void onData() throws SAXException {

        completionState(_a);
        due(_a);
        name(_a);
        tags(_a);
        parentUuid(_a);
        description(_a);
        nodeAlias(_a);
        priority(_a);
    }

    /**
     * Community activities are typed "community_activity", and all others "activity".
     */
    protected String type() {
        if (_a.isCommunityActivity()) {
            return "community_activity";
        }

        return "activity";
    }
}
