/*
 * Builds the feed URL for a search location and turns each returned Atom entry into a
 * SearchResult; it also formats a selected result as plain text or as an HTML table for copy and
 * paste. getUrl picks the location, defaulting to profiles by name, and stores that location's
 * image in searchImage. It then hands URL building to SearchUrlBuilder. getDisplayImage returns
 * the stored image for every result, so all results show the image of the last URL requested.
 * getText and getHTMLText share getCopyString, which walks the provider's display properties in
 * order.
 */
package com.ibm.openactivities.client.notes85.search;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.rcp.search.engines.data.SearchLocation;
import com.ibm.rcp.search.engines.data.SearchQuery;
import com.ibm.rcp.search.engines.results.SearchResult;
import com.ibm.rcp.search.engines.xml.IXMLAdvancedFetchDriver;
import com.ibm.rcp.search.engines.xml.IXMLFetchDriver;
import com.ibm.rcp.search.engines.xml.XMLResult;
import com.ibm.rcp.search.ui.SearchResultLabelProvider;
import com.ibm.siapi.search.Result;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.graphics.Image;

public class ProfileSearchEngineDelegate extends AtomSearchEngine2 implements IXMLAdvancedFetchDriver {

	/**
	 * Results per page, the same value that SearchUrlBuilder writes as ps=30 into most of its
	 * URLs.
	 */
	public int getPageSize() {
		return 30;
	}

	public int getType() {
		return 3;
	}

	/**
	 * The page is passed on unchanged, and most builders add one to it, so page 0 is requested as
	 * page=1.
	 */
	public URL getUrl(SearchQuery query, int page) {
		String locID = query.getLocationID();
		String url = "";

		if (locID == null) locID = "profilesbyname";

		// The image must be set here, before results arrive, because getDisplayImage only reads
		// this stored value.
		setSearchImage(SearchUtils.getSearchImages(locID));
		
		url = SearchUrlBuilder.getSearchUrlForFilter(locID, query, page);

		return SearchUtils.getURL(url);
	}
	
	@Override
	public Image getDisplayImage(Result obj) {
		return getSearchImage();
	}

	/**
	 * Returning itself makes parseResult the callback applied to each entry of the fetched feed.
	 */
	protected IXMLFetchDriver getFetchDriver() {
		return this;
	}

	@Override
	public SearchResult parseResult(XMLResult rec) {
		String tag = rec.getTagValue("updated");
		tag = tag.trim();
		Date date = null;
		if (tag.length() > 0)
			date = parseDate(tag);
		// Reached when updated is blank or parseDate gave no date, so published is tried next.
		if (date == null) {
			// fall back to the published date
			tag = rec.getTagValue("published");
			tag = tag.trim();
			date = null;
			if (tag.length() > 0)
				date = parseDate(tag);
		}

		tag = rec.getTagValue("title");
		tag = tag.trim();
		String name = null;
		// A blank title leaves name null rather than an empty string.
		if (tag.length() == 0)
			tag = null;
		else {
			name = tag;
		}

		tag = rec.getTagValue("summary");
		tag = tag.trim();
		if (tag.length() == 0)
			tag = null;
		String summary = tag;
		
		// Content is only used when the summary is blank.
		if (summary == null) {
			tag = rec.getTagValue("content");
			tag = tag.trim();
			if (tag.length() == 0)
				tag = null;
			summary = tag;
		}

		// Link: prefer an html link, otherwise keep the first one
		XMLResult[] nodes = rec.getTagNodes("link");
		String linkHref = null;
		if (null != nodes)
			for (int i = 0; i < nodes.length; i++) {
				if (null == nodes[i])
					continue;
				
				String orig_linkHref = nodes[i].getAttributeValue("href").trim();
				if (orig_linkHref.length() == 0) {
					continue;
				}
				
				tag = nodes[i].getAttributeValue("type").trim();
				// The check is a position above zero, so "text/html" (index 5) counts as html.
				boolean isHTML = (tag.indexOf("html") > 0);
				if (isHTML || (null == linkHref)) {
					linkHref = orig_linkHref;
					try {
						linkHref = URLDecoder.decode(linkHref, "UTF-8");
					} catch(UnsupportedEncodingException e) {
						// The raw href is kept, and clearing isHTML lets the loop go on looking
						// for another html link.
						isHTML = false;
					}
					if (isHTML) {
						break;
					}
				}
			}

		XMLResult author = rec.getTagNode("author");
		if (null != author) {
			String tmpTag = author.getTagValue("name");
			tmpTag = tmpTag.trim();
			if (tmpTag.length() == 0)
				tmpTag = author.getTagValue("email");
			tmpTag = tmpTag.trim();
			if (tmpTag.length() == 0)
				tmpTag = null;
		}

		SearchResult result = new SearchResult(null, name, summary, linkHref, date, "");
		XMLResult category = rec.getTagNode("category");
		if (null != category) {
		
			// The category term is exposed as the "category" property of the result.
			result.setProperty("category", category.getAttributeValue("term"));
		}
		
		return result;
	}
	
		
	/**
	 * Written by getUrl and read by getDisplayImage; it holds the image for the location last
	 * searched.
	 */
	private Image searchImage;
	
