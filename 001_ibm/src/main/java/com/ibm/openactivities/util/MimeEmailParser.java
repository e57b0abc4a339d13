package com.ibm.openactivities.util;

import com.ibm.openactivities.client.common.service.Activator;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.internal.service.store.helper.ContentHelper;
import com.ibm.openactivities.resources.CSResourceBundle;
import com.ibm.openactivities.security.acf.ActiveContentFilter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

/**
 * Tries to parse a MIME email message 
 */
public class MimeEmailParser {

	private static final Logger LOGGER = Logger.getLogger(
            MimeEmailParser.class.getPackage().getName());

	/**
	 * Inner (non-static) class because the constructor uses the enclosing parser's
	 * escapeMoneySign.
	 */
	public class NodeData {
		public ActivityNode node;
		public Content content;
		public String cid;
		
		public NodeData(ActivityNode node, Content content, String cid) {
			this.node = node;
			this.content = content;
			if(cid != null) {
				// The cid is stored with '$' escaped, the same way lookForCids stores body
				// references.
				this.cid = MimeEmailParser.this.escapeMoneySign(cid);
			}
		}
		
	}
	
	
	private static ResourceBundleHelper _csresource =	CSResourceBundle.getResourceHelper();


	// various strings needed for dealing with email headers
	private static final Object TO = "TO";
	private static final Object CC = "CC";
	private static final Object DATE = "DATE";
	private static final Object SUBJECT = "SUBJECT";
	private static final Object FROM = "FROM";

	/** The parsed message object */
	
	private Message _msg;
	private String _activityId;
	private ActivityNode _parentNode;
	private Content _parentContent;
	private ArrayList _nodes;
	private HashMap _headersMap;
	private List _cids = new LinkedList();
	private String _textWithHeaders;
	private boolean _isBodyFound;
	

	public MimeEmailParser(Message msg, String activityId, ActivityNode parentNode) {
		this._msg = msg;
		this._activityId = activityId;
		this._parentNode = parentNode;
		this._nodes = new ArrayList();
		this._headersMap = new HashMap();
	}

	/** 
	 * For each chunk of content in the message, could be either a part (e.g. attachment) or an inline 
	 * message body part.  The message body is set on the parent node, and a NodeData object is 
	 * created for each attachment.  The NodeData of the parent node is placed first in the list.
	 * 
	 * @return list of NodeData objects representing parts of the message, starting with the parent node
	 */
	public List getActivityData() throws MessagingException, IOException{
		// Headers must be collected before the parts are walked, because the first body part reads
		// _headersMap when building the header block.
		initHeadersMap();
		Object content = _msg.getContent();
		processParts(content, _msg, fixMimeType(_msg.getContentType()));
		NodeData nd = new NodeData(_parentNode,_parentContent,null);
		// The parent is inserted at index 0 after all parts have been added. Every call to
		// processMessageBody here passes a null stream, so the parent's content stays null.
		_nodes.add(0,nd);
		return _nodes;
	}
	/**
	 * Returns the Content-IDs of inlined attachments in the message.
	 * @return the Content-IDs referenced by the message body
	 */
	public List getCids() {
		// Returns the live list that the parser itself fills, not a copy.
		return _cids;
	}
	
	public String getParentDescription() {
		return _textWithHeaders;
	}
	


