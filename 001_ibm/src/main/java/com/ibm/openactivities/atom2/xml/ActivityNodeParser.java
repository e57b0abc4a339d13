/*
 * Parses an activity node: the inherited parse is given a handler seeded with a fresh ActivityNode
 * typed "activities/comment" in the NODE family, and the result is cast back.
 */
package com.ibm.openactivities.atom2.xml;

import com.ibm.openactivities.atom.exception.FeedException;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.NodeSummary;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ActivityNodeParser extends BaseNodeParser {

    public ActivityNodeParser() { }

    public final ActivityNode parseActivityNode(InputStream instream, URL url) throws IOException, FeedException {
      // The cast throws ClassCastException if the inherited parse returns anything other than an
      // ActivityNode.
      return (ActivityNode)this.parse(instream,url);
    }

    //-------------------------------------------------------------------------
    // Activity handler definition
    //-------------------------------------------------------------------------

    protected BaseNodeHandler getNodeHandler() {
        // A new handler and node on each call, so results of separate parses don't share state.
        return new ActivityNodeHandler();
    }

    class ActivityNodeHandler extends BaseNodeHandler {

        ActivityNodeHandler() {
            super(new ActivityNode());

            node.setType("activities/comment");
            node.setFamily(NodeSummary.NodeFamily.NODE);

        }
    }
}
