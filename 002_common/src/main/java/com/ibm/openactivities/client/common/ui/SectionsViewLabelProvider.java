/*
 * Supplies the icons and text for rows of the sections table, where each row is a NodeSummary.
 * Column 0 shows the node's field icons merged into one image, or its type icon, and a title.
 * Reply rows instead get a one-line summary of author, relative time and up to 50 characters of
 * plain-text content. Column 2 shows the last modifier and relative time, and prefers the node's
 * display formatter when one exists. columnSpan lets section and reply rows in column 0 report the
 * table's full column count, while every other cell spans one column.
 */
package com.ibm.openactivities.client.common.ui;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectDisplayFormatter;
import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.util.DateHelper;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.MemberStamp;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.rcp.jface.viewers.TableViewer;

import java.util.Date;
import java.util.logging.Level;

import org.eclipse.swt.graphics.Image;

public class SectionsViewLabelProvider extends ActivityShelfLabelProvider {

    public SectionsViewLabelProvider(
            TableViewer viewer) {
        super(viewer);
    }

    /**
     * Only column 0 carries an image; other columns, null elements and non-NodeSummary elements
     * all get null.
     */
    public Image getColumnImage(Object element, int index) {
        if (index == 0) {
            if (element != null) {
                if (element instanceof NodeSummary) {
                    NodeSummary ns = (NodeSummary) element;
                    Image[] icons = ObjectHandlerDelegate.getFieldIcons(ns);
                    if (icons != null && icons.length > 0) {
                        // When field icons exist, the first is the base image and each later one
                        // is merged onto it.
                        Image img = icons[0]; // base icon
                        Image trnsp = ActivityshelfPlugin.getImage("icon.Transparent_2x16");
                        for (int i=1; i < icons.length; i++) {
                            // Add other icons as overlays
                            img = Utilities.overlayImage(Utilities.overlayImage(img, trnsp, 1), icons[i], 1);  
                        }
                        return img;
                    }
                    else {
                        // Used when getFieldIcons returns null or an empty array.
                        return ObjectHandlerDelegate.getIcon(ns.getType(), ns);
                    }
                }
            }
        }
        return null;
    }

    public String getColumnText(Object element, int index) {
        String text = "";
        if (element == null) {
            return text;
        }
        if (element instanceof NodeSummary) {
            NodeSummary ns = (NodeSummary) element;
                       
            if (index == 0) { 
                // Replies build "creator time - content" text; every other node type shows a
                // title.
                if ("activities/reply".equals(ns.getType())) { // Reply
                    String newText = ""; // Creator - (date + time) - content 
                    // The last-modified stamp is preferred over the created one. If both are null
                    // the row shows an empty string, even when the reply has content.
                    MemberStamp memberStamp = ns.getLastModified();
                    if (null == memberStamp) {
                        memberStamp = ns.getCreated();
                        if (null == memberStamp) return "";
                    }
                    MemberProfile memberProfile = memberStamp.getMemberProfile();
                    if (null != memberProfile) {
                        String displayName = memberProfile.getDisplayName();                    
                        if (null != displayName) newText = displayName;
                    }
                    Date date = memberStamp.getDate();
                    if (null != date) {
                        // The space is added only when a name was found, so a stamp without a
                        // profile shows the time alone with no leading space.
                        if (!newText.equals("")) newText += " "; 
                        newText += DateHelper.formatToRelativeTime(date);
                    }
                    
                    String replyHtmlDescription = ns.getDescription();
                    String mimeType = ns.getDescriptionMimeType();
                    
                    // Only descriptions whose MIME type is text/html, ignoring case and
                    // surrounding whitespace, are converted. If conversion throws, the error is
                    // logged and the raw HTML is kept.
                    if (null != replyHtmlDescription && null != mimeType && mimeType.trim().toLowerCase().equals("text/html")) {
                        try {
                            replyHtmlDescription = Utilities.htmlToPlainText(replyHtmlDescription);
                        } catch (Throwable t) {
                            ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic", t);
                        }
                    }
                    // Content is appended only after a non-empty name or time and only when it is
                    // not blank. It is cut to its first 50 characters, so a 120-character reply
                    // from Ann becomes "Ann <time> - " plus characters 0 to 49.
                    if (newText.equals("") == false && null != replyHtmlDescription && replyHtmlDescription.trim().equals("") == false) {
                        newText += " - ";
                        if (replyHtmlDescription.length() > 50) {
                            newText += replyHtmlDescription.substring(0, 50);
                        }
                        else {
                            newText += replyHtmlDescription;
                        }
                    }
                    if (ns.isPrivate()) {
                        // The whole assembled text is passed as the argument of the
                        // str.ae.client.text.private resource string.
                        newText =  ActivityshelfPlugin.getResourceString("str.ae.client.text.private", newText);
                    }
                    return newText;
                } else {
                    // Falls back to the raw node name when no formatter is registered for the
                    // node.
                    ObjectDisplayFormatter df = ObjectHandlerDelegate.getObjectDisplayFormatter(ns);
                    if (df != null) {
                        return df.getTitle();
                    } else {
                        return ns.getName();
                    }
                }
             }
             else if (index == 2) {
                // Column 2 uses the formatter's last-modified text when available; column 1 and
                // any other index fall through to the empty string.
                ObjectDisplayFormatter df = ObjectHandlerDelegate.getObjectDisplayFormatter(ns);
                if (df != null) {
                    return df.getLastModified();
                } else {                                       
                                      
                    // Creator - date + time
                    String newText = "";
                    // Uses the same stamp fallback as the reply text but joins name and time with
                    // " - ", giving for example "Ann - <time>".
                    MemberStamp memberStamp = ns.getLastModified();
                    if (null == memberStamp) {
                        memberStamp = ns.getCreated();
                        if (null == memberStamp) return "";
                    }
                    MemberProfile memberProfile = memberStamp.getMemberProfile();
                    if (null != memberProfile) {
                        String displayName = memberProfile.getDisplayName();                    
                        if (null != displayName) newText = displayName;
                    }
                    Date date = memberStamp.getDate();
                    if (null != date) {
                        if (!newText.equals("")) newText += " - "; 
                        newText += DateHelper.formatToRelativeTime(date);
                    }
                    return newText;                    
                }
             }
        } 
        // Reached for non-NodeSummary elements and for columns other than 0 and 2.
        return text;
    }

     public int getIndentLevel(Object element) {
         return 0;
     }

    public boolean isExpandable(Object element, int columnIndex) {
        // Column 0 is expandable for every element, whatever its type.
        if (columnIndex == 0) {
            return true;
        }
        return false;
    }

    public int columnSpan(Object element, int index) {
        if (index == 0) {
            if (element != null && element instanceof NodeSummary) {
                NodeSummary ns = (NodeSummary) element;
                // Section and reply rows in column 0 return the table's column count as their
                // span; every other cell returns 1.
                if (SectionsViewer.isTypeSection(ns.getType()) || "activities/reply".equals(ns.getType())) { // Reply
                    return this.getViewer().getTable().getColumnCount();
                }
            }
        }
        return 1;
    }
}