	/** 
	 * Recursively process the Message's contents by mime-type.  If it is
	 * mixed, alternative or related types, it gets passed on to other sub-methods.  They in turn
	 * are able to call back into this method to process the nested content parts.
	 */
	private void processParts( Object part, Part bodypart, String mimeType)
	throws MessagingException, IOException {

		if (part instanceof String) {

			// Only the first String part becomes the body. Later String parts are stored as UTF-8
			// attachments.
			if(!_isBodyFound) {
				_isBodyFound = true;
				processMessageBody((String)part,null,mimeType);
			} else {
				String[] contentIDs = bodypart.getHeader("Content-ID");
				String contentID = null;
				if(contentIDs != null && contentIDs.length > 0) {
					// Drops the first and last character, e.g. "<img1@host>" becomes "img1@host".
					// The header value must be at least two characters long.
					contentID = contentIDs[0].substring(1,contentIDs[0].length()-1);
				}
				ByteArrayInputStream bas = new ByteArrayInputStream((((String)part).getBytes("UTF-8")));
				processAttachment(bas, bodypart.getFileName(), bodypart.getSize(), fixMimeType(bodypart.getContentType()),contentID);
			}

		} else if (part instanceof Multipart) {
			processMultipartContent((Multipart)part);
		} else if (part instanceof InputStream ) {

			// A stream seen before any text still produces the header block over an empty body.
			// The stream is then stored as an attachment as well.
			if(!_isBodyFound) {
				_isBodyFound = true;
				processMessageBody("",null,mimeType);
			} 
			InputStream attachmentStream =(InputStream)part;
			String[] contentIDs = bodypart.getHeader("Content-ID");
			String contentID = null;
			if(contentIDs != null && contentIDs.length > 0) {
				contentID = contentIDs[0].substring(1,contentIDs[0].length()-1);
			}
			processAttachment(attachmentStream,bodypart.getFileName(),bodypart.getSize(), fixMimeType(bodypart.getContentType()), contentID);
		} else {
			// Any other content class aborts the whole parse.
			throw new MessagingException(_csresource.getString("err.unrecognized.contenttype",
					new Object[] {mimeType, part.getClass().getName()}));
		}

	}

	/**
	 * Process different multipart types by mimetype - eventually the result should be delivered
	 * by calling processParts() in turn for each complete sub-part contained in the multipart,
	 * with the proper body type and headers indicated
	 */
	private void processMultipartContent(Multipart msg) throws MessagingException, IOException {

		if(msg.getContentType().toLowerCase().startsWith("multipart/alternative")) {
			processAlternativeMultipart(msg);
		} else if(msg.getContentType().toLowerCase().startsWith("multipart/mixed")||(msg.getContentType().toLowerCase().startsWith("multipart/related"))) {
			processMixedMultipart(msg);
		} else if(msg.getContentType().toLowerCase().startsWith("multipart/signed"))  {
			// Signed messages are walked like alternatives: the text part can become the body and
			// the other parts, such as the signature, are stored as attachments.
			processAlternativeMultipart(msg);
		} else {
			// Parts of an unrecognised multipart type are dropped, with only a warning.
			LOGGER.logp(Level.WARNING, "MimeEmailParser", "processMultipartContent", 
					_csresource.getString("err.unrecognized.multiparttype", new Object[] {fixMimeType(msg.getContentType())}));
		}


	}

	/** 
	 * Assume ordering on multiparts that matches order of multiparts in file
	 * Generate all the content, and only update parent: body, body mime type and headers if 
	 * we've do not have a body yet (ie. this is the first text content we're seeing)
	 */
	private void processMixedMultipart(Multipart msg)
	throws MessagingException, IOException {

		int parts = msg.getCount();
		Part bp = null;	

		// Parts are processed in file order, so the first text part found anywhere in the tree
		// becomes the body.
		for(int i =0;i<parts;i++) {

			bp = msg.getBodyPart(i);
			Object o = bp.getContent();
			processParts(o,bp, fixMimeType(bp.getContentType()));

		}		
	}

	/** 
	 * To represent alternative parts, the last plain text or html part
	 * is used as the message body; other parts are processed as content.
	 */
	private void processAlternativeMultipart(Multipart msg)
	throws MessagingException, IOException {

		int parts = msg.getCount();
		Part bp = null;
		Part alt = null;

		for(int i =0;i<parts;i++) {
			bp = msg.getBodyPart(i);
			// Each later text part overwrites alt, so the last plain or HTML part wins.
			if(bp.getContentType().toLowerCase().startsWith("text/plain")) {
				alt = bp;
			} else if(bp.getContentType().toLowerCase().startsWith("text/html")) {
				alt = bp;
			} else {
				// Non-text parts are processed immediately. A nested multipart here can claim the
				// body before the alternative text is considered.
				processParts(bp.getContent(),bp, fixMimeType(bp.getContentType()));
			}			

		}
		if(alt != null && !_isBodyFound) {
			_isBodyFound = true;
			// Assumes the chosen text part's content is a String.
			processMessageBody((String)alt.getContent(),null,fixMimeType(alt.getContentType()));
		}

	}

