/*
 * Runs bookmark searches on the Atom parsing inherited from AtomSearchEngine2 and turns a result
 * into plain or HTML text for copying. The public getUrl hands off to a private overload with the
 * type "atom". That overload picks the location, with "alldogearbookmarks" as the default. It
 * stores that location's image and builds the page URL. getDisplayImage gives back the stored
 * image for every result. getText and getHTMLText both go through getCopyString, which walks the
 * label provider's display properties in order.
 */
package com.ibm.openactivities.client.notes85.search;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.rcp.search.engines.data.SearchLocation;
import com.ibm.rcp.search.engines.data.SearchQuery;
import com.ibm.rcp.search.engines.xml.IXMLAdvancedFetchDriver;
import com.ibm.rcp.search.engines.xml.IXMLFetchDriver;
import com.ibm.rcp.search.ui.SearchResultLabelProvider;
import com.ibm.siapi.search.Result;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.graphics.Image;

public class DogearSearchEngineDelegate  extends AtomSearchEngine2 implements IXMLAdvancedFetchDriver{
    // Search image
    private  Image  searchImage = null;
    
    private  URL getUrl(String type, SearchQuery query, int page) {
  
    	String f = query.getLocationID(); 
        String q = ""; //$NON-NLS-1$
    	// A null location ID falls back to "alldogearbookmarks". One ID drives both the image and
    	// the URL, so they match for this request.
    	if (f==null ) 
    		f="alldogearbookmarks"; //$NON-NLS-1$
    	// Stored before the URL is built. All results show the image of the most recent call.
    	setSearchImage(SearchUtils.getSearchImages(f));
        return SearchUtils.getURL(SearchUrlBuilder.getSearchUrlForFilter(f, query, page));
    }
    
    @Override
    public int  getPageSize() {
        return 30;
    }
    
    @Override
    public int  getType() {
        return 3;
    }
    
    @Override
    public URL  getUrl(SearchQuery query, int page) {
        // Always passes "atom" as the type to the private overload.
        return(getUrl("atom", query, page)); //$NON-NLS-1$
    }
    
    @Override
    protected  IXMLFetchDriver  getFetchDriver() {
        return this;
    }
    
    @Override
    public Image  getDisplayImage(Result result) {
        return getSearchImage();
    }

    /**
     * Set the search image.
     * 
     * @param icon
     */
    public void  setSearchImage(Image icon) {
        this.searchImage = icon;
    }
    
    /**
     * Get the search image.
     * 
     * @return image
     */
    public Image  getSearchImage() {
        return this.searchImage;
    }

	@Override
	public SearchLocation[] getLocations() {
		return SearchUtils.getDogearSearchLocations();
	}


	public String getText(Result result) {
		return getCopyString(result, false);
	}
	public String getHTMLText(Result result) {
		return getCopyString(result, true);
	}
	

	/**
	 * br keeps repeated line breaks to one and drops a separator that right after a break. Any
	 * non-empty value clears it. Example as text: AUTHOR "B", SEPARATOR, LINE_BREAK, LINE_BREAK,
	 * TITLE "T" gives "B \nT".
	 */
	private String getCopyString(Result result, boolean html) {
		String copy = ""; //$NON-NLS-1$
		if (html)
			copy += "<table><tr>"; //$NON-NLS-1$
		int[] props = provider.getDisplayProperties();
		boolean br = false;
		for (int i = 0; i < props.length; i++) {
			switch (props[i]) {
			case SearchResultLabelProvider.LINE_BREAK: // line break
				if (!br) {
					br = true;
					if (html)
						copy += "</tr><tr>"; //$NON-NLS-1$
					else
						copy += "\n"; //$NON-NLS-1$
				}
				break;
			case SearchResultLabelProvider.SEPARATOR: // separator
				if (!br) {
					copy += " "; //$NON-NLS-1$
				}
				break;
			case SearchResultLabelProvider.IMAGE:
				break;
			default:
				String v = provider.getDisplayValue(result, props[i]);
				// A null or empty value adds no cell and leaves br as it was.
				if (v != null && v.length() > 0) {
					if (html) {
						copy +="<td>"; //$NON-NLS-1$
						// Only HTML output is escaped. Text mode appends v unchanged.
						String text = escapeHtml(v);
						switch (props[i]) {
							case SearchResultLabelProvider.TITLE:
								copy += "<b>" + text + "</b>"; break; //$NON-NLS-1$ //$NON-NLS-2$
							case SearchResultLabelProvider.DATE:
								copy += "<i>" + text + "</i>"; break; //$NON-NLS-1$ //$NON-NLS-2$
							case SearchResultLabelProvider.URL:
								URI u = null;
								try {
									// A value that is not a valid URI is logged, and the cell is
									// left as "<td></td>".
									u = new URI(v);
								} catch (URISyntaxException e) {
									Logger log = ActivityshelfPlugin.getLogger();
									if (log.isLoggable(Level.SEVERE)) {
										log.log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
									}
								}
								if (u != null)
									copy += "<a href=\"" + escapeHtml(u.toString()) + "\"><font color=green>" + text + "</font></a>"; //$NON-NLS-1$ //$NON-NLS-2$
								break;
							case SearchResultLabelProvider.AUTHOR:
								copy += "<font color=blue>" + text + "</font>"; break; //$NON-NLS-1$ //$NON-NLS-2$
							case SearchResultLabelProvider.SUMMARY:
								copy += text; break;
							default:
								copy += text;
						}
						copy += "</td>"; //$NON-NLS-1$
					} else
						copy += v;
					br = false;
				}
			}
		}
		if (html) {
			// A trailing "<tr>" comes from a final break or an empty result. It is cut so no empty
			// row remains, and nothing to show yields "<table></table>".
			if (copy.endsWith("<tr>")) //$NON-NLS-1$
				copy = copy.substring(0, copy.length() - 4) + "</table>"; //$NON-NLS-1$
			else
				copy += "</tr></table>"; //$NON-NLS-1$
		}
		return copy;
	}

}
