package com.ibm.openactivities.client.common;

import com.ibm.lconn.client.base.common.platform.BiDiUtils;
import com.ibm.openactivities.client.common.util.DateHelper;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.MemberStamp;
import com.ibm.openactivities.data.NodeSummary;

import java.util.Date;

import org.eclipse.swt.graphics.Color;

/**
 * Formatter to display title and last updated with formatted style
 * regarding the state of the underlying node
 */
public class ObjectDisplayFormatter {

    private NodeSummary obj;

    public ObjectDisplayFormatter(NodeSummary obj) {
        this.obj = obj;
    }

    protected NodeSummary getObject() {
        return obj;
    }

    /**
     * Returns the title of the node
     */
    public String getTitle() {
        // A null name becomes an empty title, which still gets the private marker when the node is
        // private.
        String title = obj.getName();
        if (title == null) {
            title = "";
        }
        if (obj.isPrivate()) {
            title = ActivityshelfPlugin.getResourceString("str.ae.client.text.private", title);
        }

        // Wrapping happens last so it also covers the private marker text.
        return BiDiUtils.wrapLREStringInBiDiMode(title);
    }

    /**
     * Returns the title color (used by overriding classes)
     */
    public Color getTitleForeground(){
        return null;
    }

    /**
     * Returns a formatted string describing the last modification
     */
    public String getLastModified(){
        String lastUpdated = "";
        MemberStamp stamp = obj.getLastModified();
        if (stamp == null) {
            // Falls back to the creation stamp; with neither stamp, the result is an empty string.
            stamp = obj.getCreated();
            if (stamp == null) {
                return lastUpdated;
            }
        }
        // append the name of last updated user
        MemberProfile profile = stamp.getMemberProfile();
        if (profile != null) {
            String userName = profile.getDisplayName();
            if (userName != null){
                lastUpdated = userName;
            }
        }
        // append relative time of last updated
        Date lastUpdatedTime = stamp.getDate();
        if (lastUpdatedTime != null) {
            // The separator goes in only when both parts exist, giving "<display name> - <relative
            // time>", just the name, or just the time.
            if (!lastUpdated.equals("")) {
                lastUpdated += " - ";
            }
            lastUpdated = lastUpdated + DateHelper.formatToRelativeTime(lastUpdatedTime);
        }

        return lastUpdated;
    }

    /**
     * Returns the color of the last-updated display (used by overriding classes)
     */
    public Color getLastModifiedForeground(){
        return null;
    }
}