	/**
	 * creates the standard top-level headers from email. Content-type: text/plain
	 * Since the headers won't be displayed in the HTML browser don't enclose them in a pre 
	 * tag
	 */
	private String insertMessageHeaders(String text, String mimeType) 
	throws MessagingException {
		//for strings of from and to inserting things
		
		String nl = "\n";
		String li = "\n";
		String b = "\n\n";
		String fs = "";
		String fe = "";

		HashMap substitutionMap = new HashMap();
/* If the users email address or name contains < and > characters, these
   need to be translated before they are rendered.
   This translation is done here.
   The place holders for "<" and ">" are replaced in the from, to and cc 
   headers before the header block is created.
*/
		
		if (mimeType.toLowerCase().startsWith("text/html")) {
			// In HTML, li closes the bold label opened by fs and ends the line.
			nl = "\n<br>";
			li = "</b><br>";
			b = "<br><br>\n";
			fs = "<b>";
			fe = "</b>";
			
			// Brackets around bare addresses become entities in HTML so the browser shows them
			// instead of parsing them as tags.
			substitutionMap.put("{less.than}","&lt;");
			substitutionMap.put("{greater.than}","&gt;");
		} else {
			substitutionMap.put("{less.than}","<");
			substitutionMap.put("{greater.than}",">");
		}



		StringBuffer buf = new StringBuffer(text);
		int insertBodyOffset = 0;

		if (mimeType.toLowerCase().startsWith("text/html")) {
			// Insert headers after the body tag in HTML, so headers get rendered correctly by browser.
			// Header in text format don't work for HTML bodies because browser omits newline characters.
			int pos = text.indexOf("<html");
			pos = text.indexOf("<body",pos);
			// Headers go right after the body tag's '>', e.g. "<html><body class=x>Hi" gives
			// offset 20. Without a body tag they are prepended.
			insertBodyOffset = pos == -1 ? 0 : text.indexOf(">",pos)+1;
		} else if (mimeType.startsWith("text/plain")) {
			// Prepend headers to body in text format
			insertBodyOffset = 0;
		}

		// The substituted values are written back into _headersMap, replacing the placeholders.
		_headersMap.put(FROM, StringHelper.substituteVariables(substitutionMap,(String)_headersMap.get(FROM)));
		_headersMap.put(TO, StringHelper.substituteVariables(substitutionMap,(String) _headersMap.get(TO)));
		
		String headers =nl +
		fs +
		"From: " + // $NON-NLS-1$
		fe +
		_headersMap.get(FROM) +
		li +
		fs +
		"To: " + // $NON-NLS-1$
		fe +
		_headersMap.get(TO) +
		li;

		// Cc is only present when it was non-blank, so the Cc line is otherwise omitted.
		if((String)_headersMap.get(CC) != null) {
			_headersMap.put(CC,StringHelper.substituteVariables(substitutionMap, (String) _headersMap.get(CC)));
			String cc = (String)_headersMap.get(CC);
			headers = headers + fs + "Cc: " + fe + cc + li; // $NON-NLS-1$
		}		

		String date = (String)_headersMap.get(DATE);
		if (date != null) {
			headers = headers + fs + "Date: " + fe + date + li; // $NON-NLS-1$
		}

		// The Subject line is always written; it is empty when the message has none.
		headers = headers + fs + "Subject: " + fe + _headersMap.get(SUBJECT) + b; // $NON-NLS-1$
		buf.insert(insertBodyOffset, headers);

		return buf.toString();
	}



