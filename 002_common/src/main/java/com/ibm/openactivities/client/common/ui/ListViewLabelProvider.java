/*
 * Supplies images and text for each column of a flat table of NodeSummary rows, and decides how
 * many columns each cell spans. Column 0 carries the type icon, column 1 the title or a reply
 * summary plus any extra field icons, and column 3 the contributor and relative date. Reply rows
 * stretch column 1 over the remaining columns, and category rows fill the whole row. No row is
 * indented or expandable.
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

public class ListViewLabelProvider extends ActivityShelfLabelProvider {
		
	public ListViewLabelProvider(TableViewer viewer) {
		super(viewer);
	}

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		// Rows that are not NodeSummary, including categories, get no image.
		if (element == null || !(element instanceof NodeSummary)){
			return null;
		}
		
		NodeSummary data = (NodeSummary)element;
		// The first field icon wins; the type icon is only a fallback when there are no field
		// icons.
		if (columnIndex == 0){
			Image[] icons = ObjectHandlerDelegate.getFieldIcons(data);
			if (icons != null && icons.length>0){
				return icons[0]; // object type icon
			}		
			return ObjectHandlerDelegate.getIcon(data.getType(), data);
		} else if (columnIndex == 1){
			Image[] icons = ObjectHandlerDelegate.getFieldIcons(data);
			// Column 1 shows field icons from index 1 on; with zero or one field icon it shows
			// nothing.
			if (icons != null && icons.length>1){
				
				Image image = icons[1];
				Image space = ActivityshelfPlugin.getImage("icon.Transparent_2x16");
				
				// Each later icon is placed after a spacer, so icons 1, 2 and 3 become icon1,
				// space, icon2, space, icon3.
				for (int i = 2; i < icons.length; i++) {
					image = Utilities.overlayImage(image, space, 1); // overlay space to seperate overlapping icons
					image = Utilities.overlayImage(image, icons[i], 1); // overlay the following icons
				}
				return image;
				
			}
	
		}

		
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		if (element == null){
			return ""; //$NON-NLS-1$
		}
		if (element instanceof NodeSummary){
			NodeSummary data = (NodeSummary)element;
			if (columnIndex == 1) { 
				
				// Reply text is built as "name date - summary", and each part is dropped when its
				// data is missing.
				if ("activities/reply".equals(data.getType())) {
					// a comment
					String contributor = ""; //$NON-NLS-1$
					
					MemberStamp ms = data.getLastModified();
					// Without a last-modified or created stamp the cell is empty and the private
					// marker is not applied.
					if(null == ms){
						ms = data.getCreated();
						if (null == ms)
							return ""; //$NON-NLS-1$
					}
					
					MemberProfile mp = ms.getMemberProfile();
					
					if(null != mp){
						String name = mp.getDisplayName();
						if (null != name)
							contributor = name;
					}
					Date date = ms.getDate();
					if (null != date) {
							//append relative date
						if (!contributor.equals("")) { //$NON-NLS-1$
							contributor += " "; //$NON-NLS-1$
						}
							contributor += DateHelper.formatToRelativeTime(date);
					}
					// append comment summary
					
					String commentSummary = data.getDescription();
					String mimeType = data.getDescriptionMimeType();
					// The MIME type is trimmed and lower-cased before comparing; if conversion
					// throws, the raw HTML is kept and the error is logged.
					if (commentSummary != null && mimeType != null && mimeType.trim().toLowerCase().equals("text/html")) { //$NON-NLS-1$
						try {
							commentSummary = Utilities.htmlToPlainText(commentSummary);
						} catch (Throwable e) {
							ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic", e);
						}
					}
					
					// The summary is only added after a name or date. It is cut to 50 characters,
					// so an 80-character comment shows its first 50.
					if (!contributor.equals("") && commentSummary != null && !commentSummary.trim().equals("")) { //$NON-NLS-1$
						contributor += " - "; //$NON-NLS-1$
						if (commentSummary.length() > 50) {
							contributor += commentSummary.substring(0, 50);
								//TODO check if we need to append "..." here?
						} else {
							contributor += commentSummary;
						}
					}
					
					// The resource string takes the built text as its argument to mark private
					// replies.
					if ( data.isPrivate()){						
						contributor = ActivityshelfPlugin.getResourceString("str.ae.client.text.private", contributor);
					}
					return contributor;
				} else {

					
					// nodetype is not a comment
					ObjectDisplayFormatter df = ObjectHandlerDelegate.getObjectDisplayFormatter(data);
					// The display formatter's title takes precedence over the node's own name.
					if ( df != null)
						return df.getTitle();
					return data.getName();
				}
			}else 	if (columnIndex == 3) { // contributor name
					
				// The formatter's last-modified text takes precedence; otherwise name and date are
				// joined by " - ".
				String contributor = ""; //$NON-NLS-1$

				ObjectDisplayFormatter df = ObjectHandlerDelegate.getObjectDisplayFormatter(data);
				if (df != null)
					return df.getLastModified();

				MemberStamp ms = data.getLastModified();
				if(null == ms){
					ms = data.getCreated();
					if (null == ms)
						return ""; //$NON-NLS-1$
				}
				
				MemberProfile mp = ms.getMemberProfile();
				
				if(null != mp){
					String name = mp.getDisplayName();
					if (null != name)
						contributor = name;
				}
				Date date = ms.getDate();
				if (null != date) {
					if (!contributor.equals("")) { //$NON-NLS-1$
						contributor += " - "; //$NON-NLS-1$
					}
						contributor += DateHelper.formatToRelativeTime(date);
				}
				return contributor;
			}
		}
		// Columns 0 and 2, and any other element type, get empty text.
		return ""; //$NON-NLS-1$
	}
	
    @Override
	public int columnSpan(Object element, int columnIndex){
    	// A category in column 0 spans every column, covering both the icon and text columns.
    	if (element instanceof ICategory && columnIndex == 0) {
    		// for category return table column count for both icon and text columns
				return getViewer().getTable().getColumnCount();
    	} else if (element instanceof NodeSummary){
    		NodeSummary data = (NodeSummary)element;
    		if ("activities/reply".equals(data.getType())){ //$NON-NLS-1$
    			if (columnIndex == 1){
    				
    				// A reply's column 1 spans all but column 0, so in a four-column table it
    				// covers three and keeps its icon.
    				return getViewer().getTable().getColumnCount()-1;
    			}
    		}
    	}
    	
    	return 1;
    }
	
    @Override
	public int getIndentLevel(Object element){
    	// The list is flat, so rows are never indented or expanded.
    	return 0;
	}
	
    @Override
	public boolean isExpandable(Object element, int columnIndex) {
		return false;
	}

}
