/*
 * Prepares node descriptions and content streams for storage and download. A long description is
 * filtered, split into a downloadable Content with an MD5 checksum, and cut down to fit the node's
 * limits. Download URIs are built and parsed around the fixed SERVICE_DOWNLOAD path. Image streams
 * can be spooled to a temp file so they can be read more than once. The order is
 * enableImageContentForReread, then any number of reopenContentForRead calls, then close, which
 * deletes the temp file.
 */
package com.ibm.openactivities.internal.service.store.helper;

import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.data.Node;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.internal.service.core.ThumbnailBo;
import com.ibm.openactivities.objectstore.ObjectData;
import com.ibm.openactivities.security.acf.ActiveContentFilter;
import com.ibm.openactivities.util.TextMessageDigest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ContentHelper {
	private static Logger LOGGER = Logger.getLogger(ContentHelper.class.getPackage().getName());
	
	/**
	 * Base file name for the split-off description. It gets ".txt" or ".html" according to the
	 * description's mime type.
	 */
	public static final String ACTIVITIES_DESCRIPTION = "activitiesExtendedDescription"; 
	
	/**
	 * Path segment shared by defaultContentUri, which writes it, and getContentRefUuidFromCUri,
	 * which searches for it. The two must agree.
	 */
	private static final String SERVICE_DOWNLOAD = "/service/download/";
	
	
	public static String truncateHtml(String content, String nodeUuidForLogging) throws OpenActivitiesException {
		HtmlTruncateor tHtml = new HtmlTruncateor(content, Node.MAX_DESC_LENGTH, Node.DESC_BYTE_LIMIT, nodeUuidForLogging);

		return tHtml.truncate();
	
	}
	
	/**
	 * Returns null when the description is null or not long. In that case the node only gets its
	 * description filtered, and for text/html reduced to the body. A long description is filtered
	 * and reduced to the body. The node then keeps a shortened copy, and the full text goes into
	 * the returned Content.
	 */
	public static Content truncateLongDescription(Node node) throws OpenActivitiesException 
	{
		Content tc = null;

		if (node.getDescription() != null) 
		{
			if (!ContentHelper.hasLongDescription(node)) {

				// filter active content out of the description
				String content = ActiveContentFilter.INSTANCE.filterContent(node.getDescriptionMimeType(), node.getDescription());

				// The mime type must be non-null here, because equals is called on it.
				if( node.getDescriptionMimeType().equals("text/html") ){
					// keep only the body content
					content = HtmlTruncateor.getBodyContent(content);
				}

				node.setDescription( content );

			}else{ // truncate
				//filter the html
				String content = HtmlTruncateor.getBodyContent(ActiveContentFilter.INSTANCE.filterContent(node.getDescriptionMimeType(),node.getDescription()));
				// Stores the filtered full body first, so the checksum and the Content below are
				// built from the full text, not the truncated one.
				node.setDescription( content );

				byte[] arrDesc;
				ByteArrayInputStream  oInputStream;

				try
				{
					arrDesc = content.getBytes("UTF-8");
					oInputStream  = new ByteArrayInputStream(arrDesc);
				}
				catch(UnsupportedEncodingException eUnsupportedEncoding)
				{			
					throw new OpenActivitiesException(eUnsupportedEncoding);
				}
		
				tc = new Content();
				tc.setMimeType(node.getDescriptionMimeType());
				tc.setInputStream(oInputStream);
				tc.setSize(arrDesc.length);

				// checksum
				String key = null;
				// The same checksum is put on both the Content and the node, which links the
				// stored full description to the shortened one.
				key = ContentHelper.generateDescriptionCheckSum(arrDesc);
				tc.setDescriptionChecksum(key);
				node.setDescriptionChecksum(key);
				if (LOGGER.isLoggable(Level.FINER))
				{
					LOGGER.finer("truncateLongDescription:  after generate - new checksum is >" + node.getDescriptionChecksum()+"<");
				}

				if( node.getDescriptionMimeType().equals("text/plain") ){
					tc.setFileName(ACTIVITIES_DESCRIPTION+".txt");

					try {

						// For example, with a 3000-byte description the copy takes
						// Node.DESC_BYTE_LIMIT bytes, less the value findUtf8Boundary returns for
						// that cut point. The bytes are then decoded back to a String.
						if(arrDesc.length >  Node.DESC_BYTE_LIMIT){
							//get utf8 boundary

							int boundary = Utf8Helper.findUtf8Boundary(arrDesc, Node.DESC_BYTE_LIMIT );
							byte[] byteArray = new byte[(Node.DESC_BYTE_LIMIT -boundary)];
							System.arraycopy(arrDesc, 0, byteArray, 0, Node.DESC_BYTE_LIMIT - boundary); 

							node.setDescription( new String(byteArray, "UTF-8") );
						}else{
							node.setDescription(content);
						}						

					} catch (UnsupportedEncodingException eUnsupportedEncoding) {
						throw new OpenActivitiesException(eUnsupportedEncoding);
					}
				}else{
					tc.setFileName(ACTIVITIES_DESCRIPTION+".html");

					// HTML is first cut to 80000 characters, so truncateHtml never parses more
					// than that.
					if(content.length()> 80000){
						content = content.substring(0, 80000);
					}
					node.setDescription( truncateHtml(content, node.getUuid()));

				}
			}	
		}

		return tc;
	}

	/**
	 * An empty array gives an empty string. Otherwise the digest comes from TextMessageDigest set
	 * up with "MD5".
	 */
	public static String generateDescriptionCheckSum(byte[] arrDescr)
	{
		String retVal = "";	
		if (arrDescr.length != 0 )
		{
			TextMessageDigest oTextMessageDigest = new TextMessageDigest("MD5");
			retVal = oTextMessageDigest.compute(arrDescr);		
		}
		return retVal;
	}

	
	/**
	 * The character count is checked first. A String longer than 1800 chars needs more than 1800
	 * bytes in UTF-8 anyway. Otherwise the bytes are counted: 1000 chars of two bytes each come to
	 * 2000 bytes, which is more than 1800, so the result is true.
	 */
	public static boolean hasLongDescription(NodeSummary node) throws OpenActivitiesException {
		boolean rtn = false;

		if (node.getDescription() == null)
			return false;

		// if too many characters, obviously too long in bytes in UTF-8
		if (node.getDescription().length() > 1800)
			return true;

		// still too many bytes in UTF-8?
		try {
			rtn = node.getDescription().getBytes("UTF-8").length > 1800;
		} catch (UnsupportedEncodingException e) {
			throw new OpenActivitiesException(e);
		}

		return rtn;
	}


	/**
	 * Decodes the whole stream as UTF-8, one char at a time, until end of stream.
	 */
	public static String copyContent(Content content) throws IOException {
		String rtn;
		BufferedReader in;
		StringBuffer sb;

		in = new BufferedReader(new InputStreamReader(content.getInputStream(),"UTF-8"));
		sb = new StringBuffer();
		int c;
		while ((c = in.read()) != -1) 
			sb.append((char) c);

		rtn = sb.toString();

		return rtn;
	}


	/**
	 * Builds the download URI from the uuid and a form-encoded file name. For example, uuid "abc"
	 * and name "a b.txt" give "/service/download/abc/a+b.txt".
	 */
	public static String defaultContentUri(String contentRefUuid, String fileName) throws OpenActivitiesException {
		String rtn;

		try {
			rtn = SERVICE_DOWNLOAD + contentRefUuid + "/" + URLEncoder.encode(fileName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new OpenActivitiesException(e);
		}

		return rtn;
	}


	/**
	 * Reverses defaultContentUri. "/service/download/abc/a+b.txt" gives "abc", and anything before
	 * the path segment is ignored. A URI without the segment is returned unchanged, as if it were
	 * already a uuid. Null gives null.
	 */
	public static String getContentRefUuidFromCUri(String contentUri) {
		String rtn;
		int i;

		if (contentUri == null)
			return null;
		
		i = contentUri.indexOf(SERVICE_DOWNLOAD);
		if (i == -1)
			return contentUri;

		rtn = contentUri.substring(i + SERVICE_DOWNLOAD.length());
		i = rtn.indexOf('/');
		if (i != -1)
			rtn = rtn.substring(0, i);

		return rtn;
	}


	/**
	 * Acts only on image mime types. The stream is copied to a temp file, which closes the
	 * original stream. The Content then reads from the file instead, and it remembers the file for
	 * reopenContentForRead and close.
	 */
	public static void enableImageContentForReread(Content content) throws IOException {
		InputStream is;
		if (content == null)
			return;
		if (!ThumbnailBo.isValidImageMimeType(content.getMimeType()))
			return;

		// this hack enables rereading of the image, by copying it to local disk
		File localFile = readFileContents(content.getInputStream());
		FileInputStream fis = new FileInputStream(localFile);
		is = new BufferedInputStream(fis);

		content.setTempFile(localFile);
		content.setInputStream(is);

		return;
	}

	public static void enableImageContentForReread(ObjectData fCEImage) throws IOException {
		InputStream is;
		File localFile;
		if (fCEImage == null)
			return;
		if (!ThumbnailBo.isValidImageMimeType(fCEImage.getMimeType()))
			return;

		// this hack enables rereading of the image, by copying it to local disk
		localFile = readFileContents(fCEImage.getInputStream());
		FileInputStream fis = new FileInputStream(localFile);
		is = new BufferedInputStream(fis);

		fCEImage.setTempFile(localFile);
		fCEImage.setInputStream(is);

		return;
	}
	
	/**
	 * Works only after enableImageContentForReread has set a temp file. It closes the current
	 * stream, then opens a new one at the start of that file.
	 */
	public static void reopenContentForRead(Content content) throws OpenActivitiesException {
		if (content == null)
			return;

		if (content.getTempFile() == null) {
			OpenActivitiesException wrapperException;
			wrapperException = new OpenActivitiesException("can not reopen temp content file");
			throw wrapperException;
		}

		closeInputStreamFinally(content);
		try {
			content.setInputStream(new BufferedInputStream(new FileInputStream(
					content.getTempFile())));
		} catch (FileNotFoundException e) {
			OpenActivitiesException wrapperException;
			wrapperException = new OpenActivitiesException("can not reopen temp content file", e);
			throw wrapperException;
		}
	}
	

	/**
	 * Closes the stream, then deletes the temp file. The temp file reference is cleared in
	 * finally, even if the delete throws.
	 */
	public static void close(ObjectData fceObject) {
		File outFile;

		if (fceObject == null)
			return;
		
		closeInputStreamFinally(fceObject);

		outFile = fceObject.getTempFile();
		if (outFile == null)
			return;
		
		try {
			outFile.delete();
		} catch (Throwable t) {
			if (LOGGER.isLoggable(Level.FINEST))
				LOGGER.finest("error closing input stream for "+ fceObject.getName() +" [" + t.toString() + "]");
		} finally {
			fceObject.setTempFile(null);
		}
	}

	
	/**
	 * Same as the ObjectData overload. Calling it again is harmless, because both the stream and
	 * the temp file reference are already null.
	 */
	public static void close(Content content) {
		File outFile;

		if (content == null)
			return;
		
		closeInputStreamFinally(content);

		outFile = content.getTempFile();
		if (outFile == null)
			return;
		
		try {
			outFile.delete();
		} catch (Throwable t) {
			if (LOGGER.isLoggable(Level.FINEST))
				LOGGER.finest("error closing file "+ content.getFileName() +" [" + t.toString() + "]");
		} finally {
			content.setTempFile(null);
		}
	}

	
	/**
	 * Creates a new temp file and copies the stream into it. readFile closes both the file stream
	 * and the input stream.
	 */
	public static File readFileContents(InputStream is) throws IOException {
		File rtn;
		FileOutputStream fos;
		
		rtn = File.createTempFile("activitiesContentHelperRead", ".tmp");
		
		fos = new FileOutputStream(rtn);
		readFile(is, fos);
		
		return rtn;
	}

	
	/**
	 * Sets the stream to null in finally, so a second call returns early and a failed close still
	 * leaves no stale stream.
	 */
	private static void closeInputStreamFinally(Content content) {
		if (content == null)
			return;

		InputStream is = content.getInputStream();
		if (is == null)
			return;

		try {

			is.close();

		} catch (IOException e) {
			if (LOGGER.isLoggable(Level.FINEST))
				LOGGER.finest("error closing inputstream for "
						+ content.getFileName() + " [" + e.toString() + "]");
		} finally {
			content.setInputStream(null);
		}
	}

	private static void closeInputStreamFinally(ObjectData fCEImage) {
		if (fCEImage == null)
			return;

		InputStream is = fCEImage.getInputStream();
		if (is == null)
			return;

		try {
			is.close();
		} catch (IOException e) {
			if (LOGGER.isLoggable(Level.FINEST))
				LOGGER.finest("error closing inputstream for "
						+ fCEImage.getName() + " [" + e.toString() + "]");
		} finally {
			fCEImage.setInputStream(null);
		}
	}

	/**
	 * Copies the input in 4096-byte chunks until read returns -1 and returns the total byte count.
	 * The output is closed first, and the inner finally still closes the input if that close
	 * throws.
	 */
	private static int readFile(InputStream inputS, FileOutputStream outputS)
			throws IOException {
		int rtn = 0;

		BufferedOutputStream bufferedOS = null;
		BufferedInputStream inputBS = null;
		byte[] buffer;
		int cnt;

		bufferedOS = new BufferedOutputStream(outputS);

		inputBS = new BufferedInputStream(inputS);

		try {
		// read all bytes
		buffer = new byte[4096];
		cnt = inputBS.read(buffer);
		while (cnt >= 0) {
			rtn += cnt;
			if (cnt > 0) {
				bufferedOS.write(buffer, 0, cnt);

				cnt = inputBS.read(buffer);
			}
		}

		bufferedOS.flush();
		} finally {
			try {
				bufferedOS.close();
			} finally {
				inputBS.close();
			}
		}

		return rtn;
	}
	
}
