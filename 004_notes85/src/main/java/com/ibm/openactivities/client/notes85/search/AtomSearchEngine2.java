package com.ibm.openactivities.client.notes85.search;

import com.ibm.rcp.search.engines.results.SearchResult;
import com.ibm.rcp.search.engines.xml.IXMLResultDriver;
import com.ibm.rcp.search.engines.xml.XMLResult;
import com.ibm.rcp.search.engines.xml.XMLSearchEngineDelegate;
import com.ibm.rcp.search.ui.ISearchResultLabelProvider;
import com.ibm.rcp.search.ui.SearchResultLabelProvider;
import com.ibm.siapi.search.Result;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.swt.graphics.Image;

/**
 * Base for Atom feed search engines. Each "entry" element becomes a SearchResult, and display
 * calls go to one shared SearchResultLabelProvider. Subclasses supply the URL, the locations and
 * the icon.
 */
public abstract class AtomSearchEngine2  extends XMLSearchEngineDelegate implements IXMLResultDriver, ISearchResultLabelProvider {

	private static final String SCHEMA_TYPE = "http://www.ibm.com/xmlns/prod/sn/type"; //$NON-NLS-1$
	private static final String SCHEMA_FLAGS = "http://www.ibm.com/xmlns/prod/sn/flags"; //$NON-NLS-1$

	SearchResultLabelProvider provider = new SearchResultLabelProvider();
	
	/**
	 * No image at this level; subclasses override this to return their own icon.
	 */
	public Image  getDisplayImage(Result result) { 
		return null;
	}   
	public String  getDisplayName(Result result, int property) {
		return provider.getDisplayName(result, property);
	}   
	public int[]  getDisplayProperties() {
		return provider.getDisplayProperties();
	}   
	public String  getDisplayStyle(Result result, int property) {
		return provider.getDisplayStyle(result, property);
	}   
	public String  getDisplayValue(Result result, int property) {
		return provider.getDisplayValue(result, property);
	}   
	public String  getResultStyle(Result result) {
		return provider.getResultStyle(result);
	}   
	public String  getResultStyleID(Result result) {
		return provider.getResultStyleID(result);
	}

	
	protected IXMLResultDriver getResultDriver() {
		return this;
	}

	public String getResultTag() {
		return("entry");
	}

