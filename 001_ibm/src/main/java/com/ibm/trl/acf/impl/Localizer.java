package com.ibm.trl.acf.impl;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Gives the messages of the active content filter's exceptions from its resource bundle.
 */
class Localizer {

	private static final String BUNDLE = "com.ibm.trl.acf.impl.resources.acf";

	/**
	 * The bundle ships in English only.
	 */
	static Iterator getSupportedLocales() {
		return Collections.singletonList(Locale.ENGLISH).iterator();
	}

	static String getDefaultMessage(String key, String arg) {
		return localize(Locale.getDefault(), key, arg);
	}

	/**
	 * @return the text of the key in the locale, with {0} filled from arg.
	 */
	static String localize(Locale locale, String key, String arg) {
		String text = ResourceBundle.getBundle(BUNDLE, locale).getString(key);
		return MessageFormat.format(text, new Object[] { arg });
	}
}
