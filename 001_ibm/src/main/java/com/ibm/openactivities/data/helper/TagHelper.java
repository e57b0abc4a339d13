package com.ibm.openactivities.data.helper;

import java.util.Locale;

/**
 * Joins tag names for display.
 */
public class TagHelper {

	/**
	 * Joins the names with the comma of the locale's script: the ideographic comma for Chinese
	 * and Japanese, the Arabic comma for Arabic and Persian, else a comma and a space.
	 */
	public static String join(String[] names, Locale locale) {
		String lang = locale == null ? "" : locale.getLanguage();
		String sep = ", ";
		if ("zh".equals(lang) || "ja".equals(lang))
			sep = "\u3001";
		else if ("ar".equals(lang) || "fa".equals(lang))
			sep = "\u060C ";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < names.length; i++) {
			if (i > 0)
				sb.append(sep);
			sb.append(names[i]);
		}
		return sb.toString();
	}
}