	/**
	 * The date falls back from "updated" to "published", and the text from "summary" to "content".
	 * Empty or whitespace-only values become null.
	 */
	public SearchResult parseResult(XMLResult result) {
		Date       updated = null;
		
		String dateString = result.getTagValue("updated").trim (); //$NON-NLS-1$
		if (dateString.length () > 0)
			updated = parseDate (dateString);
		if (updated == null){
			dateString = result.getTagValue("published").trim (); //$NON-NLS-1$
			if (dateString.length () > 0)
				updated = parseDate (dateString);
		}

		String  title = result.getTagValue("title").trim(); //$NON-NLS-1$
		if (title.length() == 0)
					title = null;
		
		String  summary = result.getTagValue("summary").trim(); //$NON-NLS-1$
		if (summary.length() == 0)
			summary = null;
		
		if (summary == null){
			summary = result.getTagValue("content").trim(); //$NON-NLS-1$
			if (summary.length() == 0)
				summary = null;
		}
		
		String  link = null;		
		XMLResult[] links = result.getTagNodes("link"); //$NON-NLS-1$		
		if (links != null){
			// The first non-empty href is kept until a link whose type holds "html" after its
			// first character, such as "text/html", is found; that link ends the loop. An empty
			// href is skipped.
			for (int i = 0; i < links.length; i++) {				
				if (links[i] != null){
					// Update link only if it's present and don't have a "html" type yet
					String href = links[i].getAttributeValue("href").trim();//$NON-NLS-1$
					if (href.length() != 0){
						String htmlType = links[i].getAttributeValue("type").trim(); //$NON-NLS-1$
						boolean isHtmlLink = htmlType.indexOf("html") > 0; //$NON-NLS-1$
						if (isHtmlLink || link == null){
							link = href;					
							// Decode URL
							try {
								// The href is stored URL-decoded. If UTF-8 decoding is
								// unsupported, the raw href stays and the loop goes on looking for
								// an html link.
								link = URLDecoder.decode(link, "UTF-8"); //$NON-NLS-1$
							} catch (UnsupportedEncodingException e) {
								isHtmlLink = false;
							}
							if (isHtmlLink){
								break;
							}
						}
					}
				}
			}
		}
		
		String author = null;
		XMLResult authorNode = result.getTagNode("author"); //$NON-NLS-1$
		if (authorNode != null){
			author = authorNode.getTagValue("name").trim(); //$NON-NLS-1$
			if (author.length() == 0)
				author = authorNode.getTagValue("email").trim(); //$NON-NLS-1$
			if (author.length() == 0)
				author = null;
		}
		
		SearchResult sr = new SearchResult(null, title, summary, link, updated, author);

		XMLResult[] cats = result.getTagNodes("category"); //$NON-NLS-1$
		if (cats != null) {    
			for (int i = 0; i < cats.length; i++) // interesting category tags:
			{	
				final String namespace = cats[i].getAttributeValue("scheme"); //$NON-NLS-1$
				final String value = cats[i].getAttributeValue("term"); //$NON-NLS-1$
				
				if (i == 0) //pick the first category to use for results display
					sr.setProperty("category", value); //$NON-NLS-1$
				
				if (namespace != null) 
				{        
					// Schemes match ignoring case and surrounding spaces. Flag terms become
					// properties named by their lower-cased text with the trimmed term as value,
					// so "Private" sets "private" to "Private".
					if (namespace.trim().equalsIgnoreCase(SCHEMA_TYPE)) { 
						if (value != null)
							sr.setProperty("nodeType", value.trim()); //make sure we trim! //$NON-NLS-1$
					}
					else if (namespace.trim().equalsIgnoreCase(SCHEMA_FLAGS)) {
						if (value != null) {
							String flag = value.trim();
							sr.setProperty(flag.toLowerCase(),  flag);
						}
					}
				}
			}
		}
	
		return sr;
	}


	/**
	 * Escapes the five HTML-significant characters, so "a<b" becomes "a&lt;b". s must not be null.
	 */
	protected static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break; //$NON-NLS-1$
				case '<': sb.append("&lt;"); break; //$NON-NLS-1$
				case '>': sb.append("&gt;"); break; //$NON-NLS-1$
				case '"': sb.append("&quot;"); break; //$NON-NLS-1$
				case '\'': sb.append("&#39;"); break; //$NON-NLS-1$
				default: sb.append(c);
			}
		}
		return sb.toString();
	}


	protected Date parseDate(String s) {	
		//2010-02-17T02:47:15Z 
		//figure out time zone
		String dateString = new String(s);
		// With a 'Z' present, the pattern has no zone field. The 'Z' is removed and the time
		// is read as GMT. Without 'Z', the
		// text must end in an offset such as "+0100". Any mismatch returns null.
		boolean gmt = dateString.indexOf('Z') >= 0;
		String pattern = "yyyy-MM-dd'T'HH:mm:ss"; //$NON-NLS-1$
		if (gmt == false)
			pattern += "Z"; //$NON-NLS-1$
		else {
			dateString = dateString.replaceAll("Z", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
			
		DateFormat format = new SimpleDateFormat(pattern);		
		if (gmt)
			format.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
		Date d = null;		
		try { d = format.parse(dateString); } catch (ParseException e) {}
		return d;
	}
	
	public String getCountTag() {
		return("feed");
	}
		
	/**
	 * Reads the total from "oax:total". Returns -1 when it is empty or not an integer.
	 */
	public int parseCount(XMLResult feed){
		int rez = -1;
		String totalText = feed.getTagValue("oax:total"); //$NON-NLS-1$
		if (totalText.length() > 0) {
			try {
				rez = Integer.parseInt(totalText);
			} catch (NumberFormatException e) {
				// TODO : log error
				e.printStackTrace();
			}
		}
		return rez;
	}
	public InputStream getInputStream(URL url) {
		return SearchUtils.getIStream(url);
	}

}
