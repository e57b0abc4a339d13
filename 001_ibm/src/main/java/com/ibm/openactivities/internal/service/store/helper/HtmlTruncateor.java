package com.ibm.openactivities.internal.service.store.helper;

import com.ibm.openactivities.util.ResourceBundleHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.tidy.Tidy;

public class HtmlTruncateor {

	private static final Log LOGGER = LogFactory.getLog(HtmlTruncateor.class);
	private static ResourceBundleHelper _rbh = new ResourceBundleHelper(HtmlTruncateor.class);

	private static final List EmptyElementList = new LinkedList();
	static {
	    // Void Elements
	    EmptyElementList.add("br");
	    EmptyElementList.add("hr");
	    EmptyElementList.add("img");
	    EmptyElementList.add("meta");
	    EmptyElementList.add("!doctype");    // Special case

	    // Empty Elements (per XHTML spec)
	    EmptyElementList.add("area");
	    EmptyElementList.add("base");
	    EmptyElementList.add("basefont");
	    EmptyElementList.add("col");
	    EmptyElementList.add("frame");
	    EmptyElementList.add("input");
	    EmptyElementList.add("isindex");
	    EmptyElementList.add("link");
	    EmptyElementList.add("param");
	}
	private final int MaxStrLen, MaxByteLen;
	private String _parseString;
	private String _nodeUuid = "";
	private Tidy _tidy;
	private StringWriter _tidyErrWriter;
	public final static int PRE_TRUNC_LIMIT = 80000;		// (str length) max size before truncation
	public final static int POST_STRIP_LIMIT = 8000;		// (str length) max size after stripping tags from pre-truncated description

	// Note: all patterns except the comment pattern are matched case-insensitively
	private static Pattern htmlCommentsPatt = Pattern.compile("(<!--|-->)");
	private static Pattern msCommentsNoscriptPatt = Pattern.compile("(<!\\[[^]>]+]>|<[/]?noscript>)", Pattern.CASE_INSENSITIVE);
	private static Pattern tagRemovedPatt = Pattern.compile("(<tag-removed[^>]*>|</tag-removed>)", Pattern.CASE_INSENSITIVE);
	private static Pattern msPairedTagsPatt = Pattern.compile("(<[powvx]:[^/>]+>|</[powvx]:[^/>]+>)", Pattern.CASE_INSENSITIVE);
	private static Pattern msSingleTagsPatt = Pattern.compile("(<o:[^>]+/>|</?st1:[^>]+/?>)", Pattern.CASE_INSENSITIVE);
	private static Pattern scriptPatt = Pattern.compile("(<script[^>]*>|</script>)", Pattern.CASE_INSENSITIVE);


	public HtmlTruncateor(String parseString, int maxStrLen, int maxByteLen, String nodeUuid) {
		_nodeUuid = nodeUuid;
		_tidy = new Tidy();
		_tidy.setMakeClean(true);
		_tidy.setDropEmptyParas(true);
		_tidy.setWord2000(true);
		_tidyErrWriter = new StringWriter();
		PrintWriter pout = new PrintWriter(_tidyErrWriter);
		_tidy.setShowWarnings(false);
		_tidy.setQuiet(true);
		_tidy.setErrout(pout);
		_tidy.setXHTML(true);
		_tidy.setXmlOut(true);
		_tidy.setCharEncoding(3);		// utf8
		_parseString = removeSingleMSTags(
				removePairedMSTags(
				removePairedTags(
				removePairedTags(
				removeComments(
				removePairedTags((new StringBuffer(parseString)),tagRemovedPatt))
						,msCommentsNoscriptPatt),scriptPatt))).toString();
		MaxStrLen = maxStrLen;
		MaxByteLen = maxByteLen;
	}

	public static StringBuffer removePairedTags(StringBuffer in, Pattern p) {
		String[] parts = p.split(in.toString());
		StringBuffer out = new StringBuffer();

		if (parts.length == 1) {
			out.append(parts[0]);
			return out;
		}
		for (int x = 0; x < parts.length; x++) {
			if (x % 2 == 0) {
				out.append(parts[x]);
			}
		}
		return out;
	}

	public static StringBuffer removeComments(StringBuffer in) {
		return removePairedTags(in,htmlCommentsPatt);
	}

