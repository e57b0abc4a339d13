package com.ibm.openactivities.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * String utilities of the service layer.
 */
public class StringHelper {

	/**
	 * Streams are kept as text one char a byte, so any bytes come back unchanged from
	 * convertStringtoStream.
	 */
	private static final String BYTE_CHARSET = "ISO-8859-1";

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static String convertIPStreamToString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[8192];
			for (int n = in.read(buf); n >= 0; n = in.read(buf))
				out.write(buf, 0, n);
		} finally {
			in.close();
		}
		return out.toString(BYTE_CHARSET);
	}

	public static InputStream convertStringtoStream(String text) throws IOException {
		return new ByteArrayInputStream(text.getBytes(BYTE_CHARSET));
	}

	/**
	 * @return the strings without repeats, in the order of their first appearance
	 */
	public static String[] getUniqueStrings(String[] strings) {
		Set<String> unique = new LinkedHashSet<String>();
		for (int i = 0; i < strings.length; i++)
			unique.add(strings[i]);
		return unique.toArray(new String[unique.size()]);
	}

	/**
	 * Replaces every occurrence of each key of the map in the text by its value. A null text
	 * stays null.
	 */
	public static String substituteVariables(Map variables, String text) {
		if (text == null)
			return null;
		for (Iterator it = variables.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			text = text.replace((String) e.getKey(), (String) e.getValue());
		}
		return text;
	}
}
