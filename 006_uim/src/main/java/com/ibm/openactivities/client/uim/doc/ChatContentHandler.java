/*
 * Turns a chat transcript, delivered as SAX events, into an HTML table of names, timestamps and
 * messages, built in one buffer and read back with getDocument after parsing. Each callback picks
 * a New or Old rendering path by the cached major version of the
 * com.ibm.collaboration.realtime.core bundle. Style text fills a class-to-CSS table that later div
 * classes read through getStyle, and a creationTime meta tag supplies the heading written at the
 * body start. Div start tags push their closing markup onto a stack that endElement pops, and
 * flags set by start tags steer where the next character run goes.
 */
package com.ibm.openactivities.client.uim.doc;

import com.ibm.openactivities.client.common.util.DateHelper;
import com.ibm.openactivities.client.uim.Activator;
import com.ibm.openactivities.client.uim.Messages;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ChatContentHandler extends DefaultHandler {

	/**
	 * Class name to CSS rule text, filled by insertStyle and created at the first style start tag,
	 * so a later style element fails the null test and is copied as ordinary markup.
	 */
	private Hashtable style;
	/**
	 * True from the first style start tag to its end, while character runs go raw to insertStyle
	 * instead of the output.
	 */
	private boolean inStyle = false;
	private StringBuffer output;
	/**
	 * Display text of the creationTime meta value; while null, the body start writes no heading
	 * and opens no table.
	 */
	private String createTime = null;
	/**
	 * Set by an old-path timestamp div so the next character run is stored in timeString rather
	 * than written.
	 */
	private boolean collectTime = false;
	private String timeString = null;
	/**
	 * Each div start pushes exactly one closing string, possibly empty, and each div end pops and
	 * writes the top one, so nested divs close in reverse order.
	 */
	private ArrayList term = new ArrayList();
	/**
	 * Marks the next character run as a speaker name, which goes into the cell the div start just
	 * opened.
	 */
	private boolean collectName = false;
	private boolean inBody = false;
	private String nameStyle = "";
	/**
	 * Cleared by datestamp divs and system spans to drop their text; any div end sets it back.
	 */
	private boolean insertChars = true;
	private static String sametimeVersionString = null;
	private static int sametimeVersion = 0;

	public ChatContentHandler() {
		super();
		output = new StringBuffer();
	}

	/**
	 * Complete only once the body end tag has added the closing table and body tags.
	 */
	public String getDocument() {
		String document = output.toString();
		Logger logger = Activator.getLogger();
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, document);
		}
		return document;
	}

	/**
	 * Every SAX callback chooses its path the same way: a major version above 8 uses the New
	 * methods, 8 or below, or no bundle, the Old ones.
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		if(getSametimeVersion() > 8) {
			charactersNew(ch, start, length);
		} else {
			charactersOld(ch, start, length);
		}
	}
	
	/**
	 * Escapes one character run for HTML and routes it; e.g. the run a<é becomes a&lt;&#233;,
	 * since each char at 0x80 or above is written as a decimal reference.
	 */
	public void charactersNew(char[] ch, int start, int length) {
		StringBuffer chars = new StringBuffer(length);
		
		// CSS text stays unescaped because insertStyle parses it.
		if (inStyle) {
			chars.append(ch, start, length);
			insertStyle(chars);
			return;
		}
		
		for (int i = start; i < start + length; i++) {
			switch (ch[i]) {
			case '<':
				chars.append("&lt;");
				break;
			case '>':
				chars.append("&gt;");
				break;
			case '&':
				chars.append("&amp;");
				break;
			case '"':
				chars.append("&quot;");
				break;
			default:
				if (ch[i] < 0x80)
					chars.append(ch[i]);
				else {
					chars.append("&#");
					chars.append((Integer.toString(ch[i])));
					chars.append(";");
				}
				break;
			}
		}

		// One destination applies per run, and each collect flag is consumed by the first run
		// after it is set.
		if (collectTime) {
			timeString = chars.toString();
			collectTime = false;
		} else if (collectName) {
			output.append(chars);
			collectName = false;
		} else if (inBody && insertChars)
			output.append(chars);
	}
	
	/**
	 * Same escaping and routing as charactersNew, but a name is bolded, its cell closed and a
	 * second cell opened with the last timestamp; the </td> the div start pushed onto term closes
	 * that cell.
	 */
	public void charactersOld(char[] ch, int start, int length) {
		StringBuffer chars = new StringBuffer(length);
		
		if (inStyle) {
			chars.append(ch, start, length);
			insertStyle(chars);
			return;
		}
		
		for (int i = start; i < start + length; i++) {
			switch (ch[i]) {
			case '<':
				chars.append("&lt;");
				break;
			case '>':
				chars.append("&gt;");
				break;
			case '&':
				chars.append("&amp;");
				break;
			case '"':
				chars.append("&quot;");
				break;
			default:
				if (ch[i] < 0x80)
					chars.append(ch[i]);
				else {
					chars.append("&#");
					chars.append((Integer.toString(ch[i])));
					chars.append(";");
				}
				break;
			}
		}

		if (collectTime) {
			timeString = chars.toString();
			collectTime = false;
		} else if (collectName) {
			output.append("<b>");
			output.append(chars);
			output.append("</b></td>");
			/* Time Stamp Inserted Here */
	        output.append("<td style=\"");
	        output.append(nameStyle);
	        output.append("\" width=\"10%\"> [");
	        // E.g. 10:15 AM is written as [10:15&nbsp;AM] so it does not wrap.
	        output.append(removeSpace(timeString));
	        output.append("]");
			collectName = false;
		} else if (inBody && insertChars)
			output.append(chars);
	}

	
	/**
	 * Reads the first rule shaped .name {declarations} from a style text run and stores the
	 * declarations under name, minus any float and with px turned into pt. E.g. .myself
	 * {FLOAT:left;color:red;font-size:12px} is stored as color:red;font-size:12pt under myself.
	 */
	private void insertStyle(StringBuffer s) {
		int start, end;
		
        // A missing dot, space, brace or closing brace ends the method without storing anything.
        if ((start = s.indexOf(".")) < 0)
            return;
        if ((end = s.indexOf(" ", start)) < 0)
            return;
        
        String name = s.substring(start+1, end);
        
        if ((start = s.indexOf("{", end+1)) < 0)
            return;
        if ((end = s.indexOf("}", start+1)) < 0)
            return;

        /* Find the FLOAT entity and remove it */
        int floatLoc = s.indexOf("FLOAT:");
		if (floatLoc == -1) {
			floatLoc = s.indexOf("float:");
		}
        if (floatLoc > 0) {
        	final int semi = s.indexOf(";", floatLoc);
        	if (semi > 0) {
        		// Deleting through the semicolon shrinks the buffer, so end moves back by the
        		// removed length, 11 for FLOAT:left; in the example.
        		s.delete(floatLoc, semi+1);
        		// adjust the end for the changes in the text
        		end = end - (semi + 1 - floatLoc);
        	}
        }

        /* Change PX to pt */
        int pxLoc;
        // Each pass replaces the x of one px with t, so the loop stops once no px remains anywhere
        // in the buffer.
        while ((pxLoc = s.indexOf("px")) > 0) {
        	s.replace(pxLoc + 1, pxLoc + 2, "t");
        }

        /* Remove extra spaces */
        String spec = s.substring(start+1, end).trim();
 
        style.put(name, spec);
	}
	
	@Override
	public void startElement(String uri, String localName, String tag,
			Attributes value) {
		if(getSametimeVersion() > 8) {
			startElementNew(uri, localName, tag, value);
		} else {
			startElementOld(uri, localName, tag, value);
		}
	}
	
	/**
	 * Newer markup: besides style, meta and body, div classes become rows and cells with their
	 * closing markup pushed on term, and other tags are copied with escaped attributes.
	 */
	public void startElementNew(String uri, String localName, String tag,
			Attributes value) {
		if (style == null && !inStyle && tag.equals("style")) {
			style = new Hashtable();
			inStyle = true;
        } else if (tag.equals("meta")) {
			if (value != null) {
				String d = value.getValue("name");
				if (d != null && d.equals("sametime:creationTime")) {
					d = value.getValue("content");
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyyMMdd-hhmmss (Z)");
					Date date;
					// An unparsable content value is logged at SEVERE with the value as parameter,
					// and the current time is used instead.
					try {
						date = dateFormat.parse(d);
					} catch (ParseException e) {
						Logger logger = Activator.getLogger();
						if (logger.isLoggable(Level.SEVERE)) {
							LogRecord lr = new LogRecord(Level.SEVERE,
									"err.datefromchat");
							lr.setThrown(e);
							lr.setParameters(new Object[]{d});
							logger
									.log(lr);
						}
						date = new Date();
					}
					createTime = DateHelper.dateTimeFormatMed.format(date);
				}
			}
		} else if (tag.equals("body")) {
			output.append("<BODY>");
			if (createTime != null) {
				output.append(NLS.bind(
						Messages.str_chatstarted, createTime));
				/* Start Conversation Here */
				output.append("<br><br>\n");
				output.append("<table width=\"100%\" cellpadding=\"1\" style=\"font-family: Arial, Lucida Grande; font-style:normal; vertical-align: top; font-weight:normal; font-size:8pt; border-top: 1px solid #999999; border-bottom: 1px solid #999999; border-left:0px; border-right:0px;\">");
			}
			inBody = true;
        } else if (tag.equals("div")) {
			if (value != null) {
				// Classes are tested in order and the first match wins: messageBlock is tested
				// before the broader message prefix, and a class containing Cont after its first
				// character adds no markup. E.g. other gets a two-column name cell, otherCont
				// nothing, and an unknown class a 10% name cell styled from the table.
				String v = value.getValue("class");
				if (v == null) {
					term.add("");
				} else if (v.equals("datestamp dsDisplay")) {
					insertChars = false;
					term.add("");
				} else if (v.equals("line")) {
					output.append("<tr><td colspan=\"2\"><hr noshade width=\"100%\" size=\"1\" align=\"left\" >");
					term.add("</td></tr>");
				} else if (v.startsWith("messageBlock")) {
					output.append("<tr>\n");
					term.add("</tr>");
				} else if (v.startsWith("message") ||
						v.equals("messageCont")) {
					output.append("<td>");
					term.add("</td>");
                 } else if (v.indexOf("Cont") > 0) {
					getStyle(v);
					term.add("");
				} else if (v.startsWith("expansion")) {
					term.add("");
				} else if (v.equals("grayBackground")) {
					term.add("");
				} else if (v.equals("myself") || v.startsWith("other")) {
					nameStyle = getStyle(v);
					output.append("<td style=\"");
					output.append(nameStyle);
					output.append("\" colspan=\"2\">");
			        collectName = true;
					term.add("</td>");
				} else {
					nameStyle = getStyle(v);
					output.append("<td style=\"");
					output.append(nameStyle);
					output.append("\" width=\"10%\">");
			        collectName = true;
					term.add("</td>");
				}
			} else {
				term.add("");
			}
		} else if (tag.equals("nobr") || tag.equals("br")) {
			// treat bad HTML document
		} else if (tag.equals("span")) {
			// A system span pushes an empty entry and hides text until the next div end; other
			// spans are copied like any tag.
			String v = null;
			if (value != null) {
				v = value.getValue("class");
			}
			if (v != null && v.equals("system")) {
				insertChars = false;
				term.add("");
			} else {
				output.append('<');
				output.append(tag);
				if (value != null) {
					for (int i = 0; i < value.getLength(); i++) {
						output.append(' ');
						output.append(value.getQName(i));
						output.append("=\"");
						output.append(escapeAttribute(value.getValue(i)));
						output.append('"');
					}
				}
				output.append('>');
			}
		} else {
			// Each attribute is quoted and escaped, e.g. title=a"b becomes title="a&quot;b".
			output.append('<');
			output.append(tag);
			if (value != null) {
				for (int i = 0; i < value.getLength(); i++) {
					output.append(' ');
					output.append(value.getQName(i));
					output.append("=\"");
					output.append(escapeAttribute(value.getValue(i)));
					output.append('"');
				}
			}
			output.append('>');
		}
	}
	
	/**
	 * Older markup: div classes must match exactly, a showTimestamp div routes its next run to
	 * timeString, br tags are copied, and a class containing Cont writes a spacer cell then a cell
	 * with the last timestamp.
	 */
	public void startElementOld(String uri, String localName, String tag,
			Attributes value) {
		if (style == null && !inStyle && tag.equals("style")) {
			style = new Hashtable();
			inStyle = true;
        } else if (tag.equals("meta")) {
			if (value != null) {
				String d = value.getValue("name");
				if (d != null && d.equals("sametime:creationTime")) {
					d = value.getValue("content");
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyyMMdd-hhmmss (Z)");
					Date date;
					try {
						date = dateFormat.parse(d);
					} catch (ParseException e) {
						Logger logger = Activator.getLogger();
						if (logger.isLoggable(Level.SEVERE)) {
							LogRecord lr = new LogRecord(Level.SEVERE,
									"err.datefromchat");
							lr.setThrown(e);
							lr.setParameters(new Object[]{d});
							logger
									.log(lr);
						}
						date = new Date();
					}
					createTime = DateHelper.dateTimeFormatMed.format(date);
				}
			}
		} else if (tag.equals("body")) {
			output.append("<BODY>");
			if (createTime != null) {
				output.append(NLS.bind(
						Messages.str_chatstarted, createTime));
				/* Start Conversation Here */
				output.append("<br>\n");
				output.append("<table width=\"100%\" style=\"font-family: Arial, Lucida Grande; font-style:normal; vertical-align: top; font-weight:normal; font-size:8pt; border-top: 1px solid #999999; border-bottom: 1px solid #999999; border-left:0px; border-right:0px;\">");
			}
			inBody = true;
        } else if (tag.equals("div")) {
			if (value != null) {
				String v = value.getValue("class");
				if (v == null) {
					term.add("");
				} else if (v.equals("datestamp dsDisplay")) {
					insertChars = false;
					term.add("");
				} else if (v.equals("messageBlock")) {
					output.append("<tr>\n");
					term.add("</tr>");
				} else if (v.equals("showTimestamp tsDisplay")) {
					// The timestamp div has to come before the name or Cont div that shows it,
					// since timeString is read when those are written.
					collectTime = true;
					term.add("");
				} else if (v.equals("message") ||
						v.equals("messageCont")) {
					output.append("<td>");
					term.add("</td>");
                } else if (v.indexOf("Cont") > 0) {
					String s = getStyle(v);
					output.append("<td width=\"10%\"><br></td>");
					output.append("<td style=\"");
					output.append(s);
					output.append("\" width=\"10%\"> [");
			        /* Time Stamp Inserted Here */
					output.append(removeSpace(timeString));
					output.append("] ");
					term.add("</td>");
				} else {
					nameStyle = getStyle(v);
					output.append("<td style=\"");
					output.append(nameStyle);
					output.append("\" width=\"10%\">");
			        collectName = true;
					term.add("</td>");
				}
			} else {
				term.add("");
			}
		} else if (tag.equals("nobr")) {
			// treat bad HTML document
		} else {
			output.append('<');
			output.append(tag);
			if (value != null) {
				for (int i = 0; i < value.getLength(); i++) {
					output.append(' ');
					output.append(value.getQName(i));
					output.append("=\"");
					output.append(escapeAttribute(value.getValue(i)));
					output.append('"');
				}
			}
			output.append('>');
		}
	}

	/**
	 * Undeclared classes get a fixed Tahoma 8pt black default; style must already exist, so a
	 * style element has to precede the first lookup.
	 */
	private String getStyle(String name) {
		Object st = style.get(name);
		if (st != null && st instanceof String) {
			return (String)st;
		}
		return "font-size:8pt;font-family:Tahoma;color:#000000;";
	}

	/**
	 * A div end writes its pending markup from term, body end closes table and body, meta and nobr
	 * write nothing, and other tags are echoed with a newline.
	 */
	@Override
	public void endElement(String uri, String localName, String tag) {
		if (inStyle && tag.equals("style")) {
			inStyle = false;
		} else if (tag.equals("meta") || tag.equals("nobr")) {
			// treat bad HTML document
		} else if (tag.equals("div")) {
			String t = (String) term.remove(term.size() - 1);
			if (t != null)
				output.append(t);
			// Any div end, nested or not, turns text output back on.
			insertChars = true;
		} else if (tag.equals("body")) {
			/* End Table */
			output.append("</table></BODY>");
		} else {
			output.append("</");
			output.append(tag);
			output.append('>');
			output.append('\n');
		}
	}

	private String removeSpace(String text) {
		if (text == null) {
			return text;
		}
	    return text.replaceAll(" ", "&nbsp;");
	}

	/**
	 * & is replaced first so the entities added by the later replacements are not escaped again;
	 * e.g. a<"b becomes a&lt;&quot;b.
	 */
	private String escapeAttribute(String s) {
		if (s == null) {
			return s;
		}
		return s.replace("&", "&amp;").replace("\"", "&quot;")
				.replace("<", "&lt;").replace(">", "&gt;");
	}

    /**
     * Reads the major number of the Bundle-Version header on first use and caches it; e.g. 8.5.1
     * gives 8 and the Old paths, 9.0 gives 9 and the New ones. Without the bundle, or with a
     * non-numeric first part, the version stays 0.
     */
    private static int getSametimeVersion() {
    	if(sametimeVersionString != null) {
    		return sametimeVersion;
    	}
    	Bundle b = Platform.getBundle("com.ibm.collaboration.realtime.core"); //$NON-NLS-1$
    	if(b != null) {
    		Dictionary bd = b.getHeaders("");
    		sametimeVersionString = (String)bd.get("Bundle-Version");
    		try {
    			StringTokenizer st = new StringTokenizer(sametimeVersionString, ".");
    			sametimeVersion = Integer.parseInt(st.nextToken());
    		} catch(Exception e) {  		
    		}
    	} else {
    		sametimeVersionString = "0";
    	} 
    	return sametimeVersion;
    }

}
