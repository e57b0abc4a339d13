package com.ibm.openactivities.atom.util;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

public class AtomHelper {

    private AtomHelper() {}

    /**
     * @param filename
     * @return return the filename encoded for the slug header
     */
    public static String getSlugFilename(String filename) {
        if (filename == null)
            return null;
        
        // Q-encodes non-ASCII names as UTF-8. If that fails, each run of non-space characters
        // ending in a dot becomes "File.", so "my report.pdf" gives "my File.pdf".
        try {
            // best possibility - can handle the filename
            return MimeUtility.encodeText(filename, "UTF-8", "Q"); 
        } catch (UnsupportedEncodingException e) {
            // encoding not supported, replace the name before the extension
            return filename.replaceAll("\\S+\\.", "File.");
        }               
    }

}
