/*
 * Supplies the icon and text for the single-column list. Its elements can be categories, bare
 * NodeSummary objects, label items, or ITableItemWrapper objects holding a NodeSummary or an
 * EventLogEntry. For recent-updates wrappers it builds an "author action type "name"" sentence and
 * pairs it with a short time through str.ae.client.columnText. Event log entries get their object
 * title paired with a time in the same way. When the data for these sentences is missing, it falls
 * back to the formatter title, the node name or the entry's object title. Only categories in
 * column 0 are expandable, and every cell spans one column.
 */
package com.ibm.openactivities.client.common.ui;

import com.ibm.lconn.client.base.common.platform.BiDiUtils;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectDisplayFormatter;
import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.util.DateHelper;
import com.ibm.openactivities.data.EventLogEntry;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.MemberStamp;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.rcp.jface.viewers.TableViewer;

import java.util.Date;

import org.eclipse.swt.graphics.Image;

public class SingleColumnLabelProvider extends ActivityShelfLabelProvider {

    public SingleColumnLabelProvider(
            TableViewer viewer) {
        super(viewer);
    }

    /**
     * The column index is ignored. Wrapped nodes, wrapped log entries and bare nodes get icons;
     * categories, label items and other wrapper data get null.
     */
    public Image getColumnImage(Object element, int index) {
        if (element != null) {
            if (element instanceof ITableItemWrapper) {
                if (((ITableItemWrapper) element).getData() instanceof NodeSummary) {
                    NodeSummary ns = (NodeSummary) ((ITableItemWrapper) element).getData();                    
                    return ObjectHandlerDelegate.getIcon(ns.getType(), ns);
                }
                else if (((ITableItemWrapper) element).getData() instanceof EventLogEntry) {
                    return ObjectHandlerDelegate.getIcon((EventLogEntry)((ITableItemWrapper) element).getData());
                }                
            }
            else {
                if (element instanceof NodeSummary) {
                    NodeSummary ns = (NodeSummary) element;
                    return ObjectHandlerDelegate.getIcon(ns.getType(),ns);
                }
            }
        }
        return null;
    }

    public String getColumnText(Object element, int index) {
        String text = "";

        if (element == null)
            return text;
        // The first matching interface wins, in the order category, node, label item, wrapper.
        if (element instanceof ICategory) {
            ICategory category = (ICategory) element;
            return category.getName();
        } else if (element instanceof NodeSummary) {
            NodeSummary ns = (NodeSummary) element;
            ObjectDisplayFormatter df = ObjectHandlerDelegate.getObjectDisplayFormatter(ns);
            if (df != null) {
                return df.getTitle();
            } else {
                return ns.getName();
            }
        } else if (element instanceof ILabelItem) {
            return ((ILabelItem) element).getText();
        } else if (element instanceof ITableItemWrapper) {
            if (((ITableItemWrapper) element).getData() instanceof NodeSummary) {
                NodeSummary ns = (NodeSummary) ((ITableItemWrapper) element).getData();
                
                // Only recent-updates wrappers get the action sentence; other node wrappers skip
                // straight to the title fallback.
                if (((ITableItemWrapper) element).getType() == ITableItemWrapper.ACTIVITES_HOME_RECENT_UPDATES) {
                    MemberStamp lastModifiedMemberStamp = ns.getLastModified();
                    MemberStamp createdMemberStamp = ns.getCreated();
                    MemberStamp displayedMemberStamp = null;
                    String actionType = null;
                    String actionText = null;
                    String objectType = null;
                    
                    // Define Action 
                    if (null != createdMemberStamp && createdMemberStamp.equals(lastModifiedMemberStamp)){
                        displayedMemberStamp = createdMemberStamp;
                        actionType = ActivityshelfPlugin.getResourceString("str.added");
                    }
                    else {
                        displayedMemberStamp = lastModifiedMemberStamp;
                        actionType = ActivityshelfPlugin.getResourceString("str.modified");
                    }
                    
                    // Define object type
                    if (ns.getType().equals("application/activity")) {
                        objectType = ActivityshelfPlugin.getResourceString("str.ae.client.activity");
                    } 
                    else if (ns.getType().equals("activities/task")) {
                        objectType = ActivityshelfPlugin.getResourceString("str.ae.client.todo");
                    }
                    else if (ns.getType().equals("activities/entry")) {
                        objectType = ActivityshelfPlugin.getResourceString("str.ae.client.entry");
                    }
                    else if (ns.getType().equals("activities/reply")) {
                        objectType = ActivityshelfPlugin.getResourceString("str.ae.client.reply");
                    }
                    else if (ns.getType().equals("activities/email")) {
                        objectType = ActivityshelfPlugin.getResourceString("str.ae.client.email");
                    }
                    
                    if (null != displayedMemberStamp) {
                        MemberProfile memberProfile = displayedMemberStamp.getMemberProfile();
                        if (null != memberProfile) {
                            String displayName = memberProfile.getDisplayName();                    
                            if (null != displayName) {                            
                                // For example, display name "Ann", action string A, type string T
                                // and node name Plan give: Ann A T "Plan". Without a type it
                                // gives: Ann A "Plan".
                                actionText = displayName + ' ' + actionType
                                + ((objectType != null) ? (' ' + objectType) : "") + " \"" + ns.getName() + "\"";
                                
                                Date date = displayedMemberStamp.getDate();
                                if (null != date) {
                                    // A BiDiUtils control character follows the action text before
                                    // it is combined with the short time. Without a date the
                                    // sentence is dropped and the title fallback below is used.
                                    return ActivityshelfPlugin.getResourceString("str.ae.client.columnText", actionText + BiDiUtils.getControlChar(), DateHelper.timeFormatShort.format(date));
                                }
                            } 
                        }     
                    } 
                }
                
                // Reached when the sentence cannot be completed or the wrapper is not of the
                // recent-updates type.
                ObjectDisplayFormatter df = ObjectHandlerDelegate.getObjectDisplayFormatter(ns);
                if (df != null) {
                    return df.getTitle();
                } else {
                    return ns.getName();
                }
            }
            else if ((((ITableItemWrapper) element).getData()) instanceof EventLogEntry) {
                EventLogEntry logEntry = (EventLogEntry) (((ITableItemWrapper) element).getData());
                // The display name only has to be present; the text itself uses the object title
                // and time, never the name.
                MemberStamp createdMemberStamp = logEntry.getCreated();
                if (null != createdMemberStamp) {
                    MemberProfile memberProfile = createdMemberStamp.getMemberProfile();
                    if (null != memberProfile) {
                        if (null != memberProfile.getDisplayName()) {
                            Date date = createdMemberStamp.getDate();
                            if (null != date) {
                                return ActivityshelfPlugin.getResourceString("str.ae.client.columnText", logEntry.getObjectTitle() + BiDiUtils.getControlChar(), DateHelper.timeFormatShort.format(date));
                            }
                        }        
                    }
                }
                // Used when the stamp, profile, name or date is missing.
                return logEntry.getObjectTitle();
            }
        } 
         
        // Returned for elements of none of the handled kinds.
        return text;
    }

    public int getIndentLevel(Object element) {
        return 0;
    }

    public boolean isExpandable(Object element, int columnIndex) {
        // Only categories, and only in column 0, can expand.
        if (element instanceof ICategory && columnIndex == 0) {
            return true;
        }
        return false;
    }

    public int columnSpan(Object element, int index) {
        return 1;
    }
}