	public static StringBuffer removePairedMSTags(StringBuffer in) {
		return removePairedTags(in,msPairedTagsPatt);
	}

	public static StringBuffer removeSingleMSTags(StringBuffer in) {
		String[] parts = msSingleTagsPatt.split(in.toString());
		StringBuffer out = new StringBuffer();
		if (parts.length == 1) {
			out.append(parts[0]);
			return out;
		}
		for (int x = 0; x < parts.length; x++) {
			out.append(parts[x]);
		}
		return out;
	}

	public String truncate(){
		String retVal = "";
		byte b[] = null;

		try {
			byte[] bpStr = _parseString.getBytes("UTF-8");
			byte[] bparseStr = bpStr;
			if (_parseString.length() > HtmlTruncateor.POST_STRIP_LIMIT) {
				int diff = Utf8Helper.findBoundary(bpStr, HtmlTruncateor.POST_STRIP_LIMIT);
				bparseStr = new byte[HtmlTruncateor.POST_STRIP_LIMIT - diff];
				System.arraycopy(bpStr, 0, bparseStr, 0, HtmlTruncateor.POST_STRIP_LIMIT - diff);
			}
			ByteArrayInputStream is = new ByteArrayInputStream(bparseStr);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			_tidy.parse(is, os);
			b = os.toByteArray();

			if (b.length > MaxStrLen) {
				// Cut the tidied output at MaxStrLen and tidy again, shrinking by 100 bytes until it fits into MaxByteLen
				int diff = Utf8Helper.findBoundary(b, MaxStrLen);
				ByteArrayOutputStream temp_os = new ByteArrayOutputStream();
				is = new ByteArrayInputStream(b, 0, MaxStrLen - diff);
				_tidy.parse(is,temp_os);

				int cntr = 0;
				while (temp_os.toByteArray().length > MaxByteLen) {
					cntr++;
					int trunc_limit = (MaxStrLen - (cntr * 100));
					if (trunc_limit < 0) {
						temp_os = null;
						break;
					}
						diff = Utf8Helper.findBoundary(b, trunc_limit);
						temp_os = new ByteArrayOutputStream();
						is = new ByteArrayInputStream(b, 0, trunc_limit - diff);
						_tidy.parse(is,temp_os);
				}


				if (temp_os != null) {
					retVal = temp_os.toString("UTF-8");
				} else {
					retVal = "";
				}
			} else {
				retVal = os.toString("UTF-8");
			}

			// Strip head and whatnot
			retVal = getBodyContent(retVal);
		} catch (Throwable e) {
			LOGGER.debug(_rbh.getString("err.truncate.jtidy",_nodeUuid), e);
			LOGGER.trace(_rbh.getString("err.jtidy.output",_tidyErrWriter.getBuffer().toString()));
		}
		if (retVal.length() == 0 || (b != null && b.length == 0)) {
			LOGGER.debug(_rbh.getString("err.finish.jtidy",_nodeUuid));
			LOGGER.trace(_rbh.getString("err.jtidy.output",_tidyErrWriter.getBuffer().toString()));
			return _rbh.getString("err.truncate.invalid");
		}
		return retVal;
	}

	public static String getBodyContent(String html) {
		// Strip any head and body tags from the html string

		String work = html.toLowerCase();
		int pos = work.indexOf("<head");
		int beg = -1, end = -1;

		if (pos < 0 ) {
			// No head, just locate the body
			beg = work.indexOf("<body");
		} else {
			// We have a head tag - ditch it
			end = work.indexOf("</head", pos);
			if (end < 0) {
				// Maybe it's a self closing tag?
				end = work.indexOf("/>", pos);
			}
			if (end < 0) {
				// Neither found - fall back to the complete string
				return html;
			} else {
				// Locate the body start tag, starting after the end of the head
				beg = work.indexOf("<body", work.indexOf(">", end ));
			}
		}

		// No body start tag - fall back to the complete string
		if (beg < 0) return html;

		// We have the body start tag here - go past the closing > of the tag
		end = html.indexOf(">", beg);
		if (end < 0) return html;

		// Now we have the start of the inner body markup and we just need to locate the end of body tag
		beg = end;
		end = work.indexOf("</body", beg);
		if (end < 0) return html;

		// We found the beginning and end of the body content - give 'em back what they asked for!
		return html.substring(beg + 1, end);
	}


}
