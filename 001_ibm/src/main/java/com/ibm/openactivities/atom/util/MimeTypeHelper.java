package com.ibm.openactivities.atom.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.activation.MimeType;
import javax.activation.MimeTypeParameterList;

/**
 * Content-Type tests that never throw; a null or unparseable type gives false.
 */
public class MimeTypeHelper {

    /**
     * return true if these 2 mime types match
     * @param mimeType1
     * @param mimeType2
     * @return
     */
    public static boolean matchingMimeType( String mimeType1, String mimeType2) {
        
        // False when either string is not a parseable MIME type. Matching ignores parameters, and
        // a "*" subtype matches any subtype.
        boolean result = false;
        try {
            result = new MimeType(mimeType1).match(new MimeType(mimeType2));
        }
        catch (Exception e) {
        }
        return result;
    }
    
    /*
     * Get the parameters for a MIME type
     */
    public static Map getMimeTypeParams(String mimeType) {
        // Returns null if the type cannot be parsed, and an empty map if it has no parameters.
        Map mimeParams = null;
        try {
            MimeType mType = new MimeType(mimeType);
            mimeParams = new HashMap();
            MimeTypeParameterList tempParams = mType.getParameters();
            Enumeration keys = tempParams.getNames();

            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                String value = tempParams.get(key);
                mimeParams.put(key, value);
            }
        }
        catch (Exception e) {
        }
        
        return mimeParams;
    }
   
    
    /**
     * Returns will return true if the Content-Type is multipart/related and the
     * type parameter is application/atom+xml.
     */
    public static boolean isMultipartAtom(String contentType) {
        boolean isMultipartAtom = false;
        if (contentType != null) {
            try {
                MimeType mimeType = new MimeType(contentType);
                // Parameters are ignored by match, so only the type parameter decides, e.g.
                // multipart/related; type="application/atom+xml".
                isMultipartAtom = mimeType.match(new MimeType("multipart/related"));
                if (isMultipartAtom) {
                    String typeParam = mimeType.getParameter("type");
                    isMultipartAtom = null != typeParam && isAtom(typeParam);
                }
            } catch (Exception e) {
                // ignore error and just return false
            }
        }
        return isMultipartAtom;
    }
    
    public static boolean isAtom(String contentType) {
        boolean isAtom = false;
        if (contentType != null) {
            try {
                MimeType mimeType = new MimeType(contentType);
                // Parameters such as type=entry do not affect the match.
                isAtom = mimeType.match(new MimeType("application/atom+xml"));
            } catch (Exception e) {
                // ignore error and just return false
            }
        }
        return isAtom;
    }

    public static boolean isXmlType(String contentType) {
        boolean isXML = false;
        if (contentType != null) {
            try {
                MimeType mimeType = new MimeType(contentType);
                // True for text/xml, application/xml and any +xml subtype such as
                // application/atom+xml; case is ignored.
                isXML = (mimeType.getPrimaryType().equalsIgnoreCase("text") 
                        || mimeType.getPrimaryType().equalsIgnoreCase("application"))
                        && (mimeType.getSubType().toLowerCase().endsWith("+xml") 
                        || mimeType.getSubType().equalsIgnoreCase("xml"));
            } catch (Exception e) {
                // Could not parse the Content-Type - ignore the error since this will just return false.
            }
        }
        return isXML;
    }
    
    public static boolean isXhtmlType(String contentType) {
        boolean isXHTML = false;
        if (contentType != null) {
            try {
                MimeType mimeType = new MimeType(contentType);
                // application/xhtml+xml also counts as XML for isXmlType.
                isXHTML = mimeType.match(new MimeType("application/xhtml+xml"));
            } catch (Exception e) {
                // Could not parse the Content-Type - ignore the error since this will just return false.
            }
        }
        return isXHTML;
    }
    
    public static boolean isHtmlType(String contentType) {
        boolean isHTML = false;
        if (contentType != null) {
            try {
                MimeType mimeType = new MimeType(contentType);
                MimeType textHtml = new MimeType("text/html");
                MimeType applicationHtml = new MimeType("application/html");
                isHTML = mimeType.match(textHtml) || mimeType.match(applicationHtml);
            } catch (Exception e) {
                // Could not parse the Content-Type - ignore the error since this will just return false.
            }
        }
        return isHTML;
    }

    public static boolean isTextType(String contentType) {
        boolean isText = false;
        if (contentType != null) {
            try {
                // XML and HTML types are excluded first, so text/xml and text/html give false
                // while text/plain or text/csv give true.
                if (!isXmlType(contentType) 
                        && !isHtmlType(contentType)) {
                    MimeType mimeType = new MimeType(contentType);
                    isText = mimeType.match(new MimeType("text/*"));
                }
            } catch (Exception e) {
                // Could not parse the Content-Type - ignore the error since this will just return false.
            }
        }
        return isText;
    }
    
    
}
