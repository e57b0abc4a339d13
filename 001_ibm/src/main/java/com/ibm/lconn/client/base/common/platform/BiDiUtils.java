package com.ibm.lconn.client.base.common.platform;

import java.util.Locale;

/**
 * Bidirectional text helpers: in a right-to-left user interface, left-to-right strings (titles,
 * dates) are marked so that they keep their order next to right-to-left text.
 */
public class BiDiUtils {

	private static final String LRM = "\u200E"; //$NON-NLS-1$
	private static final String LRE = "\u202A"; //$NON-NLS-1$
	private static final String PDF = "\u202C"; //$NON-NLS-1$

	static boolean isBiDiMode() {
		String lang = Locale.getDefault().getLanguage();
		return "ar".equals(lang) || "he".equals(lang) || "iw".equals(lang) || "fa".equals(lang) || "ur".equals(lang); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	/** The left-to-right mark in a right-to-left interface, else "". */
	public static String getControlChar() {
		return isBiDiMode() ? LRM : ""; //$NON-NLS-1$
	}

	public static String separateStringsWithControlChar(String first, String second) {
		return first + getControlChar() + second;
	}

	/** Embeds the text left-to-right in a right-to-left interface. */
	public static String wrapLREStringInBiDiMode(String text) {
		return (text != null && isBiDiMode()) ? LRE + text + PDF : text;
	}
}
