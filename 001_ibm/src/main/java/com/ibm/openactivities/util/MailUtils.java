package com.ibm.openactivities.util;

import com.ibm.openactivities.resources.CSResourceBundle;

import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/** Utility methods for handling email address resolution.
 */
public class MailUtils {

	private static ResourceBundleHelper _csresource = CSResourceBundle.getResourceHelper();

	/**
	 * Parse comma-separated email IDs into discrete IDs.
	 * 
	 * @param str a string of email IDs
	 * @return the email address or addresses specified.  These will be in a standard format (either Internet address or Lotus Notes name).
	 * @throws AddressException if a specified Notes address is invalid
	 */
	public static String[] parseEmailList(String str) throws AddressException {
		int startIndex = 0;
		int endIndex = 0;
		String addr = null;
		List ret = new ArrayList();
		str = str.trim();
		
		while ( endIndex < str.length() ) {
			// see if there is a comma
			endIndex = str.indexOf(',', startIndex);
	
			// if not, find the end of the string
			if (endIndex < 0) 
				endIndex = str.length();
			
			if ( endIndex >= 0 ) {	
				addr = str.substring(startIndex, endIndex).trim();
				// deal with email addresses that might have a comma in the user name portion
				if ( addr.startsWith("\"") ) {
					// A quoted display name may contain a comma, so the entry is extended to the
					// next comma. Only one extra comma is absorbed, and the extended entry is not
					// trimmed.
					endIndex = str.indexOf(',',endIndex + 1);
					
					if (endIndex < 0) 
						endIndex = str.length();
					
					addr = str.substring(startIndex, endIndex);
				}
			}
			
			// increment (skipping the comma)
			startIndex = endIndex + 1;
			
			// Any '/' routes the entry to Notes name parsing. An invalid Notes name aborts the
			// whole list with AddressException.
			if (addr.indexOf('/') >= 0) {
				// assume this is a Notes address...
				NotesNameParser parser = new NotesNameParser(addr);
				if (parser.isValid()) {
					// use the abbreviated name
					ret.add(parser.getAbbreviatedNotesName());
				}
				else {
					throw new AddressException(_csresource.getString("", new Object[] {addr}));
				}
			}
			else {
				try {
					// Only the first parsed address is kept. If parsing throws anything, the raw
					// entry text is kept instead of failing the list.
					InternetAddress[] addrs = InternetAddress.parse(addr);
					if (addrs != null && addrs.length > 0) {
						// only use the first address
						ret.add(addrs[0].getAddress());

					}
				} catch (Throwable ex) {
					// ignore, assume that it was really a Notes address
					ret.add(addr);
				}
			}
		}
		
		return (String[])ret.toArray(new String[0]);
	}
}