	public void setSearchImage(Image image) {
		this.searchImage = image;
	}
	
	public Image getSearchImage() {
		return searchImage;
	}
	
	public SearchLocation[] getLocations() {
		return SearchUtils.getProfilesSearchLocations();
	}
	
	
	/**
	 * Returns the non-html string for copy-paste operations
	 * @param result - the selected search result
	 * @return - the string to be copied to clipboard
	 */
	public String getText(Result result){
		return getCopyString(result,false);
	}
	
	/**
	 * Returns the html string for copy-paste operations
	 * @param result - the selected search result
	 * @return - the html string to be copied to clipboard
	 */
	public String getHTMLText(Result result){
		return getCopyString(result,true);
	}
	
	
	
	/**
	 * Returns a string representing the text for a search result. Generic
	 * @param result - the selected search result
	 * @param html - flag that if html is used
	 * @return - the text to be copied to the clipboard
	 */
	private String  getCopyString(Result result, boolean html){
		String res = "";
		
		if (html){
			res += "<table><tr>";
		}
		
		// True right after a line break was written; it suppresses further breaks and separators
		// until a value is appended. With TITLE "T", LINE_BREAK, LINE_BREAK, SEPARATOR, SUMMARY
		// "S" in plain mode, the result is "T\nS".
		boolean flag = false;
		int[] props= provider.getDisplayProperties();
		for (int i=0; i< props.length; i++){
			switch (props[i]){
			case SearchResultLabelProvider.LINE_BREAK: // new line
				//append a new line only if it doesn't have a new line before	
				if (flag == false){
					flag = true ;
					if (html){
						res+= "</tr><tr>";
					}else	res+= "\n" ;
				}
				break;
			case SearchResultLabelProvider.SEPARATOR: // whitespace
				if (flag == false){	
				res += " ";
				}
				break;
			// Images add nothing to the copied text.
			case SearchResultLabelProvider.IMAGE:
				break;
			default:
				String value= provider.getDisplayValue(result,props[i]);				
				// Empty values are skipped and leave flag unchanged, so a break before them still
				// suppresses the next one.
				if (value != null && value.length()>0){	
					if (html){//html formatting
						res += "<td>" ;
						String htmlValue = escapeHtml(value);
							switch (props[i]) {						
						case SearchResultLabelProvider.TITLE:	
							res += "<b>"+htmlValue+"</b>";
							break;						
						case SearchResultLabelProvider.SUMMARY:	
							res += htmlValue ;
							break;						
						case SearchResultLabelProvider.DATE:	
							res += "<i>"+htmlValue+"</i>" ;
							break;						
						case SearchResultLabelProvider.URL: // link
							URI webURI =null;									
							try {
								// A value that does not parse as a URI is logged and leaves an
								// empty cell.
								webURI= new URI(value);				
							} catch (URISyntaxException e) {
								Logger logger = ActivityshelfPlugin.getLogger();
								if (logger.isLoggable(Level.SEVERE))
									logger.log(Level.SEVERE, "err.generic", e);							
							}							
							if (webURI != null){
							    String webUrl = webURI.toString();
							    res += "<a href=\""+escapeHtml(webUrl)+"\">" +
							    		   "<font color=green>" +
				    	               htmlValue +
				    	               "</font>" +
				    	            "</a>";
							}
							break;	
						case SearchResultLabelProvider.AUTHOR:
							res += "<font color=blue>"+ htmlValue +"</font>";
							break;
						default:
							res += htmlValue;
							break;
						}
					   res += "</td>" ;
					}
					else{//no html the default is simple text
						res += value;
					}

					flag = false ;
				}
				break;
			}
		}
		if (html){//close the html tags
		// A final line break leaves an open "<tr>", which is cut off. For example, "<table><tr>"
		// with nothing after it becomes "<table></table>".
		if (res.endsWith("<tr>"))
			res = res.substring(0,res.length()-4) + "</table>";
		else
			res += "</tr></table>" ;
		}
		return res;
	}

	
	
}
