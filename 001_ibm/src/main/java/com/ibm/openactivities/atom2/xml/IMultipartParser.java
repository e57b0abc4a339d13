/*
 * Declares a parser for multipart input that splits it into an Atom part and attachment parts,
 * with lookups by name and index and a node summary.
 */
package com.ibm.openactivities.atom2.xml;

import com.ibm.openactivities.atom.exception.FeedException;
import com.ibm.openactivities.data.NodeSummary;

import java.io.InputStream;
import java.util.Iterator;

import javax.mail.internet.MimeBodyPart;

public interface IMultipartParser {

	/**
	 * The content type is passed alongside the stream, and failures are reported as FeedException.
	 */
	public void parse( InputStream instream, String contentType)  throws FeedException;
  
	public void setAtomPart(MimeBodyPart atompart);
	
	public void setAttachmentPart(MimeBodyPart attachmentpart);
		
	public boolean getAttachmentExists(String attachmentName);
	
	public MimeBodyPart getAttachmentPart(String attachmentname);
	
	public MimeBodyPart getAttachmentPart(int index);
	
	/**
	 * A raw Iterator, so the interface leaves its element type open.
	 */
	public Iterator getAttachments();
	
	public int getCount();
	
	public String[] getAttachmentIDs();

	NodeSummary getNodeSummary();
}
