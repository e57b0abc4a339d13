/*
 * Filters HTML-style active content out of strings by passing them through an
 * ActiveContentProcessor created for "text/html". The constructor builds the factory and the
 * processor into static fields, so every instance shares them and each new instance replaces them.
 * Errors during construction are logged at SEVERE and not thrown. filterString checks the same
 * enablement and mime-type settings as ActiveContentFilter, runs the processor from a reader into
 * a writer, records scan statistics through ActiveContentFilter.logCheck, and cuts the result at
 * the first 0xFFFF character.
 */
package com.ibm.openactivities.security.acf;

import com.ibm.openactivities.client.common.service.Activator;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.util.ResourceBundleHelper;
import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.api.ActiveContentProcessorException;
import com.ibm.trl.acf.api.ActiveContentProcessorFactory;
import com.ibm.trl.acf.api.ContentTypeNotSupportedException;
import com.ibm.trl.acf.impl.DefaultActiveContentProcessorFactory;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ActiveContentV2 implements FilterInterface {
	private static final Logger logger = Activator.getLogger();
	
	/*
	 * Resource bundle
	 */
	private static ResourceBundleHelper _rbh = new ResourceBundleHelper(ActiveContentV2.class);

	private static ActiveContentProcessorFactory factory = null;

	private static ActiveContentProcessor _acp = null;

	public ActiveContentV2() {
		try {
			factory = new DefaultActiveContentProcessorFactory();
			_acp = factory.getActiveContentProcessor(
					"text/html", null);
		} catch (IOException e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, _rbh.getString("err.initializing"), e);
			}
		} catch (SAXException e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, _rbh.getString("err.initializing"), e);
			}
		} catch (ParserConfigurationException e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, _rbh.getString("err.initializing"), e);
			}
		} catch (ActiveContentProcessorException e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, _rbh.getString("err.initializing"), e);
			}
		} catch (ContentTypeNotSupportedException e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, _rbh.getString("err.initializing"), e);
			}
		}
	}

	/*
	 * @see FilterInterface#filterString(java.lang.String, java.lang.String)
	 */
	public String filterString(String mimeType, String content)
			throws OpenActivitiesException {

		String encodedContent = content;
		// Checked again here because filterString can be called without going through
		// ActiveContentFilter.filterContent. Null or empty content, a disabled filter or an
		// unlisted mime type returns the input unchanged.
		if (ActiveContentFilter.INSTANCE.isAcfEnabled()
				&& ActiveContentFilter.INSTANCE.isActiveMimeType(mimeType)
				&& content != null && content.length() > 0) {
			try {
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST,
							"Active Content Filter scanning the String: "
									+ content);
				}
				StringReader reader = new StringReader(content);
				StringWriter writer = new StringWriter(content.length());
				// The processor writes the filtered text into the writer and returns a flag that
				// is used from here on as the bad-content result.
				boolean isBadContent = _acp.process(reader, writer);
				encodedContent = writer.toString();
				// Adds the input's character count to the scanned statistic and, when the flag is
				// set, adds one to the bad-content statistic.
				ActiveContentFilter.logCheck(content.length(), isBadContent);
				if (isBadContent) {
					if (logger.isLoggable(Level.WARNING)) {
						logger.log(Level.WARNING, _rbh
								.getString("warn.badcontent"));
					}
					if (logger.isLoggable(Level.FINEST)) {
						logger.log(Level.FINEST,
								"Active Content Filter filtered String: "
										+ encodedContent);
					}
				}
				// The filtered output may contain an end-of-file character
				// (0xFFFF); the content is cut off there.
				int index = encodedContent.indexOf(0xFFFF);
				if (index > 0) {
					// We found an EOF character.
					// Check if other content follows EOF
					if (index < encodedContent.length() - 1) {
						if (logger.isLoggable(Level.FINEST)) {
							logger.log(Level.FINEST, _rbh.getString("warn.box.not.found.at.end",
									encodedContent));
						}
					}
					encodedContent = encodedContent.substring(0, index);
				}
			} catch (Exception e) {
				if (logger.isLoggable(Level.SEVERE)) {
					logger.log(Level.SEVERE,
							_rbh.getString("err.generic"), e);
				}
				// Only the message is carried into the new exception; the full cause appears in
				// the SEVERE log entry above.
				throw new OpenActivitiesException(e.getMessage());
			}
		}
		return encodedContent;
	}

}