	/** 
	 * builds to, cc, date and from hash-map headers
	 */
	private void initHeadersMap() {
		
		// if in strict mode a problem with encoded headers (like the subject)
		// will always cause this to fail
		System.setProperty("mail.mime.decodetext.strict", "false");
		
		String temp  = null;


		try {
			// Each header is read in its own try, so one bad header leaves its key unset without
			// stopping the others.
			temp = explodeAddresses(_msg.getFrom());
			_headersMap.put(FROM, temp); // $NON-NLS-1$
		} catch (MessagingException e) {
			// don't care
			Activator.getLogger().log(Level.WARNING, "Error parsing From field in email");
		}
		try {
			temp = explodeAddresses(_msg.getRecipients(Message.RecipientType.TO));
			_headersMap.put(TO, temp); 
		} catch (MessagingException e) {
			Activator.getLogger().log(Level.WARNING, "Error parsing To field in email");
		}

		try {
			temp = explodeAddresses(_msg.getRecipients(Message.RecipientType.CC));
			// A blank Cc is not stored, which later suppresses the Cc line.
			if(!temp.trim().equals("")) { //$NON-NLS-1$
				_headersMap.put(CC, temp);
			}
		} catch (MessagingException e) {
			// so no cc is fine// don't care
			Activator.getLogger().log(Level.WARNING, "Error parsing Cc field in email");
		}
		//don't care
		try {
			String [] dateA = _msg.getHeader("date");

			String date = null;

			if(dateA != null && dateA.length >= 0) {
				// Only the first Date header is used, as raw text.
				date  = dateA[0];
			}

			_headersMap.put(DATE, date);
		} catch (MessagingException e) {
			// don't care
			Activator.getLogger().log(Level.WARNING, "Error parsing Date field in email");
		}

			try {
				// Missing or blank subjects are stored as an empty string.
				if(_msg.getSubject() == null || _msg.getSubject().trim().equals("")) { //$NON-NLS-1$
					_headersMap.put(SUBJECT, ""); //$NON-NLS-1$
				} else {
					// decode RFC 2047 encoded subjects
					String subject = MimeUtility.decodeText(_msg.getSubject());
					_headersMap.put(SUBJECT, subject);
					
				}
			} catch (MessagingException e) {
				// don't care
				Activator.getLogger().log(Level.WARNING, "Error parsing Subject field in email");
			} catch (UnsupportedEncodingException e) {
				Activator.getLogger().log(Level.WARNING, "Error decoding Subject field in email");
			}
	}

	/** Takes a list of addresses and returns a String, with ", "
	 * between the entries
	 * @param addresses
	 * @return String of the "First Last, First Last,..."
	 */
	private String explodeAddresses(Address [] addresses) {
		if(addresses == null || addresses.length == 0) {
			return "";
		}
		InternetAddress iaddr = null;
		// The leading spaces and the space before each placeholder are removed by the final trim.
		StringBuilder sb = new StringBuilder("  "); //$NON-NLS-1$
		String personal = null;
		for(Address addr: addresses) {
			if(addr instanceof InternetAddress) {
				iaddr = (InternetAddress)addr;
				if(iaddr.getAddress() != null && !iaddr.getAddress().trim().equals("")) { //$NON-NLS-1$
					personal = iaddr.getPersonal();
					if(personal == null){
						/*
						 * If the personal information has not been captured from the name
						 * then the characters "<" and ">" are written as placeholders,
						 * which are replaced when the headers are inserted   
						 */
						sb.append(" {less.than}"+iaddr.getAddress()+"{greater.than}, "); //$NON-NLS-1$ //$NON-NLS-2$
					} else {
						// When a personal name exists, the address itself is not shown.
						sb.append(personal + ", "); //$NON-NLS-1$
					}
				}
			}
		}
		// Drops the trailing ", ", e.g. "  A, B, " becomes "A, B". If no address qualified, the
		// result is "".
		String ret = sb.substring(0, sb.length() - ", ".length()).trim(); //$NON-NLS-1$
		return ret;
	}
	

	/**
	 *  Initialize data structures so that they appear as if there were an
	 *	attachment, and give it its own ActivityNode to hang off of.
	 *
	 *	@param attStream should already be built.
	 *	@param fileName name of the attachment file
	 *	@param size size of the attachment
	 *	@param mimeType mime type of the attachment
	 *	@param contentID Content-ID of the attachment, or null
	 */
	private void processAttachment(InputStream attStream, String fileName, int size, String mimeType, String contentID) throws MessagingException {
		// Every attachment becomes an "activities/entry" node with no description.
		_nodes.add(makeNodeData("activities/entry",
				attStream, fileName, size, null,
				mimeType,contentID));
	}

