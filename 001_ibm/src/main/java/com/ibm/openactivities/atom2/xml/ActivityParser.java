/*
 * Parses an activity: a handler seeded with a fresh Activity typed "application/activity" goes to
 * the inherited parse, and the result is cast to Activity.
 */
package com.ibm.openactivities.atom2.xml;

import com.ibm.openactivities.atom.exception.FeedException;
import com.ibm.openactivities.data.Activity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ActivityParser extends BaseNodeParser {

    public ActivityParser() { }

    public final Activity parseActivity(InputStream instream, URL url) throws IOException, FeedException {
      // The cast throws ClassCastException if the inherited parse yields a non-Activity.
      return (Activity)this.parse(instream,url);
    } 

    //-------------------------------------------------------------------------
    // Activity handler definition
    //-------------------------------------------------------------------------

    protected BaseNodeHandler getNodeHandler() {
        return new ActivityHandler();
    }

    class ActivityHandler extends BaseNodeHandler {

        ActivityHandler() {
            // Each handler gets its own new Activity, so each parse fills a separate object.
            super(new Activity());
            node.setType("application/activity");
        }
    }

}