	/**
	 * Process the message body content.  Here we must change the body mime type in cases
	 * where the message was stored with a multipart mime type
	 * 
	 * @param body the body text; if it is not a String, only the headers are used
	 * @param streamBody optional stream holding the body content
	 * @param mimeType mime type of the body
	 */
	private void processMessageBody(Object body, InputStream streamBody, String mimeType) throws MessagingException{

		String stringBody = null;

		if(body instanceof String) {
			stringBody = (String)body;
			// lookForCids appends to _cids and returns that same list.
			_cids = lookForCids((String)body);	
			_textWithHeaders = insertMessageHeaders(stringBody,mimeType);
		} else {
			_textWithHeaders = insertMessageHeaders("","text/plain");
		}
		InputStream bodyStream ;
		if(streamBody != null) {
			bodyStream = streamBody;
			_parentContent = new Content();
			_parentContent.setInputStream(bodyStream);
			_parentContent.setMimeType(mimeType);
		} 
	
		// if we have a mime type of text html or plain text set it to just that
		if (mimeType.toLowerCase().startsWith("text/html")) {
			mimeType = "text/html";
		}

		if (mimeType.toLowerCase().startsWith("text/plain")) {
			mimeType = "text/plain";
		}
		
		try {
			// Filtering runs after the headers are inserted, so the header block is filtered too.
			_textWithHeaders = ActiveContentFilter.INSTANCE.filterContent(
					mimeType, _textWithHeaders);
		} catch (OpenActivitiesException e) {
			throw new MessagingException("Problems doing Active Content filtering", e);
		}

		// The node name is the raw subject, not the RFC 2047-decoded one used in the header block.
		_parentNode.setName(_msg.getSubject());
		_parentNode.setDescription(_textWithHeaders);
		_parentNode.setDescriptionMimeType(mimeType);
	}

	private List lookForCids(String text) {
		
		// Captures up to whitespace, '"', '^', '>' or ')', then requires a punctuation character.
		// For "cid:a.b" at the end of the text, backtracking yields "a".
		Pattern p = Pattern.compile("cid:([^\\s\"^>^\\)]*)(\\p{Punct})");
		Matcher m = p.matcher(text);
		while(m.find()) {
			_cids.add(escapeMoneySign(m.group(1)));
		}
		return _cids;
	}

	private String escapeMoneySign(String ret) {
		if(ret != null) {
			char DOLLAR = '$';
			char HASH = '#';
			// '$' becomes "\$". For example, "a$b" becomes "a\$b"; a '#' in the input also comes
			// out as "\$".
			ret = ret.replace(DOLLAR,HASH); 
			ret = ret.replaceAll("#","\\\\#"); 
			ret = ret.replace(HASH,DOLLAR);
			return ret;
		}
		return null;
	}

	private NodeData makeNodeData(String nodeType, InputStream content, String fileName, 
			int size, String description, String mimeType,String contentID) throws MessagingException{

		try {
			Content proto = new Content();
			proto.setInputStream(content);

			// The placeholder file name applies only to the content; the node name below keeps the
			// possibly null fileName.
			proto.setFileName(fileName == null ? "filename.filename" : fileName); //$NON-NLS-1$
			proto.setMimeType(mimeType);
			proto.setSize(size);

			// Parts referenced by the body are shown inline, so no thumbnail is generated for
			// them.
			if(_cids.contains(escapeMoneySign(contentID))) {
				proto.setGenerateThumbnail(false);
			} else {
				try {
					ContentHelper.enableImageContentForReread(proto);
				} catch (IOException ex) {
					if (LOGGER.isLoggable(Level.FINER)) {
						LOGGER
								.finer("error creating thumbnail for non-inlined image:  [" 
										+ ex.toString() + "]");
					}
					// A thumbnail setup failure is only logged at FINER; the attachment is still
					// added.
					proto.setGenerateThumbnail(false);
				}
			}
			ActivityNode an = new ActivityNode();
			
			an.setType(nodeType);
			an.setName(fileName);
			an.setDescription(
					ActiveContentFilter.INSTANCE.filterContent(
							mimeType, description));	
			an.setActivityUuid(_activityId);
			an.setParentUuid(_parentNode.getUuid());
			return new NodeData(an,proto,contentID);
		} catch (OpenActivitiesException e) {
			throw new MessagingException("Problems doing Active Content filtering", e);
		}

	}
	private String fixMimeType(String mime) {
		String mimetype = null;
		if(mime != null) {
			// Strips parameters, e.g. "text/html; charset=UTF-8" becomes "text/html". A null input
			// gives null, and a value starting with ';' is kept whole.
			int i = mime.indexOf(";");
			if(i > 0) {
				mimetype = mime.substring(0,i);
			} else {
				mimetype = mime;
			}
		}
		return mimetype;
	}
}
